/*
 * Replacement for the axhive image cache library (not available): loads images over HTTP on a
 * worker thread, decodes them (scaled to the given width), keeps them in a small memory cache by
 * key (or url) and md5, and answers the callback on the given handler. cancelAll() drops the loads
 * in flight (they answer nothing) and holds new ones until activate().
 */
package com.axhive.cache.atlas;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AtlasCache
{
	public interface LoadDrawableCallback
	{
		/** drawable is null when the image could not be loaded. */
		void loaded(Drawable drawable, Object tag);
	}

	private static final int MAX_ENTRIES = 32;

	private final ImageLoader loader = new ImageLoader();
	private final ImageDecoder decoder = new ImageDecoder();
	private final Drawable emptyDrawable = new ColorDrawable(Color.TRANSPARENT);
	private final Map<String, Object[]> cache = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
			return size() > MAX_ENTRIES;
		}
	};
	private final List<Runnable> waiting = new ArrayList<Runnable>();
	private boolean active = true;
	private int generation;

	/**
	 * Answers a cached drawable at once (and returns it); otherwise loads the image and answers later,
	 * keeping the result in the cache when useCache is set.
	 */
	public Drawable loadOrGetDrawable(final String url, String cacheKey, final String md5, final Integer width,
			final Integer height, final boolean useCache, final Object tag, final LoadDrawableCallback callback,
			final Handler handler)
	{
		final String key = (cacheKey != null ? cacheKey : url) + "|" + width + "x" + height;
		synchronized (this) {
			Object[] entry = cache.get(key);
			if (entry != null && (md5 == null ? entry[1] == null : md5.equals(entry[1]))) {
				Drawable drawable = toDrawable((Bitmap) entry[0]);
				answer(handler, callback, drawable, tag, generation);
				return drawable;
			}
		}
		Runnable start = new Runnable() {
			@Override
			public void run() {
				final int startedIn;
				synchronized (AtlasCache.this) {
					startedIn = generation;
				}
				ImageLoader.WORKERS.execute(new Runnable() {
					@Override
					public void run() {
						ImageLoader.ImageLoaderResult result = loader.load(url, key, md5, false);
						Bitmap bitmap = result == null ? null : decoder.decode(result.getRawImage(), width, height);
						synchronized (AtlasCache.this) {
							if (bitmap != null && useCache) {
								cache.put(key, new Object[] { bitmap, md5 });
							}
							answer(handler, callback, toDrawable(bitmap), tag, startedIn);
						}
					}
				});
			}
		};
		synchronized (this) {
			if (active) {
				start.run();
			} else {
				waiting.add(start);
			}
		}
		return null;
	}

	private static Drawable toDrawable(Bitmap bitmap)
	{
		return bitmap == null ? null : new BitmapDrawable(Resources.getSystem(), bitmap);
	}

	private void answer(Handler handler, final LoadDrawableCallback callback, final Drawable drawable, final Object tag,
			final int startedIn)
	{
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (AtlasCache.this) {
					if (startedIn != generation) {
						return;
					}
				}
				callback.loaded(drawable, tag);
			}
		});
	}

	public synchronized void activate()
	{
		active = true;
		for (Runnable start : waiting) {
			start.run();
		}
		waiting.clear();
	}

	public synchronized void cancelAll()
	{
		active = false;
		generation++;
		waiting.clear();
	}

	public Drawable getEmptyDrawable()
	{
		return emptyDrawable;
	}
}
