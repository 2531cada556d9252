/*
 * Rebuilds the main screen's block list when initialize runs for step 1 with the builder that
 * configure stored, after disposing the previous list. Resume and pause fan out to registered
 * listeners, the adapter and the slider's auto-scroll timer. checkUpPressedAction records where
 * each press began, and the gesture listener reads that record before letting a fling page the
 * slider. Timer ticks are posted to the handler so pages change on its thread.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.ObjectManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.models.PageBlock;
import com.mirabex.tunekast3.models.PageMaster;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.ads.AdMarvelRequestController;
import com.mirabex.tunekast3.utils.ads.AdSyncController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The main screen's vertical list: its blocks come from the page master ("current_master" is the
 * slider, "ad" an ad cell), plus the testing block when debugging is on. Set up in init step 1
 * from the main screen's builder. It pages the slider on a timer and by fling, and hands taps on
 * the slider to its factory.
 */
@Singleton
public class VerticalUiController implements ObjectManager.ManagedObject {

	/**
	 * Told when the main screen pauses and resumes.
	 */
	public interface ActivityListener {
		void onResume(Activity activity);

		void onPause(Activity activity);
	}

	/**
	 * Milliseconds between automatic slider pages, and the wait before the first one after each
	 * restart of the timer.
	 */
	private static final long AUTO_SCROLL_PERIOD = 7000;

	@Inject
	private UiCalculations uiCalculations;
	@Inject
	private AdSyncController adSyncController;
	@Inject
	private AdMarvelRequestController adMarvelRequestController;
	@Inject
	private TestingHelper testingHelper;

	/**
	 * Set by configure and taken by the next initialize, so one builder serves at most one
	 * initialize call.
	 */
	private ObjectManagerHelper.Builder builder;
	private boolean initialized;

	private MainActivity mainActivity;
	private ListView listView;
	private ViewGroup adMarvelHidedLayout;
	private HandlerWrapper handlerWrapper;
	private PageMaster pageMaster;

	private final ArrayList<BlockLine> lines = new ArrayList<BlockLine>();
	/**
	 * Guarded by its own lock; callbacks run over copies, so a listener may register while being
	 * called.
	 */
	private final ArrayList<ActivityListener> listeners = new ArrayList<ActivityListener>();
	private VerticalViewAdapter adapter;
	/**
	 * The first complete slider added; later sliders still get rows, but neither the timer nor
	 * flings page them.
	 */
	private CurrentMasterBlock currentMasterBlock;
	private Timer autoScrollTimer;

	private int touchSlop;
	/**
	 * Set only on ACTION_DOWN and read by the fling listener, so a fling counts for the slider
	 * only if the press began on a shown slider.
	 */
	private boolean downOnSlider;
	private boolean tapOnSlider;
	private float downX;
	private float downY;

	private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
		/**
		 * A mostly horizontal fling that started on the slider changes its page.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			CurrentMasterBlock slider = currentMasterBlock;
			// Rejects flings without a slider, flings that started off it, and flings at least as
			// vertical as horizontal; velocityX -900 with velocityY 300 passes and shows the next
			// page.
			if (slider == null || !downOnSlider || Math.abs(velocityX) <= Math.abs(velocityY)) {
				return false;
			}
			if (velocityX < 0) {
				slider.showNextPage();
			} else {
				slider.showPreviousPage();
			}
			startAutoScrollTimer();
			return true;
		}
	};

	@Override
	public void configure(Context context, Object params) {
		// Any other parameter leaves builder null, so the next initialize returns without
		// building.
		builder = params instanceof ObjectManagerHelper.Builder ? (ObjectManagerHelper.Builder) params : null;
	}

	/**
	 * Step 1 (the main screen) builds the list again; other steps leave it alone.
	 */
	@Override
	public void initialize(Context context, int initContext) {
		// The builder is cleared before the checks, so even a call that returns early uses it up.
		ObjectManagerHelper.Builder params = builder;
		builder = null;
		if (initContext != 1 || params == null || params.getListView() == null || !(context instanceof MainActivity)) {
			return;
		}
		// Clears the previous lines, listeners and timers; without it a second step 1 would append
		// to the old lines.
		dispose();
		mainActivity = (MainActivity) context;
		listView = params.getListView();
		adMarvelHidedLayout = params.getAdMarvelHidedLayout();
		handlerWrapper = params.getHandlerWrapper();
		pageMaster = params.getPageMaster();
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		if (pageMaster != null && pageMaster.getBlocks() != null) {
			for (PageBlock pageBlock : pageMaster.getBlocks()) {
				if ("current_master".equals(pageBlock.getType())) {
					addBlock(new CurrentMasterBlock());
				} else if ("ad".equals(pageBlock.getType())) {
					addBlock(new AdBlockItem(pageBlock.getAdCell()));
				}
			}
		}
		if (testingHelper.isEnabled(TestingHelper.FEATURE_DEBUG)) {
			addBlock(new TestingBlock());
		}
		LogFactory.get().i(VerticalUiController.class, "vertical list: " + lines.size() + " blocks");

		// A line that is always complete and shows an empty factory row; the adapter gets it along
		// with the real lines.
		BlockLine errorLine = new BlockLine(new BlockItem() {
			@Override
			public boolean isComplete() {
				return true;
			}

			@Override
			public VerticalItemView createView(VerticalViewFactory factory, BlockLine line) {
				return factory.create();
			}

			@Override
			public int getType() {
				return BlockTypes.TYPE_EMPTY;
			}
		});
		adapter = new VerticalViewAdapter(mainActivity, android.R.layout.simple_list_item_1, lines,
				new VerticalViewFactory(mainActivity), errorLine, listView);
		listView.setAdapter(adapter);
		initialized = true;
	}

	private void addBlock(BlockItem block) {
		// Initialize must come first because isComplete depends on it: a slider has no factory
		// until initialize finds a start current master.
		block.initialize(mainActivity);
		if (block.isComplete()) {
			lines.add(new BlockLine(block));
			if (currentMasterBlock == null && block instanceof CurrentMasterBlock) {
				currentMasterBlock = (CurrentMasterBlock) block;
			}
		} else if (block instanceof CurrentMasterBlock) {
			((CurrentMasterBlock) block).dispose();
		}
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public void dispose() {
		cancelAutoScrollTimer();
		if (adapter != null) {
			adapter.pause();
			adapter = null;
		}
		// Ad polling must stop while lines still lists the ad blocks; once lines is cleared their
		// timers could no longer be reached.
		for (BlockLine line : lines) {
			if (line.getBlock() instanceof AdBlockItem) {
				((AdBlockItem) line.getBlock()).stopAdPooling();
			}
		}
		if (currentMasterBlock != null) {
			currentMasterBlock.dispose();
			currentMasterBlock = null;
		}
		// Dropping listeners keeps blocks and cells of the old list from hearing the next screen's
		// resume and pause.
		synchronized (listeners) {
			listeners.clear();
		}
		lines.clear();
		mainActivity = null;
		listView = null;
		adMarvelHidedLayout = null;
		handlerWrapper = null;
		pageMaster = null;
		initialized = false;
	}

	@Override
	public int getName() {
		return 3;
	}

	public void registerActivityListener(ActivityListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void onResumeActivity(Activity activity) {
		for (ActivityListener listener : copyListeners()) {
			listener.onResume(activity);
		}
		if (adapter != null) {
			adapter.resume();
		}
		startAutoScrollTimer();
	}

	public void onPauseActivity(Activity activity) {
		for (ActivityListener listener : copyListeners()) {
			listener.onPause(activity);
		}
		if (adapter != null) {
			adapter.pause();
		}
		cancelAutoScrollTimer();
	}

	private ArrayList<ActivityListener> copyListeners() {
		synchronized (listeners) {
			return new ArrayList<ActivityListener>(listeners);
		}
	}

	/**
	 * Shows the slider's next page every AUTO_SCROLL_PERIOD ms, counted from now.
	 */
	public synchronized void startAutoScrollTimer() {
		cancelAutoScrollTimer();
		// Held locally so ticks keep using this call's slider and handler after dispose nulls the
		// fields, until the timer is cancelled.
		final CurrentMasterBlock slider = currentMasterBlock;
		final HandlerWrapper handler = handlerWrapper;
		if (slider == null || handler == null) {
			return;
		}
		autoScrollTimer = new Timer("VerticalAutoScroll");
		autoScrollTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Ticks run on the timer's thread, so the page change is posted to the handler to
				// reach the views there.
				handler.post(new Runnable() {
					@Override
					public void run() {
						slider.showNextPage();
					}
				});
			}
		}, AUTO_SCROLL_PERIOD, AUTO_SCROLL_PERIOD);
	}

	public synchronized void cancelAutoScrollTimer() {
		if (autoScrollTimer != null) {
			autoScrollTimer.cancel();
			autoScrollTimer = null;
		}
	}

	/**
	 * Follows a touch that started on the slider; when it ends without moving, the tap goes to
	 * the slider's factory and the list gets a cancel instead. Returns true for such a tap.
	 */
	public boolean checkUpPressedAction(MotionEvent event) {
		CurrentMasterBlock slider = currentMasterBlock;
		if (slider == null) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downOnSlider = slider.isOnSlider(event);
				tapOnSlider = downOnSlider;
				downX = event.getRawX();
				downY = event.getRawY();
				break;
			case MotionEvent.ACTION_MOVE:
				// With a touch slop of 8 px, a drift of 9 px on either axis ends the tap, while 8
				// px does not.
				if (Math.abs(event.getRawX() - downX) > touchSlop || Math.abs(event.getRawY() - downY) > touchSlop) {
					tapOnSlider = false;
				}
				break;
			case MotionEvent.ACTION_UP:
				if (tapOnSlider) {
					tapOnSlider = false;
					slider.checkClick(event);
					if (listView != null) {
						// The list gets a cancel built from the up event, so it drops the press
						// instead of treating it as a click on the row; the copy is recycled after
						// dispatch.
						MotionEvent cancel = MotionEvent.obtain(event);
						cancel.setAction(MotionEvent.ACTION_CANCEL);
						listView.dispatchTouchEvent(cancel);
						cancel.recycle();
					}
					return true;
				}
				break;
			case MotionEvent.ACTION_CANCEL:
				tapOnSlider = false;
				break;
		}
		return false;
	}

	/**
	 * Null while the list has no slider.
	 */
	public GestureDetector.OnGestureListener getGestureDetectorListener() {
		return currentMasterBlock == null ? null : gestureListener;
	}

	public void scrollTo(BlockLine line) {
		// indexOf compares by identity, as BlockLine keeps equals from Object; it gives -1 for a
		// line not in the list.
		int position = lines.indexOf(line);
		if (position >= 0 && listView != null) {
			listView.smoothScrollToPosition(position);
		}
	}

	/**
	 * The page master's banner poll period, in seconds; 0 without a page master.
	 */
	public int getAdPollTime() {
		// Seconds; AdBlockItem multiplies it by 1000 for its timer, and 0 there means no polling.
		return pageMaster == null ? 0 : pageMaster.getAdPoll();
	}

	public UiCalculations getCalculations() {
		return uiCalculations;
	}

	public HandlerWrapper getHandler() {
		return handlerWrapper;
	}

	public MainActivity getMainActivity() {
		return mainActivity;
	}

	public AdSyncController getAdSyncController() {
		return adSyncController;
	}

	public AdMarvelRequestController getAdMarvelRequestController() {
		return adMarvelRequestController;
	}

	public ViewGroup getAdMarvelHidedLayout() {
		return adMarvelHidedLayout;
	}
}
