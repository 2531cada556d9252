/*
 * Replacement for the axhive logging library (not available): the logger that writes to the
 * system log (android.util.Log), tagged with the source class's simple name.
 */
package com.axhive.logging;

public class AndroidLogger implements Log
{
	private static String tag(Class<?> source)
	{
		return source == null ? "?" : source.getSimpleName();
	}

	@Override
	public void i(Class<?> source, String message)
	{
		android.util.Log.i(tag(source), String.valueOf(message));
	}

	@Override
	public void w(Class<?> source, String message)
	{
		android.util.Log.w(tag(source), String.valueOf(message));
	}

	@Override
	public void e(Class<?> source, String message)
	{
		android.util.Log.e(tag(source), String.valueOf(message));
	}

	@Override
	public void e(Class<?> source, String message, Throwable error)
	{
		android.util.Log.e(tag(source), String.valueOf(message), error);
	}

	@Override
	public void close()
	{
	}
}
