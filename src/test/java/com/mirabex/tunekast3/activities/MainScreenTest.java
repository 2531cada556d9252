/*
 * Robolectric tests that start the main screen through the base class's startApp and check its
 * player, station list, side menu, timer bar, alarm, back-key handling, station switching and SMS
 * result broadcasts. Each test inspects the views that result, the activities and services that
 * get started, and the dialogs and toasts that appear. The helpers back, setAlarm and smsPartSent
 * bundle multi-step interactions that several assertions depend on. Expected values such as
 * "Morning Song", the 28 menu items and "KTNK" depend on the station data that the test setup
 * provides under base.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewFlipper;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.AppTest;
import com.mirabex.tunekast3.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MainScreenTest extends AppTest
{
	/**
	 * Sends a full back press, key-down then key-up, so the screen reacts whether it handles the
	 * down or the up half. idle then runs queued work before the caller asserts.
	 */
	private static void back(MainActivity main)
	{
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	@Test
	public void mainScreenShowsStationPlayerListAndMenu()
	{
		MainActivity main = startApp();
		assertTrue(main.findViewById(R.id.player_play_pause_image_view).isShown());
		assertEquals("Morning Song", text(main, R.id.player_title_text_view));
		// The station list has two rows, and the first row's first child is a ViewFlipper holding
		// two slides.
		ListView list = (ListView) main.findViewById(R.id.verticalList);
		assertEquals(2, list.getCount());
		ViewFlipper slider = (ViewFlipper) ((ViewGroup) list.getChildAt(0)).getChildAt(0);
		assertEquals(2, slider.getChildCount());

		View menu = main.findViewById(R.id.menuFrame);
		ListView items = (ListView) main.findViewById(R.id.menu_list);
		assertEquals(28, items.getCount());
		assertFalse(menu.isShown());
		main.findViewById(R.id.player_menu_layout).performClick();
		idle();
		assertTrue(menu.isShown());
		// The station image is clickable only once its drawable has loaded, so the test polls
		// until the drawable is set.
		waitFor(() -> ((ImageView) main.findViewById(R.id.menu_station_image)).getDrawable() != null);
		main.findViewById(R.id.menu_station_image).performClick();
		idle();
		Intent site = shadowOf(main).getNextStartedActivity();
		assertEquals(WebControlsActivity.class.getName(), site.getComponent().getClassName());
		assertEquals(base + "/pages/home.html", site.getStringExtra("content_url"));
		// The MENU key alone closes the open menu. No idle is needed before the check because the
		// menu hides synchronously.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(menu.isShown());

		// The first-start overlay until "do not show" is checked.
		View overlay = main.findViewById(R.id.main_first_start_layout);
		// On a first start the overlay sits over the main screen. Once "do not show" is checked, a
		// tap dismisses it.
		assertTrue(overlay.isShown());
		((CheckBox) main.findViewById(R.id.main_first_start_do_not_show)).setChecked(true);
		overlay.performClick();
		assertFalse(overlay.isShown());
		// A second start no longer shows the overlay, which proves the choice outlives this
		// activity instance.
		assertFalse(startApp().findViewById(R.id.main_first_start_layout).isShown());
	}

	@Test
	public void sliderTapOpensTheItemsScreen()
	{
		MainActivity main = startApp();
		ViewFlipper slider = (ViewFlipper) ((ViewGroup) ((ListView) main.findViewById(R.id.verticalList)).getChildAt(0)).getChildAt(0);
		// Finds the slider's centre in screen coordinates. For example, a 480x200 slider at (0,
		// 100) gives a tap at (240, 200).
		int[] at = new int[2];
		slider.getLocationOnScreen(at);
		float x = at[0] + slider.getWidth() / 2f, y = at[1] + slider.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart form a tap rather than a fling, which
		// opens the song info screen.
		main.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		main.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		Intent songInfo = nextStarted(main);
		assertEquals(SongInfoActivity.class.getName(), songInfo.getComponent().getClassName());
		assertEquals(base + "/songinfo.json", songInfo.getStringExtra(SongInfoActivity.NXT_SCRN_URL));
	}

	/**
	 * Opens the alarm screen from the menu, fills it in and saves. A null alarm leaves the enabled
	 * box unchecked and the time picker untouched.
	 */
	private static void setAlarm(MainActivity main, String minutes, Calendar alarm)
	{
		clickMenuItem(main, "Alarm");
		// The main screen is paused while the alarm screen is on top and resumed afterwards. This
		// follows the real lifecycle and lets the resumed main screen pick up the saved timer.
		mainController.pause();
		Activity setup = Robolectric.buildActivity(AlarmActivity.class, nextStarted(main)).setup().get();
		((TextView) setup.findViewById(R.id.alarm_shutdown_minutes)).setText(minutes);
		((CheckBox) setup.findViewById(R.id.alarm_enabled)).setChecked(alarm != null);
		if (alarm != null)
		{
			TimePicker picker = (TimePicker) setup.findViewById(R.id.alarm_time);
			picker.setCurrentHour(alarm.get(Calendar.HOUR_OF_DAY));
			picker.setCurrentMinute(alarm.get(Calendar.MINUTE));
		}
		setup.findViewById(R.id.alarm_save).performClick();
		// Saving finishes the alarm screen, so a failed save shows up here instead of in a later
		// timer assertion.
		assertTrue(setup.isFinishing());
		mainController.resume();
		idle();
	}

	@Test
	public void timerBarShowsShutdownTimerAndTimeToAlarm() throws Exception
	{
		MainActivity main = startApp();
		assertFalse(main.timerLayout.isShown());

		// A 5-minute sleep timer with no alarm.
		setAlarm(main, "5", null);
		// The first commit shows the time since the sleep timer was set, refreshed each second.
		assertEquals("Sleep timer running for", main.timerTextLabel.getText().toString());
		String shown = main.timerTextTimer.getText().toString();
		// The shown elapsed time is in m:ss form and still under ten seconds, e.g. "0:01".
		assertTrue(shown, shown.matches("0:0\\d"));
		Thread.sleep(2100);
		idle(1000);
		String later = main.timerTextTimer.getText().toString();
		// After at least 2.1 s of real time, the seconds after "0:" must have grown by at least 2.
		// For example, "0:01" must have become "0:03" or later.
		assertTrue(later, later.matches("0:\\d\\d") && Integer.parseInt(later.substring(2)) >= Integer.parseInt(shown.substring(2)) + 2);

		Calendar alarm = Calendar.getInstance();
		// An alarm 150 minutes ahead shows as "2 h 30 min". The 29 and 31 cases allow for minute
		// rounding. With both a sleep timer and an alarm set, the bar labels the alarm.
		alarm.add(Calendar.MINUTE, 150);
		setAlarm(main, "5", alarm);
		assertEquals("Alarm in", main.timerTextLabel.getText().toString());
		assertTrue(main.timerTextTimer.getText().toString(), main.timerTextTimer.getText().toString().matches("2 h (29|30|31) min"));
	}

	@Test
	public void savedAlarmPlaysThenTheRadioAndTheSleepTimerTurnsItOff()
	{
		String url = base + "/audio/tone.wav";
		// Registers a 60-second duration with no preparation delay for the URL, so a
		// ShadowMediaPlayer given this source can prepare and play.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MainActivity main = startApp();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE));
		// The radio plays, the sleep timer runs out: the radio stops and the bar hides.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		main.findViewById(R.id.player_play_pause_image_view).performClick();
		serve();
		setAlarm(main, "7", null);
		assertTrue(main.timerLayout.isShown());
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		// Firing the next scheduled alarm, the 7-minute sleep timer, stops playback with
		// ACTION_STOP. After one more second of idling the timer bar is gone.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idle();
		assertEquals(MediaPlayerService.ACTION_STOP, serve().getAction());
		idle(1000);
		assertFalse(main.timerLayout.isShown());

		// The alarm: the main screen opens under a wake lock and hands off to the alarm screen.
		Calendar time = Calendar.getInstance();
		time.add(Calendar.MINUTE, 1);
		// An empty minutes field with a time set schedules only the alarm. The count of one shows
		// that the fired sleep timer is no longer scheduled.
		setAlarm(main, "", time);
		assertEquals(1, alarms.getScheduledAlarms().size());
		final List<MediaPlayer> players = new ArrayList<>();
		// Records every MediaPlayer created from here on, so the test can reach the one that plays
		// the alarm tone.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// The alarm restarts MainActivity. The new instance holds a wake lock and in turn starts
		// AlarmActivity.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		Intent start = nextStarted(main);
		assertEquals(MainActivity.class.getName(), start.getComponent().getClassName());
		MainActivity woken = Robolectric.buildActivity(MainActivity.class, start).setup().get();
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		Activity alarm = Robolectric.buildActivity(AlarmActivity.class, nextStarted(woken)).setup().get();
		// Exactly one player must be created and playing, and it plays the URL registered at the
		// start.
		waitFor(() -> players.size() == 1 && players.get(0).isPlaying());
		assertEquals(DataSource.toDataSource(url), shadowOf(players.get(0)).getDataSource());
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		((ViewGroup) alarm.findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		waitFor(alarm::isFinishing);
		Intent play = serve();
		assertEquals(MediaPlayerService.ACTION_PLAY, play.getAction());
		// The play request carries the same URL as the tone. In this test data a single media
		// registration covers both.
		assertEquals(url, play.getStringExtra("url"));
	}

	@Test
	public void backClosesCarModeThenTheMenuThenAsksAboutTheBackground()
	{
		MainActivity main = startApp();
		View carMode = main.findViewById(R.id.main_car_mode_layout);
		View menu = main.findViewById(R.id.menuFrame);
		// The first pass closes car mode with the back key and the second with its close button.
		// Both passes must hide car mode and restart adBannerTimer, which stays null while car
		// mode is shown.
		for (int close = 0; close < 2; close++)
		{
			main.getMenuController().openCloseMenu();
			clickMenuItem(main, "Car Mode");
			assertTrue(carMode.isShown());
			assertFalse(menu.isShown());
			assertTrue(main.isCarModeShown());
			assertNull(main.adBannerTimer);
			if (close == 0)
			{
				back(main);
			}
			else
			{
				carMode.findViewById(R.id.car_mode_close).performClick();
				idle();
			}
			assertFalse(carMode.isShown());
			assertFalse(main.isCarModeShown());
			assertNotNull(main.adBannerTimer);
		}

		main.getMenuController().openCloseMenu();
		// With the menu open, back only closes the menu. The null latest dialog holds because no
		// dialog has been shown yet in this test.
		back(main);
		assertFalse(menu.isShown());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// A second back press, with nothing left open, asks whether to keep the radio playing in
		// the background. The neutral button finishes the activity.
		back(main);
		assertEquals(main.getString(R.string.continue_radio_in_background),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(main.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void stationChosenOnTheStationScreenRestartsTheMainScreen()
	{
		MainActivity main = startApp();
		clickMenuItem(main, "Stations");
		// The station screen is started for a result, so the chosen station must come back through
		// receiveResult.
		Intent stations = shadowOf(main).getNextStartedActivityForResult().intent;
		Activity chooser = Robolectric.buildActivity(MultistationActivity.class, stations).setup().get();
		ListView list = (ListView) ((ViewGroup) chooser.findViewById(R.id.screen_content)).getChildAt(0);
		// Clicks the first row of the station list. The chooser sets its result and finishes.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		assertTrue(chooser.isFinishing());

		// Delivering the result makes the main screen start a fresh MainActivity for call sign
		// "KTNK" and finish itself. The test builds that new instance from the restart intent.
		shadowOf(main).receiveResult(stations, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		Intent restart = nextStarted(main);
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertEquals("KTNK", restart.getStringExtra("call_sign"));
		assertTrue(main.isFinishing());
		MainActivity next = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		assertEquals(2, ((ListView) next.findViewById(R.id.verticalList)).getCount());
		assertEquals("Morning Song", text(next, R.id.player_title_text_view));
	}

	/** One part's result, as the SMS manager reports it for a message of two parts. */
	private static void smsPartSent(MainActivity main, int result)
	{
		// Each broadcast reports one part of a two-part message. The part's result is passed as
		// the ordered broadcast's initial result code, where a receiver reads it with
		// getResultCode.
		Intent part = new Intent("sms_sent").putExtra(SmsStationActivity.SMS_PARTS_COUNT, 2);
		main.sendOrderedBroadcast(part, null, null, null, result, null, null);
		idle();
	}

	@Test
	public void smsPartsResultsGiveOneMessage()
	{
		MainActivity main = startApp();
		// The first OK part shows no toast. The message is reported only after both parts have
		// arrived.
		smsPartSent(main, Activity.RESULT_OK);
		assertEquals(0, ShadowToast.shownToastCount());
		smsPartSent(main, Activity.RESULT_OK);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(main.getString(R.string.sms_send_success_message), ShadowToast.getTextOfLatestToast());

		// In a second pair, one cancelled part makes the whole message fail even though the other
		// part succeeds. This also shows that the part count starts again after each complete
		// message.
		smsPartSent(main, Activity.RESULT_CANCELED);
		smsPartSent(main, Activity.RESULT_OK);
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(main.getString(R.string.sms_send_failed_message), ShadowToast.getTextOfLatestToast());
	}
}
