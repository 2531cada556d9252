/*
 * Turns a click on the weather button into a broadcast that asks for a weather screen showing the
 * station profile's weather URL. The click only posts requestWeatherRunnable to the player's
 * handler. The request reads the profile from the injected DataManager. initialize injects the
 * fields through RoboGuice using the context given to setContext, so setContext must come before
 * initialize, and initialize before any click. allowGpsDialog checks the location preference and
 * the location providers before posting the same request.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.EmptyRunnable;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.WeatherHelper;
import com.google.inject.Inject;

import java.util.HashMap;

import roboguice.RoboGuice;

/**
 * Represents weather button control in radio player
 */
public class MainPlayerWeatherButton extends UiControl {

	private RelativeLayout layout;
	private View button;

	/**
	 * This and the other injected fields stay null until initialize runs.
	 */
	@Inject
	private WeatherHelper weatherHelper;

	@Inject
	private DataManager dataManager;

	@Inject
	private LocationProvider locationProvider;

	/**
	 * Used for injection, for preferences and for the weather broadcast.
	 */
	private Context context;

	public MainPlayerWeatherButton(UiController player, int id) {
		super(player, id);
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setBackground(Drawable drawable) {
		// Does nothing before setupView has found the button. It assumes the button is an
		// ImageView.
		if(button != null)
			((ImageView)button).setImageDrawable(drawable);
	}

	@Override
	public void initialize() {
		super.initialize();
		RoboGuice.injectMembers(context, this);
	}

	@Override
	public void setupView(UiCalculations uiCalculations, View parentView) {
		super.setupView(uiCalculations, parentView);
		layout = (RelativeLayout)parentView.findViewById(R.id.player_weather_layout);
		button = parentView.findViewById(R.id.player_weather_image_view);

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The request is posted, not run here, so it executes on the player's handler.
				player.getHandler().post(requestWeatherRunnable);
			}
		};

		button.setOnClickListener(listener);
		layout.setOnClickListener(listener);
		layout.setVisibility(View.VISIBLE);

		uiCalculations.setup(R.id.ui_main_player_button_layout_width, layout);
		uiCalculations.setup(R.id.ui_main_player_button_size, button);
	}

	private Runnable requestWeatherRunnable = new Runnable() {
		@Override
		public void run() {
			requestWeather();
		}
	};

	private void requestWeather() {
		StationProfile stationProfile = dataManager.getStationProfile();
		// With no station profile, no broadcast is sent.
		if(stationProfile != null) {
			Intent intent = new Intent();
			intent.setAction("com.mirabex.WDDOAM.menuItemClicked");
			intent.putExtra("com.mirabex.WDDOAM.menuItemExtras", "Weather");
			// These extras carry the title and URL of the next screen.
			intent.putExtra("nxt_scrn_title", "Weather");
			intent.putExtra("nxt_scrn_url", stationProfile.getWeatherUrl());
			context.sendBroadcast(intent);
		}
	}

	private void allowGpsDialog() {
		final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		// The preference defaults to false. When it is set, a request goes out only if some
		// location provider is enabled; otherwise the GPS settings dialog is shown.
		if(sharedPrefs.getBoolean(context.getString(R.string.pref_location_service), false)) {
			if(locationProvider.isAnyLocationProviderEnabled()) {
				player.getHandler().post(requestWeatherRunnable);
			}
			else
				MainActivity.showGPSSettingsDialog(context, locationProvider);
		}
		else {
			// Accepting this dialog stores the preference as true with commit and then makes the
			// same provider check. Declining runs an empty runnable.
			MainActivity.showEnableGPSDialog(context, new Runnable() {
				@Override
				public void run() {
					sharedPrefs.edit().putBoolean(context.getString(R.string.pref_location_service), true).commit();
					if(locationProvider.isAnyLocationProviderEnabled()) {
						player.getHandler().post(requestWeatherRunnable);
					}
					else
						MainActivity.showGPSSettingsDialog(context, locationProvider);
				}
			}, EmptyRunnable.get());
		}
	}

	@Override
	public String getName() {
		return "Weather controller";
	}

	@Override
	public HashMap<String, View> listUsedViews() {

		HashMap<String, View> views = new HashMap<String, View>();
		views.put("layout", layout);
		views.put("button", button);
		return views;
	}

}
