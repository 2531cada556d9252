/*
 * Toggles mute by setting the volume to 0 and later restoring the level saved before muting, and
 * keeps the icon in step with the volume. Clicks and a once-per-second volume poll both read and
 * write isMute and beforeMuteSoundLevel. They do this while holding the lock on the control
 * instance. The poll runs only between ACTIVITY_RESUME and ACTIVITY_PAUSE, and its work is posted
 * to the player's handler. checkMute picks the icon from the live volume, not from isMute.
 */
package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Represents mute button control in radio player
 */
public class MainPlayerMuteButton extends UiControl {

	private RelativeLayout layout;
	private ImageView button;
	/**
	 * True when this control muted the sound, or when the poll saw the volume at 0.
	 */
	boolean isMute;
	/**
	 * The level restored on unmute. It is 0 when the volume was seen at 0 without a click from
	 * this control.
	 */
	private volatile int beforeMuteSoundLevel;

	/**
	 * Null whenever no poll is running.
	 */
	private Timer audioUpdateTimer;

	public MainPlayerMuteButton(UiController player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations uiCalculations, View parentView) {
		super.setupView(uiCalculations, parentView);
		layout = (RelativeLayout)parentView.findViewById(R.id.player_mute_layout);
		button = (ImageView)parentView.findViewById(R.id.player_mute_image_view);

		// If the volume is 0 at setup, the saved level is also 0, so the first click restores 0
		// and the control stays muted.
		isMute = player.getAudioController().getVolume() == 0;
		beforeMuteSoundLevel = player.getAudioController().getVolume();

		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				synchronized (MainPlayerMuteButton.this) {
					// For example, at volume 7 a click saves 7, sets 0 and marks muted. The next
					// click takes the else branch, sets 7 and clears isMute.
					if(!isMute && player.getAudioController().getVolume() > 0) {  // mute sound
						beforeMuteSoundLevel = player.getAudioController().getVolume();
						player.getAudioController().setVolume(0);
						isMute = true;
					}
					else { // restore sound
						player.getAudioController().setVolume(beforeMuteSoundLevel);
						// With a saved level of 0, the restore leaves the volume at 0, so isMute
						// stays true.
						if(beforeMuteSoundLevel > 0){
							isMute = false;
						}
					}
				}

				// Runs outside the lock and reads the volume again to choose the icon.
				checkMute();
			}
		};

		button.setOnClickListener(listener);
		layout.setOnClickListener(listener);
		layout.setVisibility(View.VISIBLE);

		uiCalculations.setup(R.id.ui_main_player_button_size, button);
		uiCalculations.setup(R.id.ui_main_player_button_right_margin, layout);
		uiCalculations.setup(R.id.ui_main_player_button_layout_width, layout);

		checkMute();
	}

	@Override
	public void onMessage(int category, int action, Bundle data) {
		super.onMessage(category, action, data);

		// Only the system category is handled: ACTIVITY_RESUME starts the volume poll and ACTIVITY_PAUSE stops it.
		switch (category) {
			case UiController.Category.SYSTEM_CATEGOTY: {
				switch (action) {
					case UiController.Action.ACTIVITY_RESUME: {
						startVolumeUpdateTimer();
					}
					break;
					case UiController.Action.ACTIVITY_PAUSE: {
						cancelVolumeUpdateTimer();
					}
					break;
				}
			}
			break;
		}
	}

	private void startVolumeUpdateTimer() {
		// Cancels first so a repeated ACTIVITY_RESUME never leaves two timers running.
		cancelVolumeUpdateTimer();
		if(audioUpdateTimer == null) {
			audioUpdateTimer = new Timer("UpdateVolumeTimer");
			// Runs first with no delay, then every 1000 ms. The timer thread only posts work; the
			// volume is read on the handler's thread.
			audioUpdateTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() { // redirect timer job into main loop
					player.getHandler().post(new Runnable() {
						@Override
						public void run() {    // refresh UI from main loop
							synchronized (MainPlayerMuteButton.this) {
								int volume = player.getAudioController().getVolume();
								if(volume == 0) {
									// Once muted, this branch is skipped, so a mute done by click
									// keeps its saved level. A volume that drops to 0 without a
									// click resets the saved level to 0, so later clicks keep it
									// at 0.
									if(!isMute) {
										beforeMuteSoundLevel = 0;
										isMute = true;
									}
								}
								else {
									if(isMute) {
										isMute = false;
									}
									// Any nonzero volume refreshes the saved level, so muting
									// later restores the most recent level.
									beforeMuteSoundLevel = player.getAudioController().getVolume();
								}
							}
							checkMute();
						}
					});
				}
			}, 0, 1000);
		}
	}

	private void cancelVolumeUpdateTimer() {
		if(audioUpdateTimer != null) {
			// A cancelled Timer cannot be scheduled again, so the field is cleared and start
			// builds a new one.
			audioUpdateTimer.cancel();
			audioUpdateTimer = null;
		}
	}

	private void checkMute() {
		if(player.getAudioController().getVolume() == 0) {
			button.setImageResource(R.drawable.mute_button_selector);
		}
		else {
			button.setImageResource(R.drawable.speaker_button_selector);
		}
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
