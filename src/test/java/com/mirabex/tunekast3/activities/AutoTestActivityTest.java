/*
 * Drives the app's testing screen through system properties set before each screen is built,
 * checking the result row's background colour as the tests wait, run and pass, then checks the
 * debug testing block that the main screen shows. The first test reads each state off a freshly
 * built row view, and the second finds its controls by their button text anywhere in the view
 * tree. The second switches the debug feature on through the injected TestingHelper before the
 * main screen is built, and installs a probe Tester that records the metadata of the callback with
 * id 322.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.AppTest;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class AutoTestActivityTest extends AppTest
{
	/**
	 * System properties live for the whole JVM, so both are cleared after each test to keep one
	 * test's settings out of the next.
	 */
	@After
	public void autoTestingOff()
	{
		System.clearProperty("config.autoTesting");
		System.clearProperty("config.testingFeatures");
	}

	/**
	 * Builds a new view for the first row from the adapter rather than reading the list's child,
	 * so it always reflects the adapter's current state; it throws ClassCastException if the
	 * background is not a ColorDrawable.
	 */
	private static int rowColor(ListView list)
	{
		View row = list.getAdapter().getView(0, null, list);
		return ((ColorDrawable) row.findViewById(R.id.testing_item_background).getBackground()).getColor();
	}

	@Test
	public void runsTheDebugTestsToAColourAndShowsDetails() throws Exception
	{
		// a tester's build without the auto start: the tests wait for the start button
		System.setProperty("config.autoTesting", "true");
		AutoTestActivity waiting = Robolectric.buildActivity(AutoTestActivity.class).setup().get();
		ListView waitingList = (ListView) waiting.findViewById(R.id.results_list);
		// One colour while the tests wait and another once start is tapped; the second is the
		// running colour the auto-started screen shows below.
		assertEquals(Color.rgb(255, 249, 132), rowColor(waitingList));
		waiting.findViewById(R.id.button_start_test).performClick();
		assertEquals(Color.rgb(251, 152, 32), rowColor(waitingList));

		// a tester's build: auto testing, the log controls and the auto start on in the settings
		System.setProperty("config.testingFeatures", "2, 3");
		AutoTestActivity screen = Robolectric.buildActivity(AutoTestActivity.class).setup().get();
		// With the auto start on, building the screen starts the splash screen at once and the
		// testing screen stays open behind it.
		assertEquals(SplashActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertFalse(screen.isFinishing());
		ListView list = (ListView) screen.findViewById(R.id.results_list);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(Color.rgb(251, 152, 32), rowColor(list));

		// Running the splash and main screen lets the debug tests finish, and the row turns to its
		// third colour.
		startApp();
		assertEquals(Color.rgb(122, 238, 45), rowColor(list));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Debug tests", ((TextView) row.findViewById(R.id.testing_item_label)).getText().toString());
		row.findViewById(R.id.testing_item_background).performClick();
		// Tapping the row opens a dialog whose message holds the test's result.
		TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
		assertTrue(message.getText().toString().contains("Result: Passed"));

		final View sendLogs = screen.findViewById(R.id.button_send_logs);
		// sentEmail installs a mail app first so the send-logs button finds a target; the e-mail
		// must carry at least one file.
		Intent email = sentEmail(screen, () -> sendLogs.performClick());
		assertTrue(email.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size() > 0);

		// Tapping start twice leaves the row in the running colour and the list at one row, so a
		// repeated start adds no row.
		screen.findViewById(R.id.button_start_test).performClick();
		assertEquals(Color.rgb(251, 152, 32), rowColor(list));
		screen.findViewById(R.id.button_start_test).performClick();
		assertEquals(Color.rgb(251, 152, 32), rowColor(list));
		assertEquals(1, list.getAdapter().getCount());
		screen.findViewById(R.id.button_start).performClick();
		assertEquals(SplashActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Depth-first, pre-order search returning the first matching view or null; a view that is not
	 * a ViewGroup is tested only itself, as the loop condition fails at once.
	 */
	private static View find(View view, Predicate<View> test)
	{
		if (test.test(view))
		{
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = find(((ViewGroup) view).getChildAt(i), test);
			if (found != null)
			{
				return found;
			}
		}
		return null;
	}

	private static View button(View block, String text)
	{
		return find(block, v -> v instanceof Button && text.contentEquals(((Button) v).getText()));
	}

	@Test
	public void testingBlockFiresMetadataToTheAdSync()
	{
		TestingHelper helper = get(TestingHelper.class);
		// Must come before startApp, so the main screen is built with its testing block.
		helper.switchFeature(TestingHelper.FEATURE_DEBUG, true);
		MainActivity main = startApp();
		final List<Object> reached = new ArrayList<Object>();
		// onStart does nothing here, and onTest keeps only the metadata string of callbacks with
		// id 322, whose first argument is the broadcast intent.
		helper.setCurrentTester(new Tester(helper, "probe", "")
		{
			@Override
			protected void onStart()
			{
			}

			@Override
			public void onTest(int id, Object... args)
			{
				if (id == 322)
				{
					reached.add(((Intent) args[0]).getStringExtra(MediaPlayerService.METADATA));
				}
			}
		});
		ListView list = (ListView) main.findViewById(R.id.verticalList);
		View fire = null;
		// Stops at the first row that holds the button.
		for (int i = 0; fire == null && i < list.getAdapter().getCount(); i++)
		{
			fire = button(list.getAdapter().getView(i, null, list), "fire metadata");
		}
		fire.performClick();
		// The metadata reaches the probe from the app's own flow, so the main looper is run until
		// it arrives.
		waitFor(() -> !reached.isEmpty());
		assertTrue(((String) reached.get(0)).startsWith("some metadata-"));

		// pick a control of the radio player, one of its views, and give it a size
		button(fire.getRootView(), "Change Radio player height").performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		AlertDialog size = ShadowAlertDialog.getLatestAlertDialog();
		// The size dialog's custom view holds two fields, width first and height second.
		ViewGroup fields = (ViewGroup) shadowOf(size).getView();
		((EditText) fields.getChildAt(0)).setText("123");
		((EditText) fields.getChildAt(1)).setText("45");
		size.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The sized view is found by its width anywhere in the window, as the test does not know
		// which view was picked.
		View sized = find(main.getWindow().getDecorView(), v -> v.getLayoutParams() != null && v.getLayoutParams().width == 123);
		assertEquals(45, sized.getLayoutParams().height);

		button(fire.getRootView(), "MenuAd base: 100").performClick();
		UiCalculations calculations = get(UiCalculations.class);
		// After this button the menu header's height is four fifths of the screen width; a 1080 px
		// wide screen gives 864.
		assertEquals(calculations.getScreenWidth() * 4 / 5, calculations.get(R.id.menu_header, CalculationTypes.Height));
	}
}
