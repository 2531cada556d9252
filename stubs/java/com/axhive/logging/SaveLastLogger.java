/*
 * Replacement for the axhive logging library (not available): keeps the last lines logged in memory.
 */
package com.axhive.logging;

import java.util.ArrayDeque;

public class SaveLastLogger extends LineLogger
{
	private final int maxLines;
	private final ArrayDeque<String> lines = new ArrayDeque<String>();

	public SaveLastLogger(int maxLines)
	{
		this.maxLines = maxLines;
	}

	@Override
	protected synchronized void writeLine(String line)
	{
		if (lines.size() >= maxLines) {
			lines.removeFirst();
		}
		lines.addLast(line);
	}

	/** The kept lines, oldest first, one a line; "" when none. */
	public synchronized String getLastLogs()
	{
		StringBuilder sb = new StringBuilder();
		for (String line : lines) {
			sb.append(line).append('\n');
		}
		return sb.toString();
	}

	@Override
	public void close()
	{
	}
}
