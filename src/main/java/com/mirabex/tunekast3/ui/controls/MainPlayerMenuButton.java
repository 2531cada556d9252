/*
 * Wires the player's menu icon and its surrounding layout to one click listener. The listener
 * broadcasts an intent asking for the menu to open. The control holds no state beyond the two view
 * references.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * Represents menu control in radio player
 */
public class MainPlayerMenuButton extends UiControl {

	private RelativeLayout layout;
	private View button;

	public MainPlayerMenuButton(UiController player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations uiCalculations, View parentView) {
		super.setupView(uiCalculations, parentView);
		layout = (RelativeLayout)parentView.findViewById(R.id.player_menu_layout);
		button = parentView.findViewById(R.id.player_menu_image_view);
		
		// The broadcast goes through the clicked view's context. Its extra names the "Open menu"
		// item.
		View.OnClickListener listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("com.mirabex.WDDOAM.menuItemClicked");
				intent.putExtra("com.mirabex.WDDOAM.menuItemExtras", "Open menu");
				v.getContext().sendBroadcast(intent);				
			}
		};
		// Both views share the listener, so a tap anywhere in the layout counts, not only a tap on
		// the icon.
		button.setOnClickListener(listener);		
		layout.setOnClickListener(listener);			
		layout.setVisibility(View.VISIBLE);

		// The layout width and icon size come from the shared player button dimensions in
		// uiCalculations.
		uiCalculations.setup(R.id.ui_main_player_button_layout_width, layout);
		uiCalculations.setup(R.id.ui_main_player_button_size, button);
	}

	@Override
	public String getName() {
		return "Menu controller";
	}

	@Override
	public HashMap<String, View> listUsedViews() {

		HashMap<String, View> views = new HashMap<String, View>();
		views.put("layout", layout);
		views.put("button", button);
		return views;
	}

}
