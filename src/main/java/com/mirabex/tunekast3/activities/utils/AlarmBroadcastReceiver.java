package com.mirabex.tunekast3.activities.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.axhive.logging.LogFactory;
import com.google.inject.Injector;

import roboguice.RoboGuice;

/**
 * Runs what AlarmActivity schedules with AlarmManager. The alarm starts the main screen with
 * EXTRA_START_MAIN_AND_PLAY_ALARM set, so it hands off to the alarm screen; the end of the sleep
 * timer stops the radio and turns the timer off in the stored AlarmSetup.
 */
public class AlarmBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_ALARM = "com.mirabex.tunekast3.ALARM";
    public static final String ACTION_SHUTDOWN = "com.mirabex.tunekast3.SHUTDOWN";

    /**
     * Schedules the action at the given time (ms since the epoch), or cancels it when the time is -1.
     */
    public static void schedule(Context context, String action, long time) {
        Intent intent = new Intent(action, null, context, AlarmBroadcastReceiver.class);
        PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (time == -1) {
            alarmManager.cancel(operation);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, time, operation);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, time, operation);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogFactory.get().i(AlarmBroadcastReceiver.class, "fired: " + intent.getAction());
        if (ACTION_ALARM.equals(intent.getAction())) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(MainActivity.EXTRA_START_MAIN_AND_PLAY_ALARM, true).commit();
            context.startActivity(new Intent(context, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            Injector injector = RoboGuice.getInjector(context);
            injector.getInstance(AudioServiceController.class).pauseRadio();
            StorageDAO storageDAO = injector.getInstance(StorageDAO.class);
            AlarmSetup alarmSetup = storageDAO.restoreData(AlarmSetup.class);
            alarmSetup.setShutdownDelay(-1);
            storageDAO.backupData(AlarmSetup.class, alarmSetup);
        }
    }
}
