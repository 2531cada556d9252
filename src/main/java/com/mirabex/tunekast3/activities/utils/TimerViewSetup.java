package com.mirabex.tunekast3.activities.utils;

import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.AlarmSetup;

import java.util.Calendar;

/**
 * Refreshes the main screen's timer bar (time since the sleep timer was set and time left to the
 * alarm) from the stored AlarmSetup, which AlarmBroadcastReceiver changes while the screen shows;
 * the texts are worked out as MainActivity.initializeTimerUi works them out, and are set whenever
 * the bar is shown. While the bar is shown it runs again every second.
 */
public class TimerViewSetup implements Runnable {

    private final MainActivity activity;
    /**
     * Raised on every run; a queued repeat with an older value is dropped, so posting this again
     * from outside never starts a second chain of repeats.
     */
    private int generation = 0;

    public TimerViewSetup(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        final int current = ++generation;
        if (activity.isClosed()) {
            return;
        }
        AlarmSetup alarmSetup = activity.getStorageDAO().restoreData(AlarmSetup.class);

        String labelMessage = null;
        String hintMessage = null;
        String timerMessage = null;

        if (alarmSetup.getShutdownDelay() != -1) {
            long delta = Calendar.getInstance().getTimeInMillis() - alarmSetup.getShutdownSetTime();
            if (delta > 0) {
                if (delta > alarmSetup.getShutdownDelay()) {
                    alarmSetup.setShutdownSetTime(Calendar.getInstance().getTimeInMillis());
                    activity.getStorageDAO().backupData(AlarmSetup.class, alarmSetup);
                    delta = alarmSetup.getShutdownDelay();
                }
                int seconds = (int) (delta / 1000);
                timerMessage = String.format(activity.getString(R.string.main_timer_shutdown_timer), seconds / 60, seconds % 60);
                hintMessage = activity.getString(R.string.main_timer_shutdown_hint);
                labelMessage = activity.getString(R.string.main_timer_shutdown_label);
            }
        }

        // The alarm texts take the bar when both apply.
        if (alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal()) {
            Calendar calendarNow = Calendar.getInstance();
            Calendar calendarAlarm = Calendar.getInstance();
            calendarAlarm.set(Calendar.HOUR_OF_DAY, alarmSetup.getPreStartHour());
            calendarAlarm.set(Calendar.MINUTE, alarmSetup.getPreStartMinute());
            calendarAlarm.set(Calendar.SECOND, 0);
            calendarAlarm.set(Calendar.MILLISECOND, 0);
            if (calendarNow.after(calendarAlarm)) {
                calendarAlarm.add(Calendar.DAY_OF_MONTH, 1);
            }
            calendarAlarm.add(Calendar.HOUR_OF_DAY, -calendarNow.get(Calendar.HOUR_OF_DAY));
            calendarAlarm.add(Calendar.MINUTE, -calendarNow.get(Calendar.MINUTE));
            calendarAlarm.add(Calendar.SECOND, -calendarNow.get(Calendar.SECOND));
            calendarAlarm.add(Calendar.MILLISECOND, -calendarNow.get(Calendar.MILLISECOND));
            calendarAlarm.add(Calendar.MINUTE, 1);

            timerMessage = String.format(activity.getString(R.string.main_timer_alarm_timer),
                    calendarAlarm.get(Calendar.HOUR_OF_DAY), calendarAlarm.get(Calendar.MINUTE));
            hintMessage = activity.getString(R.string.main_timer_alarm_hint);
            labelMessage = activity.getString(R.string.main_timer_alarm_label);
        }

        if (timerMessage == null) {
            activity.timerLayout.setVisibility(View.GONE);
            return;
        }
        activity.timerLayout.setVisibility(View.VISIBLE);
        activity.timerTextLabel.setText(labelMessage);
        activity.timerTextTimer.setText(timerMessage);
        activity.timerTextHit.setText(hintMessage);

        activity.getHandlerWrapper().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (current == generation) {
                    TimerViewSetup.this.run();
                }
            }
        }, 1000);
    }
}
