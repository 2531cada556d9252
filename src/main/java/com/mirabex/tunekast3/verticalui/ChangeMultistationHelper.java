package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.StationProfile;
import com.google.inject.Singleton;

/**
 * Holds the main screen's station profile and what the screen runs when a station change starts
 * loading and just before it finishes.
 */
@Singleton
public class ChangeMultistationHelper {
	private StationProfile stationProfile;
	private Runnable beforeStartLoading;
	private Runnable beforeLoadigFinish;

	public void setStationProfile(StationProfile stationProfile) {
		this.stationProfile = stationProfile;
	}

	public void setBeforeStartLoading(Runnable beforeStartLoading) {
		this.beforeStartLoading = beforeStartLoading;
	}

	public void setBeforeLoadigFinish(Runnable beforeLoadigFinish) {
		this.beforeLoadigFinish = beforeLoadigFinish;
	}
}
