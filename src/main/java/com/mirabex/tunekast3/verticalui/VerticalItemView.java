package com.mirabex.tunekast3.verticalui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.google.inject.Inject;

import roboguice.RoboGuice;

/**
 * Row view of the vertical list.
 */
public class VerticalItemView extends RelativeLayout {
	@Inject
	protected VerticalUiController controller;
	/**
	 * The line the view shows now; null while it is unbound.
	 */
	protected BlockLine data;

	private int viewHeight = ViewGroup.LayoutParams.WRAP_CONTENT;

	public VerticalItemView(Context context) {
		super(context);
	}

	public VerticalItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Injects the view's fields; runs once the view's children exist.
	 */
	public void initialize() {
		RoboGuice.injectMembers(getContext(), this);
	}

	/**
	 * Sets the row size; the height is the one getViewHeight reports by default.
	 */
	public void setSize(int width, int height) {
		viewHeight = height;
		ViewGroup.LayoutParams params = getLayoutParams();
		if (params == null) {
			params = new AbsListView.LayoutParams(width, height);
		} else {
			params.width = width;
			params.height = height;
		}
		setLayoutParams(params);
	}

	public int getViewHeight() {
		return viewHeight;
	}

	public void clearBlockData() {
		data = null;
	}

	public static String logViewTypes(VerticalItemView view) {
		if (view == null) {
			return "<null>";
		}
		return view.getClass().getSimpleName() + (view.data == null ? " (no line)"
				: " (type " + view.data.getViewContentType() + ", local " + view.data.getLocalViewId() + ")");
	}
}
