package com.mirabex.tunekast3.models;

/**
 * A podcast episode: its title and audio URL.
 */
public class Episode {

	private String episodeTitle;
	private String audioUrl;

	public String getEpisodeTitle() {
		return episodeTitle;
	}

	public String getAudioUrl() {
		return audioUrl;
	}
}
