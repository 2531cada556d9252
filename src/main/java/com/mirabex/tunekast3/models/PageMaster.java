package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's page: banner settings and the blocks of the vertical list, in order.
 */
public class PageMaster {

	private String adWidth;
	private String adHeight;
	private int adPoll;
	private String adParamaters;
	private String adSiteId;
	private String adPartnerId;
	private List<PageBlock> blocks = new ArrayList<PageBlock>();

	public String getAdWidth() {
		return adWidth;
	}

	public String getAdHeight() {
		return adHeight;
	}

	/**
	 * Banner poll period in seconds.
	 */
	public int getAdPoll() {
		return adPoll;
	}

	public String getAdParamaters() {
		return adParamaters;
	}

	public String getAdSiteId() {
		return adSiteId;
	}

	public String getAdPartnerId() {
		return adPartnerId;
	}

	public List<PageBlock> getBlocks() {
		return blocks;
	}
}
