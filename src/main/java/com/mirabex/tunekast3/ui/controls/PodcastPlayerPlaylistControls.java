/*
 * Handles the next and previous episode buttons of the podcast player. A tap switches the play
 * button into its load state and asks the audio controller to move one episode forward or back.
 * When the switch completes, a listener either plays the new episode and announces the change, or
 * restores the stop button. A downloaded copy of the new episode is preferred over streaming it.
 * The player must be a PodcastPlayer.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;

import java.util.HashMap;

/**
 * Represents playlist controls in podcast player
 */
public class PodcastPlayerPlaylistControls extends UiControl {


	private RelativeLayout nextLayout;
	private View nextButton;

	private RelativeLayout previousLayout;
	private View previousButton;

	public PodcastPlayerPlaylistControls(UiController player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations uiCalculations, View parentView) {
		super.setupView(uiCalculations, parentView);

		nextLayout = (RelativeLayout) parentView.findViewById(R.id.player_next_button_layout);
		previousLayout = (RelativeLayout) parentView.findViewById(R.id.player_previous_button_layout);

		nextButton = parentView.findViewById(R.id.player_next_image_view);
		previousButton = parentView.findViewById(R.id.player_previous_image_view);

		// Each button and its layout share one listener, so a tap anywhere in either layout
		// counts.
		View.OnClickListener nextButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playNextOrPreviousEpisode(true);
			}
		};

		View.OnClickListener previousButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				playNextOrPreviousEpisode(false);
			}
		};

		nextLayout.setOnClickListener(nextButtonListener);
		nextButton.setOnClickListener(nextButtonListener);

		previousLayout.setOnClickListener(previousButtonListener);
		previousButton.setOnClickListener(previousButtonListener);

		// Both layouts get the play button layout dimension first and then the next/previous
		// margin.
		uiCalculations.setup(R.id.player_play_button_layout, nextLayout);

		uiCalculations.setup(R.id.player_play_button_layout, previousLayout);

		uiCalculations.setup(R.id.ui_podcast_next_prev_margin, nextLayout);

		uiCalculations.setup(R.id.ui_podcast_next_prev_margin, previousLayout);
	}

	/**
	 * The control with id PLAY_BUTTON must be a PodcastPlayerPlayButton. It is switched to its load state
	 * before the request, and completeListener later either starts the new episode or restores the
	 * stop button.
	 */
	private void playNextOrPreviousEpisode(final boolean isNext) {
		final PodcastPlayerPlayButton playControl = (PodcastPlayerPlayButton)player.getControl(PodcastPlayer.Controls.PLAY_BUTTON);
		playControl.showLoadButton();

		RunnableWithParams<AudioServiceController.SwitchEpisodeInfo> completeListener = new RunnableWithParams<AudioServiceController.SwitchEpisodeInfo>() {
			@Override
			public void run() {
				// A null result or a missing next episode takes the failure path.
				if(getParam() != null && getParam().nextEpisode != null) {

					PodcastPlayer podcastPlayer = (PodcastPlayer)player;
					String nextEpisodeId = getParam().nextEpisode.getId();
					// Looks the episode up in downloads by id. When there is no local copy, the
					// episode object from the result is played from its URL.
					DownloadItem downloadedItem = podcastPlayer.getPodcastDownloader().findItemInDownloads(nextEpisodeId);
					if(downloadedItem == null) {
						downloadedItem = getParam().nextEpisode;  // play item from URL
					}
					// The player's current item is set before playback starts and before the
					// change is fired with the previous and new items.
					podcastPlayer.setPodcast(downloadedItem);   // change current playing the item here !!
					podcastPlayer.getAudioController().playDownloadItem(downloadedItem);
					podcastPlayer.fireEpisodeChanged(getParam().currentEpisode, downloadedItem);
				}
				else {
					LogFactory.get().w(PodcastPlayer.class, "Fail to switch to next item, next items is null");
					// Undoes the load state set before the request.
					playControl.showStopButton();
				}
			}
		};

		// isNext true moves forward and false moves back. completeListener is run when the switch
		// finishes.
		player.getAudioController().switchToNextOrPreviousEpisode(completeListener, isNext);
	}

	@Override
	public String getName() {
		return "Share button";
	}

	@Override
	public HashMap<String, View> listUsedViews() {

		// Lists all four views: both layouts and both buttons.
		HashMap<String, View> views = new HashMap<String, View>();
		views.put("next_layout", nextLayout);
		views.put("previous_layout", previousLayout);
		views.put("next_button", nextButton);
		views.put("previous_button", previousButton);
		return views;
	}

}
