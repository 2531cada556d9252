/*
 * Wires a player's debug button to a chain of three dialogs: choose one of the player's controls,
 * choose one of that control's views, then edit the view's sizes. Each step runs as the callback
 * of the one before, and each dialog is given the player's handler.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Context;
import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.tests.PlayerUiControllerTester;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.EmptyRunnable;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.util.HashMap;

import roboguice.RoboGuice;

/**
 * Debug button of either player, shown only while TestingHelper.FEATURE_DEBUG is on. It lets the
 * tester pick one of this player's controls, then one of its views, and edit that view's sizes.
 */
public class PlayerDebugControl extends UiControl {

	private View button;

	/**
	 * Filled by RoboGuice in setupView, not at construction, so it is null until setupView runs.
	 */
	@Inject
	private TestingHelper testingHelper;

	public PlayerDebugControl(UiController player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations uiCalculations, View parentView) {
		super.setupView(uiCalculations, parentView);
		final Context context = parentView.getContext();
		// Injection needs a Context, which becomes available only here, from the parent view.
		RoboGuice.injectMembers(context, this);
		button = parentView.findViewById(R.id.player_debug_button);

		// With the feature off, the button is hidden and never gets a click listener.
		if (!testingHelper.isEnabled(TestingHelper.FEATURE_DEBUG)) {
			button.setVisibility(View.GONE);
			return;
		}
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PlayerUiControllerTester.showSelectPlayerControlDialog(player, context, new RunnableWithParams<UiControl>() {
					@Override
					public void run() {
						// A null param means no control was chosen; the chain stops with a toast.
						if (getParam() == null) {
							CustomToast.showToast(context, "Control not selected");
							return;
						}
						PlayerUiControllerTester.showSelectViewControlDialog(getParam(), context, new RunnableWithParams<View>() {
							@Override
							public void run() {
								if (getParam() == null) {
									CustomToast.showToast(context, "View not selected");
								}
								else {
									// EmptyRunnable is passed because nothing has to happen after
									// the sizes are edited.
									PlayerUiControllerTester.editViewSizes(getParam(), player.getHandler(), EmptyRunnable.get());
								}
							}
						}, player.getHandler());
					}
				}, player.getHandler());
			}
		});
	}

	@Override
	public String getName() {
		return "Debug button";
	}

	@Override
	public HashMap<String, View> listUsedViews() {

		HashMap<String, View> views = new HashMap<String, View>();
		views.put("button", button);
		return views;
	}

}
