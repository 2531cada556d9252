/*
 * Replacement for the axhive logging library (not available): writes the lines to text files in
 * the "logs" folder under the context's files dir; each opening (first line, or first after
 * close()) starts a new file.
 */
package com.axhive.logging;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ToFileLogger extends LineLogger
{
	private File file;
	private Writer writer;

	private File getFolder()
	{
		Context context = LogFactory.getContext();
		return context == null ? null : new File(context.getFilesDir(), "logs");
	}

	@Override
	protected synchronized void writeLine(String line)
	{
		try {
			if (writer != null && !file.exists()) {
				close();
			}
			if (writer == null) {
				File folder = getFolder();
				if (folder == null || !(folder.isDirectory() || folder.mkdirs())) {
					return;
				}
				String name = "log-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS", Locale.US).format(new Date()) + ".txt";
				file = new File(folder, name);
				writer = new FileWriter(file, true);
			}
			writer.write(line);
			writer.write('\n');
			writer.flush();
		} catch (IOException e) {
			android.util.Log.e("ToFileLogger", "cannot write log", e);
			close();
		}
	}

	@Override
	public synchronized void close()
	{
		if (writer != null) {
			try {
				writer.close();
			} catch (IOException ignored) {
				// the file is left as written
			}
			writer = null;
		}
	}

	/** The log files written so far, oldest first. */
	public synchronized List<File> listLogFiles()
	{
		File folder = getFolder();
		File[] files = folder == null ? null : folder.listFiles();
		if (files == null) {
			return new ArrayList<File>();
		}
		Arrays.sort(files);
		return new ArrayList<File>(Arrays.asList(files));
	}
}
