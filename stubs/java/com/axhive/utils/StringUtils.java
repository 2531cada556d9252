/*
 * Replacement for the axhive utility library (not available): null-safe string checks.
 */
package com.axhive.utils;

public class StringUtils
{
	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(String s)
	{
		return !isEmpty(s);
	}
}
