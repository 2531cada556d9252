package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.mirabex.tunekast3.activities.MainActivity;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Start and ad state shared by the screens, kept in the default SharedPreferences. load() reads
 * it back, save() writes it. The alarm flags are the EXTRA_START_APP_* preference flags; nothing
 * in the app but save() writes them, so they stay off unless set there from outside. A resume
 * from the background clears them.
 */
@Singleton
public class StateController
{
	private static final String KEY_AUDIO_AD_PLAYED		= "STATE_AUDIO_AD_PLAYED";
	private static final String KEY_PRE_ROLL_AUDIO_STATE	= "STATE_PRE_ROLL_AUDIO_STATE";
	private static final String KEY_BREAKING_NEWS_STATE	= "STATE_BREAKING_NEWS_STATE";
	private static final String KEY_AD_VIDEO_DISPLAYED	= "STATE_AD_VIDEO_DISPLAYED";

	private final SharedPreferences preferences;

	private boolean startedForAlarm;
	private boolean calledForPreAlarm;
	private boolean audioAdPlayed;
	private int preRollAudioState;
	private int breakingNewsState;
	private boolean adVideoDisplayed;

	@Inject
	public StateController(Context context)
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
		load();
	}

	public synchronized void load()
	{
		startedForAlarm = preferences.getBoolean(MainActivity.EXTRA_START_APP_AND_PLAY_ALARM, false);
		calledForPreAlarm = preferences.getBoolean(MainActivity.EXTRA_START_APP_ONE_MINUTE_BEFORE, false);
		audioAdPlayed = preferences.getBoolean(KEY_AUDIO_AD_PLAYED, false);
		preRollAudioState = preferences.getInt(KEY_PRE_ROLL_AUDIO_STATE, 0);
		breakingNewsState = preferences.getInt(KEY_BREAKING_NEWS_STATE, 0);
		adVideoDisplayed = preferences.getBoolean(KEY_AD_VIDEO_DISPLAYED, false);
	}

	public synchronized void save()
	{
		preferences.edit()
				.putBoolean(MainActivity.EXTRA_START_APP_AND_PLAY_ALARM, startedForAlarm)
				.putBoolean(MainActivity.EXTRA_START_APP_ONE_MINUTE_BEFORE, calledForPreAlarm)
				.putBoolean(KEY_AUDIO_AD_PLAYED, audioAdPlayed)
				.putInt(KEY_PRE_ROLL_AUDIO_STATE, preRollAudioState)
				.putInt(KEY_BREAKING_NEWS_STATE, breakingNewsState)
				.putBoolean(KEY_AD_VIDEO_DISPLAYED, adVideoDisplayed)
				.commit();
	}

	/**
	 * A return from the background is an ordinary start: the alarm flags and the ad state of
	 * the previous start no longer apply.
	 */
	public synchronized void clearOnResume()
	{
		startedForAlarm = false;
		calledForPreAlarm = false;
		audioAdPlayed = false;
		adVideoDisplayed = false;
		save();
	}

	public synchronized boolean isStartedForAlarm()
	{
		return startedForAlarm;
	}

	public synchronized boolean isCalledForPreAlarm()
	{
		return calledForPreAlarm;
	}

	public synchronized void setAudioAdPlayed(boolean audioAdPlayed)
	{
		this.audioAdPlayed = audioAdPlayed;
	}

	public synchronized void setPreRollAudioState(int preRollAudioState)
	{
		this.preRollAudioState = preRollAudioState;
	}

	public synchronized void setBreakingNewsState(int breakingNewsState)
	{
		this.breakingNewsState = breakingNewsState;
	}

	public synchronized void onAdVideoDisplayed()
	{
		adVideoDisplayed = true;
	}
}
