package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Supplies the pages of a page-switching view and keeps the index of the page on screen.
 */
public abstract class BaseViewSwitcherFactory
{
	protected Context context;
	protected int pageQuantity;

	private int currentPageNumber = 0;

	public abstract View createPage(int pageNumber);

	/**
	 * Called with a tap on the page on screen.
	 */
	public abstract void checkClick(MotionEvent event);

	public void setPageQuantity(int pageQuantity)
	{
		this.pageQuantity = pageQuantity;
	}

	public int getPageQuantity()
	{
		return pageQuantity;
	}

	public int getCurrentPageNumber()
	{
		return currentPageNumber;
	}

	/**
	 * Moves to the next page, from the last back to the first, and returns the new index.
	 */
	public int nextPage()
	{
		currentPageNumber = pageQuantity > 0 ? (currentPageNumber + 1) % pageQuantity : 0;
		return currentPageNumber;
	}

	/**
	 * Moves to the previous page, from the first to the last, and returns the new index.
	 */
	public int previousPage()
	{
		currentPageNumber = pageQuantity > 0 ? (currentPageNumber - 1 + pageQuantity) % pageQuantity : 0;
		return currentPageNumber;
	}
}
