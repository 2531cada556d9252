/*
 * Robolectric tests of the song info screen, which loads a song description from the URL in its
 * NXT_SCRN_URL extra. The tests wait for the loaded data to appear in the views, then check sample
 * playback through the media service and the buy and video actions. The second test covers a read
 * timeout against a socket that never answers, a song without video, and recreating the screen
 * from saved state. open returns the controller so the tests can drive the lifecycle themselves.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.AppTest;
import com.mirabex.tunekast3.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.ServerSocket;

public class SongInfoActivityTest extends AppTest
{
	private static ActivityController<SongInfoActivity> open(String path)
	{
		Intent intent = new Intent().putExtra(SongInfoActivity.NXT_SCRN_URL, base + path);
		// Returns the controller, not the activity, so tests can pause it or save its state later.
		return Robolectric.buildActivity(SongInfoActivity.class, intent).setup();
	}

	@Test
	public void showsTheSongAndPlaysTheSample()
	{
		ActivityController<SongInfoActivity> controller = open("/songinfo.json");
		final SongInfoActivity activity = controller.get();
		final Button sample = (Button) activity.findViewById(R.id.audiosample_button);
		// The sample button turns on once the song data has loaded, so waiting for it orders the
		// view checks after the load.
		waitFor(() -> sample.isEnabled());
		assertEquals("Morning Song", text(activity, R.id.song_textview));
		assertEquals("The Demo Band", text(activity, R.id.artist_textview));
		assertEquals("First Light", text(activity, R.id.album_textview));
		ViewGroup songs = (ViewGroup) activity.findViewById(R.id.song_info_layout);
		// The last entry of the song list reads "3. Evening Song", the numbered third track.
		assertEquals("3. Evening Song", ((TextView) songs.getChildAt(songs.getChildCount() - 1)).getText().toString());
		assertTrue(activity.findViewById(R.id.videosample_button).isEnabled());
		assertTrue(activity.findViewById(R.id.buy_button).isEnabled());
		final ImageView cover = (ImageView) activity.findViewById(R.id.song_info_imageview);
		waitFor(() -> cover.getDrawable() != null);
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		// The cover is sized as a square as wide as the display.
		assertEquals(width, cover.getLayoutParams().width);
		assertEquals(width, cover.getLayoutParams().height);

		Application app = RuntimeEnvironment.getApplication();
		String audio = base + "/audio/tone.wav";
		// Registers a duration for the sample URL and clears earlier service starts, so the next
		// serve call reads the play request from this click.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(60000, 0));
		shadowOf(app).clearStartedServices();
		sample.performClick();
		Intent play = serve();
		assertEquals(MediaPlayerService.ACTION_PLAY, play.getAction());
		assertEquals(audio, play.getStringExtra("url"));
		waitFor(() -> sample.getText().toString().equals(activity.getString(R.string.audio_sample_button_playing_text)));

		// A second click stops the sample and restores the button label. A third click starts it
		// again for the close check below.
		sample.performClick();
		serve();
		waitFor(() -> sample.getText().toString().equals(activity.getString(R.string.audio_sample_button)));
		// played again, it stops when the screen closes
		sample.performClick();
		serve();
		waitFor(() -> sample.getText().toString().equals(activity.getString(R.string.audio_sample_button_playing_text)));

		activity.findViewById(R.id.buy_button).performClick();
		assertEquals(base + "/pages/buy.html", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.findViewById(R.id.videosample_button).performClick();
		Intent video = shadowOf(activity).getNextStartedActivity();
		assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
		VideoActivity player = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
		ViewGroup content = (ViewGroup) player.findViewById(R.id.screen_content);
		// Calling the video view's completion listener directly, as if playback had ended,
		// finishes the video screen.
		shadowOf((VideoView) content.getChildAt(0)).getOnCompletionListener().onCompletion(null);
		assertTrue(player.isFinishing());

		// The screen is finished before it is paused, so the pause happens as part of closing.
		// That pause sends ACTION_STOP for the sample still playing.
		activity.finish();
		controller.pause();
		assertEquals(MediaPlayerService.ACTION_STOP, shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void songWithoutVideoTimeoutAndSavedState() throws Exception
	{
		// a server that takes the request and never answers: the read times out; the short timeout
		// holds only while no other request runs (a loaded machine answers slower than that)
		System.setProperty("config.httpTimeout", "300");
		// Port 0 picks a free port and the backlog is 1. accept is never called, so the connection
		// is queued but no response comes and the 300 ms read times out into a connection error
		// toast.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			Intent slow = new Intent().putExtra(SongInfoActivity.NXT_SCRN_URL, "http://127.0.0.1:" + silent.getLocalPort() + "/song.json");
			SongInfoActivity waiting = Robolectric.buildActivity(SongInfoActivity.class, slow).setup().get();
			waitFor(() -> ShadowToast.getLatestToast() != null);
			assertEquals(waiting.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
		}
		finally
		{
			// Runs even if the timeout check fails, so the short timeout cannot slow or break
			// later requests.
			System.clearProperty("config.httpTimeout");
		}

		// Serves a song with audio and buy links but no video link. sendResponseHeaders gets the
		// exact body length before the body is written.
		server.createContext("/novideo.json", exchange -> {
			byte[] body = "{\"audioUrl\":\"a.mp3\",\"mercSongUrl\":\"b.html\",\"line2\":\"Quiet Song\"}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		ActivityController<SongInfoActivity> controller = open("/novideo.json");
		final SongInfoActivity activity = controller.get();
		waitFor(() -> activity.findViewById(R.id.buy_button).isEnabled());
		assertTrue(activity.findViewById(R.id.audiosample_button).isEnabled());
		// Without a video link in the data, only the video sample button stays disabled.
		assertFalse(activity.findViewById(R.id.videosample_button).isEnabled());

		Bundle state = new Bundle();
		// Saves the state, then takes the screen through pause, stop and destroy, as when the
		// system recreates it.
		controller.saveInstanceState(state).pause().stop().destroy();
		// The recreated activity has no URL extra, so the "Quiet Song" title must come from the
		// saved bundle.
		final SongInfoActivity recreated = Robolectric.buildActivity(SongInfoActivity.class).setup(state).get();
		waitFor(() -> recreated.findViewById(R.id.buy_button).isEnabled());
		assertEquals("Quiet Song", text(recreated, R.id.song_textview));
	}
}
