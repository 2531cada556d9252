package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.List;

/**
 * What is on air now: the slider's items, the first one being the current song.
 */
public class CurrentMaster {

	private List<CurrentMasterItem> currentMasterItems = new ArrayList<CurrentMasterItem>();

	/**
	 * Builds a one-item master from stream metadata "Artist - Title": line2 is the title, line3 the
	 * artist. Metadata without " - " is all title. Null for empty metadata.
	 */
	public static CurrentMaster fromMetadata(String metadata) {
		if (metadata == null || metadata.trim().length() == 0) {
			return null;
		}
		String text = metadata.trim();
		int dash = text.indexOf(" - ");
		CurrentMasterItem item = new CurrentMasterItem(dash < 0 ? text : text.substring(dash + 3).trim(), dash < 0 ? "" : text.substring(0, dash).trim());
		CurrentMaster result = new CurrentMaster();
		result.currentMasterItems.add(item);
		return result;
	}

	public List<CurrentMasterItem> getCurrentMasterItems() {
		return currentMasterItems;
	}

	public int getSize() {
		return currentMasterItems == null ? 0 : currentMasterItems.size();
	}

	public CurrentMasterItem getCurrentMasterItem(int index) {
		return currentMasterItems.get(index);
	}
}
