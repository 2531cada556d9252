/*
 * Records analytics events only as info log lines. Each line names the event and the simple class
 * name of the context, as in "app start <callSign>: <ContextClass>".
 */
package com.mirabex.tunekast3.modules;

import android.content.Context;

import com.axhive.logging.LogFactory;
import com.google.inject.Singleton;

/**
 * The web-analytics service is not part of this build: its calls are only logged.
 */
@Singleton
public class OmnitureHelper {

	public void onResume(Context context) {
		log("resume", context);
	}

	public void onPause(Context context) {
		log("pause", context);
	}

	public void onAppStart(Context context, String callSign) {
		log("app start " + callSign, context);
	}

	public void onCall(Context context) {
		log("call", context);
	}

	public void onShared(Context context) {
		log("shared", context);
	}

	/**
	 * context must be non-null, since its class is read for every line.
	 */
	private void log(String message, Context context) {
		LogFactory.get().i(OmnitureHelper.class, message + ": " + context.getClass().getSimpleName());
	}
}
