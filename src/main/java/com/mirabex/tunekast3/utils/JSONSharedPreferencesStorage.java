package com.mirabex.tunekast3.utils;

import android.content.SharedPreferences;

import com.mirabex.tunekast3.parsers.ModelParser;

/**
 * Models kept as JSON strings in SharedPreferences.
 */
public class JSONSharedPreferencesStorage {

	/**
	 * Null when nothing (or nothing readable) is stored under the key.
	 */
	public static <T> T get(String key, Class<T> cls, SharedPreferences preferences) {
		return ModelParser.parse(preferences.getString(key, null), cls);
	}

	/**
	 * A null value removes the key.
	 */
	public static void put(String key, Object value, SharedPreferences preferences) {
		String json = ModelParser.toJson(value);
		if (json == null) {
			preferences.edit().remove(key).apply();
		} else {
			preferences.edit().putString(key, json).apply();
		}
	}
}
