/*
 * Replacement for the axhive logging library (not available): gives the loggers a Context
 * (for the log folder and the saved configuration).
 */
package com.axhive.logging;

import android.content.Context;

public interface ContextGetter
{
	Context getContext();
}
