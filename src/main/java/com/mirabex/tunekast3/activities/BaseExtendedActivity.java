package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.axhive.logging.LogFactory;

/**
 * Activity group with its own layout that can show one child activity embedded in a container of
 * that layout (getContentViewId). Back closes the embedded child first.
 */
public abstract class BaseExtendedActivity extends BaseActivityGroup
{
	private String	singleActivityId;
	private View	singleActivityView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// RoboActivityGroup injects the @InjectView fields when the content changes, and that
		// needs the injector set up by super.onCreate, so the layout is set here, before the
		// subclasses' own onCreate code uses the views.
		setContentView(getExtendedActivityLayoutId());
	}

	/**
	 * Id of the container that receives the embedded child's window.
	 */
	protected abstract int getContentViewId();

	/**
	 * Layout params matching the type of the getContentViewId container.
	 */
	protected abstract ViewGroup.LayoutParams getContentViewLayoutParams();

	protected abstract int getExtendedActivityLayoutId();

	/**
	 * Starts the intent as a child activity under the given id and shows its window in the
	 * getContentViewId container. A child shown before is closed first.
	 */
	public void launchSingleActivity(String id, Intent intent)
	{
		closeSingleActivity();
		ViewGroup container = (ViewGroup) findViewById(getContentViewId());
		Window window = getLocalActivityManager().startActivity(id, intent);
		if (container == null || window == null)
		{
			LogFactory.get().e(BaseExtendedActivity.class, "can`t show activity " + id + " in " + getClass().getSimpleName());
			getLocalActivityManager().destroyActivity(id, true);
			return;
		}
		singleActivityId = id;
		singleActivityView = window.getDecorView();
		container.addView(singleActivityView, getContentViewLayoutParams());
		container.setVisibility(View.VISIBLE);
		singleActivityView.requestFocus();
	}

	/**
	 * Called on Back key-down: closes an embedded child and returns false (the key is used up),
	 * otherwise returns true.
	 */
	protected boolean onExiting()
	{
		if (singleActivityId == null)
		{
			return true;
		}
		closeSingleActivity();
		return false;
	}

	private void closeSingleActivity()
	{
		if (singleActivityId != null)
		{
			ViewGroup container = (ViewGroup) findViewById(getContentViewId());
			if (container != null)
			{
				container.removeView(singleActivityView);
			}
			getLocalActivityManager().destroyActivity(singleActivityId, true);
			singleActivityId = null;
			singleActivityView = null;
		}
	}

	/**
	 * Makes the whole area of bigView forward its touches to smallView.
	 */
	protected static void expandTouchArea(View bigView, View smallView)
	{
		BaseActivity.expandTouchArea(bigView, smallView);
	}
}
