package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.admarvel.android.ads.AdMarvelActivity;
import com.axhive.logging.LogFactory;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.AppTest;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.parsers.ModelParser;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.mirabex.tunekast3.utils.preferences.AdSyncPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Timer;

/**
 * Banners, interstitials, ad sync and the return from the background
 * against the ad SDK stand-in.
 */
public class AdsTest extends AppTest
{
	/** A start after an earlier run of the app, which left its session in the preferences. */
	private static void afterEarlierRun()
	{
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putLong("SHARED_FIRST_START_SESSION", 1).commit();
	}

	/** Opens the ad screen the intent names and closes it with its Close button. */
	private static void closeAd(Intent ad)
	{
		AdMarvelActivity screen = Robolectric.buildActivity(AdMarvelActivity.class, ad).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		root.getChildAt(1).performClick();
	}

	/** Whether a play command went to the media service since the last call (it binds the service too). */
	private static boolean playStarted()
	{
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			if (MediaPlayerService.ACTION_PLAY.equals(intent.getAction()))
			{
				return base.concat("/audio/tone.wav").equals(intent.getStringExtra("url"));
			}
		}
		return false;
	}

	/** Whether the ad SDK logged a line with all the parts. */
	private static boolean adLogged(String... parts)
	{
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdMarvel"))
		{
			boolean all = true;
			for (String part : parts)
			{
				all &= item.msg.contains(part);
			}
			if (all)
			{
				return true;
			}
		}
		return false;
	}

	private static void broadcastMetadata(String metadata)
	{
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MediaPlayerService.METADATA_RECEIVED)
				.putExtra(MediaPlayerService.METADATA, metadata).putExtra(CurrentMasterFactory.INTENT_TYPE, CurrentMasterFactory.INTENT_DEFAULT));
		idle();
	}

	@Test
	public void bannerWithPageMasterPropertiesShowsOnReceiveAndHidesOnFail()
	{
		MainActivity main = startApp();
		View container = main.findViewById(R.id.admarvel_view_layout);
		waitFor(() -> container.getVisibility() == View.VISIBLE);
		assertTrue(adLogged("banner request partner=partner-1, site=site-banner, params={position=banner}"));
		// 320x50 from the page master, scaled to the screen width
		assertEquals(container.getLayoutParams().width * 50 / 320, container.getLayoutParams().height);

		get(StorageDAO.class).backupData(PageMaster.class, ModelParser.parse("{\"adPoll\":30}", PageMaster.class));
		MainActivity noIds = Robolectric.buildActivity(MainActivity.class).setup().get();
		// a page without blocks: the list holds an empty adapter
		assertEquals(0, ((ListView) noIds.findViewById(R.id.verticalList)).getAdapter().getCount());
		View noIdsContainer = noIds.findViewById(R.id.admarvel_view_layout);
		noIdsContainer.setVisibility(View.VISIBLE);
		waitFor(() -> noIdsContainer.getVisibility() == View.GONE);
	}

	@Test
	public void startAdIsShownThenAudioStartsAndLastLogsAreUploaded() throws Exception
	{
		afterEarlierRun();
		String marker = "ads-test-" + System.nanoTime();
		LogFactory.getBy(LogFactory.LogNames.SAVE_LAST).i(AdsTest.class, marker);
		MainActivity main = startApp();
		Intent ad = nextStarted(main);
		assertEquals(AdMarvelActivity.class.getName(), ad.getComponent().getClassName());
		assertFalse(playStarted());
		closeAd(ad);
		waitFor(AdsTest::playStarted);

		// a failed request starts the audio at once
		MainActivity failed = startApp("adPrerollVideoSiteId", "");
		waitFor(AdsTest::playStarted);
		assertNull(shadowOf(failed).peekNextStartedActivity());

		// 45 s after the display the last logs go to the station's app-log URL
		File uploads = new File(System.getProperty("java.io.tmpdir"), "station-server-uploads");
		long end = System.currentTimeMillis() + 60000;
		while (!uploaded(uploads, marker))
		{
			assertTrue("no log upload", System.currentTimeMillis() < end);
			Thread.sleep(500);
		}
	}

	private static boolean uploaded(File uploads, String marker) throws Exception
	{
		File[] files = uploads.listFiles();
		for (File file : files == null ? new File[0] : files)
		{
			String body = new String(Files.readAllBytes(file.toPath()), "UTF-8");
			int start = body.indexOf("name=\"log_file\"");
			if (body.contains("name=\"log_type\"\r\n\r\napp") && start > 0)
			{
				start = body.indexOf("\r\n\r\n", start) + 4;
				String logs = new String(Base64.decode(body.substring(start, body.indexOf("\r\n", start)), Base64.DEFAULT), "UTF-8");
				if (logs.contains(marker))
				{
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void pollTimerRequestsInterstitialAfterItsDelayAndSkipsOneAfterVideo()
	{
		MainActivity main = startApp("adInerstitialDelay", 1);
		Intent ad = nextStarted(main);
		assertEquals(AdMarvelActivity.class.getName(), ad.getComponent().getClassName());
		assertTrue(adLogged("interstitial request partner=partner-1, site=site-interstitial, params={format=image}"));
		closeAd(ad);

		get(InterstitialController.class).prefs().showAdVideo().set();
		long before = System.currentTimeMillis();
		MainActivity afterVideo = startApp("adInerstitialDelay", 1, "adInerstitialSkip", true, "adInterstitialPool", 1);
		Intent next = nextStarted(afterVideo);
		assertEquals(AdMarvelActivity.class.getName(), next.getComponent().getClassName());
		// the first call after 1 s is skipped, the pool's next one comes after two more ticks
		assertTrue(System.currentTimeMillis() - before >= 5000);
		closeAd(next);
	}

	@Test
	public void adSyncIdFromMetadataRestartsBannerAndFromPolling()
	{
		MainActivity main = startApp();
		// the list's ad cell loads its ad once it is scrolled into view
		ListView list = main.findViewById(R.id.verticalList);
		list.setSelection(1);
		waitFor(() -> adLogged("site=site-cell", "position=cell"));
		View cell = list.getChildAt(1);
		View banner = cell.findViewById(R.id.admarvel_view);
		AdSyncController adSync = get(AdSyncController.class);
		Timer timer = main.adBannerTimer;
		broadcastMetadata("Artist - Title");
		idle(2500);
		assertNull(adSync.getAdSync());
		assertSame(timer, main.adBannerTimer);

		// the ad cell, scrolled off the list, parks its banner in the hidden layout; ad sync scrolls
		// back to the cell and the row takes its banner again
		list.setSelection(0);
		idle();
		assertNull(cell.getParent());
		boolean[] parked = new boolean[1];
		adSync.registerAdMetadataReceiver(() -> parked[0] = banner.getParent() == main.findViewById(R.id.admarvel_hided_layout), "test");
		broadcastMetadata("ak=123 - Song");
		assertEquals("123", adSync.getAdSync());
		assertTrue(parked[0]);
		assertSame(cell, banner.getParent().getParent());
		assertSame(list, cell.getParent());
		idle(2500);
		assertNotSame(timer, main.adBannerTimer);
		waitFor(() -> adLogged("site=site-banner", "position=banner", "ak=123"));
		waitFor(() -> adLogged("site=site-cell", "position=cell", "ak=123"));

		// an id polled while the main screen is covered: its ad cell's request does not hold the
		// queue, the banner of the screen in front is requested with it
		get(AdSyncPreferences.class).adSyncEnabled().set(AdSyncPreferences.AdSyncEnabled.POLLING);
		mainController.pause();
		Robolectric.buildActivity(SongInfoActivity.class, new Intent().putExtra(SongInfoActivity.NXT_SCRN_URL, base + "/songinfo.json")).setup();
		waitFor(() -> "1234".equals(adSync.getAdSync()));
		waitFor(() -> adLogged("site=site-banner", "position=banner", "ak=1234"));
	}

	@Test
	public void returnAfterRestartDelayOpensResumeSplashAndVideoAd() throws Exception
	{
		afterEarlierRun();
		MainActivity main = startApp("adPrerollVideoRestartInBackground", 1);
		closeAd(nextStarted(main));

		mainController.pause();
		idle(2100);
		mainController.resume();
		idle(100);
		assertNull(shadowOf(main).peekNextStartedActivity());

		// the app goes to the background from a menu screen and returns to it
		clickMenuItem(main, "Playlist");
		Intent playlist = nextStarted(main);
		mainController.pause();
		ActivityController<PlaylistActivity> screen = Robolectric.buildActivity(PlaylistActivity.class, playlist).setup();
		screen.pause();
		idle(2100);
		Thread.sleep(1100);
		screen.resume();
		Intent splash = nextStarted(screen.get());
		assertEquals(ResumeSplashActivity.class.getName(), splash.getComponent().getClassName());
		Activity splashScreen = Robolectric.buildActivity(ResumeSplashActivity.class, splash).setup().get();
		idle(2100);
		Intent video = nextStarted(screen.get());
		assertEquals(AdMarvelActivity.class.getName(), video.getComponent().getClassName());
		idle(1000);
		assertTrue(splashScreen.isFinishing());
		closeAd(video);
	}
}
