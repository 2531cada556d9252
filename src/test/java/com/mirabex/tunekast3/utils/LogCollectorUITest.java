/*
 * Checks the debug menu shown when the debug log is on. The screen offers two items; sending logs
 * produces an email with the log file attached and the logged text in its body, and clearing
 * removes the log files.
 */
package com.mirabex.tunekast3.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.axhive.logging.LogFactory;
import com.axhive.logging.ToFileLogger;
import com.mirabex.tunekast3.AppTest;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.PlaylistActivity;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

/**
 * Application.DEBUG_LOG is read once per class loader: this class asks for a sandbox of its own (one
 * more instrumented class) and sets the property before the sandbox loads the Application.
 */
@Config(instrumentedPackages = "com.mirabex.tunekast3.utils.LogCollectorUI")
public class LogCollectorUITest extends AppTest
{
	@BeforeClass
	public static void debugLogOn()
	{
		System.setProperty("config.debugLog", "true");
	}

	@AfterClass
	public static void debugLogOff()
	{
		// Cleared after the class, so later test classes start with the debug log off.
		System.clearProperty("config.debugLog");
	}

	@Test
	public void debugMenuSendsAndClearsTheLogs() throws Exception
	{
		final PlaylistActivity screen = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
		final RoboMenu menu = new RoboMenu(screen);
		assertTrue(screen.onCreateOptionsMenu(menu));
		// With the debug log on, the options menu holds two items: the send and clear entries used
		// below.
		assertEquals(2, menu.size());

		// With the 'last' and 'file' loggers configured, the single info line below leaves exactly
		// one log file.
		LogFactory.configure("{ 'loggers' : ['last', 'file'] }");
		LogFactory.get().i(LogCollectorUITest.class, "a line to send");
		ToFileLogger fileLogger = (ToFileLogger) LogFactory.getBy(LogFactory.LogNames.SAVE_TO_FILE);
		assertEquals(1, fileLogger.listLogFiles().size());
		// The email intent produced by the send item carries one attachment, matching the one log
		// file, and its text holds the logged line.
		Intent email = sentEmail(screen, () -> assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.debug_menu_send_logs))));
		assertEquals(1, email.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
		assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("a line to send"));

		// Clearing returns true and leaves no log files.
		assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.debug_menu_clear_logs)));
		assertEquals(0, fileLogger.listLogFiles().size());
	}
}
