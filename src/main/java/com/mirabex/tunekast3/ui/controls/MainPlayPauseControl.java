/*
 * Keeps the play/pause icon and the buffering text in step with the radio through the player's
 * messages, and turns taps into play or pause calls on the player's AudioServiceController.
 * setupView must run before any message arrives, because show and updateLock touch the views it
 * finds. The two lock flags are independent, and the control is usable only while both are clear.
 */
package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * Play/pause button of the radio. It shows play while stopped, pause while playing and the
 * buffering text while the stream loads. Taps are ignored while the player is locked (800, 802)
 * until the matching unlock (801, 803).
 */
public class MainPlayPauseControl extends UiControl {

	private View layout;
	private ImageView button;
	private TextView bufferingText;

	/**
	 * Each flag is cleared only by its own unlock. For example, LOCK_PLAYER, then LOCK_FOR_AD,
	 * then UNLOCK_PLAYER still leaves taps ignored.
	 */
	private boolean lockedPlayer = false;
	private boolean lockedForAd = false;

	public MainPlayPauseControl(UiController player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations uiCalculations, View parentView) {
		super.setupView(uiCalculations, parentView);
		layout = parentView.findViewById(R.id.player_play_pause_layout);
		button = (ImageView)parentView.findViewById(R.id.player_play_pause_image_view);
		bufferingText = (TextView)parentView.findViewById(R.id.player_buffering_text_view);

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (lockedPlayer || lockedForAd) {
					return;
				}
				AudioServiceController controller = player.getAudioController();
				// Only a radio the controller reports as stopped is started; in any other case the
				// tap pauses it.
				if (controller.isRadioStopped()) {
					controller.playRadio();
				}
				else {
					controller.pauseRadio();
				}
			}
		};
		button.setOnClickListener(listener);
		layout.setOnClickListener(listener);

		AudioServiceController controller = player.getAudioController();
		// The first state comes from the controller, not from messages. The buffering text shows
		// only while the radio is also reported as playing.
		show(controller.isRadioPlaying(), controller.isRadioPlaying() && controller.isBuffering());
	}

	private void show(boolean playing, boolean buffering) {
		button.setImageResource(playing ? R.drawable.btn_pause : R.drawable.btn_play);
		bufferingText.setVisibility(buffering ? View.VISIBLE : View.GONE);
	}

	private void updateLock() {
		boolean enabled = !lockedPlayer && !lockedForAd;
		button.setEnabled(enabled);
		layout.setEnabled(enabled);
		// Half transparent while disabled, fully opaque when enabled.
		button.setAlpha(enabled ? 1f : 0.5f);
	}

	@Override
	public void onMessage(int category, int action, Bundle data) {
		super.onMessage(category, action, data);
		// Any action not listed below leaves the control unchanged.
		switch (action) {
			case UiController.Action.START_PLAY:
			case UiController.Action.RESUME:
				show(true, false);
				break;
			case UiController.Action.START_BUFFERING:
				show(true, true);
				break;
			case UiController.Action.PAUSE:
			case UiController.Action.STOP:
				show(false, false);
				break;
			case UiController.Action.LOCK_PLAYER:
				lockedPlayer = true;
				updateLock();
				break;
			case UiController.Action.UNLOCK_PLAYER:
				lockedPlayer = false;
				updateLock();
				break;
			case UiController.Action.LOCK_FOR_AD:
				lockedForAd = true;
				updateLock();
				break;
			case UiController.Action.UNLOCK_FOR_AD:
				lockedForAd = false;
				updateLock();
				break;
		}
	}

	@Override
	public String getName() {
		return "Play/pause button";
	}

	@Override
	public HashMap<String, View> listUsedViews() {

		HashMap<String, View> views = new HashMap<String, View>();
		views.put("layout", layout);
		views.put("button", button);
		views.put("buffering text", bufferingText);
		return views;
	}

}
