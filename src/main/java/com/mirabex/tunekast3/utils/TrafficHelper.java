package com.mirabex.tunekast3.utils;

import com.google.inject.Singleton;

/**
 * Holds the station's traffic URL, refreshed with the station profile.
 */
@Singleton
public class TrafficHelper {

	private String trafficUrl;

	public String getTrafficUrl() {
		return trafficUrl;
	}

	public void setTrafficUrl(String trafficUrl) {
		this.trafficUrl = trafficUrl;
	}
}
