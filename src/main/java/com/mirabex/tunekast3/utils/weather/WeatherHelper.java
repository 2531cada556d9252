/*
 * Requests weather audio for the last known location and posts the outcome on the given
 * HandlerWrapper. It runs only when location use is enabled in the default shared preferences and
 * a provider is on; otherwise onGpsDisabled gets an error code. The station profile's weather URL
 * has its lat and lon replaced, with fixed values when fake location testing is on. A usable
 * forecast then triggers a preroll request, and the weather is delivered with or without that
 * preroll attached.
 */
package com.mirabex.tunekast3.utils.weather;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.WeatherAudio;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.ads.PrerollAudioHelper;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.net.SocketTimeoutException;

public class WeatherHelper {
	
	/**
	 * Codes passed to onGpsDisabled: this one when the preference or every provider is off, the
	 * next when no last location is known.
	 */
	public static final int GPS_ERROR_DISLLOWED = 0;
	
	public static final int GPS_ERROR_LOCATION_IS_NULL = 1;
	
	/**
	 * A static counter, separate from the one in PrerollAudioHelper; only the newest weather
	 * request reaches the callbacks.
	 */
	private static int requestId;
	
	@Inject
	private AudioServiceController audioServiceController;
	@Inject
	private TestingHelper testingHelper;
	@Inject
	private DataManager dataManager;
	@Inject
	private PrerollAudioHelper audioHelper;
	@Inject
	private LocationProvider locationProvider;
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;
	
	private synchronized int getNextRequestId() {
		requestId++;		
		return requestId;
	}
	
	private synchronized int getCurrentRequestId() {		
		return requestId;
	}
	
	public synchronized void incrementRequestCounter() {
		requestId++;		
	}
	
	public void requestWeatherAudio(final Context context,
			final HandlerWrapper handlerWrapper,
			final RunnableWithParams<Integer> onGpsDisabled,
			final Runnable onFailToReceive,
			final RunnableWithParams<String> onErrorFromService,
			final RunnableWithParams<WeatherAudio> onReceiveWeather) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		// The preference defaults to false, so location counts as disallowed until the user has
		// set it.
		if (sp.getBoolean(context.getString(R.string.pref_location_service),
				false) && locationProvider.isAnyLocationProviderEnabled()) {
			LocationPair locationPair = locationProvider.getLastestLocationPair();
			if (locationPair == null) {
				handlerWrapper.postWithParam(onGpsDisabled, GPS_ERROR_LOCATION_IS_NULL);
			} else {
				String url = dataManager.getStationProfile().getWeatherAudioUrl();
				locationProvider.getCurrentLocation();
				if (testingHelper.isEnabled(TestingHelper.FEATURE_FAKE_LOCATION)) {
					url = MirabexHttpUtils.replaceParameter(url, "lat", TestingHelper.FAKE_LATITUDE);
					url = MirabexHttpUtils.replaceParameter(url, "lon", TestingHelper.FAKE_LONNGITUDE);
				} else {
					url = MirabexHttpUtils.replaceParameter(url, "lat", locationPair.getLat());
					url = MirabexHttpUtils.replaceParameter(url, "lon", locationPair.getLon());
				}				
				// An id is taken only when a request is actually sent; the disabled and
				// null-location paths leave the counter unchanged.
				final int localRequestId = getNextRequestId();
				mirabexHttpUtils.getWratherAudio(url, handlerWrapper,
					new DataCallback<WeatherAudio>() {
						@Override
						public void onTimeout(SocketTimeoutException exception) {
							if (localRequestId == getCurrentRequestId()) {
								handlerWrapper.post(onFailToReceive);
							}
						}

						@Override
						public void onReady(final WeatherAudio data) {
							if (localRequestId == getCurrentRequestId()) {
								if (data == null) {
									handlerWrapper.post(onFailToReceive);
								} else {
									// A service-reported error goes to onErrorFromService as a
									// string; if that callback is null, nothing is posted for this
									// response.
									if (data.hasError()) {
										if (onErrorFromService != null) {
											onErrorFromService.setParam(data
													.getError());
											handlerWrapper
													.post(onErrorFromService);
										}
									} else {
										if (TextUtils.isEmpty(data
												.getForecastAudio()) && TextUtils.isEmpty(data
														.getForecastAudio())) {
											handlerWrapper.post(onFailToReceive);
										} else {
											// With a null onReceiveWeather, no preroll is
											// requested and the result is dropped.
											if (onReceiveWeather != null) {
												// The preroll outcome never blocks the weather. On
												// failure the preroll is set to null, on success it
												// is attached, and in both cases onReceiveWeather is
												// posted after the preroll callback has itself run
												// on the handler.
												audioHelper.requestPrerollAudio(context, handlerWrapper, new Runnable() {
												
													@Override
													public void run() {
														data.setPrerollAudio(null);
														onReceiveWeather.setParam(data);
														handlerWrapper.post(onReceiveWeather);
													}													
												}, new RunnableWithParams<PrerollAudio>() {
												
													@Override
													public void run() {
														PrerollAudio prerollAudio = getParam();
														data.setPrerollAudio(prerollAudio);
														onReceiveWeather.setParam(data);
														handlerWrapper.post(onReceiveWeather);
													}
												});
											}
										}
									}
								}
							}
						}

						@Override
						public void onError(Exception exception) {
							// Errors and timeouts are reported alike, with no detail passed to the
							// caller.
							if (localRequestId == getCurrentRequestId()) {
								handlerWrapper.post(onFailToReceive);
							}
						}
					});
			}
		} else {
			handlerWrapper.postWithParam(onGpsDisabled, GPS_ERROR_DISLLOWED);
		}
	}

}
