package com.mirabex.tunekast3;

import android.content.Context;

import com.axhive.logging.ContextGetter;
import com.axhive.logging.LogFactory;

public class Application extends android.app.Application implements ContextGetter {

	/**
	 * Debug builds (JVM property config.debugLog=true) show the debug options menu; the others
	 * toggle the side menu with the MENU key.
	 */
	public static final boolean DEBUG_LOG = Boolean.getBoolean("config.debugLog");

	@Override
	public void onCreate() {
		super.onCreate();
		LogFactory.setContextGetter(this);
	}

	@Override
	public Context getContext() {
		return this;
	}
}
