package com.mirabex.tunekast3.polling;

import com.axhive.utils.RunnableWithParams;

/**
 * Loads the polled data.
 */
public interface ModelAdapter<T> {
	/**
	 * Milliseconds between the end of one poll and the next; 0 or less stops polling.
	 */
	long getPollPeriod();

	/**
	 * Starts a load, called off the main thread, and runs onLoaded once with the result, or
	 * with null when nothing could be loaded.
	 */
	void loadData(RunnableWithParams<T> onLoaded);
}
