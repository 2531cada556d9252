package com.mirabex.tunekast3.models;

/**
 * A block of the main list: "current_master" (the slider) or "ad" (an ad cell).
 */
public class PageBlock {

	private String type;
	private AdCellItem adCell;

	public String getType() {
		return type;
	}

	public AdCellItem getAdCell() {
		return adCell;
	}
}
