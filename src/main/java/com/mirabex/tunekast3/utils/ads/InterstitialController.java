/*
 * Manages interstitial ads from request through display to close, and runs a timer that decides
 * when to ask the current screen for a new interstitial. createInterstitial stores a holder under
 * its name and appends it to a request queue, and the SDK listener's receive or fail callback
 * completes the oldest queued holder in order and reports the outcome. tryDisplayInterstitial
 * moves a loaded holder to a close queue, shows it and arms a fallback timer. requestCompleted is
 * reached from the close callback, resume or that fallback, and pops the oldest close-queue entry
 * and runs its onClosed. The poll timer ticks every two seconds, counts pollDelay down and then
 * calls requestAdInterstitial on the screen given to setCurrentActivity, while the queues and map
 * are guarded by the instance monitor.
 */
package com.mirabex.tunekast3.utils.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.parsers.UploadAudioResultParser;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.Pair;
import com.mirabex.tunekast3.utils.preferences.InterstitialPreferences;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import roboguice.RoboGuice;

@Singleton
public class InterstitialController implements ObjectManager.ManagedObject {

	public static final String MAIN_IMAGE = "MainImage";

	/**
	 * Receives true when the queued request loaded an ad, and false when it failed or when
	 * createInterstitial refused it because an ad was already showing.
	 */
	public interface OperationComplete
	{
		void onComplete(boolean result);
	}


	public static final int TESTING_AD_LIB_AD_MARVEL = 0;
	public static final int TESTING_AD_LIB_MILLENIAL = 1;

	/**
	 * Milliseconds (45 s) from display until the fallback timer forces close handling and uploads
	 * the last captured log.
	 */
	private static final int ADDITONAL_TIMER_DELAY = 45000;

	/**
	 * Set by initialize for orders 2 and 3 and cleared by dispose, so the one-time setup runs
	 * again after a dispose.
	 */
	private boolean inited;

	/**
	 * Requests waiting for an SDK response. Each receive or fail callback is applied to the head
	 * of this queue, so results are matched to requests in the order they were issued.
	 */
	private LinkedList<InterstitialControllerAdHolder> intersititalRequestQueue = new LinkedList<InterstitialControllerAdHolder>();
	/**
	 * Displayed ads waiting for close handling, and requestCompleted always pops the head.
	 */
	private LinkedList<InterstitialControllerAdHolder> intersititalCloseQueue = new LinkedList<InterstitialControllerAdHolder>();

	/**
	 * Keyed by ad name, so a new request under the same name replaces the entry, and only dispose
	 * clears the map.
	 */
	private HashMap<String, InterstitialControllerAdHolder> ads = new HashMap<String, InterstitialControllerAdHolder>();

	/**
	 * Drives the scheduling of ad requests, and is null whenever polling is stopped.
	 */
	private Timer pollTimer = null;
	/**
	 * One-shot fallback armed after each display.
	 */
	private Timer timer = null;

	@Inject
	private StateController stateController;

	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	@Inject
	private DataManager dataManager;
	@Inject
	private InterstitialPreferences interstitialPreferences;
	
	@Inject
	private LocationProvider locationProvider;
	@Inject
	private Config config;
	private Context appContext;
	/**
	 * Colours passed to every new interstitial, all set in initialize.
	 */
	private int backgroundColor;
	private int textBackgroundColor;
	private int texBorderColor;

	private InterstitialListener listener;

	private int textFontColor;
	@Inject
	private TestingHelper testingHelper;

	@Inject
	private SmartLog slog;
	
	/**
	 * Milliseconds left before the next request is due, reduced by 2000 on each poll tick.
	 */
	private long pollDelay;
	/**
	 * Read by the next due tick, which then skips that one request and clears the flag.
	 */
	private boolean skipNextInterstitialCall;

	/**
	 * Receives the polling requests, and while it is null the timer still runs but its requests
	 * are dropped.
	 */
	private WithInterstitialRequest activity;

	/**
	 * POLL_WAIT_AND_REQUEST counts pollDelay down, and POLL_NOT_STARTED makes the next tick reload
	 * the interval from preferences.
	 */
	private int pollState;
	private static final int POLL_NOT_STARTED = 0;
	private static final int POLL_WAIT_AND_REQUEST = 1;

	public InterstitialController() {
	}

	@Override
	public void configure(Context context, Object param) {

	}

	@Override
	public void initialize(Context context, int order) {
		if (order == 2 || order == 3) {
			if (!inited) {
				inited = true;
				appContext = context.getApplicationContext();
				// Injection has to come before the slog and testingHelper calls below, which rely
				// on injected fields.
				RoboGuice.injectMembers(appContext, this);

				intersititalRequestQueue.clear();
				intersititalCloseQueue.clear();

				listener = new InterstitialListener(appContext);
				slog.i("setListener " + listener);

				backgroundColor = Color.WHITE;
				textBackgroundColor = appContext.getResources().getColor(android.R.color.transparent);
				textFontColor = Color.BLACK;
				texBorderColor = appContext.getResources().getColor(android.R.color.transparent);

				testingHelper.test(302 /* id */, order, inited);
				inited = true;
			} else {
				testingHelper.test(302 /* id */, order, true);
			}
		} else if (order == 1) {
			String adColonyEnabledValue = config.getProperty("adColonyEnabled");
			// Only a case-insensitive "true" enables the network, and a missing or different value
			// leaves it off.
			boolean adColonyEnabled = !TextUtils.isEmpty(adColonyEnabledValue) && Boolean.TRUE.toString().equalsIgnoreCase(adColonyEnabledValue);
			Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds = new HashMap<AdMarvelUtils.SDKAdNetwork, String>();

			if (adColonyEnabled) {
				String adColonyVersion = config.getProperty("adColonyAppVersion");
				String adColonyAppId = config.getProperty("adColonyAppId");
				String adColonyZoneId = config.getProperty("adColonyZoneId");
				// Empty values are only logged and the params string is still built, for example
				// version "2", app "a1" and zone "z9" give "2|a1|z9".
				if (TextUtils.isEmpty(adColonyVersion) || TextUtils.isEmpty(adColonyAppId) || TextUtils.isEmpty(adColonyZoneId)) {
					LogFactory.get().e(AdMarvelFactory.class, "AdColonyParamsIsEmpty!");
				}
				String params = adColonyVersion + "|" + adColonyAppId + "|" + adColonyZoneId;
				LogFactory.get().i(AdMarvelFactory.class, "Params to start adColony:" + params);
				publisherIds.put(AdMarvelUtils.SDKAdNetwork.ADCOLONY, params);
			}
			// The SDK is initialized only from an Activity context, so with any other context
			// order 1 sets up nothing.
			if (context instanceof Activity) {
				AdMarvelUtils.enableLogging(true);
				AdMarvelUtils.enableLogDump(); // enable storing the log to a file
				AdMarvelUtils.initialize((Activity) context, publisherIds);
			}
		}
	}

	@Override
	public boolean isInitialized() {
		return inited;
	}

	public InterstitialPreferences prefs() {
		return interstitialPreferences;
	}

	/**
	 * The outcome arrives later through the shared listener, which completes the head of the
	 * request queue. If an ad is already showing, onReqestComplete is called at once with false
	 * and nothing is queued, so it must not be null.
	 */
	public synchronized void createInterstitial(String name, Context context,
			Map<String, Object> requestParams,
			String partnerId, String siteId, InterstitialController.OperationComplete onReqestComplete, Runnable onClosed) {
		testingHelper.test(300 /* id */, MirabexAppUtils.isShowingAd(), name, partnerId, siteId, requestParams /* requestParams */);
		if (MirabexAppUtils.isShowingAd()) {
			LogFactory.get()
					.i(InterstitialController.class, "Already showing ad " + name);
			onReqestComplete.onComplete(false);
			return;
		}
		LogFactory.get()
				.i(InterstitialController.class, "Creating ad request " + name);

		AdMarvelInterstitialAds interstitial = new AdMarvelInterstitialAds(context, backgroundColor, textBackgroundColor, textFontColor, texBorderColor);
		InterstitialRequestInfo requestInfo = new InterstitialRequestInfo(name, requestParams, partnerId, siteId);

		InterstitialControllerAdHolder holder = new InterstitialControllerAdHolder();

		interstitial.setEnableClickRedirect(true);

		holder.interstitial = interstitial;
		holder.key = requestInfo.key;
		holder.onRequestComplete = onReqestComplete;
		holder.onClosed = onClosed;

		// Replacing an entry under the same name leaves the earlier holder in the request queue
		// until its response arrives.
		ads.put(name, holder);

		// The holder is queued before the request is issued so that the callback finds it at the
		// head.
		intersititalRequestQueue.addLast(holder);

		interstitial.setEnableAutoScaling(true);
		slog.i("setListener " + listener);

		interstitial.setListener(listener);

		LogFactory.get()
				.i(InterstitialController.class, "request name=" + requestInfo.key +
						", partnerId=" + requestInfo.partnerId +
						", siteId=" + requestInfo.siteId +
						" params=" + requestInfo.targetParams);

		Location lastKnownLocation = null;
		if (locationProvider != null) {
			lastKnownLocation = locationProvider
					.getCurrentLocation();
		}
		// Locale.US keeps a dot as the decimal separator, and %f gives six decimals, so 52.5 and
		// 13.4 become "52.500000,13.400000". The Location object itself is passed as well.
		if (lastKnownLocation != null) {
			requestInfo.targetParams
					.put("GEOLOCATION",
							String.format(Locale.US, "%f,%f",
									lastKnownLocation
											.getLatitude(),
									lastKnownLocation
											.getLongitude()));
			requestInfo.targetParams
					.put("LOCATION_OBJECT",
							lastKnownLocation);
		}

		testingHelper.test(301 /* id */, requestInfo /* requestInfo */);

		interstitial.requestNewInterstitialAd(context,
				requestInfo.targetParams, requestInfo.partnerId,
				requestInfo.siteId);
	}

	/**
	 * Any pending fallback is cancelled first, so only the fallback from the latest display can
	 * fire, once, on the Timer's thread.
	 */
	public void startAdditionalInterstitialTimer(final Context context,
			final HandlerWrapper handler) {
		synchronized (this) {
			cancelAdditionalInterstitialTimer();
			timer = new Timer();

			timer.schedule(new TimerTask() {

				@Override
				public void run() {
					Log.i(InterstitialController.class.getSimpleName(),
							"Run additonal timer");

					String lastAdLog = null;
					String url = null;

					// If reading the saved logs fails, the error is logged and lastAdLog stays
					// null, so the upload below is skipped.
					try {
						com.axhive.logging.Log logger = LogFactory
								.getBy(LogFactory.LogNames.SAVE_LAST);
						if (logger != null
								&& logger instanceof SaveLastLogger) {
							lastAdLog = ((SaveLastLogger) logger)
									.getLastLogs();
						}
					} catch (Throwable th) {
						LogFactory
								.get()
								.e(InterstitialController.class,
										"Get last logs from additinal timer", th);
					}

					// Close handling is posted to the handler's thread instead of running on the
					// timer thread. If close already happened, requestCompleted finds the close
					// queue empty and only logs.
					handler.post(new Runnable() {

						@Override
						public void run() {
							requestCompleted("resune", context);
						}

					});

					if (dataManager.getStationProfile() != null) {
						url = dataManager.getStationProfile().getAppLogUrl();
					}

					// Uploads only when the station profile gives a log URL and some log was
					// captured. The log is Base64-encoded with NO_WRAP as a single line and sent
					// as "log_file" with log_type=app.
					if (!TextUtils.isEmpty(url)
							&& !TextUtils.isEmpty(lastAdLog)) {
						ArrayList<Pair<String, String>> additionalParam = new ArrayList<Pair<String, String>>();
						additionalParam.add(new Pair<String, String>(
								"log_type", "app"));
						String encodeLogContent = Base64.encodeToString(
								lastAdLog.getBytes(), Base64.NO_WRAP);

						mirabexHttpUtils.uploadString(
								url,
								additionalParam,
								encodeLogContent,
								"log_file",
								handler,
								new RunnableWithParams<UploadAudioResultParser.UploadAudioResult>() {

									// The success callback only logs the result code and
									// description, and the failure callback only logs a message.
									@Override
									public void run() {
										String resultMessage = "Send logs result : ("
												+ getParam().getResultCode()
												+ ") "
												+ getParam()
														.getResultDescription();
										LogFactory.get()
												.i(InterstitialController.class,
														resultMessage);
									}
								}, new Runnable() {

									@Override
									public void run() {
										String message = "Fail to send last logs";
										LogFactory.get()
												.i(InterstitialController.class,
														message);
									}
								});
					}
				}
			}, ADDITONAL_TIMER_DELAY);
		}
	}

	/**
	 * Not synchronized itself, and both callers in this class hold the instance monitor when they
	 * call it.
	 */
	public void cancelAdditionalInterstitialTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
	/**
	 * Returns true only when the holder under this name has finished its request with success.
	 * That holder moves to the close queue, is shown, sets the showing flag and arms the fallback
	 * timer, and in any other case nothing changes and false is returned.
	 */
	public synchronized boolean tryDisplayInterstitial(String name, Activity owner, HandlerWrapper handler) {
		boolean result = true;
		
		InterstitialControllerAdHolder holder = ads.get(name);
		slog.i("at start of tryDisplayInterstitial");

		testingHelper.test(310 /* id */, name /* name */, owner /* activity */, holder /* holder */);

		if (holder != null && holder.isRequestComplete && holder.isRequestSuccess) {
			// The receive callback has normally removed the holder already, so this removal
			// usually changes nothing.
			intersititalRequestQueue.remove(holder);
			intersititalCloseQueue.addLast(holder);

			LogFactory .get()
					.i(InterstitialController.class, "display name=" + name + ", key=" + holder.adKey + ", adNetwork" + holder.adNetwork+ ", ad=" + holder.ad);

			testingHelper.test(311 /* id */, name /* name */, owner /* activity */, holder /* holder */);

			holder.interstitial.displayInterstitial(owner, holder.adNetwork,
					holder.ad);
			slog.i("setShowingAd(true...");
			// While this flag is set, createInterstitial refuses new requests until
			// requestCompleted clears it.
			MirabexAppUtils.setShowingAd(true, owner.getApplicationContext());
			startAdditionalInterstitialTimer(owner, handler);
		} else {
			LogFactory.get()
					.i(InterstitialController.class, "fail to display name=" + name);
			result = false;
		}

		return result;
	}

	public synchronized boolean isRequestComplete(String adName) {
		InterstitialControllerAdHolder holder = ads.get(adName);
		return holder != null && holder.isRequestComplete;
	}

	public synchronized boolean isRequestSuccess(String adName) {
		InterstitialControllerAdHolder holder = ads.get(adName);
		return holder != null && holder.isRequestSuccess;
	}

	/**
	 * One listener instance serves every interstitial. It remembers the SDK activities launched
	 * last so that close can finish them.
	 */
	private class InterstitialListener implements
		AdMarvelInterstitialAds.AdMarvelInterstitialAdListener {

		private Context context;

		private AdMarvelVideoActivity videoActivity;
		private AdMarvelActivity interstitialActivity;

		public InterstitialListener(Context context) {
			this.context = context;
		}

		@Override
		public void onAdMarvelVideoActivityLaunched(
				AdMarvelVideoActivity adMarvelVideoActivity,
				AdMarvelInterstitialAds interstitialAds) {
			testingHelper.test(303 /* id */, adMarvelVideoActivity /* adMarvelVideoActivity */);
			LogFactory.get()
					.i(InterstitialController.class, "onAdMarvelVideoActivityLaunched");
			videoActivity = adMarvelVideoActivity;
		}

		@Override
		public void onAdmarvelActivityLaunched(
				AdMarvelActivity adMarvelActivity, AdMarvelInterstitialAds interstitialAds) {
			testingHelper.test(304 /* id */, adMarvelActivity /* adMarvelActivity */);
			LogFactory.get()
					.i(InterstitialController.class, "onAdmarvelActivityLaunched");
			interstitialActivity = adMarvelActivity;

		}

		@Override
		public void onClickInterstitialAd(String url, AdMarvelInterstitialAds ads) {
			testingHelper.test(305 /* id */, url /* url */);
			LogFactory.get().i(InterstitialController.class, "onClickInterstitialAd, url=" + url);
		}
		
		@Override
		public void onCloseInterstitialAd(AdMarvelInterstitialAds ads) {
			testingHelper.test(306 /* id */);
			LogFactory.get().i(InterstitialController.class, "onCloseInterstitialAd - not used, use resume");
			// Both launched activities are finished and forgotten so that a later close does not
			// finish them again.
			if (videoActivity != null) {
				videoActivity.finish();
				videoActivity = null;
			}

			if (interstitialActivity != null) {
				interstitialActivity.finish();
				interstitialActivity = null;
			}

			requestCompleted("Close listener", context);

		}

		@Override
		public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdk,
				AdMarvelInterstitialAds ads, int errorCode, AdMarvelUtils.ErrorReason reason) {
			// The head holder is marked and dequeued under the lock, and its callback runs only
			// after the lock is released, so other threads are not held up while it runs.
			InterstitialControllerAdHolder holder = null;

			synchronized (InterstitialController.this) {
				// A response with no pending request is logged and dropped, and no callback runs.
				if (intersititalRequestQueue.size() == 0) {
					LogFactory
							.get()
							.i(InterstitialController.class,
									"fail received: Request queue is Empty!!! sdk="
											+ sdk
											+ ", ads="
											+ ads
											+ ", code="
											+ errorCode
											+ ", reson" + reason);
				} else {
					holder = intersititalRequestQueue.getFirst();
					holder.adNetwork = sdk;
					holder.adKey = ads;
					holder.isRequestComplete = true;
					holder.isRequestSuccess = false;
					LogFactory
							.get()
							.i(InterstitialController.class,
									"fail received: name="
											+ holder.key + "sdk=" + sdk
											+ ", ads="
											+ ads
											+ ", code="
											+ errorCode
											+ ", reson" + reason);

					intersititalRequestQueue.removeFirst();
				}
			}

			testingHelper.test(307 /* id */, holder /* holder */, sdk /* sdk */, ads /* ads */, errorCode /* errorCode */, reason /* reason */);
			slog.i("at the end of onFailedToReceiveInterstitialAd");

			if (holder != null && holder.onRequestComplete != null) {
				slog.i("befor call holder.onRequestComplete.onComplete(false); holder.onRequestComplete="
						+ holder.onRequestComplete);
				holder.onRequestComplete.onComplete(false);
			}
		}

		@Override
		public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork sdk,
				AdMarvelInterstitialAds ads, AdMarvelAd ad) {
			InterstitialControllerAdHolder holder = null;

			synchronized (InterstitialController.this) {
				if (intersititalRequestQueue.size() == 0) {
					LogFactory
							.get()
							.i(InterstitialController.class,
									"received ad:  Request queue is Empty!!! sdk="
											+ sdk
											+ ", ads="
											+ ads
											+ ", ad=" + ad);
				} else {
					holder = intersititalRequestQueue.getFirst();
					holder.adNetwork = sdk;
					holder.adKey = ads;
					holder.isRequestComplete = true;
					holder.isRequestSuccess = true;
					// Stored for displayInterstitial, together with the network and ad object.
					holder.ad = ad;
					intersititalRequestQueue.removeFirst();
					LogFactory
							.get()
							.i(InterstitialController.class,
									"received ad:  name="
											+ holder.key + ", sdk=" + sdk
											+ ", ads="
											+ ads
											+ ", ad=" + ad);
				}
			}

			testingHelper.test(308 /* id */, holder /* holder */, sdk /* sdk */, ads /* ads */, ad /* ad */);
			slog.i("at the end of onReceiveInterstitialAd");
			if (holder != null && holder.onRequestComplete != null) {
				slog.i("befor call holder.onRequestComplete.onComplete(true); holder.onRequestComplete="
						+ holder.onRequestComplete);
				holder.onRequestComplete.onComplete(true);
			}
		}

		@Override
		public void onRequestInterstitialAd(AdMarvelInterstitialAds ads) {
			testingHelper.test(309 /* id */);
			LogFactory.get().i(InterstitialController.class, "onRequestInterstitialAd : " + ads);
		}

		@Override
		public void onInterstitialDisplayed(AdMarvelInterstitialAds ads) {
			LogFactory.get().i(InterstitialController.class, "onInterstitialDisplayed : " + ads);
		}
	}

	/**
	 * Lets callers trigger the same close handling that the SDK close callback and the fallback
	 * timer use.
	 */
	public void resume(Context context) {
		requestCompleted("resune", context);
	}

	/**
	 * Pops the oldest displayed holder under the lock and runs its onClosed outside it. The
	 * showing flag is cleared only when a holder with an onClosed is popped.
	 */
	private void requestCompleted(String by, Context context) {
		InterstitialControllerAdHolder holder = null;
		synchronized (this) {
			if (intersititalCloseQueue.size() == 0) {
				LogFactory.get()
						.i(InterstitialController.class, "request completed (" + by + "): no ads");
			} else {
				holder = intersititalCloseQueue.getFirst();
				LogFactory .get()
						.i(InterstitialController.class, "request completed (" + by + "): close, " + " name=" + holder.key);
				intersititalCloseQueue.removeFirst();
			}
		}

		if (holder != null && holder.onClosed != null) {
			slog.i("request completed (" + by + "): setShowingAd(false...");

			MirabexAppUtils.setShowingAd(false, context);
			LogFactory.get()
					.i(InterstitialController.class, "request completed (" + by + "): do onClosed");
			holder.onClosed.run();
		}
	}

	/**
	 * Passing null stops polling requests from reaching any screen.
	 */
	public void setCurrentActivity(WithInterstitialRequest activity) {
		testingHelper.test(317, this.activity, activity);
		this.activity = activity;
	}

	/**
	 * Starts with ignorePollTimer set, so the interval comes from adInterstitialPool, and does
	 * nothing if a poll timer exists.
	 */
	public void startPollIfNotRun() {
		testingHelper.test(325, pollTimer, pollState, pollDelay,
				false, true, prefs());
		if (pollTimer == null)
			startPollTimer(false, true);
	}

	/**
	 * Restarts polling with an interval chosen from preferences. From background or with
	 * ignorePollTimer set, the pool value is used unscaled, and otherwise the show delay is taken
	 * in seconds and multiplied by 1000, so 30 gives 30000.
	 */
	public void startPollTimer(boolean fromBackground, boolean ignorePollTimer) {
		testingHelper.test(324, pollTimer, pollState, pollDelay,
				fromBackground, ignorePollTimer, prefs());

		stopPollTimer();
		boolean useTime = false;

		boolean shouldSkipBackground = prefs().skipInterstitialAfterBackground().isIt();

		boolean shouldSkipNextForFirstStartAfterVideoAd = prefs().skipInterstitialAfterVideo().isIt();
		boolean wasDisplayedVideoAdBefore = prefs().showAdVideo().isIt();
		boolean oncaWasDisplayed = prefs().adInterstitialOnceDisplayed().get();

		String logMsg = "";
		// After background the skip depends only on the background preference. Otherwise the skip
		// happens only when a video ad was shown and skipping after video is enabled.
		if (fromBackground) {
			useTime = true;
			skipNextInterstitialCall = shouldSkipBackground;
			logMsg += "will " + (skipNextInterstitialCall ? "skip" : "show")
					+ " next Ad after background. ";
		} else {

			skipNextInterstitialCall = wasDisplayedVideoAdBefore
					&& shouldSkipNextForFirstStartAfterVideoAd;

			logMsg += (wasDisplayedVideoAdBefore ? "Was video. " : "No video. ");
			logMsg += (shouldSkipNextForFirstStartAfterVideoAd ? "Skip first start. "
					: "Not first start - play");
		}

		if (ignorePollTimer || useTime) {
			pollDelay = interstitialPreferences.adInterstitialPool().get();
		} else {
			pollDelay = interstitialPreferences.adInterstitialShowDelay().get() * 1000;
		}

		// A non-positive interval falls back to the show delay while no interstitial has been
		// requested yet.
		if (pollDelay <= 0 && !oncaWasDisplayed)
			pollDelay = interstitialPreferences.adInterstitialShowDelay().get() * 1000;

		testingHelper.test(326, pollState, pollDelay, fromBackground,
				ignorePollTimer, prefs());
		
		// Once an interstitial has been requested, a non-positive interval leaves polling off,
		// because stopPollTimer has already run.
		if (pollDelay <= 0 && oncaWasDisplayed) {
			return;
		}

		

		logMsg += ((useTime) ? "Use poll = " : "Use delay =") + pollDelay;

		LogFactory.get().i(InterstitialController.class, "Timer: Start timer For : " + logMsg);
		// The state is set before scheduling so that the first tick counts down instead of
		// reloading.
		pollState = POLL_WAIT_AND_REQUEST;
		testingHelper.test(327, pollState, pollDelay, fromBackground,
				ignorePollTimer, prefs());
		pollTimer = new Timer("InterstitialPollTimer");
		// The first tick comes after 2000 ms and later ticks every 2000 ms.
		pollTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				switch (pollState) {
				case POLL_NOT_STARTED:
					LogFactory.get().i(InterstitialController.class, "Start pooling");
					long newDelay = interstitialPreferences
							.adInterstitialPool().get();
					// A non-positive pool interval stops polling entirely after a cycle.
					if (newDelay <= 0) {
						testingHelper.test(328, newDelay, pollState, pollDelay, prefs());
						stopPollTimer();
					} else {
						pollState = POLL_WAIT_AND_REQUEST;
						pollDelay = newDelay;
						testingHelper.test(328, newDelay, pollState, pollDelay, prefs());
					}
					break;
				case POLL_WAIT_AND_REQUEST:
					// With pollDelay 30000 the ticks leave 28000, 26000 and so on, and at 0 the
					// request falls due after about 30 s. With 4300 the values are 2300 and then
					// 300, which is at most 500 (delay/4), so it is due on the second tick.
					long delay = 2000;
					pollDelay -= delay; 
					LogFactory.get().i(InterstitialController.class, "Timer: "
							+ pollDelay + " before call!");
					testingHelper.test(328, pollState, pollDelay, prefs());

					if (pollDelay <= delay / 4) {
						boolean skip = false;
						
						boolean oldValue = skipNextInterstitialCall;
						// The flag is used up here even when the alarm check below would skip
						// anyway.
						if (skipNextInterstitialCall) {
							skipNextInterstitialCall = false;
							skip = true;
							LogFactory.get().i(InterstitialController.class,
									"Timer: skip interstitial calling!");
						}

						if (stateController.isStartedForAlarm()) {

							skip = true;
							LogFactory
									.get()
									.i(InterstitialController.class,
											"Timer: skip next interstitial, beacuse : alarm.");

						}
						testingHelper.test(329, pollState, POLL_NOT_STARTED, pollDelay, prefs(), skip, oldValue, stateController.isStartedForAlarm());

						if (!skip) {
							LogFactory.get().i(InterstitialController.class,
									"Timer: Time "
									+ " to CALL Interstitial!!!");
							requestAdInterstitial(null,
									"InterstitialController, by polling");
						}

						// The state resets whether the request was made or skipped, so the first
						// cycle uses the delay from startPollTimer and later cycles use the pool
						// value.
						pollState = POLL_NOT_STARTED;
					}
					break;
				}
			}

		}, 2000, 2000);
	}

	/**
	 * Marks an interstitial as once requested before checking for a screen. From then on, a
	 * non-positive interval in startPollTimer starts no timer.
	 */
	private void requestAdInterstitial(String partnerId, String from) {
		interstitialPreferences.adInterstitialOnceDisplayed().set(true);
		testingHelper.test(330, activity, prefs());
		if (activity != null) {
			activity.requestAdInterstitial(partnerId, from);
		}
	}

	/**
	 * With no timer running this only resets the state to POLL_NOT_STARTED.
	 */
	public void stopPollTimer() {
		LogFactory.get().i(InterstitialController.class, "Timer : Pool timer was stopped.");
		testingHelper.test(323, pollTimer, pollState, 0);
		if (pollTimer != null) {
			pollTimer.cancel();
			pollTimer = null;
		}

		pollState = POLL_NOT_STARTED;
	}

	/**
	 * Stops both timers. The queues are left as they are here, and initialize clears them on the
	 * next setup.
	 */
	@Override
	public synchronized void dispose() {
		testingHelper.test(318, inited);
		stopPollTimer();
		cancelAdditionalInterstitialTimer();
		
		if (inited) {
			ads.clear();
			inited = false;
		}
	}

	@Override
	public int getName() {
		return 1;
	}

}
