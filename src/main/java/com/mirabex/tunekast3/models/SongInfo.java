/*
 * A song's details kept as plain fields with getters. url is the only field that can be changed
 * afterwards, through setUrl. The album's song titles are read one at a time by index, with
 * getSize as the bound.
 */
package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Details of a song: texts, cover, sample and buy links and the album's songs.
 */
public class SongInfo {

	private String url;
	private String audioUrl;
	private String videoUrl;
	private String mercSongUrl;
	private String coverArt;
	private String line1;
	private String line2;
	private String line3;
	private String line4;
	private String line5;
	private String line6;
	private String line7;
	private List<String> songs = new ArrayList<String>();

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getAudioUrl() {
		return audioUrl;
	}

	public String getVideoUrl() {
		return videoUrl;
	}

	public String getMercSongUrl() {
		return mercSongUrl;
	}

	public String getCoverArt() {
		return coverArt;
	}

	public String getLine1() {
		return line1;
	}

	public String getLine2() {
		return line2;
	}

	public String getLine3() {
		return line3;
	}

	public String getLine4() {
		return line4;
	}

	public String getLine5() {
		return line5;
	}

	public String getLine6() {
		return line6;
	}

	public String getLine7() {
		return line7;
	}

	/**
	 * Returns 0 when the list is null, so a caller can loop from 0 to getSize()-1 without its own
	 * null check.
	 */
	public int getSize() {
		return songs == null ? 0 : songs.size();
	}

	/**
	 * index must lie between 0 and getSize()-1; outside that range List.get throws
	 * IndexOutOfBoundsException.
	 */
	public String getSong(int index) {
		return songs.get(index);
	}
}
