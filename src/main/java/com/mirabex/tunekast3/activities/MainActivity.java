/*
 * Hosts the main radio screen. It wires the injected controllers, the vertical content list, the
 * ad banner, the car-mode player and the alarm and shutdown timer strip, and it decides when
 * playback starts. onLoad and onRestore fill the station profile and the saved models from
 * storage, and onCreate and initializeComponents then read them to set the alarm state, register
 * broadcast receivers, and either request a start-up video ad or start audio. resume runs a
 * pending external alarm or resumes ad polling, and it schedules one delayed background reload of
 * the station profile. Finishing or switching stations runs clean(), which releases the shared
 * state and sets it to null.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.view.GestureDetectorCompat;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.utils.MenuBroadcastReceiver;
import com.mirabex.tunekast3.activities.utils.SliderOrCurrentMasterBroadcastReceiver;
import com.mirabex.tunekast3.activities.utils.TimerViewSetup;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.AlarmSetup;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.CarModePlayer;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.DownloadServiceAccessor;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.mirabex.tunekast3.utils.MetadataChangedReceiver;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.ads.AdMarvelFactory;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.verticalui.ChangeMultistationHelper;
import com.mirabex.tunekast3.verticalui.VerticalUiController;
import com.axhive.cache.atlas.ImageDecoder;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.NotificationUtils;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;
import java.util.Calendar;
import java.util.Map;

import roboguice.inject.InjectView;

public class MainActivity extends BaseAdActivityGroup
{
	public static final String			ITEM_ID									= "item_id";

	public static final String			ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED	= "com.mirabex.WDDOAM.sliderOrCurrentMasterItemClicked";
	public static final String			ACTION_CAR_MODE_CLOSED							= "com.mirabex.WDDOAM.actionCarModeClosed";

	public static final String			EXTRA_START_MAIN_ONE_MINUTE_BEFORE		= "EXTRA_START_MAIN_ONE_MINUTE_BEFORE";

	/**
	 * onCreate uses this as a SharedPreferences key, not an intent extra. The flag is read once
	 * and then removed, so a later start does not replay the alarm.
	 */
	public static final String			EXTRA_START_MAIN_AND_PLAY_ALARM			= "EXTRA_START_MAIN_AND_PLAY_ALARM";

	public static final String			EXTRA_START_APP_ONE_MINUTE_BEFORE		= "EXTRA_START_APP_ONE_MINUTE_BEFORE";

	public static final String			EXTRA_START_APP_AND_PLAY_ALARM			= "EXTRA_START_APP_AND_PLAY_ALARM";

	public static final String			EXTRA_CAR_MODE_TYPE						= "EXTRA_CAR_MODE_TYPE";

	public static final String			TYPE_CAR_MODE							= "CarMode";

	public static final String			LINE_NAME								= "line1";

	public static final String			LINE_DESCRIPTION						= "line2";

	public static final String			LINE_ADDITONAL_NAME						= "LINE_ADDITONAL_NAME";

	public static final String			LINE_ADDITONAL_DESCRIPTION				= "LINE_ADDITONAL_DESCRIPTION";

	public static final String			IMG_URL									= "img_url";
	public static final String			IMG_MD5									= "img_md5";

	public static final String			ATN_TYPE								= "action_type";
	public static final String			ATN_URL									= "action_url";
	public static final String			ATN_GUID								= "action_guid";

	/**
	 * clean() resets this to false when the activity goes away.
	 */
	public static boolean				mainActivityRunning						= false;

	public final static String			SHARED_WAS_PLAY_BUT_MANUALY_STOPPED		= "SHARED_WAS_PLAY_BUT_MANUALY_STOPPED";

	// Delay before the station profile is reloaded, in milliseconds
	private static final int			GET_NEW_STATION_PROFILE					= 5000;

	@InjectView(R.id.mainRoot)
	private ViewGroup					rootLayout;

	@InjectView(R.id.mainLayout)
	private RelativeLayout				mainLayout;

	@Inject
	private DownloadServiceAccessor		downloadServiceAccessor;

	@InjectView(R.id.verticalList)
	private ListView					verticalListView;

	@Inject
	private VerticalUiController		verticalUiController;

	private GestureDetectorCompat		gestureDetector							= null;

	private MenuController				menuController;

	@InjectView(R.id.admarvel_view_layout)
	private RelativeLayout				adLayout;

	@InjectView(R.id.admarvel_view_layout_background)
	private RelativeLayout				adViewLayoutBackground;

	@InjectView(R.id.admarvel_view)
	private AdMarvelView				adView;

	@InjectView(R.id.admarvel_hided_layout)
	private ViewGroup					adMarvelHidedLayout;

	/**
	 * Counts the sent-SMS broadcasts received for the current message and records whether any part
	 * failed. Both values reset once the last part reports.
	 */
	private int							sentSmsParts							= 0;
	private boolean						sentSmsWithError						= false;

	/**
	 * stationProfile is the profile the screen was built with, and stationProfileForSave is what
	 * onSave persists. A background reload replaces only stationProfileForSave, so the live screen
	 * keeps its profile.
	 */
	private StationProfile				stationProfile;
	private StationProfile				stationProfileForSave;

	private PageMaster					pageMaster;

	private NavigationControl			navigationControl;

	private CurrentMaster				startCurrentMaster;

	private AlarmSetup					alarmSetup;

	private TimerViewSetup				timerViewSetup;

	@InjectView(R.id.timerLayout)
	public RelativeLayout				timerLayout;
	@InjectView(R.id.timerTextViewTimer)
	public TextView						timerTextTimer;
	@InjectView(R.id.timerTextViewLabel)
	public TextView						timerTextLabel;
	@InjectView(R.id.timerTextViewHint)
	public TextView						timerTextHit;

	@Inject
	private TrafficHelper				trafficHelper;

	/**
	 * A partial wake lock that is not reference counted, so one release frees it however often it
	 * was acquired. onCreate takes it with no timeout for alarm starts, and runAlarm takes it with
	 * a 3000 ms timeout.
	 */
	private PowerManager.WakeLock		wakeLock								= null;
	/**
	 * onLoad sets this and updateStationProfile consumes it once. Only a fresh load, not a
	 * restore, triggers the delayed profile refresh.
	 */
	private boolean						needReloadStationProfile				= false;

	/**
	 * startAdBannerTimer does nothing while this is true, and the car-mode-closed broadcast clears
	 * it.
	 */
	private boolean						isCarModeShown							= false;

	/**
	 * Set when a station switch starts, so the next onSave skips writing this instance's profile
	 * and navigation state. onSave clears it again.
	 */
	private boolean						isFinishingFromChangeStation			= false;

	@Inject
	private ImageLoader					imageLoader;
	@Inject
	private ImageDecoder				imageDecoder;

	@Inject
	protected NielsenHelper				nielsenHelper;
	@Inject
	public TestingHelper				testingHelper;

	@Inject
	private ChangeMultistationHelper	changeMultistationHelper;

	@Inject
	private AudioUiController			audioUiController;

	private CurrentPlayingManager		currentPlayingManager;

	/**
	 * Two seconds after ad metadata arrives, this restarts the banner timer with a zero timeout.
	 * The startAdBannerTimer override below makes that a no-op while the car-mode flag is set.
	 */
	private AdMetadataReceiver	mainActivityAdMetadataReceiver	= new AdMetadataReceiver()
	{
		@Override
		public void onAdMetadata()
		{
			handlerWrapper.postDelayed(new Runnable()
			{

				@Override
				public void run() {					
					LogFactory.get().i(InterstitialController.class, "Main activity: call Interstitial, restart timer");
	                LogFactory.get().e(InterstitialController.class, getMyName() + ", AdSync: for metadata="  + adSyncController.getAdSync());
					startAdBannerTimer(0, "MainActivity: adSync");
					
				}
			}, 2000);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		timerViewSetup = new TimerViewSetup(this);

		// Setup alarm if need
		if (getIntent() != null)
		{
			// The radio is flagged to play exactly when the external alarm flag is set, and the
			// alarm is marked as not yet played.
			alarmSetup.setAlarmSetExternal(preferences.getBoolean(MainActivity.EXTRA_START_MAIN_AND_PLAY_ALARM, false));
			preferences.edit().remove(MainActivity.EXTRA_START_MAIN_AND_PLAY_ALARM).commit();

			alarmSetup.setNeedPlayRadion(alarmSetup.isAlarmSetExternal());
			alarmSetup.setAlarmPlayed(false);
		}

		// An external alarm or a pre-alarm start keeps the CPU awake with no timeout. Any earlier
		// lock is released first, so only one lock is held. resume releases it when no alarm is
		// pending, and clean releases it on exit.
		if (alarmSetup.isAlarmSetExternal() || stateController.isCalledForPreAlarm())
		{
			if (wakeLock != null && wakeLock.isHeld())
			{
				wakeLock.release();
			}
			wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MainActivity.class.getSimpleName());
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();
		}

		// Persists the alarm flags just set, so that resume, which restores AlarmSetup from
		// storage, sees them.
		storageDAO.backupData(AlarmSetup.class, alarmSetup);

		// Each receiver is registered under the activity's broadcastGroupAdapter together with the
		// action it listens for.
		broadcastManager.getOrCreateBroadcast(broadcastGroupAdapter, new MetadataChangedReceiver(), MediaPlayerService.METADATA_RECEIVED);

		initializeSizesUi();

		showFirstStartOverlay();

		initializeTimerUi();

		initializeAdBanner();

		// initializeComponents runs after the timer strip and the banner are set up. It may start
		// audio or request the start-up video ad.
		initializeComponents(savedInstanceState != null);

		broadcastManager.getOrCreateBroadcast(broadcastGroupAdapter, new SliderOrCurrentMasterBroadcastReceiver(this), ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED);
		broadcastManager.getOrCreateBroadcast(broadcastGroupAdapter, new MenuBroadcastReceiver(this, omnitureHelper, nielsenHelper, testingHelper), "com.mirabex.WDDOAM.menuItemClicked");
		// The SMS receiver listens for sms_sent broadcasts and reports the outcome once every part
		// of a message has been sent.
		broadcastManager.getOrCreateBroadcast(broadcastGroupAdapter, getSmsBroadcastReceiver(), "sms_sent");
		broadcastManager.getOrCreateBroadcast(broadcastGroupAdapter, getCarModeClosedReceiver(), MainActivity.ACTION_CAR_MODE_CLOSED);

		// The banner container stays transparent, while the ad view and its own background use the
		// player background colour.
		adLayout.setBackgroundColor(Color.TRANSPARENT);
		adView.setAdMarvelBackgroundColor(getResources().getColor(R.color.main_player_background));
		adView.setBackgroundColor(getResources().getColor(R.color.main_player_background));

	}

	private void initializeComponents(boolean isRestore)
	{
		// Every touch goes through mainAcivityTouchListener before normal dispatch (see
		// dispatchTouchEvent).
		setActiveTouchListener(mainAcivityTouchListener);

		currentPlayingManager = new CurrentPlayingManager(new CurrentPlayingManager.MainActivityAdapter(this));

		// Inject station profile to change helper.
		changeMultistationHelper.setStationProfile(stationProfile);

		// When the multistation helper is about to finish loading, this activity restarts itself
		// with no extras. The start callback below sets the flag that makes onSave skip
		// persisting.
		changeMultistationHelper.setBeforeLoadigFinish(new Runnable()
		{
			@Override
			public void run()
			{
				restartActivityForMultistation(null);
			}
		});

		changeMultistationHelper.setBeforeStartLoading(new Runnable()
		{
			@Override
			public void run()
			{
				isFinishingFromChangeStation = true;
			}
		});

		// Builds the content objects for the vertical list from the restored page master and RSS
		// headlines. stationProfile must be non-null here, or getRssHeadlines throws.
		ObjectManagerHelper.Builder.create(this, objectManager, 1)
				.setChangeMultistationHelper(changeMultistationHelper)
				.setHandlerWrapper(handlerWrapper)
				.setListView(verticalListView)
				.setAdMarvelHidedLayout(adMarvelHidedLayout)
				.setPageMaster(pageMaster)
				.setStorageDAO(storageDAO)
				.setRssHeadlines(stationProfile.getRssHeadlines())
				.prepareAll();

		uiManager.createRadioPlayer(this, handlerWrapper, currentPlayingManager);

		menuController = uiManager.createMainMenu(this, handlerWrapper, navigationControl);

		audioUiController.displayRadioWaiting();

		// Audio starts here only when no alarm path is active or the alarm has already played;
		// otherwise playback is left to the alarm flow, where resume calls runAlarm. A restored
		// activity only shows the stopped state, while a fresh one tries the start-up video ad
		// first.
		boolean useAlarm = alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal() || stateController.isCalledForPreAlarm();
		if (!useAlarm || alarmSetup.isAlarmPlayed())
		{
			if (isRestore)
			{
				startAudio(true);
			}
			else
			{
				showInterstitial();
			}
		}

		// The current-playing manager starts in every case. onPause stops it when the activity is
		// finishing.
		currentPlayingManager.start();


	}

	private void showInterstitial()
	{
		// The video ad is requested only when a profile exists, the start was not for an alarm,
		// and this is not the first start; the radio player stays locked meanwhile. A failed
		// request starts audio at once. A received ad is displayed on the handler, and its close
		// callback starts audio.
		if (stationProfile != null && !stateController.isStartedForAlarm() && !StationLoaderHelper.isFirstStart(this))
		{
			uiManager.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.LOCK_FOR_AD, null);
			LogFactory.get().i(InterstitialController.class, "Main activity : request start ad video");
			Map<String, Object> targetParams = MirabexAppUtils.createMapFromAdParameters(stationProfile.getAdPrerollVideoParameters());
			String partnerId = stationProfile.getAdPrerollVideoPartnerId();
			String siteId = stationProfile.getAdPrerollVideoSiteId();
			interstitialController.createInterstitial("MainActivityStart", this, targetParams, partnerId, siteId, new InterstitialController.OperationComplete()
			{

				@Override
				public void onComplete(boolean isReceived)
				{
					if (isReceived)
					{
						LogFactory.get().i(InterstitialController.class, "MainActivityStart: receive video - display it!");
						handlerWrapper.post(new Runnable()
						{

							@Override
							public void run() {
								interstitialController.tryDisplayInterstitial("MainActivityStart", MainActivity.this, handlerWrapper);

							}
						});
					}
					else
					{
						LogFactory.get().i(InterstitialController.class, "MainActivityStart: fail to receive ad video - start audio");
						startAudio(false);
					}
				}
			}, new Runnable()
			{

				@Override
				public void run() {
					LogFactory.get().i(InterstitialController.class, "MainActivityStart: ad closed - start audio");
					// Before audio starts, the shown video ad is recorded in both the state
					// controller and the interstitial preferences.
					stateController.onAdVideoDisplayed();
					interstitialController.prefs().showAdVideo().set();
					startAudio(false);
				}
			});
		}
		else
		{
			LogFactory.get().i(InterstitialController.class, "MainActivityStart: First start or some problems - start audio.");
			startAudio(false);
		}
	}

	private void startAudio(boolean isRestore)
	{
		// Always unlocks the player first, undoing LOCK_FOR_AD. A restore only shows the stopped
		// state and does not play. Otherwise playback waits until the audio service reports ready,
		// and then playRadio is posted to the handler.
		uiManager.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.UNLOCK_FOR_AD, null);
		if (isRestore)
		{
			audioUiController.displayRadioStopped();
		}
		else
		{
			audioServiceController.isReadyAsync(new Runnable()
			{
				@Override
				public void run()
				{
					handlerWrapper.post(new Runnable()
					{

						@Override
						public void run() {
						 	audioServiceController.playRadio();
						}
					});
				}
			}, handlerWrapper);
		}
	}

	private void restartActivityForMultistation(Intent data)
	{
		// Starts a fresh MainActivity through an explicit intent for this package and copies the
		// result's extras when there are any, then finishes this instance. A null argument, as
		// passed by the multistation helper, restarts with no extras.
		Intent intent = new Intent(MainActivity.class.toString());
		intent.setPackage(getPackageName());
		intent.setClass(getApplicationContext(), MainActivity.class);

		if (data != null && data.getExtras() != null)
		{
			intent.putExtras(data.getExtras());
		}

		startActivity(intent);
		finish();
	}


	private void initializeTimerUi()
	{
		View.OnClickListener listener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				openAlarmSetup(MainActivity.this);
			}
		};
		// Tapping anywhere on the timer strip opens the alarm screen.
		timerLayout.setOnClickListener(listener);
		timerTextHit.setOnClickListener(listener);
		timerTextLabel.setOnClickListener(listener);
		timerTextTimer.setOnClickListener(listener);

		String labelMessage = "";
		String hintMessage = "";
		String timerMessage = "";
		boolean shutdownNeedShow;

		// A shutdown delay of -1 means there is no shutdown timer; onLoad writes -1 on every fresh
		// load.
		if (alarmSetup.getShutdownDelay() == -1)
		{
			shutdownNeedShow = false;
		}
		else
		{
			// delta is the time since the shutdown was set. When delta exceeds the delay, the set
			// time moves to now and is saved, and delta is capped at the delay. Example: a delta
			// of 125000 ms gives 125 s, shown as 2 minutes and 5 seconds.
			long delta = Calendar.getInstance().getTimeInMillis() - alarmSetup.getShutdownSetTime();
			if (delta <= 0)
			{
				shutdownNeedShow = false;
			}
			else
			{
				shutdownNeedShow = true;
				if (delta > alarmSetup.getShutdownDelay())
				{
					alarmSetup.setShutdownSetTime(Calendar.getInstance().getTimeInMillis());
					storageDAO.backupData(AlarmSetup.class, alarmSetup);
					delta = alarmSetup.getShutdownDelay();
				}
				int seconds = (int) (delta / 1000);
				int minute = seconds / 60;
				int second = seconds % 60;
				timerMessage = String.format(getString(R.string.main_timer_shutdown_timer), minute, second);
				hintMessage = getString(R.string.main_timer_shutdown_hint);
				labelMessage = getString(R.string.main_timer_shutdown_label);
			}
		}

		boolean alarmNeedShow;
		// The remaining time comes from moving the alarm calendar back by the current hour,
		// minute, second and millisecond, then adding one minute so the shown value rounds up.
		// Example: at 22:30:15 with a pre-start of 06:00, the alarm moves to tomorrow; 06:00 minus
		// 22:30:15 leaves 7:29:45, and the extra minute shows 7 hours 30 minutes.
		if (alarmSetup.isAlarmSet() || alarmSetup.isAlarmSetExternal())
		{
			alarmNeedShow = true;
			Calendar calendarNow = Calendar.getInstance();
			Calendar calendarAlarm = Calendar.getInstance();
			calendarAlarm.set(Calendar.HOUR_OF_DAY, alarmSetup.getPreStartHour());
			calendarAlarm.set(Calendar.MINUTE, alarmSetup.getPreStartMinute());
			calendarAlarm.set(Calendar.SECOND, 0);
			calendarAlarm.set(Calendar.MILLISECOND, 0);
			// An alarm time that has already passed today is moved to tomorrow.
			if (calendarNow.after(calendarAlarm))
			{
				calendarAlarm.add(Calendar.DAY_OF_MONTH, 1);
			}
			// Time left until the alarm
			calendarAlarm.add(Calendar.HOUR_OF_DAY, -calendarNow.get(Calendar.HOUR_OF_DAY));
			calendarAlarm.add(Calendar.MINUTE, -calendarNow.get(Calendar.MINUTE));
			calendarAlarm.add(Calendar.SECOND, -calendarNow.get(Calendar.SECOND));
			calendarAlarm.add(Calendar.MILLISECOND, -calendarNow.get(Calendar.MILLISECOND));
			calendarAlarm.add(Calendar.MINUTE, 1);

			int hour = calendarAlarm.get(Calendar.HOUR_OF_DAY);
			int minute = calendarAlarm.get(Calendar.MINUTE);
			timerMessage = String.format(getString(R.string.main_timer_alarm_timer), hour, minute);
			hintMessage = getString(R.string.main_timer_alarm_hint);
			labelMessage = getString(R.string.main_timer_alarm_label);
		}
		else
		{
			alarmNeedShow = false;
		}

		// The texts are written here only when the shutdown timer shows. If the alarm timer shows
		// too, its strings were assigned later and replace the shutdown ones.
		if (!alarmNeedShow && !shutdownNeedShow)
		{
			timerLayout.setVisibility(View.GONE);
		}
		else
		{
			timerLayout.setVisibility(View.VISIBLE);

			if (shutdownNeedShow)
			{
				timerTextLabel.setText(labelMessage);
				timerTextTimer.setText(timerMessage);
				timerTextHit.setText(hintMessage);
			}

			if (handlerWrapper != null)
			{
				handlerWrapper.post(timerViewSetup);
			}
		}
	}

	/*
	 * Open into AlarmActivity
	 */
	public void openAlarmSetup(Context context)
	{
		Intent intent = new Intent();
		intent.setClass(context, AlarmActivity.class);
		intent.setPackage(this.getPackageName());

		MirabexAppUtils.openActivity(context, AlarmActivity.class, intent);
	}

	/*
	 * Open into MultyStationActivity
	 */

	public void openMultiStations(Context context)
	{
		// Opens the station picker with is_first set to false under request code 300, which
		// onActivityResult checks.
		Intent intent = new Intent();
		intent.setClass(this, MultistationActivity.class);
		intent.setPackage(this.getPackageName());
		intent.putExtra("is_first", false);

		startActivityForResult(intent, 300);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Request 300 comes from openMultiStations. Only RESULT_STATION_CHOSEN with data triggers the station
		// switch; other results leave this instance running.
		if (requestCode == 300 && resultCode == MultistationActivity.RESULT_STATION_CHOSEN && data != null)
		{
			// The flag makes onSave skip saving this instance's state, and clean releases
			// resources before the replacement activity starts.
			isFinishingFromChangeStation = true;
			clean();
			restartActivityForMultistation(data);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		LogFactory.get().i(MenuController.class, "Main activity... destroy end");
	}

	private void clean()
	{
		// Releases what this instance holds: it clears the intent extras and running markers,
		// stops the background radio timer, destroys the ad view, finalizes the object manager,
		// releases the wake lock and disposes the handler wrapper. The lines that follow leave
		// alarmSetup, stationProfile and the other fields null, so clean may run only while the
		// activity is leaving: from onPause when finishing, or before a station switch.
		getIntent().putExtras(new Bundle());
		mainActivityRunning = false;
		MirabexAppUtils.setRunningInstance(this, false);
		MirabexAppUtils.destroyRadioInBackgroundTimer();

		if (adView != null)
		{
			adView.destroy();
			adView = null;
		}

		objectManager.manager().finalization();

		if (wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
		}

		if (handlerWrapper != null)
		{
			handlerWrapper.dispoce();
		}

		mirabexHttpUtils = null;
		wakeLock = null;
		imageLoader = null;
		imageDecoder = null;
		stationProfile = null;
		stationProfileForSave = null;
		navigationControl = null;
		adBannerTimer = null;
		alarmSetup = null;
		timerViewSetup = null;
		LogFactory.get().i(MenuController.class, "Main activity... Clean");
	}

	void runAlarm()
	{
		// Replaces any held lock with a new one that expires after 3000 ms, then opens the alarm
		// screen with the station's alarm URL. stationProfile must be set.
		if (wakeLock != null && wakeLock.isHeld())
		{
			wakeLock.release();
			wakeLock = null;
		}
		wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, MainActivity.class.getSimpleName() + " 2");
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire(3000);
		AlarmSetup.openAlarmActivity(this, stationProfile.getAlarmUrl(), false);
	}

	public void setCarModeShown(boolean isCarModeShown)
	{
		this.isCarModeShown = isCarModeShown;
	}

	public boolean isCarModeShown()
	{
		return this.isCarModeShown;
	}

	@Override
	protected void startAdBannerTimer(long timeout, String tag)
	{
		// Banner timers do not start while the car-mode flag is set; the car-mode-closed receiver
		// restarts them.
		if (!isCarModeShown)
		{
			super.startAdBannerTimer(timeout, tag);
		}
	}

	@Override
	protected void resume()
	{
		// alarmSetup is reloaded from storage on every resume, so values persisted elsewhere are
		// seen. A pending external alarm runs runAlarm and skips both super.resume and the
		// interstitial poll. Otherwise the wake lock is dropped, polling resumes and the base
		// resume runs. The vertical UI resume and the profile refresh run in both cases.
		alarmSetup = storageDAO.restoreData(AlarmSetup.class);

		audioUiController.updateViewAfterRecume();

		handlerWrapper.post(timerViewSetup);

		if (alarmSetup.isAlarmSetExternal() && !alarmSetup.isAlarmPlayed())
		{
			runAlarm();

		}
		else
		{
			if (wakeLock != null && wakeLock.isHeld())
			{
				wakeLock.release();
				wakeLock = null;
			}
			interstitialController.startPollIfNotRun();

			super.resume();
		}

		if (verticalUiController != null)
		{
			verticalUiController.onResumeActivity(this);
		}

		updateStationProfile();

	}

	private void showFirstStartOverlay()
	{
		// Tapping the overlay hides it only for this run. The checkbox writes its state to
		// preferences at once, so unticking it again brings the overlay back on the next start.
		boolean doNotShowOverlay = preferences.getBoolean("SHARED_IS_FIRST_START_OVERLAY_SHOWED", false);
		if (!doNotShowOverlay)
		{
			View layout = findViewById(R.id.main_first_start_layout);
			layout.setVisibility(View.VISIBLE);
			layout.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					v.setVisibility(View.GONE);
				}
			});

			CheckBox box = (CheckBox) layout.findViewById(R.id.main_first_start_do_not_show);
			box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					MainActivity.this.preferences.edit().putBoolean("SHARED_IS_FIRST_START_OVERLAY_SHOWED", isChecked).commit();
				}
			});
		}
		else
		{
			findViewById(R.id.main_first_start_layout).setVisibility(View.GONE);
		}
	}

	private void updateStationProfile()
	{
		// Runs at most once per fresh load. After 5000 ms on the handler, a new thread fetches the
		// profile, by the last stored URL when there is one and otherwise by the default request.
		// The callback writes storage and settings directly and posts the field update and the
		// tracking call back to the handler.
		if (this.needReloadStationProfile)
		{
			this.needReloadStationProfile = false;

			final StorageDAO localStorageDAO = this.storageDAO;

			this.handlerWrapper.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							String url = StationLoaderHelper.getLastStationProfileUrl(MainActivity.this);

							DataCallback<StationProfile> callback  = new DataCallback<StationProfile>()
							{
								@Override
								public void onTimeout(SocketTimeoutException exception)
								{
									// Timeouts and errors are only logged.
									// needReloadStationProfile is already false, so nothing
									// retries until the next onLoad.
									LogFactory.get().e(MainActivity.class, "can`t get new StationProfile, timeout.", exception);
								}

								@Override
								public void onReady(final StationProfile data)
								{
									// The fetched profile first passes through the testing helper,
									// and a null result skips every update below.
									final StationProfile newProfile = testingHelper.prepareTestData(1102, data, MainActivity.this);

									if (newProfile != null)
									{
										String key = StationLoaderHelper.getLastStationProfileKey(MainActivity.this);
										LogFactory.get().i(StationLoaderHelper.class, "Update Station Profile for: " + key);

										// Stored under the same key that onSave uses for
										// stationProfileForSave.
										localStorageDAO.backupDataToTemp(key, newProfile);

										interstitialController.prefs().adInterstitialShowDelay().set(newProfile.getAdInerstitialDelay());
										interstitialController.prefs().skipInterstitialAfterVideo().set(newProfile.getAdInerstitialSkip());
										interstitialController.prefs().skipInterstitialAfterBackground().set(newProfile.getAdInerstitialBackgroundSkip());
										interstitialController.prefs().adVideoRestartDelay().set(newProfile.getAdPrerollVideoRestartInBackground());

										StationLoaderHelper.setCallSign(MainActivity.this, newProfile.getCallSign());
										StationLoaderHelper.setMultistationCallSign(MainActivity.this, newProfile.getMultistationCallSign());
										StationLoaderHelper.setStationGroupName(MainActivity.this, newProfile.getGroupName());
										StationLoaderHelper.setStationStreamUrlSrc(MainActivity.this, newProfile.getStreamUrlSrc());
										StationLoaderHelper.setAlarmIntroUrl(MainActivity.this, newProfile.getAlarmIntro());
										StationLoaderHelper.setPrerollAudioUrl(MainActivity.this, newProfile.getPrerollAudioUrl());

										trafficHelper.setTrafficUrl(newProfile.getTrafficUrl());

										dataManager.setStationProfile(newProfile);

										handlerWrapper.post(new Runnable()
										{
											@Override
											public void run()
											{
												// Only stationProfileForSave changes; the screen
												// keeps using stationProfile, and the next onSave
												// persists the new profile.
												stationProfileForSave = newProfile;

												omnitureHelper.onAppStart(MainActivity.this, newProfile.getCallSign());

												interstitialController.prefs().enabledAdAudioVideo().set(newProfile.isPrerollVideoPrerollAudioEnabled());
											}
										});
									}
								}

								@Override
								public void onError(Exception exception)
								{
									LogFactory.get().e(MainActivity.class, "can`t get new StationProfile, error.", exception);
								}
							};

							if (TextUtils.isEmpty(url))
							{
								mirabexHttpUtils.getStationProfile(handlerWrapper, callback);
							}
							else
							{
								mirabexHttpUtils.getStationProfileNoInitMaster(url, handlerWrapper, callback);
							}
						}
					}).start();
				}
			}, GET_NEW_STATION_PROFILE);

		}

	}

	@Override
	protected void onPause()
	{
		super.onPause();
		LogFactory.get().i(MainActivity.class, "BottomSliderReady setted to true");

		if (verticalUiController != null)
		{
			verticalUiController.onPauseActivity(this);
		}
		
		// The poll timer stops on every pause. When the activity is finishing, the playing manager
		// stops and clean releases everything.
		interstitialController.stopPollTimer();

		if (isFinishing())
		{
			currentPlayingManager.stop();
			clean();
		}

	}

	@Override
	public void onBackPressed()
	{
		// Back first closes car mode, then an open or opening menu, and only then asks whether to
		// keep playing in the background.
		if(isCarMode())
		{
			hideCarMode();
		}
		else if (menuController.isOpenOrOpening())
		{
			menuController.closeMenu();
		}
		else
		{
			showContinueInBackgroundDialog();
		}
	}

	private void initializeSizesUi()
	{
		// Posted to the root layout, so it runs after the first layout pass. The main layout is
		// sized to the full screen, and each listed view gets its dimensions from uiCalculations,
		// with the page master used for the ad containers.
		rootLayout.post(new Runnable()
		{
			@Override
			public void run()
			{
				RelativeLayout.LayoutParams mainLayoutParams = (RelativeLayout.LayoutParams)mainLayout.getLayoutParams();
				mainLayoutParams.width = uiCalculations.getScreenWidth();
				mainLayoutParams.height = uiCalculations.getScreenHeight();


				uiCalculations.setupWithParams(R.id.admarvel_view_layout_background, adViewLayoutBackground, pageMaster);
				uiCalculations.setupWithParams(R.id.admarvel_view_layout_background, adLayout, pageMaster);
				uiCalculations.setRootLayoutHeight(uiCalculations.getScreenHeight());

				View verticalLayoutView = findViewById(R.id.verticalLayout);
				uiCalculations.setup(R.id.verticalLayout, verticalLayoutView);

				View firstStartOverlayTapToContinueView = findViewById(R.id.main_first_start_tap_to_continue);
				uiCalculations.setup(R.id.main_first_start_tap_to_continue, firstStartOverlayTapToContinueView);

				View firstStartOverlayMuteView = findViewById(R.id.main_first_start_mute);
				uiCalculations.setup(R.id.main_first_start_mute, firstStartOverlayMuteView);

				View firstStartOverlayScrollPageView = findViewById(R.id.main_first_start_scroll_page);
				uiCalculations.setup(R.id.main_first_start_scroll_page, firstStartOverlayScrollPageView);

				View firstStartOverlayMoreInfoImageView = findViewById(R.id.main_first_start_more_info_image);
				uiCalculations.setup(R.id.main_first_start_more_info_image, firstStartOverlayMoreInfoImageView);

				View adMarvelLayoutBackgroundView = findViewById(R.id.admarvel_view_layout_background);
				uiCalculations.setup(R.id.admarvel_view_layout_background, adMarvelLayoutBackgroundView);
			}
		});
	}

	private BroadcastReceiver getCarModeClosedReceiver()
	{
		BroadcastReceiver res = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Reacts only to the car-mode-closed action whose type extra equals CarMode. On
				// the handler, it clears the car-mode flag and restarts the banner timer with no
				// delay.
				if (ACTION_CAR_MODE_CLOSED.equals(intent.getAction()))
				{
					String type = intent.getStringExtra(EXTRA_CAR_MODE_TYPE);
					if (!TextUtils.isEmpty(type))
					{
						if (TYPE_CAR_MODE.equals(type))
						{
							handlerWrapper.post(new Runnable()
							{
								@Override
								public void run()
								{
									isCarModeShown = false;
									startAdBannerTimer(0, "MainActivity, CarModeClosed");
								}
							});
						}
					}
				}
			}
		};
		return res;
	}

	@Override
	protected void onLoad()
	{
		super.onLoad();

		// On a fresh load, this takes the profile from the data manager and restores the saved
		// models. It also saves a shutdown delay of -1, so a new load shows no shutdown timer. It
		// then marks the profile for a delayed reload and starts the interstitial poll timer.
		stationProfile = dataManager.getStationProfile();
		stationProfileForSave = stationProfile;

		navigationControl = storageDAO.restoreData(NavigationControl.class);
		pageMaster = storageDAO.restoreData(PageMaster.class);
		startCurrentMaster = storageDAO.restoreData(CurrentMaster.class);
		alarmSetup = storageDAO.restoreData(AlarmSetup.class);
		alarmSetup.setShutdownDelay(-1);
		storageDAO.backupData(AlarmSetup.class, alarmSetup);

		needReloadStationProfile = true;
		interstitialController.startPollTimer(false, false);
	}

	@Override
	protected void onSave()
	{
		// During a station switch only the flag is cleared, so neither the base save nor this
		// class's backups run. Otherwise stationProfileForSave, the navigation control and the
		// page master are saved.
		if (isFinishingFromChangeStation)
		{
			isFinishingFromChangeStation = false;
		}
		else
		{
			super.onSave();
			storageDAO.backupDataToTemp(StationLoaderHelper.getLastStationProfileKey(this), stationProfileForSave);
			storageDAO.backupData(NavigationControl.class, navigationControl);
			storageDAO.backupData(PageMaster.class, pageMaster);
		}
	}

	@Override
	protected void onRestore()
	{
		// Mirrors onLoad but keeps the stored shutdown delay and does not schedule a profile
		// reload.
		super.onRestore();
		stationProfile = dataManager.getStationProfile();
		stationProfileForSave = stationProfile;

		navigationControl = storageDAO.restoreData(NavigationControl.class);
		pageMaster = storageDAO.restoreData(PageMaster.class);
		startCurrentMaster = storageDAO.restoreData(CurrentMaster.class);
		alarmSetup = storageDAO.restoreData(AlarmSetup.class);
	}

	@Override
	protected AdMarvelView getAdMarvelView()
	{
		return adView;
	}

	@Override
	protected ViewGroup getAdBannerContainer()
	{
		return adLayout;
	}

	@Override
	protected AdRequestProperties createAdBannerProperties()
	{
		// Returns null while no page master is loaded; otherwise it copies the size, poll time,
		// parameters and ids from the page master.
		AdRequestProperties res = null;
		if (pageMaster != null)
		{
			res = new AdRequestProperties();
			res.setWidthFromString(pageMaster.getAdWidth());
			res.setHeightFromString(pageMaster.getAdHeight());
			res.setPollTime(pageMaster.getAdPoll());
			res.setAdParameters(pageMaster.getAdParamaters());
			res.setSiteId(pageMaster.getAdSiteId());
			res.setPartnerId(pageMaster.getAdPartnerId());
		}
		return res;
	}

	public void cancelAdBannerTimer()
	{
		stopAdBannerTimer();
	}

	@Override
	protected AdMetadataReceiver getAdMetadataReceiver()
	{
		return mainActivityAdMetadataReceiver;
	}

	private BroadcastReceiver getSmsBroadcastReceiver()
	{
		BroadcastReceiver res = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Each sms_sent broadcast counts one part, and any result other than RESULT_OK
				// marks the message as failed. When the count reaches the SMS_PARTS_COUNT extra (1
				// if absent), one message reports the outcome and both counters reset. Example:
				// with three parts where the second fails, the failure message shows after the
				// third broadcast.
				switch (getResultCode())
				{
					case Activity.RESULT_OK:
					{
						break;
					}
					default:
					{
						sentSmsWithError = true;
						break;
					}
				}
				sentSmsParts++;
				if (sentSmsParts == intent.getIntExtra(SmsStationActivity.SMS_PARTS_COUNT, 1))
				{
					if (sentSmsWithError)
					{
						NotificationUtils.showMessage(getApplicationContext(), handlerWrapper.getHandler(), getString(R.string.sms_send_failed_message));
					}
					else
					{
						NotificationUtils.showMessage(getApplicationContext(), handlerWrapper.getHandler(), getString(R.string.sms_send_success_message));
					}
					sentSmsParts = 0;
					sentSmsWithError = false;
				}
			}
		};
		return res;
	}

	@Override
	protected int getContentViewId()
	{
		return R.id.main_share_layout;
	}

	@Override
	protected ViewGroup.LayoutParams getContentViewLayoutParams()
	{
		return new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	}

	@Override
	protected int getExtendedActivityLayoutId()
	{
		return R.layout.main_screen;
	}

	/**
	 * The listener that gets each touch before normal dispatch. initializeComponents sets it to
	 * mainAcivityTouchListener, and setActiveTouchListener can swap it.
	 */
	private MotionEventListener	activeTouchListener;

	public interface MotionEventListener
	{
		boolean onTouch(MotionEvent event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		// When the active listener consumes the event, this returns true and the views never see
		// it; otherwise normal dispatch runs.
		boolean handledTouch = false;

		if (activeTouchListener != null)
		{
			handledTouch = activeTouchListener.onTouch(ev);
		}

		return !handledTouch ? super.dispatchTouchEvent(ev) : true;
	}

	private MotionEventListener		mainAcivityTouchListener	= new MotionEventListener()
																{
		@Override
		public boolean onTouch(MotionEvent event)
		{
			// The gesture detector gets the event first. If it does not consume the event, the
			// vertical UI checks for an up-press action.
			boolean res = getGestureDetector().onTouchEvent(event);
			if (!res)
			{
				res = verticalUiController.checkUpPressedAction(event);
			}
			return res;
		}
	};

	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		int action = event.getAction();
		// On a back key down, the event goes on to normal dispatch if onExiting returns true; if
		// it returns false, the key is consumed here.
		if (action == KeyEvent.ACTION_DOWN)
		{
	        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if(onExiting()) break;
                return true;
        }
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The menu key toggles the menu only when DEBUG_LOG is off, and the event is passed to the
		// base class in every case.
		if (!Application.DEBUG_LOG)
		{
			if (keyCode == KeyEvent.KEYCODE_MENU)
			{
				menuController.openCloseMenu();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void showExitDialog()
	{
		// stationProfile must be set. Ok finishes the activity.
		String stationName = stationProfile.getDisplayStationName();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Exit " + stationName + "?");
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});
		builder.setNegativeButton(R.string.cancel_button, null);
		builder.show();
	}

	public void showContinueInBackgroundDialog()
	{
		// Ok sends the task to the background without finishing. Exit app stops the analytics
		// session once, if one was started, and finishes. Cancel does nothing.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.continue_radio_in_background));
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				moveTaskToBack(true);
			}
		});
		builder.setNeutralButton("Exit app", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				if (GoogleAnalytics.isSessionStarted)
				{
					GoogleAnalytics.isSessionStarted = false;
					GoogleAnalytics.stop(MainActivity.this);
				}
				MainActivity.this.finish();
			}
		});
		builder.setNegativeButton("Cancel", null);
		builder.show();
	}

	public StationProfile getStationProfile()
	{
		return this.stationProfile;
	}

	public MenuController getMenuController()
	{
		return menuController;
	}



	public StorageDAO getStorageDAO()
	{
		return this.storageDAO;
	}

	public AlarmSetup getAlarmSetup()
	{
		return alarmSetup;
	}

	public AdMarvelFactory getAdMarvelFactory()
	{
		return adMarvelFactory;
	}

	public int getMeasuredWidthOfMainLayout()
	{
		return mainLayout.getMeasuredWidth();
	}

	/* location */

	public LocationProvider getLocationProvider()
	{
		return locationProvider;
	}

	public static void showEnableGPSDialog(final Context context, final Runnable onDialogYes, final Runnable onDialogNo)
	{
		// The positive button carries the don't-allow label and stores false, while the negative
		// button carries the OK label and stores true. Cancelling counts as don't allow. Each
		// choice writes the location preference before running its optional callback.
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.use_your_current_location_message);

		builder.setPositiveButton(R.string.use_your_current_location_dont_allow_button, new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int id)
			{
				preferences.edit().putBoolean(context.getString(R.string.pref_location_service), false).commit();
				if (onDialogNo != null)
				{
					onDialogNo.run();
				}
			}
		}).setNegativeButton(R.string.use_your_current_location_ok_button, new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int id)
			{
				preferences.edit().putBoolean(context.getString(R.string.pref_location_service), true).commit();
				if (onDialogYes != null)
				{
					onDialogYes.run();
				}
			}
		}).setCancelable(true).setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(final DialogInterface dialog)
			{
				preferences.edit().putBoolean(context.getString(R.string.pref_location_service), false).commit();
				if (onDialogNo != null)
				{
					onDialogNo.run();
				}
			}
		}).create().show();
	}

	public static void showGPSSettingsDialog(final Context context, final LocationProvider locationProvider)
	{
		// Back cannot cancel this dialog. If the settings screen cannot be opened, a message box
		// says so.
		new AlertDialog.Builder(context).setMessage(R.string.gps_disabled_all_providers).setCancelable(false)
				.setPositiveButton(R.string.gps_open_settings_button, new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int id)
			{
				if (!locationProvider.launchGPSOptions())
					DialogUtils.showMessageBox(context, context.getString(R.string.gps_fail_to_open_settings));
			}
		}).setNegativeButton(R.string.cancel_button, new DialogInterface.OnClickListener()
		{
			public void onClick(final DialogInterface dialog, final int id)
			{
				dialog.cancel();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				dialog.dismiss();
			}
		}).create().show();

	}

	public AudioServiceController getAudioServiceController()
	{
		// Returns the controller held by audioUiController.
		return audioUiController.getController();
	}

	private GestureDetectorCompat getGestureDetector()
	{
		// Created lazily on the first touch.
		if (gestureDetector == null)
		{
			gestureDetector = new GestureDetectorCompat(this, new MainActivityGestureDetectorListener());
		}
		return gestureDetector;
	}

	public MotionEventListener getActiveTouchListener()
	{
		return activeTouchListener;
	}

	public void setActiveTouchListener(MotionEventListener activeTouchListener)
	{
		this.activeTouchListener = activeTouchListener;
	}

	/**
	 * Forwards each gesture to the vertical UI's listener when it has one. Only onFling reports
	 * its result; the other callbacks return false, so those touches still reach the views.
	 */
	private class MainActivityGestureDetectorListener implements GestureDetector.OnGestureListener
	{

		@Override
		public boolean onDown(MotionEvent e)
		{
			if (verticalUiController.getGestureDetectorListener() != null)
			{
				verticalUiController.getGestureDetectorListener().onDown(e);
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			boolean result = false;
			if (verticalUiController.getGestureDetectorListener() != null)
			{
				result = verticalUiController.getGestureDetectorListener().onFling(e1, e2, velocityX, velocityY);
			}
			return result;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			if (verticalUiController.getGestureDetectorListener() != null)
			{
				verticalUiController.getGestureDetectorListener().onLongPress(e);
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			if (verticalUiController.getGestureDetectorListener() != null)
			{
				verticalUiController.getGestureDetectorListener().onScroll(e1, e2, distanceX, distanceY);
			}
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
			if (verticalUiController.getGestureDetectorListener() != null)
			{
				verticalUiController.getGestureDetectorListener().onShowPress(e);
			}
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			if (verticalUiController.getGestureDetectorListener() != null)
			{
				verticalUiController.getGestureDetectorListener().onSingleTapUp(e);
			}
			return false;
		}
	};

	public BroadcastManager.BroadcastGroupAdapter getBroadcastGroupAdapter()
	{
		return broadcastGroupAdapter;
	}

	public CurrentMaster getStartCurrentMaster()
	{
		return  startCurrentMaster;
	}

	public CurrentPlayingManager getCurrentPlayingManager()
	{
		return currentPlayingManager;
	}

	public void showCarMode()
	{
		// Builds the car-mode player into its layout; isCarMode then detects it through the ui
		// manager.
		RelativeLayout carModeLayout = (RelativeLayout) findViewById(R.id.main_car_mode_layout);
		uiManager.createCarModePlayer(carModeLayout, this);
	}

	private boolean isCarMode()
	{
		// Car mode counts as active while a CarModePlayer exists in the RADIO_PLAYER slot.
		return uiManager.playerOfClass(UiController.Category.RADIO_PLAYER, CarModePlayer.class) != null;
	}

	public void hideCarMode()
	{
		uiManager.removeCarModePlayer();
	}

	@Override
	public void requestAdInterstitial(String adSync, String source) {
		// Interstitials are skipped while a car-mode player exists. This checks the ui manager
		// rather than the isCarModeShown flag used for banners.
		if (!isCarMode())
		{
			super.requestAdInterstitial(adSync, source);
		}
	}
}
