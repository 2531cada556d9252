/*
 * Robolectric tests that tap side-menu items on the main screen and check which screen each item
 * starts and the extras it carries. They also cover the branches that show a dialog or toast
 * instead. sendMenuItem broadcasts the menu intent directly, to reach URLs the station's
 * navigation lacks. Tests change the app's configuration through "config." system properties and
 * register fake resolvers, location fixes and device features through Robolectric shadows. The
 * @After method clears the property these tests set, so later tests start with the default
 * configuration.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.mirabex.tunekast3.AppTest;
import com.mirabex.tunekast3.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Every branch of MenuBroadcastReceiver, reached from the side menu's items of the station's
 * navigation as a user taps them.
 */
public class MenuActionsTest extends AppTest
{
	/**
	 * Runs after every test, including failed ones, so an opt-out URL set to empty does not leak
	 * into other tests in the same JVM.
	 */
	@After
	public void clearSetting()
	{
		System.clearProperty("config.nielsenOptOutUrl");
	}

	/** The menu broadcast as MenuController sends it, for an item the station's navigation lacks. */
	private static void sendMenuItem(MainActivity main, String type, String url)
	{
		// Builds the intent with the same action and extra names that the menu clicks use, with
		// the title fixed to "Channel".
		main.sendBroadcast(new Intent("com.mirabex.WDDOAM.menuItemClicked").putExtra("com.mirabex.WDDOAM.menuItemExtras", type)
				.putExtra("nxt_scrn_url", url).putExtra("nxt_scrn_title", "Channel"));
		idle();
	}

	private static String dialogMessage()
	{
		// Reads the message of the most recent AlertDialog, so a dialog must have been shown
		// before this is called.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void menuItemsOpenTheirScreensWithTheItemsData()
	{
		MainActivity main = startApp();
		// Each row gives the menu item's name, the expected activity's simple class name, then
		// pairs of extra name and expected string value. A null expected value means the extra is
		// absent or null.
		String pages = base + "/pages/";
		// menu type, screen, then extra name and value pairs
		String[][] table = {
				{ "Playlist", "PlaylistActivity", "nxt_scrn_url", pages + "playlist.html", "nxt_scrn_title", "Recently played", "station_name", "Demo Radio" },
				{ "Podcasts", "PodcastActivity", "nxt_scrn_url", base + "/podcasts/list.json", "isVideo", "false" },
				{ "Videos", "PodcastActivity", "nxt_scrn_url", base + "/podcasts/videos.json", "isVideo", "true" },
				{ "Youtube", "WebContentActivity", "content_url", pages + "youtube.html?channel=UCdemochannel", "content_title", "YouTube" },
				{ "Schedule", "ScheduleActivity", "nxt_scrn_url", pages + "schedule.html" },
				{ "Twitter", "WebContentActivity", "content_url", pages + "twitter.html", "content_title", "Twitter" },
				{ "Facebook", "WebContentActivity", "content_url", pages + "facebook.html" },
				{ "Text The Station", "TextStationActivity", "contentUrl", pages + "text.html", "stationName", "Demo Radio" },
				{ "rss_list_display", "RssActivity", "SHARED_RSS_URL", pages + "rss.html", "SHARED_RSS_STYLE", "list", "SHARED_RSS_HEADLINES", "20" },
				{ "Downloads", "DownloadsActivity", "nxt_scrn_title", "Downloads" },
				{ "News", "WebInfoActivity", "content_url", pages + "news.html", "content_title", null },
				{ "Contests", "WebControlsActivity", "content_url", pages + "contests.html", "content_title", null },
				{ "Events", "WebContentActivity", "content_url", pages + "events.html", "content_title", "Events" },
				{ "About", "WebContentActivity", "content_url", pages + "about.html", "content_title", "About us" },
				{ "Traffic", "TrafficActivity", "nxt_scrn_url", pages + "traffic.html" },
				{ "Settings", "SettingsActivity" },
				{ "Nielsen", "NielsenSetupActivity", "content_url", base + "/nielsen/optout.html" } };
		for (String[] row : table)
		{
			clickMenuItem(main, row[0]);
			Intent started = nextStarted(main);
			assertEquals(row[0], "com.mirabex.tunekast3.activities." + row[1], started.getComponent().getClassName());
			// Steps through the name and value pairs two at a time. For the Podcasts row, i=2
			// checks nxt_scrn_url against the list URL and i=4 checks isVideo, whose boolean is
			// compared through toString as "false".
			for (int i = 2; i < row.length; i += 2)
			{
				Object value = started.getExtras().get(row[i]);
				// Non-string extras such as the boolean isVideo and the headline count are
				// compared by their toString form. The message names the item and the extra so a
				// failure points to its row.
				assertEquals(row[0] + " " + row[i], row[i + 1], value == null ? null : value.toString());
			}
		}

		// Website is not a screen of the app: it hands the home page to a browser as an
		// ACTION_VIEW intent.
		clickMenuItem(main, "Website");
		Intent browser = nextStarted(main);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(pages + "home.html"), browser.getData());

		// A YouTube channel URL opens the native channel screen. The channel id is taken from the
		// path, so ".../channel/UCxyz?view=0" gives "UCxyz".
		sendMenuItem(main, "Youtube", "https://www.youtube.com/channel/UCxyz?view=0");
		Intent channel = nextStarted(main);
		assertEquals(YoutubeChannelActivity.class.getName(), channel.getComponent().getClassName());
		assertEquals("UCxyz", channel.getStringExtra("nxt_scrn_url"));
		// An empty URL for the same item starts nothing and shows a toast instead.
		sendMenuItem(main, "Youtube", "");
		assertEquals("Sorry this feature not avalable now", ShadowToast.getTextOfLatestToast());

		// With the opt-out URL configured as empty, the Nielsen item shows a dialog and starts no
		// activity.
		System.setProperty("config.nielsenOptOutUrl", "");
		clickMenuItem(main, "Nielsen");
		assertEquals(main.getString(R.string.niekson_no_opt_out_url), dialogMessage());
		assertNull(shadowOf(main).getNextStartedActivity());
		// Exit asks the same background-playback question as the back key on the bare main screen.
		clickMenuItem(main, "Exit");
		assertEquals(main.getString(R.string.continue_radio_in_background), dialogMessage());
	}

	@Test
	public void shareIsEmbeddedInTheMainScreenUntilBack()
	{
		MainActivity main = startApp();
		clickMenuItem(main, "Share");
		// Share is not started as a separate screen. It runs inside the main screen under the
		// local activity id "5", and its decor view becomes the first child of the share
		// container.
		Activity share = main.getLocalActivityManager().getActivity("5");
		assertTrue(share instanceof ShareCodeActivity);
		assertEquals("Demo Radio", share.getIntent().getStringExtra("track_name_parameter"));
		assertEquals(base + "/pages/app.html", share.getIntent().getStringExtra("share url"));
		assertEquals(base + "/images/logo.png", share.getIntent().getStringExtra("logo_url"));
		ViewGroup container = (ViewGroup) main.findViewById(R.id.main_share_layout);
		assertEquals(share.getWindow().getDecorView(), container.getChildAt(0));

		// A back key-down alone removes the embedded share view and shows no exit dialog, so back
		// is used up closing the share view.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, container.getChildCount());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void callAndSmsItemsUseTheStationsNumber()
	{
		MainActivity main = startApp();
		// The call item opens the dialer on the station's number without placing the call.
		clickMenuItem(main, "call station");
		Intent dial = nextStarted(main);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:5551234"), dial.getData());

		// With no app registered for SENDTO, the SMS item reports the feature as unsupported and
		// starts nothing.
		clickMenuItem(main, "sms station");
		assertEquals(main.getString(R.string.call_device_not_supperted), dialogMessage());
		assertNull(shadowOf(main).getNextStartedActivity());

		Intent sendTo = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5551234"));
		ResolveInfo smsApp = new ResolveInfo();
		smsApp.activityInfo = new ActivityInfo();
		smsApp.activityInfo.packageName = "sms.app";
		smsApp.activityInfo.name = "sms.app.Compose";
		// Registers a fake SMS app for exactly this intent. After that the item starts an SMS
		// compose intent with an empty body and compose_mode set.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(sendTo, smsApp);
		clickMenuItem(main, "sms station");
		Intent sms = nextStarted(main);
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("smsto:5551234"), sms.getData());
		assertEquals("", sms.getStringExtra("sms_body"));
		assertTrue(sms.getBooleanExtra("compose_mode", false));
	}

	@Test
	public void weatherAsksForLocationThenOpensWithTheDevicesPosition()
	{
		MainActivity main = startApp();
		ShadowLocationManager locations = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
		// With both providers off, the weather item first asks to use the current location.
		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);

		clickMenuItem(main, "Weather");
		assertEquals(main.getString(R.string.use_your_current_location_message), dialogMessage());
		// The negative button is the one that stores the location preference as true here. After
		// it, the all-providers-disabled dialog follows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean(main.getString(R.string.pref_location_service), false));
		assertEquals(main.getString(R.string.gps_disabled_all_providers), dialogMessage());

		locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// With GPS on but no last known fix, the screen reports a location problem and starts
		// nothing.
		clickMenuItem(main, "Weather");
		assertEquals(main.getString(R.string.gps_get_location_problems), dialogMessage());
		assertNull(shadowOf(main).getNextStartedActivity());

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(40.5);
		here.setLongitude(-74.25);
		here.setTime(System.currentTimeMillis());
		// With a GPS fix, the weather URL carries its coordinates as lat=40.5 and lon=-74.25.
		locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		clickMenuItem(main, "Weather");
		Intent weather = nextStarted(main);
		assertEquals(WeatherActivity.class.getName(), weather.getComponent().getClassName());
		assertEquals(base + "/weather.html?lat=40.5&lon=-74.25", weather.getStringExtra("content_url"));
		assertEquals("Weather", weather.getStringExtra("content_title"));
	}

	@Test
	public void recordMessageNeedsAMicrophone()
	{
		MainActivity main = startApp();
		// Without the microphone feature, recording is refused with a dialog and no screen starts.
		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, false);
		clickMenuItem(main, "Record message");
		assertEquals(main.getString(R.string.microphone_device_not_supperted), dialogMessage());
		assertNull(shadowOf(main).getNextStartedActivity());

		shadowOf(main.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
		clickMenuItem(main, "Record message");
		Intent recorder = nextStarted(main);
		assertEquals(AudioRecorderActivity.class.getName(), recorder.getComponent().getClassName());
		// With a microphone, the recorder gets a 30-second limit and the upload URL, and the main
		// screen stays open beneath it.
		assertEquals(30, recorder.getIntExtra("SHARED_MAX_RECORD_DURATION", 0));
		assertEquals(base + "/upload/message", recorder.getStringExtra("SHARED_UPLOAD_URL"));
		assertFalse(main.isFinishing());
	}
}
