package com.mirabex.tunekast3.models;

/**
 * An ad cell of the main list: banner target parameters ("key=value&..."), partner and site ids.
 */
public class AdCellItem {

	private String adDisplayParameters;
	private String adDisplayPartnerId;
	private String adDisplaySiteId;

	public String getAdDisplayParameters() {
		return adDisplayParameters;
	}

	public String getAdDisplayPartnerId() {
		return adDisplayPartnerId;
	}

	public String getAdDisplaySiteId() {
		return adDisplaySiteId;
	}
}
