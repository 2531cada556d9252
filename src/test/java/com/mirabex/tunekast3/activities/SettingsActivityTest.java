/*
 * Robolectric tests that build SettingsActivity and call its preference listeners directly. They
 * cover buffer modes, the Nielsen opt-out entry and the log file controls. Each open creates a new
 * activity, so changes made through system properties or the testing helper before the call shape
 * which preferences exist. The @After method clears the Nielsen property so later tests see the
 * default configuration.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import com.axhive.logging.LogFactory;
import com.axhive.logging.ToFileLogger;
import com.mirabex.tunekast3.AppTest;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.modules.TestingHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;

public class SettingsActivityTest extends AppTest
{
	@After
	public void clearSettings()
	{
		System.clearProperty("config.nielsenEnabled");
	}

	private static SettingsActivity open()
	{
		// Builds and sets up a new activity on each call, so the preference screen reflects the
		// configuration at that moment.
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	@Test
	public void bufferModeStoresTheValuesOfItsPosition()
	{
		SettingsActivity settings = open();
		Preference mode = settings.findPreference(settings.getString(R.string.pref_buffer_size_mode));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
		// Calling the listener directly returns true to accept the value without storing the mode
		// itself. The check therefore looks only at the three buffer sizes the listener writes:
		// 2048, 256 and 1024 for "2".
		assertTrue(mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "2"));
		assertEquals("2048", prefs.getString(settings.getString(R.string.pref_total_buffer_size), null));
		assertEquals("256", prefs.getString(settings.getString(R.string.pref_start_buff), null));
		assertEquals("1024", prefs.getString(settings.getString(R.string.pref_buffer_resume_download), null));

		// The value "big" is also accepted and writes 1024, 128 and 512 in place of the earlier
		// sizes.
		assertTrue(mode.getOnPreferenceChangeListener().onPreferenceChange(mode, "big"));
		assertEquals("1024", prefs.getString(settings.getString(R.string.pref_total_buffer_size), null));
		assertEquals("128", prefs.getString(settings.getString(R.string.pref_start_buff), null));
		assertEquals("512", prefs.getString(settings.getString(R.string.pref_buffer_resume_download), null));
	}

	@Test
	public void nielsenOptOutOpensItsPageOrIsRemoved()
	{
		SettingsActivity settings = open();
		Preference optOut = settings.findPreference(settings.getString(R.string.pref_nielsen_optout));
		optOut.getOnPreferenceClickListener().onPreferenceClick(optOut);
		Intent page = shadowOf(settings).getNextStartedActivity();
		assertEquals(NielsenSetupActivity.class.getName(), page.getComponent().getClassName());
		assertEquals(base + "/nielsen/optout.html", page.getStringExtra("content_url"));

		// With Nielsen disabled, a newly opened screen no longer has the opt-out entry.
		System.setProperty("config.nielsenEnabled", "false");
		settings = open();
		assertNull(settings.findPreference(settings.getString(R.string.pref_nielsen_optout)));
	}

	@Test
	public void logControlsWriteSendAndClearLogFiles() throws Exception
	{
		SettingsActivity settings = open();
		// The log controls are absent until the log feature is switched on and the screen is
		// reopened.
		assertNull(settings.findPreference("LOGS_SAVE_TO_FILE_ENABLED"));

		get(TestingHelper.class).switchFeature(TestingHelper.FEATURE_CONFIGURE_LOGS, true);
		settings = open();
		CheckBoxPreference toFile = (CheckBoxPreference) settings.findPreference("LOGS_SAVE_TO_FILE_ENABLED");
		assertFalse(toFile.isChecked());
		// Turning file logging on and then logging one line leaves exactly one log file.
		assertTrue(toFile.getOnPreferenceChangeListener().onPreferenceChange(toFile, true));
		LogFactory.get().i(SettingsActivityTest.class, "a line for the file");
		ToFileLogger fileLogger = (ToFileLogger) LogFactory.getBy(LogFactory.LogNames.SAVE_TO_FILE);
		assertEquals(1, fileLogger.listLogFiles().size());

		final Preference send = settings.findPreference("SEND_LOGS_BY_EMAIL");
		// Sending the logs attaches that single file and addresses the email to the configured log
		// address.
		Intent email = sentEmail(settings, () -> send.getOnPreferenceClickListener().onPreferenceClick(send));
		ArrayList<?> files = email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(1, files.size());
		assertEquals("logs@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		Preference clear = settings.findPreference("CLEAR_LOGS");
		// Clearing removes every log file but keeps the log category on the screen.
		clear.getOnPreferenceClickListener().onPreferenceClick(clear);
		assertEquals(0, fileLogger.listLogFiles().size());
		assertNotNull(settings.findPreference("LOGS_CATEGORY"));
	}
}
