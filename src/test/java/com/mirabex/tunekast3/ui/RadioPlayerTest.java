/*
 * Robolectric tests of the radio player bar on the main screen. Taps on its buttons are checked
 * through the service intents they start and the activity they open. State coming back is checked
 * through the texts and images of the bar's views: buffering percentage, preparation, metadata
 * broadcasts, volume changes made outside the app, and ad lock messages. Stream playback is
 * simulated by registering the stream URL with ShadowMediaPlayer.
 */
package com.mirabex.tunekast3.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.AppTest;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.activities.TrafficActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class RadioPlayerTest extends AppTest
{
	@Test
	public void playTapPlaysTheStationStreamAndShowsBufferingPlayingAndMetadata()
	{
		String url = base + "/audio/tone.wav";
		// MediaInfo takes the duration (60000 ms) and the preparation delay (500 ms). The
		// idle(500) below covers that delay, after which buffering is hidden and the button shows
		// pause.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 500));
		final Activity main = startApp();
		// Services started during start-up are cleared, so the intent read after the tap is the
		// tap's own.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		main.findViewById(R.id.player_play_pause_image_view).performClick();
		Intent play = serve();
		assertEquals(MediaPlayerService.ACTION_PLAY, play.getAction());
		assertEquals(url, play.getStringExtra("url"));
		waitFor(() -> main.findViewById(R.id.player_buffering_text_view).getVisibility() == View.VISIBLE);
		// Before any buffering update the title shows 0%.
		assertEquals("Buffering…", text(main, R.id.player_buffering_text_view));
		assertEquals("0%", text(main, R.id.player_title_text_view));
		// A buffering update of 50 from the service must reach the title as 50%.
		service.onBufferingUpdate(null, 50);
		waitFor(() -> "50%".equals(text(main, R.id.player_title_text_view)));

		idle(500);
		assertEquals(View.GONE, main.findViewById(R.id.player_buffering_text_view).getVisibility());
		assertEquals(R.drawable.btn_pause, image(main, R.id.player_play_pause_image_view));

		// The broadcast is limited to the app's package and typed as the default source. The text
		// Artist - Title is expected to be split at the dash into title and subtitle.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(MediaPlayerService.METADATA_RECEIVED)
				.setPackage(main.getPackageName()).putExtra(MediaPlayerService.METADATA, "Artist - Title").putExtra(CurrentMasterFactory.INTENT_TYPE, CurrentMasterFactory.INTENT_DEFAULT));
		waitFor(() -> "Title".equals(text(main, R.id.player_title_text_view)));
		assertEquals("Artist", text(main, R.id.player_subtitle_text_view));

		// A second tap on the same button, now in the playing state, sends STOP, and the icon
		// returns to play.
		main.findViewById(R.id.player_play_pause_image_view).performClick();
		assertEquals(MediaPlayerService.ACTION_STOP, serve().getAction());
		waitFor(() -> image(main, R.id.player_play_pause_image_view) == R.drawable.btn_play);
	}

	@Test
	public void muteTapsMuteAndRestoreAndThePollFollowsOutsideChanges()
	{
		final Activity main = startApp();
		final AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		// The volume is changed directly through AudioManager, outside the app. The icon follows
		// only through the poll, hence waitFor instead of an immediate assertion.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		waitFor(() -> image(main, R.id.player_mute_image_view) == R.drawable.mute_button_selector);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		waitFor(() -> image(main, R.id.player_mute_image_view) == R.drawable.speaker_button_selector);

		// Mute sets the music stream to 0. The second tap restores 6, the level set before muting.
		main.findViewById(R.id.player_mute_image_view).performClick();
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.mute_button_selector, image(main, R.id.player_mute_image_view));
		main.findViewById(R.id.player_mute_image_view).performClick();
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.speaker_button_selector, image(main, R.id.player_mute_image_view));
	}

	@Test
	public void lockedPlayButtonIgnoresTapsAndTrafficButtonOpensTraffic()
	{
		Activity main = startApp();
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		UiManager ui = get(UiManager.class);
		// While the player is locked for an ad, a tap starts no service. After unlock the same tap
		// starts PLAY.
		ui.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.LOCK_FOR_AD, null);
		main.findViewById(R.id.player_play_pause_image_view).performClick();
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		ui.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.UNLOCK_FOR_AD, null);
		main.findViewById(R.id.player_play_pause_image_view).performClick();
		assertEquals(MediaPlayerService.ACTION_PLAY, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

		// The traffic button opens TrafficActivity with the test server's traffic page URL as its
		// nxt_scrn_url extra.
		main.findViewById(R.id.player_traffic_image_view).performClick();
		Intent traffic = nextStarted(main);
		assertEquals(TrafficActivity.class.getName(), traffic.getComponent().getClassName());
		assertEquals(base + "/pages/traffic.html", traffic.getStringExtra("nxt_scrn_url"));
	}
}
