package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * Seek bar of the podcast player with the position and duration texts and a loading indicator.
 * Progress messages (PROGRESS_CHANGED) carry "position" and "duration" in ms, or the buffered percentage.
 * Dragging the bar seeks the episode.
 */
public class PodcastPlayerSeekControl extends UiControl {

	private SeekBar seekBar;
	private TextView positionText;
	private TextView durationText;
	private View loadingProgress;

	private boolean tracking = false;

	public PodcastPlayerSeekControl(UiController player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations uiCalculations, View parentView) {
		super.setupView(uiCalculations, parentView);
		seekBar = (SeekBar)parentView.findViewById(R.id.player_seek_bar);
		positionText = (TextView)parentView.findViewById(R.id.player_position_text_view);
		durationText = (TextView)parentView.findViewById(R.id.player_duration_text_view);
		loadingProgress = parentView.findViewById(R.id.player_loading_progress);

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
				if (fromUser) {
					positionText.setText(formatTime(progress));
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar bar) {
				tracking = true;
			}

			@Override
			public void onStopTrackingTouch(SeekBar bar) {
				tracking = false;
				if (isCurrentEpisode()) {
					player.getAudioController().seekEpisode(bar.getProgress());
				}
			}
		});
		reset();
		hideLoadingProgress();
	}

	private boolean isCurrentEpisode() {
		return ((PodcastPlayer)player).whetherAnCurrentEpisodeToPlayer();
	}

	private void reset() {
		seekBar.setProgress(0);
		seekBar.setSecondaryProgress(0);
		positionText.setText(formatTime(0));
	}

	/**
	 * 75000 ms gives "1:15", 3725000 ms gives "1:02:05".
	 */
	private static String formatTime(int ms) {
		int s = ms / 1000;
		return s >= 3600 ? String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) : String.format("%d:%02d", s / 60, s % 60);
	}

	@Override
	public void onMessage(int category, int action, Bundle data) {
		super.onMessage(category, action, data);
		if (!isCurrentEpisode()) {
			return;
		}
		switch (action) {
			case UiController.Action.START_BUFFERING:
				loadingProgress.setVisibility(View.VISIBLE);
				break;
			case UiController.Action.START_PLAY:
			case UiController.Action.RESUME:
			case UiController.Action.PAUSE:
				hideLoadingProgress();
				break;
			case UiController.Action.STOP:
				hideLoadingProgress();
				reset();
				break;
			case UiController.Action.PROGRESS_CHANGED:
				if (data != null && data.getInt("duration") > 0) {
					int duration = data.getInt("duration");
					seekBar.setMax(duration);
					durationText.setText(formatTime(duration));
					if (!tracking) {
						seekBar.setProgress(data.getInt("position"));
						positionText.setText(formatTime(data.getInt("position")));
					}
				}
				if (data != null && data.containsKey(MediaPlayerService.BUFFER_PERCENT)) {
					seekBar.setSecondaryProgress(seekBar.getMax() * data.getInt(MediaPlayerService.BUFFER_PERCENT) / 100);
				}
				break;
		}
	}

	public void hideLoadingProgress() {
		loadingProgress.setVisibility(View.GONE);
	}

	@Override
	public String getName() {
		return "Seek control";
	}

	@Override
	public HashMap<String, View> listUsedViews() {

		HashMap<String, View> views = new HashMap<String, View>();
		views.put("seek bar", seekBar);
		views.put("position", positionText);
		views.put("duration", durationText);
		views.put("loading", loadingProgress);
		return views;
	}

}
