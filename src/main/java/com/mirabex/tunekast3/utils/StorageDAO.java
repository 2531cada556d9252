package com.mirabex.tunekast3.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.lang.reflect.Constructor;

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
		if (result == null) {
			try {
				Constructor<T> constructor = cls.getDeclaredConstructor();
				constructor.setAccessible(true);
				result = constructor.newInstance();
			} catch (Exception e) {
				LogFactory.get().e(StorageDAO.class, "Fail to create " + cls.getName(), e);
			}
		}
		return result;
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
