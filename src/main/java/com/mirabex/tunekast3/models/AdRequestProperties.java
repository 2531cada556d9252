package com.mirabex.tunekast3.models;

import com.mirabex.tunekast3.utils.MirabexAppUtils;

import java.util.Map;

/**
 * Banner request settings: size, poll period (seconds), target parameters ("key=value&..."),
 * partner and site ids.
 */
public class AdRequestProperties {

	private int width;
	private int height;
	private int pollTime;
	private String adParameters;
	private String siteId;
	private String partnerId;

	public void setWidthFromString(String width) {
		this.width = parseSize(width);
	}

	public void setHeightFromString(String height) {
		this.height = parseSize(height);
	}

	/**
	 * 0 when the text is not a whole number.
	 */
	private static int parseSize(String value) {
		try {
			return value == null ? 0 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getPollTime() {
		return pollTime;
	}

	public void setPollTime(int pollTime) {
		this.pollTime = pollTime;
	}

	public void setAdParameters(String adParameters) {
		this.adParameters = adParameters;
	}

	/**
	 * A new mutable map on every call, so callers may add their own targeting values.
	 */
	public Map<String, Object> getParsedAdParameters() {
		return MirabexAppUtils.createMapFromAdParameters(adParameters);
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}
}
