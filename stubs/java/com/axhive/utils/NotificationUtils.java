/*
 * Replacement for the axhive utility library (not available): shows a short message to the user.
 */
package com.axhive.utils;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

public class NotificationUtils
{
	/** Shows the message as a short Toast, posted on the given handler's thread. */
	public static void showMessage(final Context context, Handler handler, final String message)
	{
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
