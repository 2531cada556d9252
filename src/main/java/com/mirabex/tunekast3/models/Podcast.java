package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.List;

/**
 * A podcast's episodes, in order, each as the downloads know it.
 */
public class Podcast {

	private List<DownloadItem> items = new ArrayList<DownloadItem>();

	public List<DownloadItem> getItems() {
		return items;
	}
}
