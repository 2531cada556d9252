package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.view.MenuItem;

import com.mirabex.tunekast3.R;
import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.axhive.logging.ToFileLogger;
import com.google.inject.Inject;

import java.io.File;
import java.util.List;

/**
 * Handles the debug options menu (R.menu.debug_menu): send the log files by e-mail to Config
 * "reportAddress", or delete them.
 */
public class LogCollectorUI {

	@Inject
	private Context context;
	@Inject
	private Config config;

	/**
	 * True when the item was one of the debug menu's.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.debug_menu_send_logs:
			sendLogs();
			return true;
		case R.id.debug_menu_clear_logs:
			for (File file : logFiles()) {
				file.delete();
			}
			CustomToast.showToast(context, "Logs cleared");
			return true;
		}
		return false;
	}

	private void sendLogs() {
		List<File> files = logFiles();
		String text = ((SaveLastLogger) LogFactory.getBy(LogFactory.LogNames.SAVE_LAST)).getLastLogs();
		String subject = config.getProperty("stationId") + "-" + config.getProperty("stationGroupId") + ", <" + context.getPackageName() + "> logs";
		if (!MirabexHttpUtils.sendEmailWithFiles(context, new String[] { config.getProperty("reportAddress") }, subject, text, files)) {
			LogFactory.get().e(LogCollectorUI.class, "fail to send logs");
			CustomToast.showToast(context, "No application to send the logs");
		}
	}

	/**
	 * Closes the log files first, so they hold everything written so far.
	 */
	private List<File> logFiles() {
		LogFactory.get().close();
		return ((ToFileLogger) LogFactory.getBy(LogFactory.LogNames.SAVE_TO_FILE)).listLogFiles();
	}
}
