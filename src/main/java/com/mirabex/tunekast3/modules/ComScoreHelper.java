package com.mirabex.tunekast3.modules;

import android.app.Activity;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

/**
 * The audience-measurement service is not part of this build: its calls are only logged.
 */
@Singleton
public class ComScoreHelper {

	public void onResume(Activity activity) {
		log("resume " + activity.getClass().getSimpleName());
	}

	public void onPause(Activity activity) {
		log("pause " + activity.getClass().getSimpleName());
	}

	public void onUxActive() {
		log("ux active");
	}

	public void onUxInactive() {
		log("ux inactive");
	}

	private void log(String message) {
		LogFactory.get().i(ComScoreHelper.class, message);
	}
}
