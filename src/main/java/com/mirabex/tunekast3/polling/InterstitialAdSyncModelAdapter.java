/*
 * Adapts the ad-sync HTTP fetch to the ModelAdapter interface used by a polling loop such as
 * PollingController. The loop asks getPollPeriod for the gap between polls and calls loadData.
 * Both read their URL and period from AdSyncPreferences on every call, so changed settings apply
 * to the next poll. Every outcome hands its result to onLoaded: no URL, error and timeout pass
 * null.
 */
package com.mirabex.tunekast3.polling;

import android.text.TextUtils;

import com.mirabex.tunekast3.models.AdSyncData;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.preferences.AdSyncPreferences;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.net.SocketTimeoutException;

/**
 * Polls the current ad-sync id from the station server's adSyncUrl() every adSyncPool() ms.
 */
public class InterstitialAdSyncModelAdapter implements ModelAdapter<AdSyncData> {

	private final MirabexHttpUtils mirabexHttpUtils;
	private final HandlerWrapper handlerWrapper;
	private final AdSyncPreferences adSyncPreferences;
	private final TestingHelper testingHelper;

	public InterstitialAdSyncModelAdapter(MirabexHttpUtils mirabexHttpUtils, HandlerWrapper handlerWrapper,
			AdSyncPreferences adSyncPreferences, TestingHelper testingHelper) {
		this.mirabexHttpUtils = mirabexHttpUtils;
		this.handlerWrapper = handlerWrapper;
		this.adSyncPreferences = adSyncPreferences;
		this.testingHelper = testingHelper;
	}

	@Override
	public long getPollPeriod() {
		// A period of 0 or less from the preferences ends polling after the current result, as
		// ModelAdapter states.
		return adSyncPreferences.adSyncPool().get();
	}

	@Override
	public void loadData(final RunnableWithParams<AdSyncData> onLoaded) {
		String url = adSyncPreferences.adSyncUrl().get();
		// With no URL there is nothing to fetch. onLoaded still runs with null so that the poll
		// loop moves on instead of stalling.
		if (TextUtils.isEmpty(url)) {
			onLoaded.setParam(null);
			onLoaded.run();
			return;
		}
		mirabexHttpUtils.getAdSync(url, handlerWrapper, new DataCallback<AdSyncData>() {
			@Override
			public void onReady(AdSyncData data) {
				// data may be null even on this success path, hence the "<null>" text.
				log("polled adSync = " + (data == null ? "<null>" : data.getAdSyncId()));
				onLoaded.setParam(data);
				onLoaded.run();
			}

			@Override
			public void onError(Exception e) {
				LogFactory.get().e(AdSyncData.class, "AdSync poll failed", e);
				onLoaded.setParam(null);
				onLoaded.run();
			}

			@Override
			public void onTimeout(SocketTimeoutException e) {
				LogFactory.get().e(AdSyncData.class, "AdSync poll timeout", e);
				onLoaded.setParam(null);
				onLoaded.run();
			}
		});
	}

	private void log(String message) {
		// Success lines appear only while the debug testing feature is on; the error and timeout
		// lines are logged every time.
		if (testingHelper.isDebuging()) {
			LogFactory.get().i(AdSyncData.class, "Polling: " + message);
		}
	}
}
