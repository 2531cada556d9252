package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TimePicker;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.AlarmBroadcastReceiver;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.utils.CustomToast;
import com.google.inject.Inject;

import java.util.Calendar;

/**
 * Alarm setup: the sleep (shutdown) timer in minutes and the alarm time, stored in AlarmSetup where
 * the main screen's timer bar reads them, and scheduled with AlarmBroadcastReceiver. Started with
 * EXTRA_ALARM_URL it is the alarm hand-off instead: the alarm is used up, its sound plays until the
 * user stops it, then the radio starts and the screen closes.
 */
public class AlarmActivity extends BaseActivity
{
	public static final String		EXTRA_ALARM_URL	= "alarm_url";

	@Inject
	private AudioServiceController	audioServiceController;

	@Inject
	private AudioUiController		audioUiController;

	private AlarmSetup				alarmSetup;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (getIntent().hasExtra(EXTRA_ALARM_URL))
		{
			playAlarm();
			return;
		}
		setContentView(R.layout.alarm_setup);

		final EditText minutesText = (EditText) findViewById(R.id.alarm_shutdown_minutes);
		final CheckBox alarmBox = (CheckBox) findViewById(R.id.alarm_enabled);
		final TimePicker timePicker = (TimePicker) findViewById(R.id.alarm_time);
		timePicker.setIs24HourView(true);

		if (alarmSetup.getShutdownDelay() != -1)
		{
			minutesText.setText(String.valueOf(alarmSetup.getShutdownDelay() / 60000));
		}
		alarmBox.setChecked(alarmSetup.isAlarmSet());
		if (alarmSetup.isAlarmSet())
		{
			timePicker.setCurrentHour(alarmSetup.getPreStartHour());
			timePicker.setCurrentMinute(alarmSetup.getPreStartMinute());
		}

		findViewById(R.id.alarm_save).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				long minutes = 0;
				String text = minutesText.getText().toString().trim();
				if (!TextUtils.isEmpty(text))
				{
					try
					{
						minutes = Long.parseLong(text);
					}
					catch (NumberFormatException e)
					{
						minutes = -1;
					}
				}
				if (minutes < 0 || minutes > 24 * 60)
				{
					CustomToast.showToast(AlarmActivity.this, "Sleep timer: enter minutes from 0 to 1440");
					return;
				}
				// 0 or empty turns the sleep timer off; a changed timer starts counting now.
				long delay = minutes == 0 ? -1 : minutes * 60000;
				if (delay != alarmSetup.getShutdownDelay())
				{
					alarmSetup.setShutdownDelay(delay);
					alarmSetup.setShutdownSetTime(Calendar.getInstance().getTimeInMillis());
				}
				AlarmBroadcastReceiver.schedule(AlarmActivity.this, AlarmBroadcastReceiver.ACTION_SHUTDOWN,
						delay == -1 ? -1 : alarmSetup.getShutdownSetTime() + delay);
				alarmSetup.setAlarmSet(alarmBox.isChecked());
				alarmSetup.setPreStartHour(timePicker.getCurrentHour());
				alarmSetup.setPreStartMinute(timePicker.getCurrentMinute());
				storageDAO.backupData(AlarmSetup.class, alarmSetup);
				// The next time of day the alarm is set to, today or tomorrow.
				Calendar alarm = Calendar.getInstance();
				alarm.set(Calendar.HOUR_OF_DAY, alarmSetup.getPreStartHour());
				alarm.set(Calendar.MINUTE, alarmSetup.getPreStartMinute());
				alarm.set(Calendar.SECOND, 0);
				alarm.set(Calendar.MILLISECOND, 0);
				if (!alarm.after(Calendar.getInstance()))
				{
					alarm.add(Calendar.DAY_OF_MONTH, 1);
				}
				AlarmBroadcastReceiver.schedule(AlarmActivity.this, AlarmBroadcastReceiver.ACTION_ALARM,
						alarmSetup.isAlarmSet() ? alarm.getTimeInMillis() : -1);
				finish();
			}
		});
		findViewById(R.id.alarm_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	private void playAlarm()
	{
		Button stopButton = new Button(this);
		stopButton.setText("Stop alarm");
		setContentView(stopButton);

		// The alarm has fired: none is set any more, and this start is no longer an alarm start.
		alarmSetup.setAlarmSet(false);
		alarmSetup.setAlarmSetExternal(false);
		alarmSetup.setAlarmPlayed(true);
		storageDAO.backupData(AlarmSetup.class, alarmSetup);
		audioUiController.prepareAlarm(getIntent().getStringExtra(EXTRA_ALARM_URL), false, new Runnable()
		{
			@Override
			public void run()
			{
				audioUiController.playAlarmLoop();
			}
		});
		stopButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				audioUiController.stopPlayAlarm();
				audioUiController.shutdownAlarm();
				audioServiceController.isReadyAsync(new Runnable()
				{
					@Override
					public void run()
					{
						audioServiceController.playRadio();
						finish();
					}
				}, handlerWrapper);
			}
		});
	}

	/**
	 * Leaving the hand-off any other way also ends the alarm sound.
	 */
	@Override
	protected void onDestroy()
	{
		audioUiController.shutdownAlarm();
		super.onDestroy();
	}

	@Override
	protected void onLoad()
	{
		alarmSetup = storageDAO.restoreData(AlarmSetup.class);
	}

	@Override
	protected void onRestore()
	{
		onLoad();
	}

	@Override
	protected void onSave()
	{
	}
}
