/*
 * Stand-in for the AdMarvel ad SDK (ads are a service that is not rebuilt): the SDK-wide
 * settings. The stand-in logs its requests and answers when logging is on, and also appends them
 * to files/admarvel.log once log dumping is on and initialize() has given it a context.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.util.Map;

public class AdMarvelUtils
{
	public enum ErrorReason
	{
		SITE_ID_OR_PARTNER_ID_NOT_PRESENT
	}

	public enum SDKAdNetwork
	{
		ADMARVEL, ADCOLONY
	}

	private static boolean logging;
	private static boolean logDump;
	private static Context appContext;

	public static void enableLogging(boolean enable)
	{
		logging = enable;
	}

	public static void enableLogDump()
	{
		logDump = true;
	}

	public static void initialize(Activity activity, Map<SDKAdNetwork, String> publisherIds)
	{
		appContext = activity.getApplicationContext();
		log("initialized, networks " + publisherIds.keySet());
	}

	static void log(String message)
	{
		if (!logging) {
			return;
		}
		android.util.Log.i("AdMarvel", message);
		if (logDump && appContext != null) {
			synchronized (AdMarvelUtils.class) {
				try {
					FileWriter writer = new FileWriter(new File(appContext.getFilesDir(), "admarvel.log"), true);
					writer.write(System.currentTimeMillis() + " " + message + "\n");
					writer.close();
				} catch (Exception e) {
					android.util.Log.e("AdMarvel", "cannot dump log", e);
				}
			}
		}
	}
}
