/*
 * Tests of receiver bookkeeping and UI message routing. The first test drives a BroadcastManager
 * group bound to an activity through register, stop, start and remove, counting deliveries in a
 * shared field after each broadcast. The second registers a probe control with the radio player's
 * controller and sends messages through UiManager, checking that only the registered action in the
 * matching category arrives.
 */
package com.mirabex.tunekast3.controllers;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mirabex.tunekast3.AppTest;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.UiManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

public class BroadcastManagerTest extends AppTest
{
	/**
	 * Counts deliveries to the anonymous receiver. It starts at 0 because JUnit makes a new
	 * instance for each test.
	 */
	private int received;

	private void send(String action)
	{
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
		// Under Robolectric, broadcast delivery waits on the main looper, so idling here lets the
		// receiver run before the caller asserts.
		idle();
	}

	@Test
	public void groupReceiversFollowStartStopAndRemove()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		BroadcastManager manager = new BroadcastManager();
		BroadcastManager.BroadcastGroupAdapter adapter = new BroadcastManager.ActivityBroadcasGrouptAdapter(activity);
		// The group is created first; stop, start and remove below all reach it through this same
		// adapter.
		manager.getOrCreateGroup(adapter);
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				received++;
			}
		};
		manager.getOrCreateBroadcast(adapter, receiver, "test.action").register();
		send("test.action");
		assertEquals(1, received);

		// Stopping the pause/resume type unregisters this receiver, so the count stays at 1. The
		// test therefore relies on a receiver made by getOrCreateBroadcast falling under that
		// type.
		manager.stopReceivers(adapter, BroadcastManager.TYPE_PAUSE_RESUME);
		send("test.action");
		assertEquals(1, received);

		// Starting registers the receiver again: one broadcast moves the count from 1 to 2.
		manager.startReceivers(adapter, BroadcastManager.TYPE_PAUSE_RESUME);
		send("test.action");
		assertEquals(2, received);

		manager.removeGroup(adapter);
		send("test.action");
		assertEquals(2, received);
	}

	@Test
	public void uiManagerDeliversOnlyRegisteredActionsOfTheCategory()
	{
		final HashMap<Integer, Integer> got = new HashMap<Integer, Integer>();
		startApp();
		UiManager uiManager = get(UiManager.class);
		UiController player = uiManager.getPlayer(UiController.Category.RADIO_PLAYER);
		// The probe has id 99, records each delivery as action mapped to category, and is
		// registered for PAUSE only.
		player.registerListener(new UiControl(player, 99)
		{
			@Override
			public void onMessage(int category, int action, Bundle data)
			{
				got.put(action, category);
			}

			@Override
			public HashMap<String, View> listUsedViews()
			{
				return new HashMap<String, View>();
			}

			@Override
			public String getName()
			{
				return "probe";
			}
		}, UiController.Action.PAUSE);

		// A wrong action in the right category and the right action in the wrong category must
		// both be dropped, leaving the map empty.
		uiManager.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.STOP, null);
		uiManager.receiveMessage(UiController.Category.PODCAST_PLAYER, UiController.Action.PAUSE, null);
		assertEquals(0, got.size());
		// Only now do both category and action match, so PAUSE maps to RADIO_PLAYER.
		uiManager.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.PAUSE, null);
		assertEquals(Integer.valueOf(UiController.Category.RADIO_PLAYER), got.get(UiController.Action.PAUSE));
	}
}
