/*
 * Replacement for the axhive logging library (not available): the logger interface the app logs
 * through; LogFactory hands out the implementations.
 */
package com.axhive.logging;

public interface Log
{
	void i(Class<?> source, String message);

	void w(Class<?> source, String message);

	void e(Class<?> source, String message);

	void e(Class<?> source, String message, Throwable error);

	/** Flushes and releases what the logger holds open; later lines reopen it. */
	void close();
}
