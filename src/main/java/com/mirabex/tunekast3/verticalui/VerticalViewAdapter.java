/*
 * Adapts a list of BlockLine rows for the vertical list. Each distinct pair of content type and
 * elements-in-view gets a small local view type, so views are recycled only between rows of the
 * same shape. getView builds a new view through the row's block when a recycled view's local-id
 * tag does not match; otherwise it clears and reuses that view, then has the block fill it.
 * notifyDataSetChanged is debounced: it only marks a change, and a one-second timer posts the real
 * refresh to the handler, hiding ad views while it runs. pause stops the timer and resume starts
 * it again.
 */
package com.mirabex.tunekast3.verticalui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.logging.LogFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VerticalViewAdapter extends ArrayAdapter<BlockLine> {
	public static final int INVALID_LOCAL_ITEM_TYPE = -1;
	public static final int TAG_ITEM = 0;
	/**
	 * This tag key holds the local view type that a row view was built for.
	 */
	public static final int TAG_LOCAL_ID = R.id.block_local_id_tag;
	public static final int TAG_VIEW_BLOCK = 1;
	/**
	 * A mutable two-value key stored as shorts, so values outside the short range wrap: 40000
	 * becomes -25536. Two pairs are equal when both values match.
	 */
	public static class ShortPair {
		private short key;
		private short value;

		public ShortPair(int key, int value) {
			this.key = (short)key;
			this.value = (short)value;
		}
		
		public void set(short key, short value) {
			this.key = key;
			this.value = value;
		}
		
		public void set(int key, int value) {
			this.key = (short)key;
			this.value = (short)value;
		}

		public ShortPair() {
			this.key = 0;
			this.value = 0;
		}
				
		public int getKey() {
			return key;
		}
		
		public void setKey(int key) {
			this.key = (short)key;
		}
		
		public int getValue() {
			return value;
		}
		
		public void setValue(int value) {
			this.value = (short)value;
		}
		
		@Override
		public String toString() {
			return "{ key : " + key + ", value : " + value + " }";
		}
		
		@Override
		public int hashCode() {
			return (key >> 16) + value;
		}
		
		@Override
		public boolean equals(Object o) {
			boolean result = false;
			
			if (o != null && o instanceof ShortPair) {
				ShortPair p = (ShortPair)o;
				result = p.getKey() == this.getKey() && p.getValue() == this.getValue();  
			} else {
				result = super.equals(o);
			}
			
			return result;
		}
	}
	
	/**
	 * Maps each shape pair to its local type. Types are numbered from 0 through lastLocalType and
	 * are only ever added here.
	 */
	private HashMap<ShortPair, Integer> itemTypes;
	private VerticalViewFactory viewFactory;
	private ListView listView;
	private int lastLocalType;
	/**
	 * One key is reused for lookups so no object is made per row. A new type stores a fresh copy,
	 * because storing the shared instance would let later set calls change a key already in the
	 * map.
	 */
	private ShortPair pair;
	/**
	 * getItem returns this line for any out-of-range position.
	 */
	private BlockLine errorFakeBlockLine;
	private HandlerWrapper handlerWrapper;
	
	private boolean needUpdate = false;
	private Timer updateTimer;
	/**
	 * Set by pause: changes are only marked until resume starts the timer again.
	 */
	private boolean paused = false;
	
	public VerticalViewAdapter(MainActivity context, int textViewResourceId,
			List<BlockLine> objects, VerticalViewFactory viewFactory, BlockLine errorFakeBlockLine, ListView listView) {
		super(context, textViewResourceId, objects);
	    this.lastLocalType = 0;
	    this.pair = new ShortPair();
	    
	    this.handlerWrapper = context.getHandlerWrapper();
	    this.viewFactory = viewFactory;
    	this.itemTypes = new HashMap<ShortPair, Integer>();
    	this.errorFakeBlockLine = errorFakeBlockLine;
    	this.listView = listView;
		
		updateViewTypesCount();
	}
	
	@Override
	public void notifyDataSetChanged() {
		// This only marks the change for the timer. While paused no timer runs, so the mark waits
		// for resume.
		needUpdate = true;
		if (updateTimer == null && !paused) {
			startUpdateTimer();
		}
	}

	// Batches data set changes once a second; ad views are hidden while the list refreshes.
	private void startUpdateTimer() {
		cancelUpdateTimer();
		updateTimer = new Timer();
		// Fires each second after a one-second delay, on the timer thread, and posts the refresh
		// to the UI handler. Three calls within one second give a single refresh.
		updateTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (needUpdate) {
					needUpdate = false;
					handlerWrapper.post(new Runnable() {
						@Override
						public void run() {
							// Ad views are hidden before the superclass refresh and shown again
							// after it.
							update(listView, View.INVISIBLE);
							VerticalViewAdapter.super.notifyDataSetChanged();
							update(listView, View.VISIBLE);
						}
						// Walks the tree depth-first and does not descend into an AdMarvelView.
						void update(ViewGroup vg, int visibility) {
							for (int i = 0; i < vg.getChildCount(); i++) {
								View v = vg.getChildAt(i);
								if (v instanceof AdMarvelView) {
									v.setVisibility(visibility);
								} else if (v instanceof ViewGroup) {
									update((ViewGroup)v, visibility);
								}
							}
						}
					});
				}
			}
		}, 1000, 1000);
	}

	private void cancelUpdateTimer() {
		if (updateTimer != null) {
			updateTimer.cancel();
			updateTimer = null;
		}
	}

	public void resume() {
		paused = false;
		// resume always starts a fresh timer and marks a change, so a refresh follows on the first
		// tick.
		startUpdateTimer();
		this.notifyDataSetChanged();
	}

	public void pause() {
		paused = true;
		cancelUpdateTimer();
	}

	/**
	 * Gives each row a local view id: a pair already known reuses its id, and a new pair takes the
	 * next number. For example, rows shaped (A,1), (B,2), (A,1) get 0, 1, 0. Ids from earlier
	 * calls are kept.
	 */
	public synchronized void updateViewTypesCount() {
		for (int i = 0; i < this.getCount(); i++) {
			BlockLine item = this.getItem(i);
			
			pair.set(item.getViewContentType(), item.getElementsInView());
			Integer localType = itemTypes.get(pair);
			if (localType == null) {
				localType = lastLocalType;
				itemTypes.put(new ShortPair(pair.getKey(), pair.getValue()), localType);
				lastLocalType++;
			} 

			item.setLocalViewId(localType);
		}		
	}
	
	@Override
	public int getViewTypeCount() {
		// Also covers the time before the constructor assigns the map. A list view needs at least
		// one view type, so an empty list still has one.
		return itemTypes != null ? Math.max(itemTypes.size(), 1) : 1;
	}
	
	@Override
	public BlockLine getItem(int position) {
		BlockLine item = null;
		if (position < getCount() && position >= 0) {
			item = super.getItem(position);
		} else {
			item = errorFakeBlockLine;
		}
		
		return item;
	}

	public int getItemViewType(int position) {
		BlockLine item = getItem(position);
	    // This relies on updateViewTypesCount having set the id. An out-of-range position uses the
	    // fallback line's id.
	    return item.getLocalViewId();
	}
	
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// An out-of-range position is only logged; getItem then returns the fallback line.
		if (position >= getCount()) {
			LogFactory.get().e(VerticalViewAdapter.class, "GetView Index is out of bound! Get view pos=" + position + ", count=" + getCount());
		}
		boolean needCreateView = false;
		
		BlockLine line = getItem(position);
		
		if (convertView == null) {
			LogFactory.get().i(VerticalViewAdapter.class, "no view, need create");
			needCreateView = true;
		} else {
			Object tagValue = convertView.getTag(TAG_LOCAL_ID);
			
			// A view is reused only when its tag holds an Integer equal to the row's local type.
			if (tagValue != null && tagValue instanceof Integer) {
				int viewId = ((Integer)tagValue).intValue();
				if (line.getLocalViewId() != viewId) {
					needCreateView = true;
					LogFactory.get().i(VerticalViewAdapter.class, "Have view and id, but not equals: view=" + viewId + ", line=" + line.getLocalViewId());
				} else {
					LogFactory.get().i(VerticalViewAdapter.class, "View and line are equals: view=" + viewId + ", line=" + line.getLocalViewId());
				}
			} else {
				LogFactory.get().i(VerticalViewAdapter.class, "Have view, but no local id, need create");
				needCreateView = true;
			}
		}

		VerticalItemView view;
		if (needCreateView) {
			// createView can return null, as TestingBlock does for other content types;
			// convertView is then returned unchanged.
			view = line.getBlock().createView(viewFactory, line);
			if (view != null) {
				disableDrawingCaches(view);
			}
			LogFactory.get().i(VerticalViewAdapter.class, "Create view = " + VerticalItemView.logViewTypes(view));
		} else {
			view = (VerticalItemView)convertView;
			LogFactory.get().i(VerticalViewAdapter.class, "Set view = " + VerticalItemView.logViewTypes(view));
			// The old block data is cleared before setupView fills the reused view.
			view.clearBlockData();
		}
		
		if (view != null) {
			line.getBlock().setupView(line, view);
			// This tag lets a later getView decide whether the view fits another row.
			view.setTag(TAG_LOCAL_ID, line.getLocalViewId());
		}

		return view == null ? convertView : view;
	}

	/**
	 * Turns off the drawing cache on the view and, through recursion, on every descendant.
	 */
	public static void disableDrawingCaches(View view) {
		view.setDrawingCacheEnabled(false);
		if (view instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup)view;
			for(int i = 0; i < vg.getChildCount(); i++) {
				disableDrawingCaches(vg.getChildAt(i));
			}
		}
	}
}
