/*
 * Base activity for screens that show ads. It runs a banner, an image interstitial, and a video ad
 * shown after the app returns from the background, and it tracks whether a listening session is
 * active. Banners work like this: onResume starts the ad-sync metadata receiver and a polling
 * timer, and both lead to requestAdBanner. requestAdBanner posts to the handler and queues an
 * AdMarvelBannerRequest. On return to the foreground, once the audio service is ready and the
 * player is stopped, the code starts the session, shows a resume splash and requests a video ad.
 * The ad is displayed only after both the ad request finishes and the splash delay ends. Four
 * flags, locked on this activity, coordinate those two events. Subclasses supply the banner
 * properties, container and view by overriding the hooks that return null here.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.ads.AdMarvelBannerRequest;
import com.mirabex.tunekast3.utils.ads.AdMarvelRequestController;
import com.mirabex.tunekast3.utils.ads.AdMetadataReceiver;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.ads.WithInterstitialRequest;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lifecycle callbacks drive the ad and session work. Most of it is posted through handlerWrapper,
 * while the two Timer objects fire on their own threads and hand their work back to that handler.
 */
abstract public class BaseAdActivityGroup extends BaseExtendedActivity implements WithInterstitialRequest {

	@Inject
	protected InterstitialController interstitialController;
	@Inject
	protected AudioServiceController audioServiceController;
	@Inject
	protected AdMarvelRequestController adMarvelRequestController;
	@Inject
	protected UiCalculations uiCalculations;

	/**
	 * Set by startSession and cleared by stopSession, so repeated calls to either one do nothing.
	 */
	private boolean sessionActive = false;

	@Inject
	private SmartLog sl;

	/**
	 * Only one banner timer exists at a time, because startAdBannerTimer cancels the old one
	 * first; the field is null while no polling is scheduled.
	 */
	protected Timer adBannerTimer = null;

	@Inject
	protected UiManager uiManager;
	@Inject
	protected AdSyncController adSyncController;

	/**
	 * Filled lazily by getAdBannerProperties(true) and never reset here. initializeAdBanner and
	 * the poll interval therefore keep using the first non-null result, while requestAdBanner
	 * builds fresh properties for each request.
	 */
	protected AdRequestProperties requestPropertiesCache;

	/**
	 * Each ad-sync metadata event restarts banner polling with zero delay, so one banner request
	 * fires at once and the poll interval is counted from that moment.
	 */
	protected AdMetadataReceiver adMetadataReceiver = new AdMetadataReceiver() {
		@Override
		public void onAdMetadata() {
			startAdBannerTimer(0, "BaseActivity, Receive adSync");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver is only registered for the activity here; onResume and onPause start and
		// stop the actual receiving.
		adSyncController.registerMetadataReceiverForActivity(broadcastGroupAdapter);
	}

	@Override
	protected void onLoad() {
		stateController.load();
		// Reads and discards the saved background time so that a timestamp left from an earlier
		// run is not used by the next onGoForaground.
		interstitialController.prefs().getGoBackgroundTimeAndRemove();
		
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				startSession();
			}
		});
		
	}

	@Override
	protected void onRestore() {
		stateController.load();
		// Loads saved state, then prepares managed objects through the helper builder with the
		// storage DAO attached.
		ObjectManagerHelper.Builder.create(this, objectManager, 2)
			.setStorageDAO(storageDAO)
			.prepareAll();
	}

	@Override
	protected void onSave() {
		stateController.save();
	}

	protected AdMetadataReceiver getAdMetadataReceiver(){
		return adMetadataReceiver;
	}

	@Override
	public void requestAdInterstitial(final String adSync, final String tag) {
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				final AdInterstitialData interstitialData = interstitialController.prefs()
						.loadAdInterstitialData();

				testingHelper.test(407, "MainImage", this, interstitialData);

				if (interstitialData != null) {
					LogFactory.get().i(BaseAdActivityGroup.class, "Request Image Interstitial at "+getMyName());
					HashMap<String, Object> adParameters = interstitialData.mapParameters();
					adSyncController.updateTargetParametersWihAdSync(adParameters, adSync, "Request Interstitial :"+getMyName()+", "+tag);

					interstitialController.createInterstitial(
							"MainImage",
							BaseAdActivityGroup.this, adParameters,
							interstitialData.getPartnerId(),
							interstitialData.getSiteId(),
							new InterstitialController.OperationComplete() {
								@Override
								public void onComplete(boolean isComplete) {
									sl.i("isComlete = "+isComplete);
									if (isComplete) {
										LogFactory.get().i(InterstitialController.class, "Image Interstitial (MainImage)" +
												getMyName()+" getted, display");
										interstitialController.tryDisplayInterstitial(
												"MainImage",
												BaseAdActivityGroup.this,
												handlerWrapper);
									} else {
										LogFactory
											.get()
											.i(InterstitialController.class,
													"Fail to get Image Interstitial (MainActivity) at "+getMyName()
											);
									}
								}
							}, new Runnable() {
								@Override
								public void run() {
									LogFactory
											.get()
											.i(InterstitialController.class,
													"Image Interstitial closed at "+getMyName()
											);
								}
							});
				} else {
					LogFactory.get().i(InterstitialController.class,
							"Fail to get Image Interstitial (MainActivity) at "+getMyName()+", interstitial data is null");
				}
			}
		});
	}

	/**
	 * Sizes the banner container from the cached properties and makes the ad view fill it. It does
	 * nothing unless the properties, the container and the view are all non-null.
	 */
	protected void initializeAdBanner(){
		AdRequestProperties requestProperties = getAdBannerProperties(true);

		if (requestProperties != null && getAdBannerContainer() != null && getAdMarvelView() != null) {
			int resultAdWidth, resultAdHeight;

			if (requestProperties.getWidth() > 0 && requestProperties.getHeight() > 0) {
				// The cast makes the division floating point; int division would give 0 for a
				// banner shorter than it is wide, such as 50/320.
				float adAspectRaito = (float)requestProperties.getHeight() / requestProperties.getWidth();
				resultAdWidth = uiCalculations.getScreenWidth();
				// The banner keeps its aspect ratio at full screen width. Example: 320x50
				// properties on a 1080 px screen give a ratio of 0.15625 and a height of
				// (int)168.75 = 168.
				resultAdHeight = (int) (uiCalculations.getScreenWidth() * adAspectRaito);

			} else {
				// MATCH_PARENT and WRAP_CONTENT are used when the properties give no
				// usable size.
				resultAdWidth = ViewGroup.LayoutParams.MATCH_PARENT;
				resultAdHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
			}

			ViewGroup.LayoutParams params = getAdBannerContainer().getLayoutParams();
			params.width = resultAdWidth;
			params.height = resultAdHeight;
			getAdBannerContainer().setLayoutParams(params);

			// Changes the view's existing LayoutParams object in place without calling
			// setLayoutParams.
			getAdMarvelView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			getAdMarvelView().getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

			// A testing feature that paints the container and the view in random colours. The 3 px
			// margins apply only to RelativeLayout params, and they let the container colour show
			// around the view.
			if (testingHelper.isEnabled(TestingHelper.FEATURE_COLORIZE_ADS)) {
				getAdBannerContainer().setBackgroundDrawable(new ColorDrawable(testingHelper.getRandomColor()));
				params	= getAdMarvelView().getLayoutParams();
				if (params instanceof RelativeLayout.LayoutParams){
					((RelativeLayout.LayoutParams) params).setMargins(3, 3, 3, 3);
				}
				getAdMarvelView().setBackgroundDrawable(new ColorDrawable(testingHelper.getRandomColor()));
			}
		}
	}

	/**
	 * With canCache, a null result is not stored, so createAdBannerProperties runs again on the
	 * next call; without canCache, every call builds a new object.
	 */
	private AdRequestProperties getAdBannerProperties(boolean canCache) {
		AdRequestProperties result;
		if (canCache) {
			if (requestPropertiesCache == null) {
				requestPropertiesCache = createAdBannerProperties();
			}
			result = requestPropertiesCache;
		} else {
			result = createAdBannerProperties();
		}
		return result;
	}

	/**
	 * These three hooks return null here, which turns off all banner work; subclasses with a
	 * banner override them.
	 */
	protected AdRequestProperties createAdBannerProperties(){
		return null;
	}

	protected ViewGroup getAdBannerContainer() {
		return null;
	}

	protected AdMarvelView getAdMarvelView(){
		return null;
	}

	/**
	 * Builds the banner listener. A received ad makes the container VISIBLE and a failure makes it
	 * GONE, both switched through runOnUiThread.
	 */
	protected AdMarvelView.AdMarvelViewListener getAdBannerListener() {
		Runnable onReceiveAd = new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getAdBannerContainer().setVisibility(View.VISIBLE);
					}
				});

			}
		};

		Runnable onFaledReceiveAd = new Runnable() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getAdBannerContainer().setVisibility(View.GONE);
					}
				});
			}
		};

		return adMarvelFactory.createAdViewListener(onReceiveAd, onFaledReceiveAd, getClass().getSimpleName());
	}

	/**
	 * Posted to the handler. It uses uncached properties and the current view, and it skips the
	 * request if either is null. The message string serves both as the request label and as the
	 * ad-sync log text.
	 */
	protected void requestAdBanner(final String tag){
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				AdRequestProperties requestProperties = getAdBannerProperties(false);
				AdMarvelView adMarvelView = getAdMarvelView();
				if (requestProperties != null && adMarvelView != null) {

					Map<String, Object> adParameters = requestProperties.getParsedAdParameters();
					String message = "requestBanner for:"+getMyName()+", from : "+tag;
					adSyncController.updateTargetParameters(adParameters, message);
					AdMarvelBannerRequest request = new AdMarvelBannerRequest(
							message,
							adParameters,
							requestProperties.getPartnerId(),
							requestProperties.getSiteId(),
							BaseAdActivityGroup.this,
							getAdBannerListener(),
							adMarvelView,
							handlerWrapper);
					adMarvelRequestController.addRequest(request);
				}
			}
		});
	}

	/**
	 * The poll time is multiplied by 1000, so it is taken as seconds. Example: delay 0 and poll
	 * time 30 give one request now and then one every 30000 ms. If the properties are null or the
	 * poll time is 0 or less, no timer is created, and banners refresh only through direct calls
	 * to requestAdBanner.
	 */
	protected void startAdBannerTimer(long delay,final String tag){
		stopAdBannerTimer();
		final AdRequestProperties adRequestProperties = getAdBannerProperties(true);
		if (adRequestProperties != null && adRequestProperties.getPollTime() > 0) {
			adBannerTimer = new Timer(getClass().getSimpleName()+"_AdBannerTimer");
			adBannerTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					requestAdBanner(tag);
				}
			}, delay, 1000 * adRequestProperties.getPollTime());
		}

	}

	protected void stopAdBannerTimer() {
		if (adBannerTimer != null) {
			adBannerTimer.cancel();
			adBannerTimer = null;
		}
	}

	@Override
	public void onGoBackground() {
		super.onGoBackground();
		createStopSessionTimer();
		interstitialController.prefs().saveGoBackgroundTime();
		testingHelper.test(400, this);
	}

	/**
	 * Resets the video-ad handshake flags before a new cycle. It locks the same monitor as the
	 * handshake code.
	 */
	private synchronized void clearAdAudioWasPlayed(){
		videoAdPrepared = false;
		videoAdPrepareResult = false;
		resumeSplashClosed = false;
		videoAdCalled = false;
	}

	@Override
	public void onGoForaground() {
		super.onGoForaground();
		testingHelper.test(401, this);
		createStopSessionTimer();
		final long now = Calendar.getInstance().getTimeInMillis();
		final long goBackgroundTime = interstitialController.prefs().getGoBackgroundTimeAndRemove();
		// Elapsed background time in seconds. Example: now 1,000,000 ms and a saved time of
		// 880,000 ms give 120.
		final long timeInBackground = (now - goBackgroundTime)/1000;
		LogFactory.get().i(MainActivity.class, "resume after: "+timeInBackground+" seconds");

		testingHelper.test(402, this, audioServiceController.isServiceReady());
		// The rest waits until the audio service is ready, so that isPlayerStopped reads a real
		// state.
		audioServiceController.isReadyAsync(new Runnable() {
			@Override
			public void run() {
				final long restartVideoTimeout = interstitialController.prefs()
						.adVideoRestartDelay()
						.get();

				testingHelper.test(403, this, isPlayerStopped());
				if (isPlayerStopped()) {

					startSession();

					stateController.clearOnResume();
					// A restart delay of 0 or less never needs the video ad. Example: a delay of
					// 60 and 120 s in the background give true. The final decision is the value
					// returned by testingHelper.prepareTestData.
					boolean needVideoAd = restartVideoTimeout > 0 && timeInBackground >= restartVideoTimeout;
					boolean needSplash = testingHelper.prepareTestData(404,
									needVideoAd, restartVideoTimeout, timeInBackground);

					testingHelper.test(404, this, needSplash);
					if (needSplash) {
						// The static flag starts the analytics session only once across
						// activities.
						if (!GoogleAnalytics.isSessionStarted) {
							GoogleAnalytics.isSessionStarted = true;
							GoogleAnalytics.start(BaseAdActivityGroup.this);
						}
						interstitialController.prefs().adInterstitialOnceDisplayed().set(false);
						clearAdAudioWasPlayed();
						showResumeSplash();

						// The splash is still shown, but no video ad is requested when the app was
						// started for an alarm or on first start.
						if (!stateController.isStartedForAlarm() && !StationLoaderHelper.isFirstStart(BaseAdActivityGroup.this)) {
							createAdVideoRequest();
							// This is the splash side of the handshake. Whichever of this runnable
							// and adVideoRequestComplete runs second calls onAdVideoComplete, and
							// videoAdCalled makes sure that happens only once. Example: if the ad
							// finishes before START_VIDEO_AD_DELAY, this runnable triggers the
							// display; if it finishes later, the completion callback does.
							handlerWrapper.postDelayed(new Runnable() {
								@Override
								public void run() {
									boolean callPrepared = false;
									boolean localvideoAdPrepareResult = false;
									synchronized (BaseAdActivityGroup.this) {
										resumeSplashClosed = true;
										if (!videoAdCalled && videoAdPrepared) {
											videoAdCalled = true;
											callPrepared = true;
											localvideoAdPrepareResult = videoAdPrepareResult;
										}
									}
									testingHelper.test(405, this, callPrepared);
									// The call is made outside the lock so the display work does
									// not hold the monitor.
									if (callPrepared) {
										onAdVideoComplete(localvideoAdPrepareResult);
									}
								}
							}, BaseAdActivity.START_VIDEO_AD_DELAY);
						}
					}
				}
			}
		}, handlerWrapper);
	}

	/**
	 * Explicit intent to the resume splash, limited to this package.
	 */
	private void showResumeSplash() {
		Intent intent = new Intent();
		intent.setClass(this, ResumeSplashActivity.class);
		intent.setPackage(getPackageName());
		startActivityForResult(intent, 111);
	}

	/**
	 * Used in log text, in the per-activity preference key and in the "adVideo_" interstitial
	 * name.
	 */
	protected String getMyName(){
		return getClass().getSimpleName();
	}

	/**
	 * Raw states STATE_STOPPED and STATE_PAUSED count as stopped. The same test is used in onAdVideoComplete and by the
	 * session timer.
	 */
	protected boolean isPlayerStopped() {
		int state = audioServiceController.getRawAudioServiceState();
		return state == MediaPlayerService.STATE_STOPPED || state == MediaPlayerService.STATE_PAUSED;
	}

	/**
	 * State of the video-ad handshake; it is read and written only while locked on this activity.
	 */
	private boolean videoAdPrepared;
	private boolean videoAdPrepareResult;
	private boolean videoAdCalled;
	private boolean resumeSplashClosed;

	/**
	 * This is the ad side of the handshake. It resets the audio-ad state in stateController and
	 * records the result. It calls onAdVideoComplete through the handler only if the splash delay
	 * has already passed.
	 */
	private InterstitialController.OperationComplete adVideoRequestComplete = new InterstitialController.OperationComplete() {
		@Override
		public void onComplete(boolean isComplete) {
			stateController.setAudioAdPlayed(isComplete);
			stateController.setPreRollAudioState(0);
			stateController.setBreakingNewsState(0);
			boolean needCallVideo = false;
			synchronized (BaseAdActivityGroup.this) {
				videoAdPrepared = true;
				videoAdPrepareResult = isComplete;
				if (!videoAdCalled && resumeSplashClosed) {
					videoAdCalled = true;
					needCallVideo = true;
				}
			}
			if (needCallVideo) {
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						onAdVideoComplete(isComplete);
					}
				});
			}
		}
	};

	/**
	 * When an ad was received, it stores the current play type under a per-activity key, pauses
	 * any playing audio and displays the video interstitial. adVideoOnClosed later reads that key
	 * to resume playback. Example: with radio playing, IS_RADIO_PLAY is stored and the radio is
	 * restarted after the ad closes.
	 */
	private void onAdVideoComplete(boolean received) {
		// Stored play type: IS_RADIO_PLAY, IS_EPISODE_PLAY, or IS_STOPPED_PLAY when nothing was
		// playing (raw service state STATE_STOPPED or STATE_PAUSED, or both stopped).
		int playType = BaseAdActivity.IS_RADIO_PLAY;
		// The raw service state is checked first, so a paused or stopped service counts as stopped
		// even if the radio or episode flags say otherwise.
		if ((audioServiceController.getRawAudioServiceState() == MediaPlayerService.STATE_PAUSED)
				|| (audioServiceController.getRawAudioServiceState() == MediaPlayerService.STATE_STOPPED)) {
			playType = BaseAdActivity.IS_STOPPED_PLAY;
		} else {
			if (!audioServiceController.isRadioStopped()) {
				playType = BaseAdActivity.IS_RADIO_PLAY;
			} else {
				if (!audioServiceController.isEpisodeStopped()) {
					playType = BaseAdActivity.IS_EPISODE_PLAY;
				} else {
					playType = BaseAdActivity.IS_STOPPED_PLAY;
				}
			}
		}

		if (received) {
			final int finalPlayType = playType;
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					// The play type is written before the audio is paused, so the close handler
					// can find it.
					preferences
							.edit()
							.putInt(MainActivity.SHARED_WAS_PLAY_BUT_MANUALY_STOPPED+getMyName(),
									finalPlayType).commit();
					if (!audioServiceController.isRadioStopped()) {
						audioServiceController.pauseRadio();
					}
					if (!audioServiceController.isEpisodeStopped()) {
						audioServiceController.pauseEpisode();
					}

					LogFactory.get().i(InterstitialController.class,
							"Video Interstitial getted, display ("+getMyName()+")");
					interstitialController.tryDisplayInterstitial("adVideo_"+getMyName(), BaseAdActivityGroup.this,
							handlerWrapper);
				}
			});
		} else {
			// With no ad shown, the saved state is dropped. A later close handler then reads the
			// default IS_STOPPED_PLAY and restarts nothing.
			preferences.edit().remove(MainActivity.SHARED_WAS_PLAY_BUT_MANUALY_STOPPED+getMyName()).commit();
			LogFactory.get().i(InterstitialController.class, "Fail to get Video Interstitial ("+getMyName()+")");
		}
	}

	/**
	 * The "adVideo_" + getMyName() name must match the one passed to tryDisplayInterstitial in
	 * onAdVideoComplete.
	 */
	private void createAdVideoRequest() {
		AdInterstitialData videoInterstitial = interstitialController.prefs()
				.loadAdVideoData();
		LogFactory.get().i(InterstitialController.class, "Request Video Interstitial ("+getMyName()+")");

		testingHelper.test(406, this, videoInterstitial, "adVideo_"+getMyName());

		if (videoInterstitial != null) {
			interstitialController.createInterstitial("adVideo_"+getMyName(), this,
					MirabexAppUtils.createMapFromAdParameters(videoInterstitial.getParameters()),
					videoInterstitial.getPartnerId(),
					videoInterstitial.getSiteId(), adVideoRequestComplete,
					adVideoOnClosed);
		} else {
			LogFactory.get().e(InterstitialController.class, "fail to get ad video data for :"+getMyName());
			// Missing data is reported through the same callback, so the handshake still finishes
			// and onAdVideoComplete(false) clears the saved play state.
			adVideoRequestComplete.onComplete(false);
		}
	}

	/**
	 * Runs through the handler when the video ad closes. Playback is restored only if both radio
	 * and episode are still stopped, so audio the user started in the meantime is left alone; the
	 * key is removed in that branch either way.
	 */
	private Runnable adVideoOnClosed = new Runnable() {
		@Override
		public void run() {
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					interstitialController.prefs().showAdVideo().set();
					LogFactory.get().i(InterstitialController.class, "Video Interstitial closed ("+getMyName()+")");
					if (audioServiceController != null) {
						if (audioServiceController.isRadioStopped()
								&& audioServiceController.isEpisodeStopped()) {
							// play state saved before the video ad was shown
							int playState = preferences.getInt(MainActivity.SHARED_WAS_PLAY_BUT_MANUALY_STOPPED+getMyName(), BaseAdActivity.IS_STOPPED_PLAY);
							preferences.edit().remove(MainActivity.SHARED_WAS_PLAY_BUT_MANUALY_STOPPED+getMyName()).commit();

							if (playState == BaseAdActivity.IS_RADIO_PLAY) {
								// play previous state
								audioServiceController.playRadio();
							} else if (playState == BaseAdActivity.IS_EPISODE_PLAY) {
								// play previous state
								audioServiceController.playEpisode();
							}
						}
					}
				}
			});
		}
	};

	/**
	 * resume() calls both parts; subclasses can override either one separately.
	 */
	protected void resumeNotSound() {
		interstitialController.resume(this);
	}

	protected void resumeSound() {
		// Clears the saved play type, so a later close handler falls back to IS_STOPPED_PLAY and
		// starts nothing.
		preferences.edit().remove(MainActivity.SHARED_WAS_PLAY_BUT_MANUALY_STOPPED+getMyName()).commit();
	}

	protected void resume() {
		resumeNotSound();
		resumeSound();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The activity is registered with interstitialController before resume() runs.
		interstitialController.setCurrentActivity(this);
		resume();

		// Receiving starts here and onPause stops it, so metadata-driven banner refreshes happen
		// only while the activity is resumed.
		adSyncController.startMetadataReceiver(broadcastGroupAdapter, getAdMetadataReceiver(), getMyName() + ", resume");
		if (getAdMarvelView() != null) {
			getAdMarvelView().resume(this);
		}
		// On resume the first banner poll waits REQUEST_BANNER_ON_RESUME_DELAY ms. onPause cancels the timer and the
		// metadata receiver.
		startAdBannerTimer(BaseAdActivity.REQUEST_BANNER_ON_RESUME_DELAY, "BaseActivity, resume");
		uiManager.receiveAll(UiController.Category.SYSTEM_CATEGOTY, UiController.Action.ACTIVITY_RESUME, null);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Reverses the banner work of onResume: it stops the metadata receiver, notifies the
		// request queue and cancels polling.
		adSyncController.stopMetadataReceier(getAdMetadataReceiver());
		adMarvelRequestController.onPause();
		stopAdBannerTimer();

		if (getAdMarvelView() != null) {
			getAdMarvelView().pause(this);
		}
		uiManager.receiveAll(UiController.Category.SYSTEM_CATEGOTY, UiController.Action.ACTIVITY_PAUSE, null);
	}

	/**
	 * The AdMarvelView start, stop, resume, pause and destroy calls are forwarded only when a
	 * subclass supplies a view.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (getAdMarvelView() != null) {
			getAdMarvelView().start(this);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (getAdMarvelView() != null) {
			getAdMarvelView().stop(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (getAdMarvelView() != null) {
			getAdMarvelView().destroy();
		}
	}

	/**
	 * One-shot timer that stops the session; it is replaced each time it is armed.
	 */
	private Timer sessionTimer;
	private void cancelSessionTimer(){
		if (sessionTimer != null){
			sessionTimer.cancel();
			sessionTimer = null;
		}
	}
	/**
	 * After DELEAY_BEFORE_STOP_SESSION ms, the check runs on the handler and ends the session only
	 * if the player is stopped; if audio is playing, the session stays active.
	 */
	private void createStopSessionTimer(){
		cancelSessionTimer();
		sessionTimer = new Timer("Stop session Timer");
		sessionTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				handlerWrapper.post(new Runnable() {
					@Override
					public void run() {
						if (isPlayerStopped()){
							stopSession();
						}
					}
				});
			}
		}, BaseAdActivity.DELEAY_BEFORE_STOP_SESSION);
	}

	/**
	 * sessionActive makes start and stop idempotent, so the analytics event and comScore active
	 * call fire once per active session.
	 */
	private void startSession() {
		// Starting the session cancels any pending stop.
		cancelSessionTimer();
		if (!sessionActive){
			sessionActive = true;
			GoogleAnalytics.sendEvent(this, "appStartFg2");
			comScoreHelper.onUxActive();
		}
	}

	/**
	 * Does nothing if no session is active.
	 */
	private void stopSession() {
		if(sessionActive){
			sessionActive = false;
			comScoreHelper.onUxInactive();
		}
	}
}
