/*
 * Tests of WeatherHelper and PrerollAudioHelper against the test server. A station profile parsed
 * from JSON supplies the weather and preroll URLs, and LocationManager's shadow supplies the GPS
 * fix alongside the location preference. Every callback writes one string into the shared result
 * field, and weather() resets, waits on and returns it with base stripped. Each outcome (success,
 * GPS error, service error, failure) is therefore compared as a short string. The preroll test
 * checks that a newer request supersedes an answer still queued on the main looper.
 */
package com.mirabex.tunekast3.utils.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.axhive.utils.RunnableWithParams;
import com.mirabex.tunekast3.AppTest;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.PrerollAudio;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.models.WeatherAudio;
import com.mirabex.tunekast3.parsers.ModelParser;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.ads.PrerollAudioHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WeatherHelperTest extends AppTest
{
	private Application		app;
	private HandlerWrapper	handler;
	/**
	 * Written by whichever callback fires; null means no answer yet.
	 */
	private String			result;

	/** Records its parameter as the result, prefixed by its name. */
	private <T> RunnableWithParams<T> record(final String name)
	{
		return new RunnableWithParams<T>()
		{
			@Override
			public void run()
			{
				result = name + ":" + getParam();
			}
		};
	}

	/**
	 * {base} in the JSON is replaced by the test server's base URL before parsing, and the parsed
	 * profile becomes the station profile the helpers read.
	 */
	private void station(String json)
	{
		get(DataManager.class).setStationProfile(ModelParser.parse(json.replace("{base}", base), StationProfile.class));
	}

	/** Location use allowed or not, GPS on, the last fix at lat/lon (none for lat 0). */
	private void location(boolean allowed, double lat, double lon)
	{
		// commit() writes synchronously, so the next request sees the setting.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_location_service), allowed).commit();
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = null;
		// Latitude 0 means no fix. The null location then replaces any fix set by an earlier call
		// in the same test.
		if (lat != 0)
		{
			location = new Location(LocationManager.GPS_PROVIDER);
			location.setLatitude(lat);
			location.setLongitude(lon);
			location.setTime(System.currentTimeMillis());
		}
		shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
	}

	private String weather()
	{
		// Reset so that waitFor waits for this request's own answer, not one left from a previous
		// call in the same test.
		result = null;
		RunnableWithParams<WeatherAudio> received = new RunnableWithParams<WeatherAudio>()
		{
			@Override
			public void run()
			{
				PrerollAudio preroll = getParam().getPrerollAudio();
				// Success reads as the forecast URL, then after, then the preroll URL or null.
				result = getParam().getForecastAudio() + " after " + (preroll == null ? null : preroll.getAudioUrl());
			}
		};
		get(WeatherHelper.class).requestWeatherAudio(app, handler, this.<Integer> record("gps"), () -> result = "fail",
				this.<String> record("error"), received);
		waitFor(() -> result != null);
		// Stripping base keeps the expected strings independent of the server address.
		return result.replace(base, "");
	}

	@Before
	public void setUp()
	{
		app = RuntimeEnvironment.getApplication();
		handler = new HandlerWrapper(app, new Handler(Looper.getMainLooper()), null);
		// The weather URL carries placeholder coordinates 0 and 0; the first test expects the
		// fix's coordinates in their place.
		station("{weatherAudioUrl:'{base}/weather?lat=0&lon=0', prerollAudioUrl:'{base}/preroll.json'}");
	}

	@Test
	public void weatherForTheLocationComesWithItsPreroll()
	{
		location(true, 40.5, -73.25);
		// 40.5 and -73.25 appear in the forecast URL the server answers with, which proves the
		// request used the fix. The preroll URL follows.
		assertEquals("/audio/tone.wav?lat=40.5&lon=-73.25 after /audio/tone.wav", weather());
	}

	@Test
	public void serviceErrorAndMissingLocationReachTheirCallbacks()
	{
		// With location use allowed but no fix, the GPS callback gets GPS_ERROR_LOCATION_IS_NULL.
		location(true, 0, 0);
		assertEquals("gps:" + WeatherHelper.GPS_ERROR_LOCATION_IS_NULL, weather());
		// Disallowed location use gives GPS_ERROR_DISLLOWED even though a fix is present.
		location(false, 95, 0);
		assertEquals("gps:" + WeatherHelper.GPS_ERROR_DISLLOWED, weather());
		// Latitude 95 lies outside -90 to 90. The request still goes out, and the service's error
		// text reaches the error callback.
		location(true, 95, 0);
		assertEquals("error:Location is required (lat and lon).", weather());
	}

	@Test
	public void prerollEmptyUrlFailsAndOnlyTheNewestAnswerIsDelivered() throws Exception
	{
		PrerollAudioHelper preroll = get(PrerollAudioHelper.class);
		RunnableWithParams<PrerollAudio> first = this.<PrerollAudio> record("first");
		RunnableWithParams<PrerollAudio> second = this.<PrerollAudio> record("second");
		preroll.requestPrerollAudio(app, handler, () -> result = "fail", first);
		// Polls in real time, for at most 5000 ms, until the main looper has work queued: the
		// first answer has been posted but not yet delivered.
		for (long end = System.currentTimeMillis() + 5000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end;)
		{
			Thread.sleep(10);
		}
		// the first answer waits on the main looper while a newer request is made
		preroll.requestPrerollAudio(app, handler, () -> result = "fail", second);
		// Only the second answer is delivered; first never receives a parameter.
		waitFor(() -> second.getParam() != null);
		assertNull(first.getParam());

		// A profile with no preroll URL makes the request end in the fail callback, and first is
		// still never called.
		station("{}");
		preroll.requestPrerollAudio(app, handler, () -> result = "fail", first);
		waitFor(() -> "fail".equals(result));
		assertNull(first.getParam());
	}
}
