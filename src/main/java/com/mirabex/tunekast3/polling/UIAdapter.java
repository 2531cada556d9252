package com.mirabex.tunekast3.polling;

/**
 * Shows each polled result on the main thread. It must run next when done, also for a null
 * result; next schedules the following poll.
 */
public interface UIAdapter<T> {
	void updateUI(T data, Runnable next);
}
