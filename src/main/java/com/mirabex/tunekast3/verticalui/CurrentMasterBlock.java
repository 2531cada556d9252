package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.axhive.cache.atlas.AtlasCache;
import com.google.inject.Inject;

import java.util.ArrayList;

/**
 * The slider block: the main screen's current-master items as pages, one on screen at a time.
 * Pages change by fling and by the controller's auto-scroll timer; a tap goes to the factory.
 */
public class CurrentMasterBlock extends BlockItem {

	@Inject
	private VerticalUiController controller;

	private CurrentMasterFactory factory;
	/**
	 * Every slider view made; the list also builds rows only to measure them, so all of them
	 * show the factory's current page.
	 */
	private final ArrayList<ViewFlipper> flippers = new ArrayList<ViewFlipper>();

	@Override
	public void initialize(Context context) {
		super.initialize(context);
		CurrentMaster currentMaster = ((MainActivity) context).getStartCurrentMaster();
		if (currentMaster != null) {
			factory = new CurrentMasterFactory(context, currentMaster, new AtlasCache(), controller.getCalculations().getScreenWidth());
		}
	}

	@Override
	public boolean isComplete() {
		return factory != null && factory.getPageQuantity() > 0;
	}

	@Override
	public VerticalItemView createView(VerticalViewFactory viewFactory, BlockLine line) {
		VerticalItemView view = viewFactory.create();
		ViewFlipper flipper = new ViewFlipper(context);
		flipper.setInAnimation(context, android.R.anim.fade_in);
		flipper.setOutAnimation(context, android.R.anim.fade_out);
		for (int i = 0; i < factory.getPageQuantity(); i++) {
			flipper.addView(factory.createPage(i));
		}
		flipper.setDisplayedChild(factory.getCurrentPageNumber());
		flippers.add(flipper);
		view.addView(flipper, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		view.initialize();
		view.setSize(controller.getCalculations().getScreenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		return view;
	}

	@Override
	public int getType() {
		return BlockTypes.TYPE_CURRENT_MASTER;
	}

	public void showNextPage() {
		if (factory.getPageQuantity() > 1) {
			showPage(factory.nextPage());
		}
	}

	public void showPreviousPage() {
		if (factory.getPageQuantity() > 1) {
			showPage(factory.previousPage());
		}
	}

	private void showPage(int page) {
		for (ViewFlipper flipper : flippers) {
			flipper.setDisplayedChild(page);
		}
	}

	/**
	 * Whether the event's screen position is on a slider that is on screen.
	 */
	public boolean isOnSlider(MotionEvent event) {
		int[] location = new int[2];
		for (ViewFlipper flipper : flippers) {
			if (flipper.isShown()) {
				flipper.getLocationOnScreen(location);
				Rect bounds = new Rect(location[0], location[1], location[0] + flipper.getWidth(), location[1] + flipper.getHeight());
				if (bounds.contains((int) event.getRawX(), (int) event.getRawY())) {
					return true;
				}
			}
		}
		return false;
	}

	public void checkClick(MotionEvent event) {
		factory.checkClick(event);
	}

	public void dispose() {
		if (factory != null) {
			factory.dispose();
		}
		flippers.clear();
	}
}
