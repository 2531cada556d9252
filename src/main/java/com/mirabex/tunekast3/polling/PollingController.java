package com.mirabex.tunekast3.polling;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls a model adapter on a timer thread and hands every result to a UI adapter on the main
 * thread. The next poll is scheduled one period after the UI adapter is done, until finish().
 * A poll also ends the polling when the screen that started it is finishing.
 */
public class PollingController<T> {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Timer timer;
	/** Counts starts and finishes, so results of an earlier run are dropped. */
	private int run;

	/**
	 * @param startNow  poll first after startDelay ms instead of after a whole period
	 * @param startDelay ms before the first poll when startNow is set
	 */
	public synchronized void start(ModelAdapter<T> model, UIAdapter<T> ui, boolean startNow, int startDelay,
			BroadcastManager.BroadcastGroupAdapter groupAdapter) {
		finish();
		timer = new Timer("Polling-" + groupAdapter.getName());
		LogFactory.get().i(PollingController.class, "start polling for " + groupAdapter.getName());
		schedule(run, model, ui, groupAdapter, startNow ? startDelay : model.getPollPeriod());
	}

	public synchronized void finish() {
		run++;
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private synchronized void schedule(final int forRun, final ModelAdapter<T> model, final UIAdapter<T> ui,
			final BroadcastManager.BroadcastGroupAdapter groupAdapter, long delay) {
		if (forRun != run || timer == null) {
			return;
		}
		if (delay < 0) {
			LogFactory.get().i(PollingController.class, "polling stopped, no period for " + groupAdapter.getName());
			return;
		}
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (isStale(forRun, groupAdapter)) {
					return;
				}
				model.loadData(new RunnableWithParams<T>() {
					@Override
					public void run() {
						final T data = getParam();
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								if (isStale(forRun, groupAdapter)) {
									return;
								}
								ui.updateUI(data, new Runnable() {
									@Override
									public void run() {
										long period = model.getPollPeriod();
										schedule(forRun, model, ui, groupAdapter, period > 0 ? period : -1);
									}
								});
							}
						});
					}
				});
			}
		}, delay);
	}

	private boolean isStale(int forRun, BroadcastManager.BroadcastGroupAdapter groupAdapter) {
		synchronized (this) {
			if (forRun != run) {
				return true;
			}
		}
		if (groupAdapter.getContext() instanceof Activity && ((Activity) groupAdapter.getContext()).isFinishing()) {
			finish();
			return true;
		}
		return false;
	}
}
