/*
 * Robolectric run that walks the app from its launcher intent, building each activity that gets
 * started and feeding it to nextStarted to find the one after. The loop variable activity is the
 * only state the two methods share, and nextStarted must be given the activity built in the step
 * before. Once no further start arrives, the last activity's window and any dialog still showing
 * are passed to AppTest.texts and printed. The window is then drawn into a bitmap and written as a
 * PNG.
 */
package com.mirabex.tunekast3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.mirabex.tunekast3.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;

/**
 * The host's part of the start (./start): builds the manifest's launcher activity, follows the
 * activities it starts, then prints the texts on the screen and saves the window as target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
	@Test
	public void start() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// Declared outside the loop because the loop's update step reads it; after the loop it
		// holds the last activity built.
		Activity activity = null;
		// The first intent comes from the package manager's launcher entry, and each later one
		// from the activity just built. The loop ends when nextStarted returns null because
		// nothing was started in time.
		for (Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()); next != null; next = nextStarted(activity))
		{
			System.out.println("started " + next.getComponent().getClassName());
			// The intent is handed to the builder so getIntent in the activity sees its extras.
			// setup() runs it through create, start and resume. asSubclass throws
			// ClassCastException if the named class is not an Activity.
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		View window = activity.getWindow().getDecorView();
		// The latest dialog may belong to any activity in the chain, so its texts are added only
		// while it is still showing.
		Dialog dialog = ShadowDialog.getLatestDialog();
		System.out.println("screen of " + activity.getClass().getSimpleName() + ":\n" + AppTest.texts(window)
				+ (dialog != null && dialog.isShowing() ? "dialog:\n" + AppTest.texts(dialog.getWindow().getDecorView()) : ""));
		// Uses the window's size after setup. A zero width or height makes createBitmap throw
		// IllegalArgumentException.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/start.png"))
		{
			// PNG is lossless, so the quality of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved target/start.png");
	}

	/** The activity the given one starts, idling the main looper up to 10 s (3 s once loaded). */
	private static Intent nextStarted(Activity activity) throws InterruptedException
	{
		// A SplashActivity waits on a network load, so it gets 10000 ms. Other activities get 3000
		// ms, which is at most about 150 rounds of 20 ms sleeps, plus the idle time.
		long end = System.currentTimeMillis() + (activity instanceof SplashActivity ? 10000 : 3000);
		// peek leaves the queued intent in place; the loop only waits until one appears or time
		// runs out.
		while (System.currentTimeMillis() < end && shadowOf(activity).peekNextStartedActivity() == null)
		{
			AppTest.idle();
			Thread.sleep(20);
		}
		// Takes the intent off the queue, or returns null if none came, which ends the caller's
		// loop.
		return shadowOf(activity).getNextStartedActivity();
	}
}
