/*
 * Replacement for the axhive logging library (not available): hands out the loggers. get() fans a
 * line out to every enabled logger (the system log alone until configured); getBy() returns one
 * named logger whether or not it is enabled. The enabled set is configured from JSON such as
 * "{ 'loggers' : ['android', 'last', 'file'] }" or from the set saved by ConfigurationHelper.
 */
package com.axhive.logging;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class LogFactory
{
	public enum LogNames
	{
		ANDROID("android"), SAVE_LAST("last"), SAVE_TO_FILE("file");

		private final String configName;

		LogNames(String configName)
		{
			this.configName = configName;
		}

		static LogNames byConfigName(String name)
		{
			for (LogNames n : values()) {
				if (n.configName.equals(name)) {
					return n;
				}
			}
			return null;
		}
	}

	private static final String PREFERENCES = "axhive_logging";
	private static final String KEY_CONFIG = "config";
	private static final String DEFAULT_CONFIG = "{ 'loggers' : ['android'] }";

	private static final Map<LogNames, Log> LOGGERS = new EnumMap<LogNames, Log>(LogNames.class);
	static {
		LOGGERS.put(LogNames.ANDROID, new AndroidLogger());
		LOGGERS.put(LogNames.SAVE_LAST, new SaveLastLogger(300));
		LOGGERS.put(LogNames.SAVE_TO_FILE, new ToFileLogger());
	}

	private static volatile Set<LogNames> enabled = EnumSet.of(LogNames.ANDROID);
	private static volatile ContextGetter contextGetter;

	private static final Log FAN_OUT = new Log() {
		@Override
		public void i(Class<?> source, String message) {
			for (LogNames n : enabled) LOGGERS.get(n).i(source, message);
		}

		@Override
		public void w(Class<?> source, String message) {
			for (LogNames n : enabled) LOGGERS.get(n).w(source, message);
		}

		@Override
		public void e(Class<?> source, String message) {
			for (LogNames n : enabled) LOGGERS.get(n).e(source, message);
		}

		@Override
		public void e(Class<?> source, String message, Throwable error) {
			for (LogNames n : enabled) LOGGERS.get(n).e(source, message, error);
		}

		@Override
		public void close() {
			for (LogNames n : enabled) LOGGERS.get(n).close();
		}
	};

	public static Log get()
	{
		return FAN_OUT;
	}

	public static Log getBy(LogNames name)
	{
		return LOGGERS.get(name);
	}

	/** Gives the loggers their context and applies the saved configuration. */
	public static void setContextGetter(ContextGetter getter)
	{
		contextGetter = getter;
		configure();
	}

	static Context getContext()
	{
		ContextGetter getter = contextGetter;
		return getter == null ? null : getter.getContext();
	}

	/** Applies the configuration saved by ConfigurationHelper (the system log alone if none). */
	public static void configure()
	{
		configure(loadConfig());
	}

	/** Enables exactly the loggers named in the JSON's "loggers" array; bad JSON changes nothing. */
	public static void configure(String json)
	{
		try {
			Set<LogNames> names = parse(json);
			Set<LogNames> old = enabled;
			enabled = names;
			for (LogNames n : old) {
				if (!names.contains(n)) {
					LOGGERS.get(n).close();
				}
			}
		} catch (Exception e) {
			android.util.Log.e("LogFactory", "bad logging configuration: " + json, e);
		}
	}

	private static Set<LogNames> parse(String json) throws Exception
	{
		JSONArray loggers = new JSONObject(json).getJSONArray("loggers");
		Set<LogNames> names = EnumSet.noneOf(LogNames.class);
		for (int i = 0; i < loggers.length(); i++) {
			LogNames n = LogNames.byConfigName(loggers.getString(i));
			if (n != null) {
				names.add(n);
			}
		}
		return names;
	}

	private static SharedPreferences preferences()
	{
		Context context = getContext();
		return context == null ? null : context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static String loadConfig()
	{
		SharedPreferences prefs = preferences();
		return prefs == null ? DEFAULT_CONFIG : prefs.getString(KEY_CONFIG, DEFAULT_CONFIG);
	}

	/** Reads, changes and saves which loggers are enabled; configure() then applies the saved set. */
	public static class ConfigurationHelper
	{
		private final Set<LogNames> names;

		public ConfigurationHelper()
		{
			Set<LogNames> loaded;
			try {
				loaded = parse(loadConfig());
			} catch (Exception e) {
				loaded = EnumSet.of(LogNames.ANDROID);
			}
			names = loaded;
		}

		public boolean isLoggerEnabled(LogNames name)
		{
			return names.contains(name);
		}

		public void changeLoggerState(LogNames name, boolean isEnabled)
		{
			if (isEnabled) {
				names.add(name);
			} else {
				names.remove(name);
			}
		}

		public void saveConfig()
		{
			JSONArray loggers = new JSONArray();
			for (LogNames n : names) {
				loggers.put(n.configName);
			}
			SharedPreferences prefs = preferences();
			if (prefs != null) {
				prefs.edit().putString(KEY_CONFIG, "{ 'loggers' : " + loggers + " }").commit();
			}
		}
	}
}
