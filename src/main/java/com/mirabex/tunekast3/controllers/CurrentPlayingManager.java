package com.mirabex.tunekast3.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.util.ArrayList;

/**
 * Tracks what the radio is playing. Between start() and stop() it turns each stream metadata
 * broadcast into a CurrentMaster and hands it to the registered listeners.
 */
public class CurrentPlayingManager
{
	/**
	 * What the manager needs from the main screen.
	 */
	public static class MainActivityAdapter
	{
		private MainActivity activity;

		public MainActivityAdapter(MainActivity activity)
		{
			this.activity = activity;
		}

		public Context getContext()
		{
			return activity;
		}

		public CurrentMaster getStartCurrentMaster()
		{
			return activity.getStartCurrentMaster();
		}
	}

	private final MainActivityAdapter adapter;
	private final ArrayList<RunnableWithParams<CurrentMaster>> listeners = new ArrayList<RunnableWithParams<CurrentMaster>>();
	private CurrentMaster currentMaster;
	private boolean started = false;

	private BroadcastReceiver metadataReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Breaking news broadcasts carry no track text.
			int type = intent.getIntExtra(CurrentMasterFactory.INTENT_TYPE, CurrentMasterFactory.INTENT_DEFAULT);
			String metadata = intent.getStringExtra(MediaPlayerService.METADATA);
			if (type == CurrentMasterFactory.INTENT_DEFAULT && metadata != null)
			{
				CurrentMaster master = CurrentMaster.fromMetadata(metadata);
				if (master != null)
				{
					setCurrentMaster(master);
				}
			}
		}
	};

	public CurrentPlayingManager(MainActivityAdapter adapter)
	{
		this.adapter = adapter;
	}

	/**
	 * Shows the stored start CurrentMaster, if there is one, and starts listening to metadata.
	 */
	public void start()
	{
		if (!started)
		{
			started = true;
			adapter.getContext().registerReceiver(metadataReceiver, new IntentFilter(MediaPlayerService.METADATA_RECEIVED));
			CurrentMaster start = adapter.getStartCurrentMaster();
			if (start != null && start.getSize() > 0)
			{
				setCurrentMaster(start);
			}
		}
	}

	public void stop()
	{
		if (started)
		{
			started = false;
			try
			{
				adapter.getContext().unregisterReceiver(metadataReceiver);
			}
			catch (IllegalArgumentException e)
			{
				LogFactory.get().e(CurrentPlayingManager.class, "metadata receiver was not registered", e);
			}
		}
	}

	/**
	 * A listener registered after something is known runs at once with the current value.
	 */
	public void registerListener(RunnableWithParams<CurrentMaster> listener)
	{
		CurrentMaster current;
		synchronized (listeners)
		{
			listeners.add(listener);
			current = currentMaster;
		}
		if (current != null)
		{
			listener.setParam(current);
			listener.run();
		}
	}

	private void setCurrentMaster(CurrentMaster master)
	{
		ArrayList<RunnableWithParams<CurrentMaster>> copy;
		synchronized (listeners)
		{
			currentMaster = master;
			copy = new ArrayList<RunnableWithParams<CurrentMaster>>(listeners);
		}
		for (RunnableWithParams<CurrentMaster> listener : copy)
		{
			listener.setParam(master);
			listener.run();
		}
	}
}
