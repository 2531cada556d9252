package com.mirabex.tunekast3.modules;

import android.app.Activity;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

/**
 * The crash-report and usage service is not part of this build: its calls are only logged.
 */
@Singleton
public class HockeyAppHelper {

	public void doOnCreate(Activity activity) {
		log("create", activity);
	}

	public void doStartUsageTracking(Activity activity) {
		log("start usage tracking", activity);
	}

	public void doStopUsageTracking(Activity activity) {
		log("stop usage tracking", activity);
	}

	public void onResume(Activity activity) {
		log("resume", activity);
	}

	public void onPause(Activity activity) {
		log("pause", activity);
	}

	private void log(String message, Activity activity) {
		LogFactory.get().i(HockeyAppHelper.class, message + ": " + activity.getClass().getSimpleName());
	}
}
