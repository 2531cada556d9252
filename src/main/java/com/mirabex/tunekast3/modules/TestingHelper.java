package com.mirabex.tunekast3.modules;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.mirabex.tunekast3.test.Tester;
import com.mirabex.tunekast3.utils.Config;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.Arrays;
import java.util.Random;

/**
 * The app's test hooks. Each hook (test) and each piece of test data (prepareTestData) goes to the
 * current tester, when the auto-test screen has set one. Testing features are switches kept in
 * SharedPreferences; one not switched yet is on when the settings' "testingFeatures" names it.
 */
@Singleton
public class TestingHelper {

	/** Random colours make the banner bounds visible. */
	public static final int FEATURE_COLORIZE_ADS = 1;
	/** Shows the log preferences. */
	public static final int FEATURE_CONFIGURE_LOGS = 2;
	public static final int FEATURE_AUTO_START_TESTING = 3;
	public static final int FEATURE_DEBUG = 4;
	/** Fixed test coordinates replace the lat and lon parameters. */
	public static final int FEATURE_FAKE_LOCATION = 5;

	public static final String FAKE_LATITUDE = "40.7128";
	public static final String FAKE_LONNGITUDE = "-74.0060";

	private final SharedPreferences preferences;
	private final Config config;
	private final Random random = new Random();
	private volatile Tester currentTester;

	@Inject
	public TestingHelper(Application application, Config config) {
		preferences = application.getSharedPreferences("TestingHelper", Context.MODE_PRIVATE);
		this.config = config;
	}

	public void setCurrentTester(Tester tester) {
		currentTester = tester;
	}

	public void test(int id, Object... args) {
		Tester tester = currentTester;
		if (tester != null) {
			try {
				tester.onTest(id, args);
			} catch (RuntimeException e) {
				LogFactory.get().e(TestingHelper.class, "Tester failed on hook " + id, e);
			}
		}
	}

	/**
	 * The value, or the current tester's replacement for it.
	 */
	public <T> T prepareTestData(int id, T value, Object... args) {
		Tester tester = currentTester;
		return tester == null ? value : tester.prepareTestData(id, value, args);
	}

	public boolean isEnabled(int feature) {
		boolean inSettings = Arrays.asList(config.getProperty("testingFeatures").split("\\s*,\\s*")).contains(String.valueOf(feature));
		return preferences.getBoolean("FEATURE_" + feature, inSettings);
	}

	public void switchFeature(int feature, boolean enabled) {
		preferences.edit().putBoolean("FEATURE_" + feature, enabled).commit();
	}

	public boolean isDebuging() {
		return isEnabled(FEATURE_DEBUG);
	}

	public boolean isAutoTesting() {
		return Boolean.parseBoolean(config.getProperty("autoTesting"));
	}

	public int getRandomColor() {
		return Color.rgb(random.nextInt(256), random.nextInt(256), random.nextInt(256));
	}
}
