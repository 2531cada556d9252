/*
 * Tracks the download as one of three states: not started, in progress or complete. The state
 * decides what a tap does and which icon shows. Only the show* methods change the state, and they
 * need setupView to have found the views first.
 */
package com.mirabex.tunekast3.ui.controls;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * Download button of the podcast player. A tap starts the download of the shown episode, or
 * cancels it while it runs; the downloader's listeners (EpisodeActivity) then call the show*
 * methods through PodcastPlayer.
 */
public class PodcastPlayerDownloadControl extends UiControl {

	private static final int NOT_STARTED = 0;
	private static final int IN_PROGRESS = 1;
	private static final int COMPLETE = 2;

	private View layout;
	private ImageView button;
	private TextView progressText;

	/**
	 * Reset to NOT_STARTED again at the end of setupView.
	 */
	private int state = NOT_STARTED;

	public PodcastPlayerDownloadControl(UiController player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations uiCalculations, View parentView) {
		super.setupView(uiCalculations, parentView);
		layout = parentView.findViewById(R.id.player_download_layout);
		button = (ImageView)parentView.findViewById(R.id.player_download_image_view);
		progressText = (TextView)parentView.findViewById(R.id.player_download_progress_text_view);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cast assumes this control belongs to a PodcastPlayer; inside any other
				// player a tap throws ClassCastException.
				PodcastPlayer podcastPlayer = (PodcastPlayer)player;
				DownloadItem item = podcastPlayer.getDownloadItem();
				// Without an episode item, a tap does nothing.
				if (item == null) {
					return;
				}
				if (state == NOT_STARTED) {
					// Shown as 0% at once, before the downloader reports, so a second tap made
					// while the download is starting cancels instead of starting it again.
					showDownloadInProgress(0f);
					podcastPlayer.getPodcastDownloader().download(item);
				}
				else if (state == IN_PROGRESS) {
					// In the COMPLETE state neither branch runs, so taps are ignored.
					podcastPlayer.getPodcastDownloader().cancel(item);
				}
			}
		};
		button.setOnClickListener(listener);
		layout.setOnClickListener(listener);

		showDownloadNotStarted();
	}

	public void showDownloadNotStarted() {
		state = NOT_STARTED;
		button.setImageResource(R.drawable.btn_download);
		progressText.setVisibility(View.GONE);
	}

	/**
	 * percent is the downloader's progress, from 0 to 1.
	 */
	public void showDownloadInProgress(float percent) {
		state = IN_PROGRESS;
		button.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		progressText.setVisibility(View.VISIBLE);
		// For example, 0.456 gives Math.round(45.6) = 46, shown as "46%".
		progressText.setText(Math.round(percent * 100) + "%");
	}

	public void showDownloadComplete() {
		state = COMPLETE;
		button.setImageResource(R.drawable.btn_download_done);
		progressText.setVisibility(View.GONE);
	}

	@Override
	public String getName() {
		return "Download control";
	}

	@Override
	public HashMap<String, View> listUsedViews() {

		HashMap<String, View> views = new HashMap<String, View>();
		views.put("layout", layout);
		views.put("button", button);
		views.put("progress", progressText);
		return views;
	}

}
