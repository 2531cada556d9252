/*
 * Base activity for screens that show ads. It keeps a banner refreshed on a timer, requests image
 * interstitials, and on return from background may show a resume splash and a video interstitial,
 * pausing audio for the ad and restarting it once the ad closes. The video ad is played only after
 * two events have both happened: the ad request finished and the splash delay ran out. A set of
 * flags held under the instance monitor makes sure it is played once per resume. An
 * analytics/measurement session is also kept: it starts in the foreground and is stopped by a
 * timer once the app is in the background and the player is stopped.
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

public abstract class BaseAdActivity extends BaseActivity implements
        WithInterstitialRequest {
    /**
     * Milliseconds the stop-session timer waits before checking the player and possibly ending the
     * session.
     */
    public static final long DELEAY_BEFORE_STOP_SESSION = 10000;
    /**
     * Initial delay in milliseconds before the first banner request after onResume.
     */
    public static final int REQUEST_BANNER_ON_RESUME_DELAY = 5000;
    /**
     * Codes saved under SHARED_WAS_PLAY_BUT_MANUALY_STOPPED plus getMyName() before a video ad
     * pauses audio; adVideoOnClosed reads the code back to decide what to restart.
     */
    public static final int IS_RADIO_PLAY = 0;
    public static final int IS_EPISODE_PLAY = 1;
    public static final int IS_STOPPED_PLAY = 2;

    public static final String SHARED_LAST_CALLED_INTERSTITIAL_TIMER_FLAG = "LAST_CALLED_INTERSTITIAL_TIMER_FLAG";

    /**
     * Milliseconds after the resume splash is started before it counts as closed for the video-ad
     * handshake.
     */
    public static final int START_VIDEO_AD_DELAY = 2000;
    public static final int SHOW_RESUME_SPLASH_TIME = 3000;

    @Inject
    private SmartLog sl;

    @Inject
    protected AudioServiceController audioServiceController;

    @Inject
    protected AdMarvelRequestController adMarvelRequestController;

    @Inject
    protected InterstitialController interstitialController;

    @Inject
    protected AdSyncController adSyncController;

    @Inject
    protected UiCalculations uiCalculations;

    @Inject
    protected UiManager uiManager;

    /**
     * True between startSession and stopSession; it keeps each session start or stop event from
     * firing twice in a row.
     */
    private boolean sessionActive = false;
    private Timer sessionTimer;

    /**
     * Handshake flags for one resume cycle, read and written only under the BaseAdActivity.this
     * monitor. videoAdPrepared and videoAdPrepareResult record that the ad request finished and
     * whether it succeeded. resumeSplashClosed records that the splash delay ran out, and
     * videoAdCalled makes sure onAdVideoComplete runs at most once.
     */
    private boolean videoAdPrepared;
    private boolean videoAdPrepareResult;
    private boolean resumeSplashClosed;
    private boolean videoAdCalled;

    protected Timer adBannerTimer = null;

    /**
     * Cached banner properties filled lazily by getAdBannerProperties(true); it is never cleared,
     * so the first non-null result is kept.
     */
    protected AdRequestProperties requestPropertiesCache;

    /**
     * On each ad metadata broadcast the banner timer is restarted with zero delay, so a banner
     * carrying the new AdSync value is requested at once and then on the usual poll period.
     */
    protected AdMetadataReceiver adMetadataReceiver = new AdMetadataReceiver() {

        @Override
        public void onAdMetadata() {
            String sync = adSyncController.getAdSync();
            LogFactory.get().e(BaseAdActivity.class,
                    getMyName() + ", AdSync: for metadata=" + sync);
            startAdBannerTimer(0, "AdSync=" + sync);
        }
    };

    /**
     * Callback for the video ad request. It may run on any thread, so the handshake state is
     * changed under the monitor and the ad is only displayed from a post. When the splash delay
     * has already run out, this callback is the second event and plays the ad. Otherwise the
     * delayed runnable in onGoForaground plays it later.
     */
    private InterstitialController.OperationComplete adVideoRequestComplete = new InterstitialController.OperationComplete() {

        @Override
        public void onComplete(boolean success) {

            // Audio, pre-roll and breaking-news state are reset on every outcome, before the
            // handshake.
            stateController.setAudioAdPlayed(success);
            stateController.setPreRollAudioState(0);
            stateController.setBreakingNewsState(0);

            boolean isPlayAdVideo = false;
            synchronized (BaseAdActivity.this) {
                videoAdPrepared = true;
                videoAdPrepareResult = success;
                if (!videoAdCalled && resumeSplashClosed) {
                    videoAdCalled = true;
                    isPlayAdVideo = true;
                }
            }
            if (isPlayAdVideo) {
                handlerWrapper.post(new Runnable() {
                    @Override
                    public void run() {
                        onAdVideoComplete(success);
                    }
                });
            }
        };
    };

    /**
     * Runs after the video interstitial closes. It marks the video as shown and restarts whatever
     * the ad paused, but only if both radio and episode are still stopped.
     */
    private Runnable adVideoOnClosed = new Runnable() {
        @Override
        public void run() {

            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    interstitialController.prefs().showAdVideo()
                            .set();
                    LogFactory.get().i(
                            InterstitialController.class,
                            "Video Interstitial closed (" + getMyName() + ")");
                    // чтоб не позвать ничего лишнего в случае наложения плеера

                    if (audioServiceController != null
                            && audioServiceController.isRadioStopped()
                            && audioServiceController.isEpisodeStopped()) {
                        // The key is read and then removed, so a single close event restarts
                        // playback at most once. A missing key gives IS_STOPPED_PLAY, which
                        // restarts nothing.
                        int type = preferences.getInt(
                                MainActivity.SHARED_WAS_PLAY_BUT_MANUALY_STOPPED
                                        + getMyName(), IS_STOPPED_PLAY);
                        preferences.edit()
                                .remove(
                                        MainActivity.SHARED_WAS_PLAY_BUT_MANUALY_STOPPED
                                                + getMyName()).commit();

                        if (type == IS_RADIO_PLAY) {
                            audioServiceController.playRadio();
                        } else if (type == IS_EPISODE_PLAY) {
                            audioServiceController.playEpisode();
                        }
                    }
                }
            });
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration uses broadcastGroupAdapter; receiving is switched on and off in onResume
        // and onPause.
        adSyncController
                .registerMetadataReceiverForActivity(broadcastGroupAdapter);
    }

    @Override
    protected void onLoad() {
        // State is loaded before the session starts. startSession is posted so that it runs after
        // this load step returns.
        stateController.load();

        // чистим уже не нужные данные. для того, чтоб в ns он был
        // актуальным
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
        // After restore the helper built on objectManager and storageDAO prepares its objects
        // again, because state saved by onSave does not cover them.
        ObjectManagerHelper.Builder
                .create(this, objectManager, 2).setStorageDAO(storageDAO)
                .prepareAll();
    }

    @Override
    protected void onSave() {
        stateController.save();
    }

    @Override
    public void onGoBackground() {
        super.onGoBackground();

        // The stop-session timer starts here. If the player is still stopped ten seconds later,
        // the session ends.
        createStopSessionTimer();

        // The time saved here is read and removed in onGoForaground to compute how long the app
        // was away.
        interstitialController.prefs().saveGoBackgroundTime();

        testingHelper.test(400, this);

    };

    protected AdMetadataReceiver getAdMetadataReceiver() {
        return adMetadataReceiver;
    }

    @Override
    public void requestAdInterstitial(final String adSync,final String tag) {

        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                AdInterstitialData interstitialData = interstitialController
                        .prefs().loadAdInterstitialData();
                testingHelper.test(407, "MainImage", this, interstitialData);
                // With no saved interstitial data, only a failure is logged and no request is
                // made.
                if (interstitialData!=null) {

                    LogFactory.get().i(BaseAdActivityGroup.class,
                            "Request Image Interstitial at " + getMyName());
                    HashMap<String, Object> parameters = interstitialData
                            .mapParameters();
                    // The AdSync value is merged into the targeting parameters before the request,
                    // so the image ad matches the current metadata.
                    adSyncController.updateTargetParametersWihAdSync(
                            parameters, adSync,"RequestInterstitial for : "+getMyName());
                    interstitialController.createInterstitial(
                            "MainImage",
                            BaseAdActivity.this, parameters,
                            interstitialData.getPartnerId(),
                            interstitialData.getSiteId(),
                            new InterstitialController.OperationComplete() {

                                @Override
                                public void onComplete(boolean isComplete) {
                                    sl.i("isComplete = " + isComplete);
                                    if (isComplete) {
                                        LogFactory
                                                .get()
                                                .i(InterstitialController.class,
                                                        "Image Interstitial ("
                                                                + "MainImage"
                                                                + ")"
                                                                + getMyName()
                                                                + " getted, display");

                                        // The image ad is displayed only after a successful load;
                                        // on failure only a log line is written.
                                        interstitialController
                                                .tryDisplayInterstitial(
                                                        "MainImage",
                                                        BaseAdActivity.this,
                                                        handlerWrapper);
                                    } else {
                                        LogFactory
                                                .get()
                                                .i(InterstitialController.class,
                                                        "Fail to get Image Interstitial (MainActivity) at "
                                                                + getMyName());
                                    }
                                }

                            }, new Runnable() {

                                @Override
                                public void run() {
                                    LogFactory
                                            .get()
                                            .i(InterstitialController.class,
                                                    "Image Interstitial closed at "
                                                            + getMyName());
                                }
                            });
                } else {
                    LogFactory
                            .get()
                            .i(InterstitialController.class,
                                    "Fail to get Image Interstitial (MainActivity) at "
                                            + getMyName()
                                            + ", Interstitial Data is null");
                }
            }
        });

    }

    /**
     * Sizes the banner container from cached properties. Nothing happens unless a subclass
     * supplies properties, a container and an AdMarvelView.
     */
    protected void initializeAdBanner() {
        AdRequestProperties ad = getAdBannerProperties(true);
        if (ad != null && getAdBannerContainer() != null
                && getAdMarvelView() != null) {
            int resultAdWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            int resultAdHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

            // When the ad gives both dimensions, the container takes the full screen width and the
            // height keeps the ad ratio. For example, 320x50 on a 1080-pixel-wide screen gives
            // ratio 0.15625 and height (int) 168.75 = 168. Otherwise the container keeps
            // MATCH_PARENT by WRAP_CONTENT.
            if (ad.getWidth() > 0 && ad.getHeight() > 0) {
                float adAspectRaito = (float) ad.getHeight() / ad.getWidth();
                resultAdWidth = uiCalculations.getScreenWidth();
                resultAdHeight = (int) (uiCalculations.getScreenWidth() * adAspectRaito);
            }

            ViewGroup.LayoutParams params = getAdBannerContainer()
                    .getLayoutParams();
            params.width = resultAdWidth;
            params.height = resultAdHeight;

            getAdBannerContainer().setLayoutParams(params);

            // The ad view fills the container, so its size follows the container set just above.
            getAdMarvelView().getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            getAdMarvelView().getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;

            // With the colorize-ads test feature on, random background colors and a 3-pixel margin
            // make the container and ad view visible for layout checks.
            if (testingHelper
                    .isEnabled(TestingHelper.FEATURE_COLORIZE_ADS)) {
                getAdBannerContainer().setBackgroundDrawable(
                        new ColorDrawable(testingHelper.getRandomColor()));

                params = getAdMarvelView().getLayoutParams();
                if (params instanceof RelativeLayout.LayoutParams) {
                    ((RelativeLayout.LayoutParams) params).setMargins(3, 3, 3,
                            3);
                }

                getAdMarvelView().setBackgroundDrawable(
                        new ColorDrawable(testingHelper.getRandomColor()));
            }

        }
    };

    // обработчик баннера
    protected AdMarvelView.AdMarvelViewListener getAdBannerListener() {
        // AdMarvel may call these callbacks off the UI thread, so the visibility change goes
        // through runOnUiThread. A received ad shows the container; a failure sets it to GONE so
        // it takes up no space.
        Runnable onReceiveAd = new Runnable() {
            @Override
            public void run() {
                BaseAdActivity.this.runOnUiThread(new Runnable() {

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
                BaseAdActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        getAdBannerContainer().setVisibility(View.GONE);
                    }
                });
            }
        };

        return adMarvelFactory.createAdViewListener(
                onReceiveAd, onFaledReceiveAd, getClass().getSimpleName());
    };

    /**
     * With useCache true, createAdBannerProperties is called until it gives a non-null result, and
     * that result is reused afterwards. With false, a new object is built on each call.
     */
    private AdRequestProperties getAdBannerProperties(boolean useCache) {
        AdRequestProperties result = null;
        if (useCache) {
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
     * Hook for subclasses. The null returned here turns off banner sizing, requests and the
     * polling timer.
     */
    protected AdRequestProperties createAdBannerProperties() {
        return null;
    }

    /**
     * Hook for subclasses; while it is null, initializeAdBanner does nothing.
     */
    protected ViewGroup getAdBannerContainer() {
        return null;
    }

    /**
     * Hook for subclasses; a null view skips banner requests and every lifecycle forward to
     * AdMarvelView.
     */
    protected AdMarvelView getAdMarvelView() {
        return null;
    }

    // работа с баннером

    protected void requestAdBanner(final String tag) {
        handlerWrapper.post(new Runnable() {
            @Override
            public void run() {
                // Fresh properties are built for each request, so parameter changes in a subclass
                // take effect at once. The cache only controls sizing and the poll period.
                AdRequestProperties ad = getAdBannerProperties(false);
                AdMarvelView adView = getAdMarvelView();

                if (ad != null && adView != null) {

                    Map<String, Object> adParameters = ad
                            .getParsedAdParameters();
                    String message = "requestBanner for:" + getMyName()
                            + ", from : " + tag;
                    // Targeting is updated with the current ad sync before the request is queued.
                    // adMarvelRequestController runs the queued requests and is paused in onPause.
                    adSyncController.updateTargetParameters(adParameters,
                            message);
                    AdMarvelBannerRequest request = new AdMarvelBannerRequest(
                            message, adParameters, ad.getPartnerId(),
                            ad.getSiteId(), BaseAdActivity.this,
                            getAdBannerListener(), adView, handlerWrapper);
                    adMarvelRequestController.addRequest(request);
                }
            }
        });
    }

    protected void startAdBannerTimer(long delay, final String tag) {
        // Any running timer is cancelled first, so one activity never has two banner timers
        // polling at once.
        stopAdBannerTimer();
        AdRequestProperties adRequestProperties = getAdBannerProperties(true);
        // A poll time of zero or less leaves no timer, so no banners are requested on a schedule.
        if (adRequestProperties != null && adRequestProperties.getPollTime() > 0) {
            adBannerTimer = new Timer(getClass().getSimpleName()
                    + "_AdBannerTimer");
            // The delay is in milliseconds and the poll time in seconds. A poll time of 30 with
            // delay 5000 gives requests at 5 s, 35 s, 65 s and so on. The 1000L multiplier keeps
            // the product in long arithmetic.
            adBannerTimer.scheduleAtFixedRate(new TimerTask() {

                @Override
                public void run() {
                    // This runs on the Timer thread; requestAdBanner posts the actual work to
                    // handlerWrapper.
                    requestAdBanner("banner timer from/" + tag);
                }
            }, delay, adRequestProperties.getPollTime() * 1000L);
        }
    }

    protected void stopAdBannerTimer() {
        if (adBannerTimer != null) {
            adBannerTimer.cancel();
            adBannerTimer = null;
        }
    }

    /**
     * Resets the handshake for a new resume cycle under the same monitor the callbacks use, so a
     * result left over from a previous cycle cannot trigger playback.
     */
    private synchronized void clearAdAudioWasPlayed() {
        videoAdPrepared = false;
        videoAdPrepareResult = false;
        resumeSplashClosed = false;
        videoAdCalled = false;
    };

    // обработчик возврата из бэка
    @Override
    public void onGoForaground() {
        super.onGoForaground();

        testingHelper.test(401, this);

        // A stop timer is set here as well. If the player is stopped, startSession further down
        // cancels it; otherwise the session may end ten seconds later.
        createStopSessionTimer();

        long now = Calendar.getInstance().getTimeInMillis();

        long goBackgroundTime = interstitialController.prefs()
                .getGoBackgroundTimeAndRemove();

        // Milliseconds are turned into whole seconds by integer division; for example 95,500 ms
        // away gives 95.
        final long timeInBackground = (now - goBackgroundTime) / 1000;

        LogFactory.get().i(MainActivity.class,
                "resume after: " + timeInBackground + " seconds");

        testingHelper.test(402, this, audioServiceController.isServiceReady());

        // The rest waits until the audio service is ready, because the player state decides
        // whether anything is shown.
        audioServiceController.isReadyAsync(new Runnable() {
            @Override
            public void run() {
                final long restartVideoTimeout = interstitialController.prefs()
                        .adVideoRestartDelay().get();

                testingHelper.test(403, this, isPlayerStopped());

                // The splash and ads are only considered when nothing is playing, so playback is
                // not interrupted on resume.
                final boolean mayDisplay = isPlayerStopped();
                if (mayDisplay) {
                    startSession();
                    stateController.clearOnResume();

                    boolean resumeMay = false;

                    // A video restart delay of zero or less turns the resume video off. Otherwise
                    // the time away must reach it: with a delay of 60, 95 seconds away allows the
                    // video and 45 does not.
                    if (restartVideoTimeout > 0) {
                        if (timeInBackground >= restartVideoTimeout) {
                            resumeMay = true;
                        }
                    }

                    // The final decision goes through testingHelper, which receives the computed
                    // value together with its inputs.
                    boolean mayCall = testingHelper.prepareTestData(404, resumeMay, restartVideoTimeout, timeInBackground);

                    testingHelper.test(404, this, mayCall);

                    if (mayCall) {
                        // The static flag makes sure GoogleAnalytics.start runs once per process.
                        if (!GoogleAnalytics.isSessionStarted) {
                            GoogleAnalytics.isSessionStarted = true;
                            GoogleAnalytics.start(BaseAdActivity.this);
                        }

                        interstitialController.prefs()
                                .adInterstitialOnceDisplayed().set(false);

                        // Flags are cleared before the splash and request start, since either side
                        // of the handshake may finish first.
                        clearAdAudioWasPlayed();

                        showResumeSplash();

                        // No video ad is requested when the activity was started for an alarm or
                        // on the first start.
                        if (!stateController.isStartedForAlarm()
                                && !StationLoaderHelper
                                        .isFirstStart(BaseAdActivity.this)) {
                            createAdVideoRequest();
                            // After START_VIDEO_AD_DELAY the splash counts as closed. If the ad
                            // request has already finished, this runnable is the second event and
                            // plays the ad with the stored result.
                            handlerWrapper.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    boolean needCallVideo = false;
                                    boolean localvideoAdPrepareResult = false;
                                    synchronized (BaseAdActivity.this) {
                                        resumeSplashClosed = true;
                                        if (!videoAdCalled && videoAdPrepared) {
                                            videoAdCalled = true;
                                            needCallVideo = true;
                                            localvideoAdPrepareResult = videoAdPrepareResult;
                                        }
                                    }
                                    testingHelper.test(405, this, needCallVideo);
                                    if (needCallVideo) {
                                        onAdVideoComplete(localvideoAdPrepareResult);
                                    }
                                }
                            }, START_VIDEO_AD_DELAY);
                        }
                    }

                }
            }
        }, handlerWrapper);

    };

    /**
     * Launches the resume splash in this app's package, with a result requested, while the video
     * ad loads.
     */
    private void showResumeSplash() {
        Intent intent = new Intent();
        intent.setClass(this, ResumeSplashActivity.class);
        intent.setPackage(getPackageName());
        startActivityForResult(intent, 111);
    };

    /**
     * The simple class name is added to preference keys and ad tags, so each subclass keeps its
     * own stored play state and interstitial names.
     */
    protected String getMyName() {
        return getClass().getSimpleName();
    }

    /**
     * Raw service states STATE_STOPPED and STATE_PAUSED count as stopped.
     */
    protected boolean isPlayerStopped() {
        // Any raw state other than these two counts as playing.
        int radioServiceState = audioServiceController
                .getRawAudioServiceState();
        return radioServiceState == MediaPlayerService.STATE_STOPPED || radioServiceState == MediaPlayerService.STATE_PAUSED;
    }

    /**
     * Records what was playing before the ad pauses it, so adVideoOnClosed can bring it back.
     * Radio is checked first and wins if both are active. Raw states STATE_STOPPED and STATE_PAUSED leave the type as
     * IS_STOPPED_PLAY, the same states isPlayerStopped treats as stopped.
     */
    private void onAdVideoComplete(boolean isComplete) {
        // пауза плеера
        int type = IS_STOPPED_PLAY;

        if (audioServiceController.getRawAudioServiceState() != MediaPlayerService.STATE_PAUSED
                && audioServiceController.getRawAudioServiceState() != MediaPlayerService.STATE_STOPPED) {
            if (!audioServiceController.isRadioStopped()) {
                type = IS_RADIO_PLAY;
            } else {
                if (!audioServiceController.isEpisodeStopped()) {
                    type = IS_EPISODE_PLAY;
                }
            }
        }

        // On success the play state is stored first, audio is paused, and then the ad is shown, so
        // adVideoOnClosed can find the state when the ad closes.
        if (isComplete) {
            final int finalType = type;
            handlerWrapper.post(new Runnable() {
                @Override
                public void run() {
                    preferences
                            .edit()
                            .putInt(
                                    MainActivity.SHARED_WAS_PLAY_BUT_MANUALY_STOPPED
                                            + getMyName(), finalType).commit();
                    if (!audioServiceController.isRadioStopped()) {
                        audioServiceController.pauseRadio();
                    }
                    if (!audioServiceController.isEpisodeStopped()) {
                        audioServiceController.pauseEpisode();
                    }
                    LogFactory.get().i(
                            InterstitialController.class,
                            "Video Interstitial getted, display ("
                                    + getMyName() + ")");
                    interstitialController.tryDisplayInterstitial(
                            "adVideo_"
                                    + getMyName(), BaseAdActivity.this,
                            handlerWrapper);
                }
            });
        } else {
            // On failure the stored state is removed, so a later close does not restart audio from
            // an older value.
            preferences.edit()
                    .remove(MainActivity.SHARED_WAS_PLAY_BUT_MANUALY_STOPPED + getMyName())
                    .commit();
            LogFactory.get().i(InterstitialController.class,
                    "Fail to get Video Interstitial (" + getMyName() + ")");
        }
    }

    /**
     * Requests the video interstitial from parameters stored in temporary storage. The result
     * comes back through adVideoRequestComplete and the close through adVideoOnClosed.
     */
    private void createAdVideoRequest() {
        LogFactory.get().i(
                InterstitialController.class,
                "Request Video Interstitial (" + getMyName() + ")");

        AdInterstitialData data = storageDAO
                .restoreDataFromTemp(AdInterstitialData.class,
                        "INTERSTITIAL_AD_VIDEO_PARAMETERS");


        testingHelper.test(406, this, data, "adVideo_" + getMyName());

        if (data != null) {
            interstitialController.createInterstitial(
                    "adVideo_"
                            + getMyName(), this,
                    MirabexAppUtils.createMapFromAdParameters(data
                            .getParameters()), data.getPartnerId(),
                    data.getSiteId(), adVideoRequestComplete, adVideoOnClosed);
        } else {
            // Without stored data the failure is reported straight to the handshake. It marks the
            // ad as prepared with result false, so the splash runnable then calls
            // onAdVideoComplete(false).
            LogFactory.get().e(InterstitialController.class,
                    "Fail to get ad video data for : " + getMyName());
            adVideoRequestComplete.onComplete(false);
        }
    }

    /**
     * Lets interstitialController resume its work for this activity.
     */
    protected void resumeNotSound() {
        interstitialController.resume(this);
    };

    /**
     * Forgets the stored play state when the activity resumes.
     */
    protected void resumeSound() {
        preferences.edit()
                .remove(MainActivity.SHARED_WAS_PLAY_BUT_MANUALY_STOPPED + getMyName())
                .commit();
    };

    protected void resume() {
        resumeNotSound();
        resumeSound();
    };



    @Override
    protected void onResume() {
        super.onResume();
        // The interstitial controller is pointed at this activity before resume logic runs.
        interstitialController.setCurrentActivity(this);
        resume();

        // Metadata receiving is active only while resumed; onPause stops it with the same
        // receiver.
        adSyncController.startMetadataReceiver(broadcastGroupAdapter, getAdMetadataReceiver(), getMyName()+", resume");

        if (getAdMarvelView()!=null) {
            getAdMarvelView().resume(this);
        }
        // Banner polling starts five seconds after resume. onPause stops it, so no banner requests
        // are made while paused.
        startAdBannerTimer(REQUEST_BANNER_ON_RESUME_DELAY, "resume");

        uiManager.receiveAll(UiController.Category.SYSTEM_CATEGOTY, UiController.Action.ACTIVITY_RESUME, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This mirrors onResume: metadata, queued requests, the banner timer and the ad view are
        // all stopped.
        adSyncController.stopMetadataReceier(getAdMetadataReceiver());
        adMarvelRequestController.onPause();
        stopAdBannerTimer();
        if (getAdMarvelView()!=null) {
            getAdMarvelView().pause(this);
        }
        uiManager.receiveAll(UiController.Category.SYSTEM_CATEGOTY, UiController.Action.ACTIVITY_PAUSE, null);
    }

    @Override
    protected void onStart() {
        // The ad view is told each lifecycle step, so it starts, stops and is destroyed along with
        // the activity.
        super.onStart();
        if (getAdMarvelView()!=null) {
            getAdMarvelView().start(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (getAdMarvelView()!=null) {
            getAdMarvelView().stop(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (getAdMarvelView()!=null) {
            getAdMarvelView().destroy();
        }
    }

    /**
     * Cancelling clears the field, so a later createStopSessionTimer starts from an empty slot.
     */
    private void cancelSessionTimer() {
        if (sessionTimer != null) {
            sessionTimer.cancel();
            sessionTimer = null;
        }
    }

    /**
     * Only one stop timer exists at a time; each call replaces the previous one and restarts the
     * ten-second wait.
     */
    private void createStopSessionTimer() {
        cancelSessionTimer();
        sessionTimer = new Timer("Stop session Timer");
        sessionTimer.schedule(new TimerTask() {

            @Override
            public void run() {
                handlerWrapper.post(new Runnable() {

                    @Override
                    public void run() {
                        // The check runs on handlerWrapper after the delay. If playback is going,
                        // the session is kept and no new check is scheduled.
                        if (isPlayerStopped()) {
                            stopSession();
                        }
                    }
                });
            }
        }, DELEAY_BEFORE_STOP_SESSION);

    }

    /**
     * Any pending stop is cancelled even when the session is already active, so returning to the
     * foreground keeps the session going.
     */
    private void startSession() {
        cancelSessionTimer();
        if (!sessionActive) {
            sessionActive = true;
            GoogleAnalytics.sendEvent(BaseAdActivity.this, "appStartFg2");
            comScoreHelper.onUxActive();
        }
    }

    /**
     * Only an active session is ended, so repeated timer firings send a single inactive event.
     */
    private void stopSession() {
        if (sessionActive) {
            sessionActive = false;
            comScoreHelper.onUxInactive();

        }
    }

}
