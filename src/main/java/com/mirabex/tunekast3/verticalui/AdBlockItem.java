package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdCellItem;
import com.mirabex.tunekast3.utils.ads.AdMarvelFactory;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.Timer;
import java.util.TimerTask;

/**
 * An ad cell block: a banner row that loads its ad when it is first shown and then again every
 * page-master poll period while the screen is in front. An ad-sync reload restarts the period.
 */
public class AdBlockItem extends BlockItem implements VerticalUiController.ActivityListener {

	@Inject
	private VerticalUiController controller;
	@Inject
	private AdMarvelFactory adMarvelFactory;
	@Inject
	private AdSyncController adSyncController;

	private final AdCellItem adCellItem;
	private VerticalViewAdCell cell;
	private Timer poolingTimer;
	private boolean resumed;

	public AdBlockItem(AdCellItem adCellItem) {
		this.adCellItem = adCellItem;
	}

	@Override
	public void initialize(Context context) {
		super.initialize(context);
		controller.registerActivityListener(this);
	}

	@Override
	public boolean isComplete() {
		return adCellItem != null;
	}

	/**
	 * The cell is only inflated here; the list also builds rows just to measure them, so a cell
	 * is initialized and loads its ad once it is on screen (see setupView).
	 */
	@Override
	public VerticalItemView createView(VerticalViewFactory factory, BlockLine line) {
		VerticalViewAdCell view = (VerticalViewAdCell) factory.inflate(R.layout.vertical_ad_cell);
		view.setAdMarvelFactory(adMarvelFactory);
		view.setAdSyncController(adSyncController);
		view.setSize(controller.getCalculations().getScreenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
		view.setOnAdLoaded(new RunnableWithParams<VerticalViewAdCell>() {
			@Override
			public void run() {
				VerticalViewAdCell loadedCell = getParam();
				loadedCell.getAdLoadingImage().setVisibility(loadedCell.isAdLoaded() ? View.GONE : View.VISIBLE);
				ViewGroup.LayoutParams params = loadedCell.getLayoutParams();
				if (params != null) {
					params.height = loadedCell.getViewHeight();
					loadedCell.setLayoutParams(params);
				}
			}
		});
		return view;
	}

	/**
	 * A cell that is new or showed another cell item loads this block's ad once the list has
	 * put it on screen.
	 */
	@Override
	public void setupView(BlockLine line, VerticalItemView view) {
		super.setupView(line, view);
		final VerticalViewAdCell adCell = (VerticalViewAdCell) view;
		// A banner parked in the hidden layout while the row was off the list comes back to the row.
		View banner = adCell.getAdMarvelView();
		if (banner != null && banner.getParent() == controller.getAdMarvelHidedLayout()) {
			controller.getAdMarvelHidedLayout().removeView(banner);
			((ViewGroup) adCell.getAdLoadingImage().getParent()).addView(banner);
		}
		if (adCell.getAdCellItem() != adCellItem || adCell.isViewJsutCreated()) {
			adCell.setAdCellItem(adCellItem);
			controller.getHandler().post(new Runnable() {
				@Override
				public void run() {
					if (isShownFor(adCell)) {
						if (adCell.getAdMarvelView() == null) {
							adCell.initialize();
							controller.registerActivityListener(adCell);
						}
						cell = adCell;
						adCell.requestAd(controller.getMainActivity(), false, "cell shown");
						adCell.setViewJsutCreated(false);
						resetAdPooling();
					}
				}
			});
		}
	}

	/**
	 * Whether the cell is on screen and still shows this block's ad.
	 */
	private boolean isShownFor(VerticalViewAdCell adCell) {
		return adCell.getWindowToken() != null && adCell.data != null && adCell.data.getBlock() == this
				&& adCell.getAdCellItem() == adCellItem;
	}

	@Override
	public int getType() {
		return BlockTypes.TYPE_AD;
	}

	/**
	 * Starts the poll period over: the next timed reload comes one whole period from now. Only
	 * while the main screen is in front.
	 */
	public synchronized void resetAdPooling() {
		stopAdPooling();
		long period = controller.getAdPollTime() * 1000L;
		if (resumed && period > 0 && cell != null) {
			poolingTimer = new Timer("AdCellPooling");
			poolingTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					controller.getHandler().post(new Runnable() {
						@Override
						public void run() {
							reloadIfShown();
						}
					});
				}
			}, period, period);
		}
	}

	synchronized void stopAdPooling() {
		if (poolingTimer != null) {
			poolingTimer.cancel();
			poolingTimer = null;
		}
	}

	private void reloadIfShown() {
		if (cell != null && isShownFor(cell)) {
			cell.requestAd(controller.getMainActivity(), false, "pooling");
		}
	}

	@Override
	public void onResume(Activity activity) {
		resumed = true;
		resetAdPooling();
	}

	@Override
	public void onPause(Activity activity) {
		resumed = false;
		stopAdPooling();
	}
}
