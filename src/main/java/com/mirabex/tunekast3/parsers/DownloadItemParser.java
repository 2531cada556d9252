package com.mirabex.tunekast3.parsers;

import com.mirabex.tunekast3.models.DownloadItem;

public class DownloadItemParser {

	/**
	 * Null when the JSON is empty or bad.
	 */
	public DownloadItem parse(String json) {
		return ModelParser.parse(json, DownloadItem.class);
	}
}
