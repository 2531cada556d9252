package com.mirabex.tunekast3.utils.preferences;

import android.app.Application;
import android.text.TextUtils;

import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.StationProfile;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.google.inject.Singleton;

/**
 * Interstitial and video-ad settings taken from the station profile, and the state the
 * interstitial polling keeps between starts.
 */
@Singleton
public class InterstitialPreferences extends BasePreferences {

	private static final String GO_BACKGROUND_TIME = "SHARED_GO_BACKGROUND_TIME";

	/** A provider, because DataManager hands new profiles to these preferences. */
	@Inject
	private Provider<DataManager> dataManager;

	/** Seconds in the background after which the video ad plays on return; 0 or less: never. */
	private final LongPref adVideoRestartDelay = new LongPref("SHARED_AD_VIDEO_RESTART_DELAY", 0);
	/** Seconds after the start before the first interstitial. */
	private final LongPref adInterstitialShowDelay = new LongPref("SHARED_AD_INTERSTITIAL_SHOW_DELAY", 0);
	/** Milliseconds between interstitials; 0 or less: one only. */
	private final LongPref adInterstitialPool = new LongPref("SHARED_AD_INTERSTITIAL_POOL", 0);
	private final BooleanPref adInterstitialOnceDisplayed = new BooleanPref("SHARED_AD_INTERSTITIAL_ONCE_DISPLAYED", false);
	private final BooleanPref enabledAdAudioVideo = new BooleanPref("SHARED_ENABLED_AD_AUDIO_VIDEO", true);
	private final FlagPref showAdVideo = new FlagPref("SHARED_SHOW_AD_VIDEO");
	private final FlagPref skipInterstitialAfterVideo = new FlagPref("SHARED_SKIP_INTERSTITIAL_AFTER_VIDEO");
	private final FlagPref skipInterstitialAfterBackground = new FlagPref("SHARED_SKIP_INTERSTITIAL_AFTER_BACKGROUND");

	@Inject
	public InterstitialPreferences(Application application) {
		super(application);
	}

	public LongPref adVideoRestartDelay() {
		return adVideoRestartDelay;
	}

	public LongPref adInterstitialShowDelay() {
		return adInterstitialShowDelay;
	}

	public LongPref adInterstitialPool() {
		return adInterstitialPool;
	}

	public BooleanPref adInterstitialOnceDisplayed() {
		return adInterstitialOnceDisplayed;
	}

	public BooleanPref enabledAdAudioVideo() {
		return enabledAdAudioVideo;
	}

	public FlagPref showAdVideo() {
		return showAdVideo;
	}

	public FlagPref skipInterstitialAfterVideo() {
		return skipInterstitialAfterVideo;
	}

	public FlagPref skipInterstitialAfterBackground() {
		return skipInterstitialAfterBackground;
	}

	/**
	 * Takes every interstitial setting of a freshly loaded profile.
	 */
	public void updateFromStationProfile(StationProfile profile) {
		adInterstitialShowDelay.set(profile.getAdInerstitialDelay());
		adInterstitialPool.set(profile.getAdInterstitialPool() * 1000);
		skipInterstitialAfterVideo.set(profile.getAdInerstitialSkip());
		skipInterstitialAfterBackground.set(profile.getAdInerstitialBackgroundSkip());
		adVideoRestartDelay.set(profile.getAdPrerollVideoRestartInBackground());
		enabledAdAudioVideo.set(profile.isPrerollVideoPrerollAudioEnabled());
	}

	public void saveGoBackgroundTime() {
		preferences.edit().putLong(GO_BACKGROUND_TIME, System.currentTimeMillis()).commit();
	}

	/**
	 * The time (epoch ms) saved when the app last went to the background, which is then
	 * forgotten. With none saved it is now, so no time counts as spent in the background.
	 */
	public long getGoBackgroundTimeAndRemove() {
		long time = preferences.getLong(GO_BACKGROUND_TIME, System.currentTimeMillis());
		preferences.edit().remove(GO_BACKGROUND_TIME).commit();
		return time;
	}

	/**
	 * The image interstitial of the current station profile; null without a profile or ids.
	 */
	public AdInterstitialData loadAdInterstitialData() {
		StationProfile profile = dataManager.get().getStationProfile();
		if (profile == null) {
			return null;
		}
		return create(profile.getAdInterstitialParameters(), profile.getAdInterstitialPartnerId(), profile.getAdInterstitialSiteId());
	}

	/**
	 * The preroll video ad of the current station profile; null without a profile or ids.
	 */
	public AdInterstitialData loadAdVideoData() {
		StationProfile profile = dataManager.get().getStationProfile();
		if (profile == null) {
			return null;
		}
		return create(profile.getAdPrerollVideoParameters(), profile.getAdPrerollVideoPartnerId(), profile.getAdPrerollVideoSiteId());
	}

	private static AdInterstitialData create(String parameters, String partnerId, String siteId) {
		if (TextUtils.isEmpty(partnerId) || TextUtils.isEmpty(siteId)) {
			return null;
		}
		return new AdInterstitialData(parameters, partnerId, siteId);
	}
}
