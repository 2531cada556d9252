package com.mirabex.tunekast3.ui.controls;

import android.view.View;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * Shows the episode title in the podcast player, also after the player switches to the next or
 * previous episode.
 */
public class PodcastPlayerTextControl extends UiControl {

	private TextView titleTextView;

	private TitleListener episodeChangedListener = new TitleListener();

	/**
	 * The player is reused by every episode screen and builds new controls each time. All title
	 * listeners are equal, so registering the new one first removes the old one, and the player
	 * never keeps an old screen's view.
	 */
	private class TitleListener implements PodcastPlayer.EpisodeChangedListener {
		@Override
		public void onEpisodeChanged(DownloadItem currentEpisode, DownloadItem newEpisode) {
			showTitle(newEpisode);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof TitleListener;
		}

		@Override
		public int hashCode() {
			return TitleListener.class.hashCode();
		}
	}

	public PodcastPlayerTextControl(UiController player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations uiCalculations, View parentView) {
		super.setupView(uiCalculations, parentView);
		titleTextView = (TextView)parentView.findViewById(R.id.player_title_text_view);
		uiCalculations.setup(R.id.player_title_text_view, titleTextView);

		PodcastPlayer podcastPlayer = (PodcastPlayer)player;
		showTitle(podcastPlayer.getDownloadItem());
		podcastPlayer.unregisterEpisodeChangedListener(episodeChangedListener);
		podcastPlayer.registerEpisodeChangedListener(episodeChangedListener);
	}

	private void showTitle(DownloadItem item) {
		if (item != null && item.getEpisode() != null) {
			titleTextView.setText(item.getEpisode().getEpisodeTitle());
		}
	}

	@Override
	public String getName() {
		return "Episode title";
	}

	@Override
	public HashMap<String, View> listUsedViews() {

		HashMap<String, View> views = new HashMap<String, View>();
		views.put("title", titleTextView);
		return views;
	}

}
