package com.mirabex.tunekast3.models;

/**
 * The ad-sync answer of the station server: {"adSyncId":"<id>"}. An empty or missing id means
 * no ad sync right now.
 */
public class AdSyncData {

	private String adSyncId;

	public String getAdSyncId() {
		return adSyncId;
	}

	/**
	 * The id as the "ak" target parameter: trimmed, null when empty.
	 */
	public String getAdSyncIdParam() {
		String id = adSyncId == null ? "" : adSyncId.trim();
		return id.length() == 0 ? null : id;
	}
}
