package com.mirabex.tunekast3.utils;

/**
 * A screen told when the application goes to the background and when it comes back.
 */
public interface Collapsible
{
	void onGoBackground();

	void onGoForaground();
}
