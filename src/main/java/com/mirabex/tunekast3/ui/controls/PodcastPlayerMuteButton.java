/*
 * Mute switches the volume between zero and a remembered level kept in beforeMuteSoundLevel. A
 * once-a-second timer, running only from a resume message until a pause message, copies volume
 * changes made elsewhere into isMute and that level. The click handler and the timer's posted task
 * change both fields while holding a lock on this control. The icon is always chosen from the
 * controller's current volume, not from isMute.
 */
package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Mute button of the podcast player; works like MainPlayerMuteButton: a tap mutes the music
 * stream or restores the level it had, and while the screen is resumed (ACTIVITY_RESUME until ACTIVITY_PAUSE) the
 * icon follows volume changes made elsewhere.
 */
public class PodcastPlayerMuteButton extends UiControl {

	private View layout;
	private ImageView button;
	private boolean isMute;
	/**
	 * The level a tap restores. It is volatile and also written under the lock, because both taps
	 * and the timer task update it.
	 */
	private volatile int beforeMuteSoundLevel;

	private Timer audioUpdateTimer;

	public PodcastPlayerMuteButton(UiController player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations uiCalculations, View parentView) {
		super.setupView(uiCalculations, parentView);
		layout = parentView.findViewById(R.id.player_mute_layout);
		button = (ImageView)parentView.findViewById(R.id.player_mute_image_view);

		// If the stream is already silent at setup, the button starts muted, with zero as the
		// level to restore.
		isMute = player.getAudioController().getVolume() == 0;
		beforeMuteSoundLevel = player.getAudioController().getVolume();

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				synchronized (PodcastPlayerMuteButton.this) {
					// Mutes only when not already muted and the stream is audible. For example, at
					// volume 7 a tap saves 7 and sets 0; the next tap sets 7 again and isMute
					// becomes false.
					if(!isMute && player.getAudioController().getVolume() > 0) {
						beforeMuteSoundLevel = player.getAudioController().getVolume();
						player.getAudioController().setVolume(0);
						isMute = true;
					}
					else {
						player.getAudioController().setVolume(beforeMuteSoundLevel);
						// Stays muted if the restored level was itself zero.
						isMute = beforeMuteSoundLevel == 0;
					}
				}
				checkMute();
			}
		};
		button.setOnClickListener(listener);
		layout.setOnClickListener(listener);

		uiCalculations.setup(R.id.ui_main_player_button_size, button);
		checkMute();
	}

	@Override
	public void onMessage(int category, int action, Bundle data) {
		super.onMessage(category, action, data);
		if (category == UiController.Category.SYSTEM_CATEGOTY && action == UiController.Action.ACTIVITY_RESUME) {
			startVolumeUpdateTimer();
		}
		else if (category == UiController.Category.SYSTEM_CATEGOTY && action == UiController.Action.ACTIVITY_PAUSE) {
			cancelVolumeUpdateTimer();
		}
	}

	private void startVolumeUpdateTimer() {
		// Cancelling first keeps a second resume from leaving two timers running.
		cancelVolumeUpdateTimer();
		audioUpdateTimer = new Timer("UpdatePodcastVolumeTimer");
		// The first run is immediate, then one every 1000 ms at a fixed rate.
		audioUpdateTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// The timer thread does not touch the view; the check is posted to the player's
				// handler instead.
				player.getHandler().post(new Runnable() {
					@Override
					public void run() {
						synchronized (PodcastPlayerMuteButton.this) {
							int volume = player.getAudioController().getVolume();
							if (volume == 0) {
								// A volume turned to zero elsewhere counts as muted, with zero as
								// the level to restore. Zero while already muted keeps the saved
								// level.
								if (!isMute) {
									beforeMuteSoundLevel = 0;
									isMute = true;
								}
							}
							else {
								// Any audible volume unmutes the button and becomes the level to
								// restore.
								isMute = false;
								beforeMuteSoundLevel = volume;
							}
						}
						checkMute();
					}
				});
			}
		}, 0, 1000);
	}

	private void cancelVolumeUpdateTimer() {
		if (audioUpdateTimer != null) {
			audioUpdateTimer.cancel();
			audioUpdateTimer = null;
		}
	}

	private void checkMute() {
		button.setImageResource(player.getAudioController().getVolume() == 0 ? R.drawable.mute_button_selector : R.drawable.speaker_button_selector);
	}

	@Override
	public void finalize() {
		// Stops the timer when the player drops its controls, so polling does not go on.
		cancelVolumeUpdateTimer();
	}

	@Override
	public String getName() {
		return "Volume controller";
	}

	@Override
	public HashMap<String, View> listUsedViews() {

		HashMap<String, View> views = new HashMap<String, View>();
		views.put("layout", layout);
		views.put("button", button);
		return views;
	}

}
