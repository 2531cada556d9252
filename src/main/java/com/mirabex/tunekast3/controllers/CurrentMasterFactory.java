/*
 * Supplies the pages of a view switcher from a CurrentMaster's item list, one page per item. The
 * page count is fixed at construction, and setPageQuantity ignores later changes. createPage
 * inflates an item layout, sizes its image view from the screen width, and loads the item image
 * through AtlasCache; the load callback posts the result to a main-looper handler owned by a
 * HandlerWrapper. checkClick turns the item on the current page into a broadcast that carries that
 * item's link, text and image fields. dispose marks the factory closed and disposes the
 * HandlerWrapper.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Inject;

import java.util.List;

import roboguice.RoboGuice;

public class CurrentMasterFactory extends BaseViewSwitcherFactory implements ClosableEntity
{
	public static final String INTENT_TYPE = "CurrentMasterIntentType";
	
	public static final String INTENT_BREAING_NEWS_DATA = "BREAING_NEWS_DATA";
	
	public static int INTENT_DEFAULT 			= 0;
	public static int INTENT_BREAKING_NEWS 		= 1;
	public static int INTENT_BREAKING_NEWS_FINISH = 2;
	
	@Inject
	private UiCalculations uiCalculations;
	
    @Inject
    private UiManager uiManager;
	
	private int width = 0;
	private AtlasCache currentMasterAtlasCache;
	private List<CurrentMasterItem> currentMasterItems;
	
	private boolean isClosed;
	
	private boolean isBreakingNews;
	private HandlerWrapper handlerWrapper;
	
	public CurrentMasterFactory(Context context, CurrentMaster currentMaster, AtlasCache atlasCache, int width)
	{
		this.context = context;
		currentMasterAtlasCache = atlasCache;
		this.width = width;
		pageQuantity = 0;
		currentMasterItems = currentMaster.getCurrentMasterItems();
		
		isClosed = false;
        handlerWrapper = new HandlerWrapper(context, new Handler(Looper.getMainLooper()), this);
		
		// A null item list leaves pageQuantity at zero.
		if (currentMasterItems != null)
		{
			pageQuantity = currentMasterItems.size();
		}
		
		// Members are injected at the end; this works because the constructor itself does not use
		// uiCalculations, but createPage needs it.
		RoboGuice.injectMembers(context, this);
	}
	
	private CurrentMasterItem getCurrentMasterItem(int pageNumber)
	{
		CurrentMasterItem currentMasterItem = null;
		
		// An out-of-range page gives null, and createPage then shows the empty drawable. For
		// example, page 3 of a three-item list returns null.
		if (currentMasterItems != null && pageNumber >= 0 && pageNumber < currentMasterItems.size())
		{
			currentMasterItem = currentMasterItems.get(pageNumber);
		}
		
		return currentMasterItem;
	}
	
	public void dispose()
	{
        isClosed = true;
        handlerWrapper.dispoce();
	}
	
	@Override
	public View createPage(int pageNumber)
	{
		CurrentMasterItem currentMasterItem = getCurrentMasterItem(pageNumber);
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View result = layoutInflater.inflate(R.layout.curent_master_item, null);
		
		final ImageView imageCurrentView = (ImageView) result.findViewById(R.id.currentMasterImageView);
		
		ViewGroup.LayoutParams imageCurrentViewParams = imageCurrentView.getLayoutParams();
		// The height is set to the screen width, so on a 1080-pixel-wide screen the image is 1080
		// pixels tall.
		imageCurrentViewParams.height = uiCalculations.getScreenWidth();
		imageCurrentView.setLayoutParams(imageCurrentViewParams);
		
		// This single field is overwritten by every createPage call, so it reflects the page
		// created most recently.
		isBreakingNews = false;
		if (currentMasterItem != null)
		{
			isBreakingNews = currentMasterItem.isBreakingNews();
			
			// The cache key is the encoded image URL, and the MD5 and width go with it. The
			// callback and the loader share the wrapper's handler.
			currentMasterAtlasCache.loadOrGetDrawable(currentMasterItem.getCellImageUrl(), 
					MirabexAppUtils.encodeParameter(currentMasterItem.getCellImageUrl()),
					currentMasterItem.getCellImageMd5(), width, null, true, null, 
					new AtlasCache.LoadDrawableCallback() 
					{
						@Override
						public void loaded(Drawable drawable, Object tag)
						{
							
							// Setting the drawable is posted to the main-looper handler so the
							// view is touched on the UI thread. A null drawable shows the cache's
							// empty placeholder.
							handlerWrapper.getHandler().post(new Runnable()
	                        {    
	                            @Override
	                            public void run()
	                            {
	                            	if (drawable == null)
									{
	                            		imageCurrentView.setImageDrawable(currentMasterAtlasCache.getEmptyDrawable());
									}
									else
									{
										imageCurrentView.setImageDrawable(drawable);
									}
	                            }
	                        });
						}
					}, handlerWrapper.getHandler());
		}
		else
		{
			imageCurrentView.setImageDrawable(currentMasterAtlasCache.getEmptyDrawable());
		}
		
		return result;
	}
	
	/**
	 * Ignored, so the count taken from the item list in the constructor stays in force.
	 */
	@Override
	public void setPageQuantity(int pageQuantity)
	{
	}
	
	@Override
	public void checkClick(MotionEvent event)
	{
		// If the current page has no matching item, no broadcast is sent.
		int pageNumber = getCurrentPageNumber();
		CurrentMasterItem currentMasterItem = getCurrentMasterItem(pageNumber);
		
		if (currentMasterItem != null)
		{
			Intent intent = new Intent();
			intent.setAction(MainActivity.ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED);
			intent.putExtra(MainActivity.ATN_TYPE, currentMasterItem.getCellAtmType());
			intent.putExtra(MainActivity.ATN_URL, currentMasterItem.getCellAtmUrl());
			intent.putExtra(MainActivity.LINE_NAME, currentMasterItem.getLine1());
			intent.putExtra(MainActivity.LINE_DESCRIPTION, currentMasterItem.getLine2());
			intent.putExtra(MainActivity.IMG_URL, currentMasterItem.getCellImageUrl());
			intent.putExtra(MainActivity.IMG_MD5, currentMasterItem.getCellImageMd5());
			
			// Delivered to receivers registered for ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED.
			context.sendBroadcast(intent);
		}
	}

	@Override
	public boolean isClosed()
	{
		return isClosed;
	}
}
