/*
 * Replacement for the axhive logging library (not available): base of the loggers that keep
 * formatted text lines ("time level/Class: message" plus the stack trace of an error).
 */
package com.axhive.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class LineLogger implements Log
{
	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

	protected abstract void writeLine(String line);

	@Override
	public void i(Class<?> source, String message)
	{
		log('I', source, message, null);
	}

	@Override
	public void w(Class<?> source, String message)
	{
		log('W', source, message, null);
	}

	@Override
	public void e(Class<?> source, String message)
	{
		log('E', source, message, null);
	}

	@Override
	public void e(Class<?> source, String message, Throwable error)
	{
		log('E', source, message, error);
	}

	private synchronized void log(char level, Class<?> source, String message, Throwable error)
	{
		StringBuilder line = new StringBuilder(format.format(new Date())).append(' ').append(level).append('/')
				.append(source == null ? "?" : source.getSimpleName()).append(": ").append(message);
		if (error != null) {
			StringWriter trace = new StringWriter();
			error.printStackTrace(new PrintWriter(trace));
			line.append('\n').append(trace.toString().trim());
		}
		writeLine(line.toString());
	}
}
