package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * Play button of the podcast player. It shows play while the episode is stopped or paused, stop
 * while it plays and the load look while it buffers.
 */
public class PodcastPlayerPlayButton extends UiControl {

	private View layout;
	private ImageView button;

	public PodcastPlayerPlayButton(UiController player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations uiCalculations, View parentView) {
		super.setupView(uiCalculations, parentView);
		layout = parentView.findViewById(R.id.player_play_button_layout);
		button = (ImageView)parentView.findViewById(R.id.player_play_image_view);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPlayClicked();
			}
		};
		button.setOnClickListener(listener);
		layout.setOnClickListener(listener);

		uiCalculations.setup(R.id.player_play_button_layout, layout);

		// The shown episode counts as playing only when it is the one in the audio service.
		PodcastPlayer podcastPlayer = (PodcastPlayer)player;
		AudioServiceController controller = player.getAudioController();
		if (podcastPlayer.whetherAnCurrentEpisodeToPlayer() && !controller.isEpisodeStopped()) {
			showPlayingButton();
		}
		else {
			showStopButton();
		}
	}

	/**
	 * An episode other than the one in the audio service is switched to first and played from
	 * the start; the current one is paused or played again.
	 */
	private void onPlayClicked() {
		PodcastPlayer podcastPlayer = (PodcastPlayer)player;
		AudioServiceController controller = player.getAudioController();
		if (!podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
			podcastPlayer.changeEpisodeToPlayersEpisode();
			controller.playEpisode();
			showLoadButton();
		}
		else if (controller.isEpisodeStopped()) {
			controller.playEpisode();
			showLoadButton();
		}
		else {
			controller.pauseEpisode();
		}
	}

	/**
	 * The stopped or paused state: the play image.
	 */
	public void showStopButton() {
		button.setImageResource(R.drawable.btn_play);
	}

	private void showPlayingButton() {
		button.setImageResource(R.drawable.btn_stop);
	}

	public void showLoadButton() {
		button.setImageResource(android.R.drawable.ic_popup_sync);
	}

	@Override
	public void onMessage(int category, int action, Bundle data) {
		super.onMessage(category, action, data);
		if (!((PodcastPlayer)player).whetherAnCurrentEpisodeToPlayer()) {
			showStopButton();
			return;
		}
		switch (action) {
			case UiController.Action.START_PLAY:
			case UiController.Action.RESUME:
				showPlayingButton();
				break;
			case UiController.Action.START_BUFFERING:
				showLoadButton();
				break;
			case UiController.Action.PAUSE:
			case UiController.Action.STOP:
				showStopButton();
				break;
		}
	}

	@Override
	public String getName() {
		return "Play button";
	}

	@Override
	public HashMap<String, View> listUsedViews() {

		HashMap<String, View> views = new HashMap<String, View>();
		views.put("layout", layout);
		views.put("button", button);
		return views;
	}

}
