package com.mirabex.tunekast3.data;

import android.app.Application;

import com.mirabex.tunekast3.models.AdInterstitialData;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.preferences.AdSyncPreferences;
import com.mirabex.tunekast3.utils.preferences.InterstitialPreferences;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * The current station profile: the one set in this process, else the last one stored.
 */
@Singleton
public class DataManager {

	@Inject
	private StorageDAO storageDAO;
	@Inject
	private Application application;
	@Inject
	private InterstitialPreferences interstitialPreferences;
	@Inject
	private AdSyncPreferences adSyncPreferences;

	private StationProfile stationProfile;

	/**
	 * Null when no profile was ever loaded.
	 */
	public synchronized StationProfile getStationProfile() {
		if (stationProfile == null) {
			stationProfile = storageDAO.restoreDataFromTemp(StationProfile.class, StationLoaderHelper.getLastStationProfileKey(application));
		}
		return stationProfile;
	}

	/**
	 * Also hands a new profile's ad settings to the ad preferences and stores its video ad data.
	 */
	public void setStationProfile(StationProfile stationProfile) {
		synchronized (this) {
			this.stationProfile = stationProfile;
		}
		if (stationProfile != null) {
			interstitialPreferences.updateFromStationProfile(stationProfile);
			adSyncPreferences.updateFromStationProfile(stationProfile);
			storageDAO.backupDataToTemp("INTERSTITIAL_AD_VIDEO_PARAMETERS", new AdInterstitialData(stationProfile.getAdPrerollVideoParameters(),
					stationProfile.getAdPrerollVideoPartnerId(), stationProfile.getAdPrerollVideoSiteId()));
		}
	}
}
