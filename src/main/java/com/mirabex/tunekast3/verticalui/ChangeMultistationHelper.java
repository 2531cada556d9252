package com.mirabex.tunekast3.verticalui;

import com.mirabex.tunekast3.models.StationProfile;
import com.google.inject.Singleton;

/**
 * Takes the main screen's station profile and what the screen runs when a station change starts
 * loading and just before it finishes. A station change here goes through the multistation
 * screen's result instead, so nothing reads them back and none is kept.
 */
@Singleton
public class ChangeMultistationHelper {

	public void setStationProfile(StationProfile stationProfile) {
	}

	public void setBeforeStartLoading(Runnable beforeStartLoading) {
	}

	public void setBeforeLoadigFinish(Runnable beforeLoadigFinish) {
	}
}
