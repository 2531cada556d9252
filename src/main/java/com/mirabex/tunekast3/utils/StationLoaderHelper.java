package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The loaded station's values kept in the default SharedPreferences, readable before the
 * station profile is at hand. Unset values read as "".
 */
public class StationLoaderHelper {

	private static final String FIRST_START = "SHARED_FIRST_START_SESSION";
	private static final String PROFILE_KEY = "StationProfile";
	/** Tells this process from earlier ones. */
	private static final long SESSION = System.currentTimeMillis() ^ System.nanoTime() | 1;

	/**
	 * True for the whole first run of the app (the process that started it first), false later.
	 */
	public static boolean isFirstStart(Context context) {
		SharedPreferences preferences = prefs(context);
		long session = preferences.getLong(FIRST_START, 0);
		if (session == 0) {
			session = SESSION;
			preferences.edit().putLong(FIRST_START, session).commit();
		}
		return session == SESSION;
	}

	/**
	 * The StorageDAO temp key the loaded station profile is kept under (one station, one key).
	 */
	public static String getLastStationProfileKey(Context context) {
		return PROFILE_KEY;
	}

	public static void setCallSign(Context context, String value) {
		put(context, "SHARED_CALL_SIGN", value);
	}

	public static void setMultistationCallSign(Context context, String value) {
		put(context, "SHARED_MULTISTATION_CALL_SIGN", value);
	}

	public static String getStationGroupName(Context context) {
		return prefs(context).getString("SHARED_STATION_GROUP_NAME", "");
	}

	public static void setStationGroupName(Context context, String value) {
		put(context, "SHARED_STATION_GROUP_NAME", value);
	}

	public static void setStationStreamUrlSrc(Context context, String value) {
		put(context, "SHARED_STATION_STREAM_URL_SRC", value);
	}

	public static void setAlarmIntroUrl(Context context, String value) {
		put(context, "SHARED_ALARM_INTRO_URL", value);
	}

	public static String getPrerollAudioUrl(Context context) {
		return prefs(context).getString("SHARED_PREROLL_AUDIO_URL", "");
	}

	public static void setPrerollAudioUrl(Context context, String value) {
		put(context, "SHARED_PREROLL_AUDIO_URL", value);
	}

	/**
	 * The URL the start loaded the station profile from. Empty when none is stored; the configured
	 * station's profile is loaded then.
	 */
	public static String getLastStationProfileUrl(Context context) {
		return prefs(context).getString("SHARED_LAST_STATION_PROFILE_URL", "");
	}

	public static void setLastStationProfileUrl(Context context, String value) {
		put(context, "SHARED_LAST_STATION_PROFILE_URL", value);
	}

	private static void put(Context context, String key, String value) {
		prefs(context).edit().putString(key, value == null ? "" : value).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
