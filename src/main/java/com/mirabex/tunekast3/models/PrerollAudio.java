package com.mirabex.tunekast3.models;

/**
 * A preroll clip to play before the requested audio.
 */
public class PrerollAudio {

	private String audioUrl;

	public String getAudioUrl() {
		return audioUrl;
	}
}
