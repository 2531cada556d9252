package com.mirabex.tunekast3.modules;

import com.mirabex.tunekast3.utils.Config;
import com.google.inject.Inject;

/**
 * Audience-measurement settings from Config: "nielsenEnabled" and the opt-out page
 * "nielsenOptOutUrl" (a path starting with "/" is on the station server, Config "serverUrl").
 */
public class NielsenHelper {

	@Inject
	private Config config;

	public boolean isValid() {
		return Boolean.parseBoolean(config.getProperty("nielsenEnabled"));
	}

	/**
	 * Null or empty when there is no opt-out page.
	 */
	public String getOupOutUrl() {
		String url = config.getProperty("nielsenOptOutUrl");
		return url != null && url.startsWith("/") ? config.getProperty("serverUrl") + url : url;
	}
}
