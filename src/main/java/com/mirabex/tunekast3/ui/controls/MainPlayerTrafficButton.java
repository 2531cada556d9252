/*
 * Shows the traffic button in the radio player. A tap broadcasts the same menu-item action the
 * side menu uses, with "Traffic" as the type and the stored URL as the next screen's address.
 * setupView makes the layout visible and sizes it through uiCalculations.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * Represents traffic button control in radio player
 */
public class MainPlayerTrafficButton extends UiControl {

	private RelativeLayout layout;
	private ImageView button;
	/**
	 * Read when the button is tapped, so a URL set after setupView is still used. If it was never
	 * set, the broadcast carries a null URL.
	 */
	private String trafficUrl;

	public MainPlayerTrafficButton(UiController player, int id) {
		super(player, id);
	}

	public void setTrafficUrl(String trafficUrl) {
		this.trafficUrl = trafficUrl;
	}

	/**
	 * Calls made before setupView do nothing, because button is still null.
	 */
	public void setBackground(Drawable drawable) {
		if(button != null)
			button.setImageDrawable(drawable);
	}

	@Override
	public void setupView(UiCalculations uiCalculations, View parentView) {
		super.setupView(uiCalculations, parentView);
		layout = (RelativeLayout)parentView.findViewById(R.id.player_traffic_layout);
		button = (ImageView)parentView.findViewById(R.id.player_traffic_image_view);

		// Broadcasts the menu action with "Traffic" as extra, the same way the weather button
		// sends "Weather".
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("com.mirabex.WDDOAM.menuItemClicked");
				intent.putExtra("com.mirabex.WDDOAM.menuItemExtras", "Traffic");
				intent.putExtra("nxt_scrn_title", "Traffic");
				intent.putExtra("nxt_scrn_url", trafficUrl);
				// Sent from the tapped view's context. Unlike a side-menu tap, it adds no
				// view_type or EXTENDED_DATA extras.
				v.getContext().sendBroadcast(intent);
			}
		};

		button.setOnClickListener(listener);
		layout.setOnClickListener(listener);
		// Forced visible here, whatever the layout file sets.
		layout.setVisibility(View.VISIBLE);

		// The layout width and image size come from uiCalculations' keys for main player buttons.
		uiCalculations.setup(R.id.ui_main_player_button_layout_width, layout);
		uiCalculations.setup(R.id.ui_main_player_button_size, button);
	}

	@Override
	public String getName() {
		return "Traffic controller";
	}

	@Override
	public HashMap<String, View> listUsedViews() {

		HashMap<String, View> views = new HashMap<String, View>();
		views.put("layout", layout);
		views.put("button", button);
		return views;
	}

}
