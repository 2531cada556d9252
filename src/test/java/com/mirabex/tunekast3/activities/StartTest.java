/*
 * Robolectric tests of how the app starts. The launcher entry leads through an auto-test screen
 * and the splash screen to a main screen showing station data. If the server refuses connections,
 * the splash shows an error message and opens no next screen. A running main screen later reloads
 * its stored station profile. The failure test swaps the server URL through a system property and
 * must put back base, which the other tests' URL assertions depend on.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.mirabex.tunekast3.AppTest;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TrafficHelper;
import com.mirabex.tunekast3.utils.preferences.InterstitialPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

public class StartTest extends AppTest
{
	@Test
	public void launcherLoadsTheStationAndOpensTheMainScreen()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The intent comes from the package manager, so the assertion below checks the manifest's
		// launcher entry and not just a class chosen by the test.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity launcher = Robolectric.buildActivity(AutoTestActivity.class, launch).setup().get();
		assertEquals(AutoTestActivity.class.getName(), launch.getComponent().getClassName());
		// The toast text is matched exactly, spelling included, so changing the message breaks
		// this test.
		assertEquals("Auto testing Disabed - just open Splash", ShadowToast.getTextOfLatestToast());
		assertTrue(launcher.isFinishing());
		// Each screen is built from the intent the previous one started. A missing or wrong start
		// therefore fails here instead of being bypassed by launching the screen directly.
		Activity splash = Robolectric.buildActivity(SplashActivity.class, nextStarted(launcher)).setup().get();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted(splash)).setup().get();
		String screen = texts(main.getWindow().getDecorView());
		// The whole screen's text is the assertion message, so a failure shows what the main
		// screen did display.
		assertTrue(screen, screen.contains("Morning Song"));
	}

	@Test
	public void failedLoadTellsTheUserAndOpensNoMainScreen() throws Exception
	{
		// Port 0 lets the system pick a free port. Closing the socket at once leaves an address
		// where connections are refused, so the station load fails without waiting on a timeout.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		// Set before the splash is built, so its load goes to the closed port.
		System.setProperty("config.serverUrl", "http://127.0.0.1:" + closed.getLocalPort());
		try
		{
			Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			// The dialog marks that the failed load has been handled. The message and the absence
			// of a started screen are checked only after it appears.
			waitFor(() -> ShadowDialog.getLatestDialog() != null);
			assertEquals("Can`t load the station.", ((TextView) splash.findViewById(R.id.splash_message)).getText().toString());
			assertNull(shadowOf(splash).getNextStartedActivity());
		}
		finally
		{
			// Restored in finally, so a failed assertion still leaves later tests pointed at base.
			System.setProperty("config.serverUrl", base);
		}
	}

	@Test
	public void profileIsRefreshedFiveSecondsAfterStart() throws Exception
	{
		MainActivity main = startApp();
		TrafficHelper traffic = get(TrafficHelper.class);
		InterstitialPreferences prefs = get(InterstitialPreferences.class);
		StorageDAO storage = get(StorageDAO.class);
		String key = StationLoaderHelper.getLastStationProfileKey(main);
		// After start the stored profile URL points at station 1 on the test server, and the
		// refresh is expected to load from that stored URL.
		assertEquals(base + "/stations/1/profile.json", StationLoaderHelper.getLastStationProfileUrl(main));
		// Each value set here is one the refreshed profile must overwrite: an empty profile, an
		// empty navigation, no traffic URL, group old and both ad delays 0. Every assertion after
		// the wait thus proves a write.
		storage.backupDataToTemp(key, new StationProfile());
		storage.backupData(NavigationControl.class, new NavigationControl());
		traffic.setTrafficUrl(null);
		StationLoaderHelper.setStationGroupName(main, "old");
		prefs.adInterstitialShowDelay().set(0);
		prefs.adVideoRestartDelay().set(0);

		// idle(4900) plus idle(100) make 5000, the time the test name gives. The real 500 ms sleep
		// and the plain idle between them let background work post its result, so a null traffic
		// URL at 4900 means no refresh yet rather than one still under way.
		idle(4900);
		Thread.sleep(500);
		idle();
		assertNull(traffic.getTrafficUrl());
		idle(100);
		// The reload completes asynchronously, so the new traffic URL is awaited instead of
		// asserted right after the idle.
		waitFor(() -> traffic.getTrafficUrl() != null);
		assertEquals(base + "/pages/traffic.html", traffic.getTrafficUrl());
		assertEquals("KTNK", storage.restoreDataFromTemp(StationProfile.class, key).getCallSign());
		assertEquals("Demo Group", StationLoaderHelper.getStationGroupName(main));
		// 60 and 300 come from the refreshed profile and replace the zeros set above.
		assertEquals(60L, (long) prefs.adInterstitialShowDelay().get());
		assertEquals(300L, (long) prefs.adVideoRestartDelay().get());
		assertFalse(prefs.skipInterstitialAfterVideo().isIt());
		// Only the profile was loaded, from the stored URL: the navigation was not loaded again.
		assertTrue(storage.restoreData(NavigationControl.class).getItems().isEmpty());
	}
}
