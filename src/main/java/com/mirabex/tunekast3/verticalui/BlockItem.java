package com.mirabex.tunekast3.verticalui;

import android.content.Context;

import roboguice.RoboGuice;

/**
 * A block of the vertical list: it makes the row view for its lines and fills it.
 */
public abstract class BlockItem {
	protected Context context;

	/**
	 * Keeps the context and injects the block's fields.
	 */
	public void initialize(Context context) {
		this.context = context;
		RoboGuice.injectMembers(context, this);
	}

	/**
	 * Whether the block has what it needs to be shown.
	 */
	public abstract boolean isComplete();

	/**
	 * A new row view for the line, or null when the block does not show that line.
	 */
	public abstract VerticalItemView createView(VerticalViewFactory factory, BlockLine line);

	public abstract int getType();

	/**
	 * Binds a new or reused row view to the line.
	 */
	public void setupView(BlockLine line, VerticalItemView view) {
		view.data = line;
	}
}
