package com.mirabex.tunekast3;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.activities.SplashActivity;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.NavigationItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.parsers.ModelParser;
import com.mirabex.tunekast3.utils.ads.InterstitialController;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import roboguice.RoboGuice;
import stationserver.StationServer;

/**
 * Base of the app's tests: the station server stand-in runs on a free loopback port and the app's
 * server setting points at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSdkSandboxActivityAuthority.class)
public abstract class AppTest
{
	protected static HttpServer	server;
	protected static String		base;
	/** The lifecycle of the main screen startApp() built last. */
	protected static ActivityController<MainActivity>	mainController;
	/** The media service serve() runs the app's commands on. */
	protected MediaPlayerService						service;

	@BeforeClass
	public static void startServer() throws Exception
	{
		server = StationServer.start(0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		System.setProperty("config.serverUrl", base);
	}

	/**
	 * Ends the test's interstitial polling and the 45 s fallback a displayed ad starts, whose timer
	 * threads would otherwise show ads, or close them and upload logs, in later tests.
	 */
	@After
	public void stopAdTimers()
	{
		get(InterstitialController.class).stopPollTimer();
		get(InterstitialController.class).cancelAdditionalInterstitialTimer();
	}

	@AfterClass
	public static void stopServer()
	{
		server.stop(0);
	}

	/** The app's instance of the given (singleton) type. */
	protected static <T> T get(Class<T> type)
	{
		return RoboGuice.getInjector(RuntimeEnvironment.getApplication()).getInstance(type);
	}

	/** Runs the main looper's tasks that are due. */
	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper for the given time of its clock. */
	protected static void idle(long ms)
	{
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper until the condition holds; work from worker threads posts back to it. */
	protected static void waitFor(BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			idle();
			if (condition.getAsBoolean())
			{
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			try
			{
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				throw new AssertionError(e);
			}
		}
	}

	/** The next activity the given one started, waiting for it. */
	protected static Intent nextStarted(Activity activity)
	{
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Starts the app from its splash screen and builds the main screen it opens; the loaded
	 * profile first takes the given field values (name, value, ...).
	 */
	protected static MainActivity startApp(Object... profileChanges)
	{
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent main = nextStarted(splash);
		if (profileChanges.length > 0)
		{
			DataManager dataManager = get(DataManager.class);
			try
			{
				JSONObject json = new JSONObject(ModelParser.toJson(dataManager.getStationProfile()));
				for (int i = 0; i < profileChanges.length; i += 2)
				{
					json.put((String) profileChanges[i], profileChanges[i + 1]);
				}
				dataManager.setStationProfile(ModelParser.parse(json.toString(), StationProfile.class));
			}
			catch (JSONException e)
			{
				throw new AssertionError(e);
			}
		}
		mainController = Robolectric.buildActivity(MainActivity.class, main).setup();
		return mainController.get();
	}

	/** Runs the next command the app started on the media service, as the service would. */
	protected Intent serve()
	{
		Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (service == null)
		{
			service = Robolectric.buildService(MediaPlayerService.class).create().get();
		}
		service.onStartCommand(command, 0, 1);
		return command;
	}

	protected static String text(Activity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The resource of the image view's drawable. */
	protected static int image(Activity activity, int id)
	{
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	/** The texts shown in the view and its children, a line each. */
	protected static String texts(View view)
	{
		String out = view instanceof TextView && view.isShown() ? ((TextView) view).getText() + "\n" : "";
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			out += texts(((ViewGroup) view).getChildAt(i));
		}
		return out;
	}

	/** Taps the side menu's item of the station's navigation with the given type. */
	protected static NavigationItem clickMenuItem(MainActivity main, String type)
	{
		ListView list = (ListView) main.findViewById(R.id.menu_list);
		for (int i = 0; i < list.getCount(); i++)
		{
			NavigationItem item = (NavigationItem) list.getItemAtPosition(i);
			if (type.equals(item.getType()))
			{
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle();
				return item;
			}
		}
		throw new AssertionError("no menu item " + type);
	}

	/** Installs an e-mail app, so that the app's "send logs" finds one; returns the chooser intent's e-mail. */
	protected static Intent sentEmail(Activity activity, Runnable send) throws Exception
	{
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE, "message/rfc822");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		ComponentName mail = new ComponentName("mail.app", "mail.app.Compose");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);
		send.run();
		return shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
	}
}
