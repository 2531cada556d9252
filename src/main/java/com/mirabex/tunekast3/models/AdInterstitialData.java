package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.MirabexAppUtils;

import java.util.HashMap;

/**
 * Interstitial (image or video) request settings: target parameters ("key=value&..."), partner
 * and site ids.
 */
public class AdInterstitialData {

	private String parameters;
	private String partnerId;
	private String siteId;

	public AdInterstitialData() {
	}

	public AdInterstitialData(String parameters, String partnerId, String siteId) {
		this.parameters = parameters;
		this.partnerId = partnerId;
		this.siteId = siteId;
	}

	/**
	 * The parsed parameters in a new map the caller may change.
	 */
	public HashMap<String, Object> mapParameters() {
		return MirabexAppUtils.createMapFromAdParameters(parameters);
	}

	public String getParameters() {
		return parameters;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public String getSiteId() {
		return siteId;
	}
}
