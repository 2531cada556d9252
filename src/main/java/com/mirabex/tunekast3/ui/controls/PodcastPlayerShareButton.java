package com.mirabex.tunekast3.ui.controls;

import android.content.Intent;
import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * Share button of the podcast player: offers the shown episode's title and audio URL to the
 * apps that take text.
 */
public class PodcastPlayerShareButton extends UiControl {

	private View layout;

	public PodcastPlayerShareButton(UiController player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations uiCalculations, View parentView) {
		super.setupView(uiCalculations, parentView);
		layout = parentView.findViewById(R.id.player_share_layout);
		layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DownloadItem item = ((PodcastPlayer)player).getDownloadItem();
				if (item == null || item.getEpisode() == null) {
					return;
				}
				String title = item.getEpisode().getEpisodeTitle();
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_SUBJECT, title);
				intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + item.getEpisode().getAudioUrl());
				v.getContext().startActivity(Intent.createChooser(intent, "Share"));
			}
		});
	}

	@Override
	public String getName() {
		return "Share button";
	}

	@Override
	public HashMap<String, View> listUsedViews() {

		HashMap<String, View> views = new HashMap<String, View>();
		views.put("layout", layout);
		return views;
	}

}
