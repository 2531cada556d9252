/*
 * Fills the menu header with the station logo and opens the station website when the header or the
 * logo is tapped. The player must be a MenuController, and its DataManager must return a station
 * profile both when setupView runs and on each click, since neither place checks for null. The
 * logo loads asynchronously through the menu's ImageLoader, and the bitmap is applied by a post to
 * the player's handler.
 */
package com.mirabex.tunekast3.ui.controls;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.ui.MenuController;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;

import java.util.HashMap;

public class MenuHeadControl extends UiControl {

	private ViewGroup layout;
	private ImageView stationImage;

	public MenuHeadControl(UiController player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations uiCalculations, View parentView) {
		super.setupView(uiCalculations, parentView);

		layout = (ViewGroup) parentView.findViewById(R.id.menu_header);
		stationImage = (ImageView) parentView.findViewById(R.id.menu_station_image);

		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The URL is read at click time, so it follows the current profile rather than the
				// one at setup.
				String url = ((MenuController)player).getDataManager().getStationProfile().getWebSiteUrl();

                Intent intent = new Intent();
                // Sent as a "web1" action carrying the website URL, through the clicked view's
                // context.
                intent.setAction(MainActivity.ACTION_SLIDER_OR_CURRENTMASTER_ITEM_CLICKED)
                 .putExtra(MainActivity.ATN_TYPE, "web1")
                 .putExtra(MainActivity.ATN_URL, url);
                v.getContext().sendBroadcast(intent);
			}
		};

		layout.setOnClickListener(onClickListener);
		stationImage.setOnClickListener(onClickListener);

		uiCalculations.setup(R.id.menu_header, layout);
		uiCalculations.setup(R.id.menu_station_image, stationImage);

		// Called after stationImage is found, because the load callback writes to it.
		loadLogoImage();
	}

	private void loadLogoImage() {
		MenuController menu = (MenuController)player;
		final String url = menu.getDataManager().getStationProfile().getLogoUrl();
		String md5 = menu.getDataManager().getStationProfile().getLogoMd5();
		// Passes the profile's logo URL and MD5 with the fixed key "logo-icon", and gives the
		// menu's handler for the callback.
		menu.getImageLoader().asyncLoadImage(url, "logo-icon",
				md5, true, new ImageLoader.LoadedCallback() {
			@Override
			public void loaded(final ImageLoader.ImageLoaderResult imageLoaderResult) {

				// A null result is only logged, and the image view keeps whatever it showed
				// before.
				if(imageLoaderResult != null) {
					LogFactory.get().i(MenuController.class, "Logo image loaded");
					final Bitmap bitmap = MirabexAppUtils.loadNonPurgeableBitmap(imageLoaderResult.getRawImage());
					// A bitmap that fails to decode is skipped without a log entry.
					if(bitmap != null) {
						// The bitmap is set through the player's handler, whatever thread runs the
						// callback.
						player.getHandler().post(new Runnable() {
							@Override
							public void run() {
								stationImage.setImageBitmap(bitmap);
							}
						});
					}
				}
				else {
					LogFactory.get().i(MenuController.class, "Fail to load Logo image");
				}
			}
		}, menu.getHandler());
	}

	@Override
	public String getName() {
		return "Menu Header";
	}

	@Override
	public HashMap<String, View> listUsedViews() {

		HashMap<String, View> views = new HashMap<String, View>();
		views.put("layout", layout);
		views.put("stationImage", stationImage);
		return views;
	}

}
