package com.mirabex.tunekast3.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirabex.media.MediaPlayerService;
import com.axhive.logging.LogFactory;

/**
 * Logs each stream metadata change (the radio player and the ad sync act on it themselves).
 */
public class MetadataChangedReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		LogFactory.get().i(MetadataChangedReceiver.class, "metadata: " + intent.getStringExtra(MediaPlayerService.METADATA));
	}
}
