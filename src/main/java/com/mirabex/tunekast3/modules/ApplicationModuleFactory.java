package com.mirabex.tunekast3.modules;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

/**
 * The app's Guice bindings (listed in res/values/roboguice.xml) for what Guice cannot build alone.
 */
public class ApplicationModuleFactory extends AbstractModule {

	@Override
	protected void configure() {
	}

	/**
	 * A main-looper HandlerWrapper for the injected screen; it drops its work once the screen is
	 * closed.
	 */
	@Provides
	HandlerWrapper provideHandlerWrapper(Context context) {
		return new HandlerWrapper(context, new Handler(Looper.getMainLooper()), context instanceof ClosableEntity ? (ClosableEntity) context : null);
	}

	/**
	 * The image cache shared by the screens that show one image (song cover, episode image).
	 */
	@Provides
	@Singleton
	@Named("current_master")
	AtlasCache provideCurrentMasterCache() {
		return new AtlasCache();
	}
}
