package com.mirabex.tunekast3.models;

import java.io.Serializable;

/**
 * One side-menu entry. The type is the menu type MenuBroadcastReceiver switches on ("Playlist",
 * "Weather", ...); an unknown type opens the URL by its view type ("web", "web1", "web2", "web3").
 */
public class NavigationItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String type;
	private String title;
	private String url;
	private String viewType;
	private String extendedData;

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}

	public String getViewType() {
		return viewType;
	}

	/**
	 * May be null.
	 */
	public Serializable getExtendedData() {
		return extendedData;
	}
}
