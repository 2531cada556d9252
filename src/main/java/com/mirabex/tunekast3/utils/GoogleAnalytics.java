package com.mirabex.tunekast3.utils;

import android.content.Context;

import com.axhive.logging.LogFactory;

/**
 * The analytics service is not part of this build: sessions and events are only logged.
 */
public class GoogleAnalytics {

	public static boolean isSessionStarted = false;

	public static void start(Context context) {
		LogFactory.get().i(GoogleAnalytics.class, "session start: " + context.getClass().getSimpleName());
	}

	public static void stop(Context context) {
		LogFactory.get().i(GoogleAnalytics.class, "session stop: " + context.getClass().getSimpleName());
	}

	public static void sendEvent(Context context, String event) {
		LogFactory.get().i(GoogleAnalytics.class, "event: " + event);
	}
}
