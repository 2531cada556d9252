package com.mirabex.tunekast3.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.mirabex.tunekast3.parsers.ModelParser;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Keeps models across starts as JSON in the app's SharedPreferences: one entry per model class
 * (backupData/restoreData) and entries under free keys (backupDataToTemp/restoreDataFromTemp).
 */
@Singleton
public class StorageDAO {

	private static final String TEMP = "temp:";

	private final SharedPreferences preferences;

	@Inject
	public StorageDAO(Application application) {
		preferences = application.getSharedPreferences("StorageDAO", Context.MODE_PRIVATE);
	}

	public void backupData(Class<?> cls, Object data) {
		JSONSharedPreferencesStorage.put(cls.getName(), data, preferences);
	}

	/**
	 * The stored instance, or a fresh default one when nothing readable is stored.
	 */
	public <T> T restoreData(Class<T> cls) {
		T result = JSONSharedPreferencesStorage.get(cls.getName(), cls, preferences);
		// An empty JSON object reads as the class's default instance.
		return result != null ? result : ModelParser.parse("{}", cls);
	}

	/**
	 * True when nothing is stored for the class, so restoreData would give a default instance.
	 */
	public boolean hasEmptyRestore(Class<?> cls) {
		return !preferences.contains(cls.getName());
	}

	public void backupDataToTemp(String key, Object data) {
		JSONSharedPreferencesStorage.put(TEMP + key, data, preferences);
	}

	/**
	 * Null when nothing is stored under the key.
	 */
	public <T> T restoreDataFromTemp(Class<T> cls, String key) {
		return JSONSharedPreferencesStorage.get(TEMP + key, cls, preferences);
	}
}
