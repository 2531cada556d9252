/*
 * Keeps an ordered list of download items, guarded by the instance lock. The list is loaded from
 * StorageDAO on a background thread and written back after each change made by download, cancel or
 * fetch. download and cancel edit the list and then call startNext. Once loading has finished and
 * nothing is running, startNext marks the first unfinished item as current and runs fetch for it
 * on a new daemon thread. That thread calls startNext again after fetch returns, so downloads
 * chain one after another. Status and progress events are posted to a main-thread handler.
 */
package com.mirabex.tunekast3.utils;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.mirabex.tunekast3.models.DownloadItem;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Downloads podcast episodes' audio into the app's files, one at a time in the order asked. The
 * list of downloads survives restarts (StorageDAO). Listeners are called on the main thread.
 */
@Singleton
public class PodcastDownloader {

	/**
	 * Called for the item it was registered for, after each buffer is written: progress is bytes
	 * so far over the content length, or 0 when the length is unknown, and readedBytes is the
	 * running total.
	 */
	public interface ProgressListener {
		void onProgress(DownloadItem item, float progress);

		void onUpdated(DownloadItem item, int readedBytes);
	}

	public interface StatusListener {
		void onReady();

		void onItemError(DownloadItem item, Object error);

		void onItemComplete(DownloadItem item);

		void onItemCanceled(DownloadItem item);

		void onItemAdded(DownloadItem item);
	}

	/**
	 * state: 0 not downloaded, 1 loading (progress 0..1), 2 downloaded in this run, 3 queued,
	 * 4 downloaded earlier.
	 */
	public static class DownloadStatus {
		public int state;
		public float progress;
	}

	/** What StorageDAO keeps. */
	private static class Downloads {
		private List<DownloadItem> items = new ArrayList<DownloadItem>();
	}

	/**
	 * Event codes for notifyStatus; ERROR is handled by its default branch.
	 */
	private static final int READY = 0, ADDED = 1, COMPLETE = 2, CANCELED = 3, ERROR = 4;

	private final StorageDAO storageDAO;
	private final File folder;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<StatusListener> statusListeners = new CopyOnWriteArrayList<StatusListener>();
	/**
	 * Keyed by key(id), so registration ignores case as findItemInDownloads does; each list is
	 * copy-on-write so the main thread can iterate it while listeners come and go.
	 */
	private final Map<String, List<ProgressListener>> progressListeners = new HashMap<String, List<ProgressListener>>();
	/**
	 * Both finished and pending items, in the order they were added; firstQueued relies on this
	 * order.
	 */
	private final List<DownloadItem> items = new ArrayList<DownloadItem>();
	/**
	 * Lower-cased ids finished by fetch in this process only; it is not saved, which is what
	 * separates state 2 from state 4.
	 */
	private final Set<String> completedNow = new HashSet<String>();
	/**
	 * Non-null only between startNext choosing an item and fetch finishing it, so at most one
	 * download runs.
	 */
	private DownloadItem current;
	private float currentProgress;
	/**
	 * Set by cancel for the running item, polled by fetch after each read, cleared by startNext
	 * before the next one.
	 */
	private boolean cancelCurrent;
	/**
	 * Until load sets this, startNext returns at once, so download calls made earlier only queue
	 * their items.
	 */
	private boolean ready;

	@Inject
	public PodcastDownloader(StorageDAO storageDAO, Application application) {
		this.storageDAO = storageDAO;
		folder = new File(application.getFilesDir(), "podcasts");
		// Reading and parsing the stored list is kept off the caller's thread.
		background(new Runnable() {
			@Override
			public void run() {
				load();
			}
		});
	}

	/**
	 * True once the stored downloads are loaded.
	 */
	public synchronized boolean isReady() {
		return ready;
	}

	/**
	 * The tracked item with the id (ignoring case) in any state, or null.
	 */
	public synchronized DownloadItem findItemInDownloads(String id) {
		// An item with a null id never matches, and a null id argument matches nothing because
		// equalsIgnoreCase(null) is false.
		for (DownloadItem item : items) {
			if (item.getId() != null && item.getId().equalsIgnoreCase(id)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * A copy, so callers can iterate while the download thread changes the list.
	 */
	public synchronized List<DownloadItem> getDownloads() {
		return new ArrayList<DownloadItem>(items);
	}

	/**
	 * Everything is read under one lock, so state and progress come from the same moment.
	 */
	public synchronized DownloadStatus getItemStatus(String id) {
		DownloadStatus status = new DownloadStatus();
		DownloadItem item = findItemInDownloads(id);
		if (item == null) {
			status.state = 0;
		} else if (item == current) {
			status.state = 1;
			status.progress = currentProgress;
		} else if (item.isDownloadComplete()) {
			// An item restored by load was not finished in this run and reports 4; one finished by
			// fetch since start reports 2.
			status.state = completedNow.contains(key(id)) ? 2 : 4;
		} else {
			status.state = 3;
		}
		return status;
	}

	/**
	 * Queues the item unless it is tracked already.
	 */
	public void download(DownloadItem item) {
		synchronized (this) {
			// Failed and canceled items are removed from the list, so they can be queued again.
			if (findItemInDownloads(item.getId()) != null) {
				return;
			}
			// Clearing the flag makes firstQueued treat the item as pending even if it arrives
			// marked complete.
			item.setDownloadComplete(false);
			items.add(item);
		}
		// Saving and notifying happen outside the lock.
		save();
		notifyStatus(ADDED, item, null);
		startNext();
	}

	/**
	 * Stops or unqueues the item's download, or deletes its downloaded file.
	 */
	public void cancel(DownloadItem item) {
		DownloadItem tracked;
		synchronized (this) {
			tracked = findItemInDownloads(item.getId());
			if (tracked == null) {
				return;
			}
			// The running item stays in the list; fetch sees the flag after its next read, deletes
			// the partial file, removes the item, saves and sends CANCELED.
			if (tracked == current) {
				cancelCurrent = true;
				return;
			}
			items.remove(tracked);
		}
		// Only a finished item has a file to delete; a queued one is just dropped.
		if (tracked.isDownloadComplete()) {
			new File(tracked.getFilePath()).delete();
			tracked.setDownloadComplete(false);
		}
		save();
		notifyStatus(CANCELED, tracked, null);
	}

	/**
	 * The list is copy-on-write, so no lock is taken here.
	 */
	public void registerStatusListener(StatusListener listener) {
		statusListeners.add(listener);
	}

	public void unregisterStatusListener(StatusListener listener) {
		statusListeners.remove(listener);
	}

	/**
	 * Listeners may be registered before the item is tracked; they are found by id when progress
	 * is sent.
	 */
	public synchronized void registerProgressListeer(String id, ProgressListener listener) {
		List<ProgressListener> list = progressListeners.get(key(id));
		if (list == null) {
			list = new CopyOnWriteArrayList<ProgressListener>();
			progressListeners.put(key(id), list);
		}
		list.add(listener);
	}

	public synchronized void unregisterProgressListener(String id, ProgressListener listener) {
		List<ProgressListener> list = progressListeners.get(key(id));
		if (list != null) {
			list.remove(listener);
		}
	}

	private void load() {
		Downloads stored = storageDAO.restoreData(Downloads.class);
		synchronized (this) {
			for (DownloadItem item : stored.items) {
				// A finished download whose file is gone is dropped; an unfinished one is queued again.
				boolean lost = item.isDownloadComplete() && (item.getFilePath() == null || !new File(item.getFilePath()).exists());
				// Items already added by download before loading ended win over stored ones with
				// the same id.
				if (!lost && findItemInDownloads(item.getId()) == null) {
					items.add(item);
				}
			}
			ready = true;
		}
		notifyStatus(READY, null, null);
		// Starts the first pending item, including ones queued before loading ended.
		startNext();
	}

	private void startNext() {
		final DownloadItem next;
		synchronized (this) {
			// The check and the claim of current share one lock, so two callers cannot start two
			// downloads.
			if (!ready || current != null) {
				return;
			}
			next = firstQueued();
			if (next == null) {
				return;
			}
			current = next;
			currentProgress = 0;
			cancelCurrent = false;
		}
		// fetch clears current on both success and failure, so the startNext after it can always
		// pick the next item.
		background(new Runnable() {
			@Override
			public void run() {
				fetch(next);
				startNext();
			}
		});
	}

	/**
	 * Callers hold the lock.
	 */
	private DownloadItem firstQueued() {
		for (DownloadItem item : items) {
			if (!item.isDownloadComplete()) {
				return item;
			}
		}
		return null;
	}

	private void fetch(final DownloadItem item) {
		// Characters outside A-Za-z0-9._- become underscores, e.g. id "ep 1/2" gives
		// "ep_1_2.audio".
		File file = new File(folder, item.getId().replaceAll("[^A-Za-z0-9._-]", "_") + ".audio");
		try {
			folder.mkdirs();
			HttpURLConnection connection = (HttpURLConnection) new URL(item.getEpisode().getAudioUrl()).openConnection();
			connection.setConnectTimeout(20000);
			connection.setReadTimeout(20000);
			// -1 when the server sends no length; progress is then reported as 0.
			int length = connection.getContentLength();
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[16384];
				int total = 0;
				for (int n; (n = in.read(buffer)) > 0;) {
					// Cancel takes effect only between reads, so it can wait up to one read
					// timeout.
					synchronized (this) {
						if (cancelCurrent) {
							// Thrown to reach the same cleanup as a failure; the catch reads
							// cancelCurrent to report CANCELED rather than ERROR.
							throw new InterruptedException("canceled");
						}
					}
					out.write(buffer, 0, n);
					total += n;
					// Example: 8,000,000 of 16,000,000 bytes gives progress 0.5.
					notifyProgress(item, length > 0 ? (float) total / length : 0f, total);
				}
			} finally {
				out.close();
				in.close();
				connection.disconnect();
			}
			// Path, flag and current change under one lock, so getItemStatus never sees an item
			// both complete and loading.
			synchronized (this) {
				item.setFilePath(file.getAbsolutePath());
				item.setDownloadComplete(true);
				completedNow.add(key(item.getId()));
				current = null;
			}
			save();
			notifyStatus(COMPLETE, item, null);
		} catch (Exception e) {
			// The partial file is deleted and the item dropped, so it is not retried unless
			// download is called again.
			file.delete();
			boolean canceled;
			synchronized (this) {
				canceled = cancelCurrent;
				items.remove(item);
				current = null;
			}
			LogFactory.get().e(PodcastDownloader.class, "Download of " + item.getId() + (canceled ? " canceled" : " failed"), e);
			save();
			notifyStatus(canceled ? CANCELED : ERROR, item, e);
		}
	}

	/**
	 * The list is copied under the lock and written outside it.
	 */
	private void save() {
		Downloads downloads = new Downloads();
		synchronized (this) {
			downloads.items.addAll(items);
		}
		storageDAO.backupData(Downloads.class, downloads);
	}

	private void notifyProgress(final DownloadItem item, final float progress, final int bytes) {
		final List<ProgressListener> listeners;
		synchronized (this) {
			// Stored even when no listener is registered, so getItemStatus can report it.
			currentProgress = progress;
			listeners = progressListeners.get(key(item.getId()));
		}
		if (listeners != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					for (ProgressListener listener : listeners) {
						listener.onProgress(item, progress);
						listener.onUpdated(item, bytes);
					}
				}
			});
		}
	}

	private void notifyStatus(final int event, final DownloadItem item, final Object error) {
		// Each event is one posted task; it calls the listeners registered when the task runs, not
		// when it was posted.
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (StatusListener listener : statusListeners) {
					switch (event) {
					case READY:
						listener.onReady();
						break;
					case ADDED:
						listener.onItemAdded(item);
						break;
					case COMPLETE:
						listener.onItemComplete(item);
						break;
					case CANCELED:
						listener.onItemCanceled(item);
						break;
					default:
						listener.onItemError(item, error);
					}
				}
			}
		});
	}

	private static String key(String id) {
		// A null id maps to the empty key.
		return id == null ? "" : id.toLowerCase();
	}

	private static void background(Runnable task) {
		Thread thread = new Thread(task, "PodcastDownloader");
		// Daemon threads do not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}
}
