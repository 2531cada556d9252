package com.mirabex.tunekast3.models;

/**
 * A podcast episode as the downloads know it: id, episode, podcast image and, once downloaded,
 * the local file.
 */
public class DownloadItem {

	private String id;
	private String podcastImgUrl;
	private Episode episode;
	private String filePath;
	private boolean downloadComplete;

	public String getId() {
		return id;
	}

	public Episode getEpisode() {
		return episode;
	}

	public String getPodcastImgUrl() {
		return podcastImgUrl;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean isDownloadComplete() {
		return downloadComplete;
	}

	public void setDownloadComplete(boolean downloadComplete) {
		this.downloadComplete = downloadComplete;
	}
}
