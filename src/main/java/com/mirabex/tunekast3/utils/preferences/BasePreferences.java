/*
 * Wraps the app's default shared preferences in small typed holders, each bound to one key; the
 * numeric and boolean holders also carry the default that get returns while the key is unset. The
 * holders are inner classes, so each reads and writes the preferences object its enclosing
 * instance opened in the constructor, and subclasses keep them as fields. Every write goes through
 * commit, which stores the value before returning, so a get right after set sees it.
 */
package com.mirabex.tunekast3.utils.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed holders for single values in the app's default shared preferences.
 */
public abstract class BasePreferences {

	protected final SharedPreferences preferences;

	protected BasePreferences(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public class LongPref {
		private final String key;
		private final long defaultValue;

		LongPref(String key, long defaultValue) {
			this.key = key;
			this.defaultValue = defaultValue;
		}

		/**
		 * getLong throws ClassCastException when the key holds a value of another type; the result
		 * is boxed.
		 */
		public Long get() {
			return preferences.getLong(key, defaultValue);
		}

		public void set(long value) {
			preferences.edit().putLong(key, value).commit();
		}
	}

	public class IntPref {
		private final String key;
		private final int defaultValue;

		IntPref(String key, int defaultValue) {
			this.key = key;
			this.defaultValue = defaultValue;
		}

		public Integer get() {
			return preferences.getInt(key, defaultValue);
		}

		public void set(int value) {
			preferences.edit().putInt(key, value).commit();
		}
	}

	public class BooleanPref {
		private final String key;
		private final boolean defaultValue;

		BooleanPref(String key, boolean defaultValue) {
			this.key = key;
			this.defaultValue = defaultValue;
		}

		public Boolean get() {
			return preferences.getBoolean(key, defaultValue);
		}

		public void set(boolean value) {
			preferences.edit().putBoolean(key, value).commit();
		}
	}

	/**
	 * A yes/no flag that is off until set.
	 */
	public class FlagPref extends BooleanPref {
		FlagPref(String key) {
			super(key, false);
		}

		public boolean isIt() {
			return get();
		}

		/**
		 * Stores true; turning the flag off again takes set(false).
		 */
		public void set() {
			set(true);
		}
	}

	/**
	 * Setting null removes the value; get() then returns null.
	 */
	public class StringPref {
		private final String key;

		StringPref(String key) {
			this.key = key;
		}

		public String get() {
			return preferences.getString(key, null);
		}

		public void set(String value) {
			if (value == null) {
				preferences.edit().remove(key).commit();
			} else {
				preferences.edit().putString(key, value).commit();
			}
		}
	}
}
