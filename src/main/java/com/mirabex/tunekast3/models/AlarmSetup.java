package com.mirabex.tunekast3.models;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mirabex.tunekast3.activities.AlarmActivity;

/**
 * Alarm and shutdown-timer state, kept by StorageDAO. The alarm fires at preStartHour:preStartMinute;
 * a shutdown delay of -1 means no shutdown timer.
 */
public class AlarmSetup {

	private boolean alarmSet;
	private boolean alarmSetExternal;
	private boolean needPlayRadion;
	private boolean alarmPlayed;
	private int preStartHour;
	private int preStartMinute;
	private long shutdownDelay = -1;
	private long shutdownSetTime;

	/**
	 * Hands off to the alarm screen with the alarm URL; the screen does not read preAlarm.
	 */
	public static void openAlarmActivity(Context context, String alarmUrl, boolean preAlarm) {
		Intent intent = new Intent(context, AlarmActivity.class);
		intent.setPackage(context.getPackageName());
		intent.putExtra(AlarmActivity.EXTRA_ALARM_URL, alarmUrl);
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	public boolean isAlarmSet() {
		return alarmSet;
	}

	public void setAlarmSet(boolean alarmSet) {
		this.alarmSet = alarmSet;
	}

	public boolean isAlarmSetExternal() {
		return alarmSetExternal;
	}

	public void setAlarmSetExternal(boolean alarmSetExternal) {
		this.alarmSetExternal = alarmSetExternal;
	}

	public void setNeedPlayRadion(boolean needPlayRadion) {
		this.needPlayRadion = needPlayRadion;
	}

	public boolean isAlarmPlayed() {
		return alarmPlayed;
	}

	public void setAlarmPlayed(boolean alarmPlayed) {
		this.alarmPlayed = alarmPlayed;
	}

	public int getPreStartHour() {
		return preStartHour;
	}

	public int getPreStartMinute() {
		return preStartMinute;
	}

	public void setPreStartHour(int preStartHour) {
		this.preStartHour = preStartHour;
	}

	public void setPreStartMinute(int preStartMinute) {
		this.preStartMinute = preStartMinute;
	}

	/**
	 * In milliseconds; -1 when no shutdown timer is set.
	 */
	public long getShutdownDelay() {
		return shutdownDelay;
	}

	public void setShutdownDelay(long shutdownDelay) {
		this.shutdownDelay = shutdownDelay;
	}

	public long getShutdownSetTime() {
		return shutdownSetTime;
	}

	public void setShutdownSetTime(long shutdownSetTime) {
		this.shutdownSetTime = shutdownSetTime;
	}
}
