package com.mirabex.tunekast3.utils;

import android.app.Application;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.InputStream;
import java.util.Properties;

/**
 * The build's settings from assets/config.properties. A JVM system property "config.<key>"
 * overrides a value (the start and the tests point "serverUrl" at the local station server so).
 */
@Singleton
public class Config {

	private final Properties properties = new Properties();

	@Inject
	public Config(Application application) {
		try {
			InputStream in = application.getAssets().open("config.properties");
			try {
				properties.load(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			LogFactory.get().e(Config.class, "Fail to read config.properties", e);
		}
	}

	/**
	 * Null for a missing key.
	 */
	public String getProperty(String key) {
		return System.getProperty("config." + key, properties.getProperty(key));
	}
}
