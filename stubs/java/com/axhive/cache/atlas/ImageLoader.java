/*
 * Replacement for the axhive image cache library (not available): loads image bytes over HTTP on a
 * worker thread and answers through the caller's executor. With useCache the bytes are kept under
 * the key and reused while the requested md5 matches the one they were loaded with.
 */
package com.axhive.cache.atlas;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ImageLoader
{
	public interface LoadedCallback
	{
		/** result is null when the image could not be loaded. */
		void loaded(ImageLoaderResult result);
	}

	public static class ImageLoaderResult
	{
		private final byte[] rawImage;
		private final String md5;

		ImageLoaderResult(byte[] rawImage, String md5)
		{
			this.rawImage = rawImage;
			this.md5 = md5;
		}

		public byte[] getRawImage()
		{
			return rawImage;
		}
	}

	static final ExecutorService WORKERS = Executors.newFixedThreadPool(3, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "image-loader");
			t.setDaemon(true);
			return t;
		}
	});

	private final Map<String, ImageLoaderResult> cache = new HashMap<String, ImageLoaderResult>();

	public void asyncLoadImage(final String url, final String key, final String md5, final boolean useCache,
			final LoadedCallback callback, final Executor callbackExecutor)
	{
		WORKERS.execute(new Runnable() {
			@Override
			public void run() {
				final ImageLoaderResult result = load(url, key == null ? url : key, md5, useCache);
				callbackExecutor.execute(new Runnable() {
					@Override
					public void run() {
						callback.loaded(result);
					}
				});
			}
		});
	}

	/** Loads on the calling thread; null when the url is empty or the download fails. */
	ImageLoaderResult load(String url, String key, String md5, boolean useCache)
	{
		if (useCache) {
			synchronized (cache) {
				ImageLoaderResult cached = cache.get(key);
				if (cached != null && (md5 == null ? cached.md5 == null : md5.equals(cached.md5))) {
					return cached;
				}
			}
		}
		byte[] data = download(url);
		if (data == null) {
			return null;
		}
		ImageLoaderResult result = new ImageLoaderResult(data, md5);
		if (useCache) {
			synchronized (cache) {
				cache.put(key, result);
			}
		}
		return result;
	}

	private static byte[] download(String url)
	{
		if (url == null || url.length() == 0) {
			return null;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			android.util.Log.i("ImageLoader", "cannot load " + url + ": " + e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
