package com.mirabex.tunekast3.utils.preferences;

import android.app.Application;

import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Ad-sync settings from the station profile and the current ad-sync id.
 */
@Singleton
public class AdSyncPreferences extends BasePreferences {

	/**
	 * adSyncEnabled() values: off, ids from stream metadata, ids polled from adSyncUrl().
	 */
	public static class AdSyncEnabled {
		public static final int DISABLED = 0;
		public static final int METADATA = 1;
		public static final int POLLING = 2;

		public static boolean enabled(AdSyncPreferences preferences) {
			int value = preferences.adSyncEnabled().get();
			return value == METADATA || value == POLLING;
		}
	}

	private final StringPref adSyncId = new StringPref(AdSyncController.SHARED_AD_SYNC_ID);
	private final IntPref adSyncEnabled = new IntPref("SHARED_AD_SYNC_ENABLED", AdSyncEnabled.DISABLED);
	/** Milliseconds between polls. */
	private final LongPref adSyncPool = new LongPref("SHARED_AD_SYNC_POOL", 0);
	private final StringPref adSyncUrl = new StringPref("SHARED_AD_SYNC_URL");

	@Inject
	public AdSyncPreferences(Application application) {
		super(application);
	}

	public StringPref adSyncId() {
		return adSyncId;
	}

	public IntPref adSyncEnabled() {
		return adSyncEnabled;
	}

	public LongPref adSyncPool() {
		return adSyncPool;
	}

	public StringPref adSyncUrl() {
		return adSyncUrl;
	}

	/**
	 * Takes the ad-sync settings of a freshly loaded profile (its poll period is in seconds).
	 */
	public void updateFromStationProfile(StationProfile profile) {
		adSyncEnabled.set(profile.getAdSyncEnabled());
		adSyncPool.set(profile.getAdSyncPool() * 1000);
		adSyncUrl.set(profile.getAdSyncUrl());
	}
}
