/*
 * Holds one slider page as plain fields that have only getters. The two-string constructor is the
 * one CurrentMaster.fromMetadata uses. It sets only line2 (the title) and line3 (the artist), so
 * those items have no image, no click action and no line1, and are never breaking news.
 */
package com.mirabex.tunekast3.models;

/**
 * One slider page: image, texts and the action its click sends (type and URL).
 */
public class CurrentMasterItem {

	private boolean breakingNews;
	private String cellImageUrl;
	private String cellImageMd5;
	private String cellAtmType;
	private String cellAtmUrl;
	private String line1;
	private String line2;
	private String line3;

	CurrentMasterItem() {
	}

	CurrentMasterItem(String line2, String line3) {
		this.line2 = line2;
		this.line3 = line3;
	}

	public boolean isBreakingNews() {
		return breakingNews;
	}

	public String getCellImageUrl() {
		return cellImageUrl;
	}

	public String getCellImageMd5() {
		return cellImageMd5;
	}

	public String getCellAtmType() {
		return cellAtmType;
	}

	public String getCellAtmUrl() {
		return cellAtmUrl;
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
}
