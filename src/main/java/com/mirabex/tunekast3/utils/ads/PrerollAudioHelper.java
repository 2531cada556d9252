/*
 * Fetches preroll audio from the URL that AudioServiceController supplies, and posts either
 * onReceived or onFailToReceive on the given HandlerWrapper. A static counter tags each request.
 * Every response callback compares its tag with the current value and does nothing unless the tag
 * is still the newest, so a later request or incrementRequestCounter silences earlier ones.
 */
package com.mirabex.tunekast3.utils.ads;

import android.content.Context;
import android.text.TextUtils;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;

public class PrerollAudioHelper {

	private static int requestId;
	
	@Inject
	private AudioServiceController audioServiceController;
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	@Inject
	private TestingHelper testingHelper;
	
	private synchronized int getNextRequestId() {
		requestId++;		
		return requestId;
	}
	
	private synchronized int getCurrentRequestId() {		
		return requestId;
	}
	
	/**
	 * Moves the counter without sending a request, so any pending response is ignored and neither
	 * callback runs for it.
	 */
	public synchronized void incrementRequestCounter() {
		requestId++;		
	}
	
	public void requestPrerollAudio(final Context context,
			final HandlerWrapper handlerWrapper,
			final Runnable onFailToReceive,
			final RunnableWithParams<PrerollAudio> onReceived) {
		String url = audioServiceController.getPrerollAudioUrl();
		// On a null or empty URL, failure is posted at once and no id is taken, so a request
		// already in flight stays current.
		if (TextUtils.isEmpty(url)) {
			LogFactory.get().e(PrerollAudioHelper.class,
					"Fail to request preroll audio: url is empty");
			handlerWrapper.post(onFailToReceive);			
		} else {
			// Example: if this request gets id 3 and another call moves the counter to 4 before
			// the reply, the checks below see 3 != 4 and drop the reply silently.
			final int localRequestId = getNextRequestId();
			mirabexHttpUtils.getPrerollAudio(url, handlerWrapper,
					new DataCallback<PrerollAudio>() {

						@Override
						public void onTimeout(SocketTimeoutException exception) {
							if (localRequestId == getCurrentRequestId()) {
								LogFactory.get().e(
										PrerollAudioHelper.class,
										"Fail to request preroll audio: Timeout",
										exception);
								handlerWrapper.post(onFailToReceive);
							}
						}

						@Override
						public void onReady(PrerollAudio data) {
							if (localRequestId == getCurrentRequestId()) {
								if (data == null) {
									LogFactory
											.get()
											.e(PrerollAudioHelper.class,
													"Fail to request preroll audio: Reeived data is null");
									handlerWrapper.post(onFailToReceive);
								} else {
									// The parameter is set before posting so the runnable can read
									// it with getParam when the handler runs it.
									onReceived.setParam(data);
									handlerWrapper.post(onReceived);
								}
							}
						}

						@Override
						public void onError(Exception exception) {
							if (localRequestId == getCurrentRequestId()) {
								LogFactory.get().e(
										PrerollAudioHelper.class,
										"Fail to request preroll audio: Error",
										exception);
								handlerWrapper.post(onFailToReceive);
							}
						}
					});
		}
	}
}
