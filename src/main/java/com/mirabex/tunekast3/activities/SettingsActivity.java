/*
 * Builds the settings screen from the prefs XML resource, wires the header back button, then
 * adjusts the screen in three passes: audio, Nielsen opt-out and logging. Choosing an audio mode
 * uses the mode as an index into three parallel string arrays and writes the resulting buffer
 * numbers into the default shared preferences. The Nielsen entry and the logging group are removed
 * from the screen when their conditions fail; otherwise click or change listeners are attached.
 * Logging actions go through LogFactory's file logger: toggling saves and reapplies the logger
 * config, clearing deletes the listed log files, and sending closes the log and emails the files
 * to the configured report address.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.modules.ApplicationModuleFactory;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.axhive.logging.LogFactory;
import com.axhive.logging.ToFileLogger;
import com.google.inject.Inject;

import java.io.File;
import java.util.List;

import roboguice.activity.RoboPreferenceActivity;

/**
 * The injected fields are read only after super.onCreate has run, from onCreate and the listeners
 * it installs.
 */
public class SettingsActivity extends RoboPreferenceActivity {

    @Inject
    private ApplicationModuleFactory factory;

    @Inject
    private NielsenHelper nielsenHelper;

    @Inject
    private TestingHelper testingHelper;

    @Inject
    private MirabexHttpUtils mirabexHttpUtils;

    @Inject
    private Config config;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(R.style.CustomLight);
        setContentView(R.layout.settings_activity);
        // Must run before the setup methods below, since every findPreference call there looks up
        // entries inflated from this resource.
        addPreferencesFromResource(R.xml.prefs);
        TextView title = (TextView) findViewById(R.id.header_title_textview);
        title.setText(R.string.settings_screen_title);

        View button = findViewById(R.id.header_back_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Each setup step may remove entries from the top-level preference screen, so the screen
        // the user sees depends on these checks.
        setupAudio();
        setupNielsen();
        setupLogging();
    }

    private void setupAudio() {

        // The cast assumes the key maps to a ListPreference; if the key is missing, the listener
        // call below fails with a NullPointerException.
        ListPreference audioModeList = (ListPreference) findPreference(getString(R.string.pref_buffer_size_mode));

        audioModeList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // if value will be incorrect - set default
                int mode = 0;
                // For example, a new value of "2" gives mode 2, while a non-numeric or non-String
                // value falls back to the default mode resource, which itself must parse as an
                // integer.
                try {
                    mode = Integer.parseInt((String) newValue);
                } catch (Exception e) {
                    mode = Integer.parseInt(getString(R.string.audio_mode_default));
                }
                // The same mode indexes all three arrays, so it must be below each array's length
                // or getArrayValue throws ArrayIndexOutOfBoundsException.
                int totalBufferSize = getArrayValue(R.array.total_buffer_size_values, mode);
                int startPlayPosition = getArrayValue(R.array.buffer_start_play_values, mode);
                int resumeDownloadPosition = getArrayValue(R.array.buffer_resume_download_values, mode);
                setAudioSettings(totalBufferSize, startPlayPosition, resumeDownloadPosition);

                // Returning true lets the ListPreference persist the chosen mode itself, next to
                // the three derived values written above.
                return true;
            }
        });

        // the auto play option is not shown on the settings screen
        CheckBoxPreference autoPlayPodcastPref = (CheckBoxPreference) findPreference(getString(R.string.pref_auto_play_next_podcast));
        getPreferenceScreen().removePreference(autoPlayPodcastPref);
    }

    private void setupNielsen() {
        Preference nielsonOptOut = findPreference(getString(R.string.pref_nielsen_optout));
        String optOutUrl = nielsenHelper.getOupOutUrl();
        // The entry is shown only when the helper reports valid and the opt-out URL is non-empty.
        if (!nielsenHelper.isValid() || TextUtils.isEmpty(optOutUrl)) {
            getPreferenceScreen().removePreference(nielsonOptOut);
        } else {
            nielsonOptOut.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    // showNielsenOptOut reads the URL again and handles an empty one with a
                    // message dialog.
                    showNielsenOptOut();
                    return true;
                }
            });
        }
    }

    private void setupLogging() {
        // These keys are literal strings, so they must match the keys in the prefs XML exactly.
        final CheckBoxPreference enableSavingLogsToFilePreference = (CheckBoxPreference) findPreference("LOGS_SAVE_TO_FILE_ENABLED");
        Preference sendLogsByEmailPreference = findPreference("SEND_LOGS_BY_EMAIL");
        Preference clearLogsPreference = findPreference("CLEAR_LOGS");
        PreferenceCategory logsCategory = (PreferenceCategory) findPreference("LOGS_CATEGORY");

        if (testingHelper.isEnabled(TestingHelper.FEATURE_CONFIGURE_LOGS)) {

            // Declared final so the change listener below can keep using the same helper when it
            // saves.
            final LogFactory.ConfigurationHelper helper = new LogFactory.ConfigurationHelper();

            // at startup we need to show current settings
            enableSavingLogsToFilePreference.setChecked(helper.isLoggerEnabled(LogFactory.LogNames.SAVE_TO_FILE));
            enableSavingLogsToFilePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // save new settings
                    boolean isLogsEnabled = false;
                    // A null or non-Boolean value is treated as unchecked, which turns file
                    // logging off.
                    if (newValue != null && newValue instanceof Boolean) {
                        isLogsEnabled = (Boolean) newValue;
                    }

                    helper.changeLoggerState(LogFactory.LogNames.SAVE_TO_FILE, isLogsEnabled);
                    // and reconfigure loggers
                    helper.saveConfig();
                    LogFactory.configure();
                    return true;
                }
            });

            // hook handler as preference.onClick
            sendLogsByEmailPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    sendLogs();
                    return true;
                }
            });

            // same thing for clearing logs
            clearLogsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference arg0) {
                    // get the logger that writes to file
                    ToFileLogger fl = (ToFileLogger) LogFactory.getBy(LogFactory.LogNames.SAVE_TO_FILE);
                    List<File> logs = fl.listLogFiles();
                    for (File logFile : logs) {
                        // The delete result is ignored, so a file that cannot be deleted simply
                        // stays on disk.
                        logFile.delete();
                    }

                    return true;
                }
            });

        } else {
            // The three log entries are removed from the top-level screen before the category that
            // groups them.
            getPreferenceScreen().removePreference(enableSavingLogsToFilePreference);
            getPreferenceScreen().removePreference(sendLogsByEmailPreference);
            getPreferenceScreen().removePreference(clearLogsPreference);
            getPreferenceScreen().removePreference(logsCategory);
        }
    }

    private void sendLogs() {
        try {
            // stop logs and close the file 
            LogFactory.get().close();
            ToFileLogger fl = (ToFileLogger) LogFactory.getBy(LogFactory.LogNames.SAVE_TO_FILE);
            List<File> logs = fl.listLogFiles();
            // now send logs

            String stationId = config.getProperty("stationId");
            String stationGroupId = config.getProperty("stationGroupId");

            // get some information about application
            PackageInfo pkgInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // With stationId "A" and stationGroupId "B" the subject reads "A-B, <package name>,
            // ver:<versionName>, code:<versionCode>".
            String subject = stationId + "-" + stationGroupId + ", <" + pkgInfo.packageName + ">, ver:" + pkgInfo.versionName + ", code:"
                    + pkgInfo.versionCode;
            String email = config.getProperty("reportAddress");
            String emailText = "";
            // A false result is only logged; the user gets no message.
            boolean success = MirabexHttpUtils.sendEmailWithFiles(SettingsActivity.this, new String[]{email}, subject, emailText, logs);
            if (!success) {
                LogFactory.get().e(SettingsActivity.class, "fail to send logs");
            }
        } catch (Exception e) {
            // Any exception here, including a failed package lookup or a failed cast, is logged
            // and not rethrown.
            LogFactory.get().e(SettingsActivity.class, "fail to send logs", e);
        }
    }

    private int getArrayValue(int arrayId, int pos) {
        // Parses one element as an int: for an array of {"64", "128"} and pos 1 it returns 128,
        // and a non-numeric element throws NumberFormatException.
        String[] values = getResources().getStringArray(arrayId);
        return Integer.parseInt(values[pos]);
    }

    private void setAudioSettings(int totalBufferSize, int startPlayPosition, int resumeDownloadPosition) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Stored as strings, not ints, under three preference keys, and commit() writes them
        // synchronously before returning.
        prefs.edit().putString(getString(R.string.pref_total_buffer_size), Integer.toString(totalBufferSize))
                .putString(getString(R.string.pref_start_buff), Integer.toString(startPlayPosition))
                .putString(getString(R.string.pref_buffer_resume_download), Integer.toString(resumeDownloadPosition)).commit();
    }

    /**
     * Opens the Nielsen opt-out screen, or shows a message when there is no opt-out url.
     */
    private void showNielsenOptOut() {

        String optOutUrl = nielsenHelper.getOupOutUrl();
        if (TextUtils.isEmpty(optOutUrl)) {
            new AlertDialog.Builder(this).setMessage(getString(R.string.niekson_no_opt_out_url)).setCancelable(true)
                    .setPositiveButton(R.string.sms_ok_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // Cancelling dismisses the dialog; setCancelable(true) also lets the
                            // back key close it.
                            arg0.cancel();
                        }
                    }).show();
        } else {

            // The explicit intent carries the opt-out URL and a title string as extras for
            // NielsenSetupActivity.
            Intent intent = new Intent();
            intent.putExtra("content_url", optOutUrl);
            intent.putExtra("content_title", getString(R.string.niekson_no_opt_out_title));
            intent.setClass(this, NielsenSetupActivity.class);
            intent.setPackage(getPackageName());
            MirabexAppUtils.openActivity(this, NielsenSetupActivity.class, intent);
        }
    }
}
