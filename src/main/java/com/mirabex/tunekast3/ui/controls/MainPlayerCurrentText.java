/*
 * Shows the current station's title and subtitle in two text views, or a buffering percentage
 * while the player is buffering. Title data comes from currentMasterListener, which setupView
 * registers with the RadioPlayer's current-playing manager. Player state comes from onMessage.
 * Both paths only update the shared fields and post updateTitleRunnable to the player's handler,
 * so the views are written in updateTitle on the handler's thread. The text views are looked up in
 * setupView, so updateTitle needs setupView to have run first.
 */
package com.mirabex.tunekast3.ui.controls;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.ui.RadioPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.utils.RunnableWithParams;

import java.util.HashMap;

/**
 * Represents station title text control
 */
public class MainPlayerCurrentText extends UiControl {

	private TextView titleTextView;
	private TextView subtitleTextView;
	private ViewGroup textLayoout;

	private RunnableWithParams<CurrentMaster> currentMasterListener = new RunnableWithParams<CurrentMaster>() {
		@Override
		public void run() {
			if(getParam() != null && getParam().getSize() > 0) {
				CurrentMasterItem item = getParam().getCurrentMasterItem(0);
				if(!TextUtils.isEmpty(item.getLine2()) || !TextUtils.isEmpty(item.getLine3())) {
					currentTitle = item.getLine2();
					currentSubtitle = item.getLine3();
					player.getHandler().post(updateTitleRunnable);
				}
			}
		}
	};

	/**
	 * Both start empty, so an update posted before any metadata arrives shows blank text.
	 */
	private String currentTitle = "";
	private String currentSubtitle = "";
	/**
	 * The value -1, set on START_BUFFERING, means no progress is known yet and is shown as "0%".
	 */
	private int bufferingPercent = 0;
	private boolean isBuffering = false;
	/**
	 * Set to true by START_PLAY or STOP and cleared only by START_BUFFERING. While it is true, the
	 * title wins even if later progress messages report less than 100.
	 */
	private boolean isPlayOrStop = false;

	public MainPlayerCurrentText(UiController player, int id) {
		super(player, id);
	}

	@Override
	public void setupView(UiCalculations uiCalculations, View parentView) {
		super.setupView(uiCalculations, parentView);
		textLayoout = (ViewGroup)parentView.findViewById(R.id.player_text_layout);
		// The title and subtitle views are searched inside textLayoout, not in the whole parent.
		titleTextView = (TextView)textLayoout.findViewById(R.id.player_title_text_view);
		subtitleTextView = (TextView)textLayoout.findViewById(R.id.player_subtitle_text_view);

		uiCalculations.setup(R.id.player_text_layout, textLayoout);
		uiCalculations.setup(R.id.player_title_text_view, titleTextView);
		uiCalculations.setup(R.id.player_subtitle_text_view, subtitleTextView);

		((RadioPlayer)player).getCurrentPlayingManager().registerListener(currentMasterListener);
	}

	/**
	 * One shared instance is posted for every update, so the listener and onMessage return without
	 * touching views.
	 */
	private Runnable updateTitleRunnable = new Runnable() {   // need for non block current title data update
		@Override
		public void run() {
			updateTitle();
		}
	};

	private void updateTitle() {
		// For example, after START_BUFFERING a progress of 40 gives isPlayOrStop false and
		// isBuffering true, so "40%" is shown. A progress of 100 clears isBuffering, and the title
		// comes back.
		if(isPlayOrStop || !isBuffering) // need play title only or stop
			setText(currentTitle, currentSubtitle);
		else {  // need buffer text
			if(bufferingPercent >= 0) {
				// The clamp writes back to the field, so the stored value also stays at 100 or
				// below.
				if(bufferingPercent > 100)
					bufferingPercent = 100;

				setText(bufferingPercent + "%", "");
			}
			else {
				// Covers the -1 set by START_BUFFERING before the first progress message.
				setText("0%", "");
			}
		}
	}

	@Override
	public void onMessage(int category, int action, Bundle data) {
		super.onMessage(category, action, data);
		// Branches on action only and ignores category. PROGRESS_CHANGED reads the percentage from data,
		// so data must be non-null there.
		switch (action) {
			case UiController.Action.START_PLAY:
			// Playing and stopping are handled the same way: both return to the plain title.
			case UiController.Action.STOP:  // player playing or stopped
			{
				isPlayOrStop = true;
				isBuffering = false;
				player.getHandler().post(updateTitleRunnable);
				break;
			}
			case UiController.Action.PROGRESS_CHANGED:  // buffering
			{
				bufferingPercent = data.getInt(MediaPlayerService.BUFFER_PERCENT);
				// Exactly 100 or more ends the buffering display; anything lower shows the
				// percentage.
				if(bufferingPercent >= 100) {
					isBuffering = false;
				}
				else {
					isBuffering = true;
				}
				player.getHandler().post(updateTitleRunnable);
			}
			break;
			case UiController.Action.START_BUFFERING:  // player prepare url to play
			{
				isPlayOrStop = false;
				isBuffering = true;
				// Marks buffering with no progress yet.
				bufferingPercent = -1;
				player.getHandler().post(updateTitleRunnable);
				break;
			}
		}
	}

	/**
	 * Sets new title
	 * @param title new title
	 */
	public void setTitle(String title) {
		titleTextView.setText(title);
	}

	/**
	 * Sets new subtitle
	 * @param subtitle new subtitle
	 */
	public void setSubtitle(String subtitle) {
		subtitleTextView.setText(subtitle);
	}

	/**
	 * Sets new title and subtitle
	 * @param title new title
	 * @param subtitle new subtitle
	 */
	public void setText(String title, String subtitle) {
		setTitle(title);
		setSubtitle(subtitle);
	}

	@Override
	public HashMap<String, View> listUsedViews() {

		// A new map is built on each call, keyed by readable labels for the three views.
		HashMap<String, View> views = new HashMap<String, View>();
		views.put("Root layout", textLayoout);
		views.put("Title text", titleTextView);
		views.put("Subtitle text", subtitleTextView);

		return views;
	}

	@Override
	public String getName() {
		return "Current playing Text";
	}

}
