/*
 * onCreate sets the layout and calls loadStationProfile, which shows progress and starts one
 * request with a fresh callback. On success, storeStationProfile saves the profile and the station
 * values before the main screen is started and the splash finishes. A null profile, an error and a
 * timeout all go to showLoadError. Its dialog's Retry calls loadStationProfile again, and its Exit
 * finishes the splash. The save and restore hooks are empty, so each creation loads the profile
 * anew.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;

import roboguice.inject.InjectView;

/**
 * Start screen. Loads the station profile from the station server, stores it where the main screen
 * reads it, then opens the main screen. A failed load offers a retry and never opens the main
 * screen.
 */
public class SplashActivity extends BaseActivity
{
	@Inject
	private TrafficHelper			trafficHelper;

	@InjectView(R.id.splash_progress)
	private ProgressBar				progress;
	@InjectView(R.id.splash_message)
	private TextView				messageText;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// loadStationProfile uses progress and messageText, so the layout has to be in place
		// first.
		setContentView(R.layout.splash_screen);
		loadStationProfile();
	}

	private void loadStationProfile()
	{
		// Every load, retries included, resets the spinner and message that showLoadError changed.
		progress.setVisibility(View.VISIBLE);
		messageText.setText("Loading station...");

		DataCallback<StationProfile> callback = new DataCallback<StationProfile>()
		{
			@Override
			public void onReady(StationProfile data)
			{
				// The answer can arrive after the user has left. Without this guard a finished
				// splash would still start the main screen.
				if (isFinishing())
				{
					return;
				}
				// An empty answer goes down the error path, so it offers a retry instead of
				// opening the main screen.
				if (data == null)
				{
					showLoadError("The station sent no profile.");
					return;
				}
				// Stored before the start so the main screen finds the profile on its first read.
				storeStationProfile(data);
				Intent intent = new Intent();
				intent.setClass(SplashActivity.this, MainActivity.class);
				intent.setPackage(getPackageName());
				startActivity(intent);
				// Finishing takes the splash off the back stack, so Back from the main screen does
				// not return to it.
				finish();
			}

			@Override
			public void onError(Exception exception)
			{
				LogFactory.get().e(SplashActivity.class, "can`t get StationProfile, error.", exception);
				showLoadError("Can`t load the station.");
			}

			@Override
			public void onTimeout(SocketTimeoutException exception)
			{
				LogFactory.get().e(SplashActivity.class, "can`t get StationProfile, timeout.", exception);
				showLoadError("The station does not answer.");
			}
		};

		// The request also stores the station's navigation, page master and current master; it runs
		// on its own thread and answers through the handler.
		mirabexHttpUtils.getStationProfile(handlerWrapper, callback);
	}

	/**
	 * Stores the profile the way the main screen's profile refresh does; dataManager.setStationProfile
	 * also takes its interstitial and ad-sync settings.
	 */
	private void storeStationProfile(StationProfile profile)
	{
		// The profile is kept in temporary storage under the key StationLoaderHelper gives.
		String key = StationLoaderHelper.getLastStationProfileKey(this);
		LogFactory.get().i(StationLoaderHelper.class, "Station Profile loaded for: " + key);
		storageDAO.backupDataToTemp(key, profile);
		dataManager.setStationProfile(profile);

		StationLoaderHelper.setCallSign(this, profile.getCallSign());
		StationLoaderHelper.setMultistationCallSign(this, profile.getMultistationCallSign());
		StationLoaderHelper.setStationGroupName(this, profile.getGroupName());
		StationLoaderHelper.setStationStreamUrlSrc(this, profile.getStreamUrlSrc());
		StationLoaderHelper.setAlarmIntroUrl(this, profile.getAlarmIntro());
		StationLoaderHelper.setPrerollAudioUrl(this, profile.getPrerollAudioUrl());
		trafficHelper.setTrafficUrl(profile.getTrafficUrl());
	}

	private void showLoadError(String message)
	{
		if (isFinishing())
		{
			return;
		}
		progress.setVisibility(View.GONE);
		messageText.setText(message);
		// Not cancelable, so Back cannot dismiss it; the user must pick Retry or Exit.
		new AlertDialog.Builder(this).setMessage(message).setCancelable(false)
				.setPositiveButton("Retry", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Starts a new request with a new callback; the progress bar and loading
						// message return.
						loadStationProfile();
					}
				}).setNegativeButton("Exit", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Closes the splash without ever opening the main screen.
						finish();
					}
				}).show();
	}

	/**
	 * Nothing to load, save or restore: the profile is fetched again on every creation.
	 */
	@Override
	protected void onLoad()
	{
	}

	@Override
	protected void onRestore()
	{
	}

	@Override
	protected void onSave()
	{
	}
}
