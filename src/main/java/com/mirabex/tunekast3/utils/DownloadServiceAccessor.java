package com.mirabex.tunekast3.utils;

import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * Injected by the main screen so the podcast downloader is up (and has reloaded its stored
 * downloads) as soon as the app runs.
 */
@Singleton
public class DownloadServiceAccessor {

	@Inject
	private PodcastDownloader podcastDownloader;
}
