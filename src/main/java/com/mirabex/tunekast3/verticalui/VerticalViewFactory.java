package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.view.LayoutInflater;

/**
 * Makes the row views of the vertical list.
 */
public class VerticalViewFactory {
	private final Context context;

	public VerticalViewFactory(Context context) {
		this.context = context;
	}

	/**
	 * Inflates a row layout whose root is a VerticalItemView.
	 */
	public VerticalItemView inflate(int layoutId) {
		return (VerticalItemView) LayoutInflater.from(context).inflate(layoutId, null);
	}

	public VerticalItemView create() {
		return new VerticalItemView(context);
	}
}
