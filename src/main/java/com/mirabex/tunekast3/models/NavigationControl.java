package com.mirabex.tunekast3.models;

import java.util.ArrayList;
import java.util.List;

/**
 * The side menu's items, in order.
 */
public class NavigationControl {

	private List<NavigationItem> items = new ArrayList<NavigationItem>();

	public List<NavigationItem> getItems() {
		return items;
	}
}
