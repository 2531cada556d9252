/*
 * Exercises the podcast list and episode screen against the station server: listing, downloading
 * through PodcastDownloader, playing, seeking, pausing and switching episodes through the media
 * service, then sharing, muting and failing input. Episodes are fetched as JSON strings from the
 * server's podcast list and handed to the screen as an extra keyed by DownloadItem's simple name.
 * A click that sends a media command only queues it as a started service; serve() then runs it on
 * the test's MediaPlayerService, so checks of playback state follow serve(). Robolectric's media
 * player is given a 60 s length and a 500 ms preparation delay for each downloaded file, so the
 * screen has a duration to show and seek in.
 */
package com.mirabex.tunekast3.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.AppTest;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.utils.PodcastDownloader;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class EpisodeActivityTest extends AppTest
{
	/** The episode at the position in the station's podcast list, as JSON. */
	private static String json(int episode) throws Exception
	{
		// Read fresh from the server each call; index 0 is episode 1 and index 1 episode 2, as the
		// list texts below show.
		try (InputStream in = new URL(base + "/podcasts/list.json").openStream())
		{
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("items").getJSONObject(episode).toString();
		}
	}

	private static EpisodeActivity open(String json)
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EpisodeActivity.class)
				.putExtra(DownloadItem.class.getSimpleName(), json);
		return Robolectric.buildActivity(EpisodeActivity.class, intent).setup().get();
	}

	/** Taps download and waits until the screen shows the download complete; the texts the progress showed. */
	private static ArrayList<String> download(final Activity screen)
	{
		// Every text the progress view takes is recorded, so callers can check that "100%" was
		// shown on the way.
		final ArrayList<String> shown = new ArrayList<String>();
		((TextView) screen.findViewById(R.id.player_download_progress_text_view)).addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				shown.add(s.toString());
			}

			public void afterTextChanged(Editable s)
			{
			}
		});
		screen.findViewById(R.id.player_download_image_view).performClick();
		// The download runs off the main thread, so the looper is run until the done icon appears.
		waitFor(() -> image(screen, R.id.player_download_image_view) == R.drawable.btn_download_done);
		return shown;
	}

	@Test
	public void episodeScreenDownloadsPlaysSeeksPausesAndSwitchesToTheNextEpisode() throws Exception
	{
		// The service is built first and its binder is handed back to bindService, so screens that
		// bind talk to the same instance serve() runs commands on.
		service = Robolectric.buildService(MediaPlayerService.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(null, service.onBind(null));
		MainActivity main = startApp();
		clickMenuItem(main, "Podcasts");
		Activity podcast = Robolectric.buildActivity(PodcastActivity.class, nextStarted(main)).setup().get();
		final ViewGroup content = podcast.findViewById(R.id.screen_content);
		waitFor(() -> content.getChildCount() > 0);
		ListView list = (ListView) content.getChildAt(0);
		assertEquals("Episode 1: Morning talk\nEpisode 2: Evening news\n", texts(list));
		// Tapping the first row starts the episode screen, which nextStarted then returns.
		list.performItemClick(null, 0, 0);
		final EpisodeActivity first = Robolectric.buildActivity(EpisodeActivity.class, nextStarted(podcast)).setup().get();
		assertEquals("Episode 1: Morning talk", text(first, R.id.header_title_textview));
		assertEquals("Episode 1: Morning talk", text(first, R.id.player_title_text_view));
		// The episode image loads asynchronously.
		waitFor(() -> ((ImageView) first.findViewById(R.id.episode_imageview)).getDrawable() != null);

		assertTrue(download(first).contains("100%"));
		PodcastDownloader downloader = get(PodcastDownloader.class);
		String file = downloader.findItemInDownloads("episode-1").getFilePath();
		assertTrue(new File(file).length() > 0);
		// Episode 2 is downloaded from its own screen so that next can later play it from a local
		// file.
		download(open(json(1)));
		String file2 = downloader.findItemInDownloads("episode-2").getFilePath();

		final EpisodeActivity screen = open(json(0));
		assertEquals(R.drawable.btn_download_done, image(screen, R.id.player_download_image_view));
		// Duration 60000 ms and preparation delay 500 ms, which is why the test idles 500 ms
		// before expecting the stop icon.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 500));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file2), new ShadowMediaPlayer.MediaInfo(60000, 500));
		// Drops the services started so far, so the next serve() takes the play command.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		screen.findViewById(R.id.player_play_image_view).performClick();
		Intent play = serve();
		// A downloaded episode plays from its local file path, not its URL.
		assertEquals(file, play.getStringExtra("url"));
		idle(500);
		assertEquals(R.drawable.btn_stop, image(screen, R.id.player_play_image_view));
		idle(1000);
		// 60000 ms is shown as 1:00.
		assertEquals("1:00", text(screen, R.id.player_duration_text_view));
		SeekBar bar = screen.findViewById(R.id.player_seek_bar);
		bar.setProgress(30000);
		// setProgress alone sends nothing; ending the touch sends the seek, whose position is in
		// milliseconds, here 30000.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		assertEquals(30000, serve().getIntExtra("position", 0));
		idle(1000);
		// A second after seeking to 30 s the position reads 0:3x.
		assertTrue(text(screen, R.id.player_position_text_view).startsWith("0:3"));
		screen.findViewById(R.id.player_play_image_view).performClick();
		assertEquals(MediaPlayerService.ACTION_PAUSE, serve().getAction());
		waitFor(() -> image(screen, R.id.player_play_image_view) == R.drawable.btn_play);

		screen.findViewById(R.id.player_next_image_view).performClick();
		// Next plays episode 2 from its downloaded file and the title follows.
		assertEquals(file2, serve().getStringExtra("url"));
		waitFor(() -> "Episode 2: Evening news".equals(text(screen, R.id.player_title_text_view)));
		idle(500);
		assertEquals(R.drawable.btn_stop, image(screen, R.id.player_play_image_view));

		// a screen opened on the playing episode (the earlier ones behind it) follows a switch: a new
		// download of the episode it shows then shows its progress
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(first);
		ShadowInstrumentation.getInstrumentation().callActivityOnPause(screen);
		final EpisodeActivity playing = open(json(1));
		playing.findViewById(R.id.player_previous_image_view).performClick();
		waitFor(() -> "Episode 1: Morning talk".equals(text(playing, R.id.header_title_textview)));
		// Episode 1's finished download is cancelled so that tapping download starts a new one
		// whose progress this screen must show.
		downloader.cancel(downloader.findItemInDownloads("episode-1"));
		idle();
		assertTrue(download(playing).contains("100%"));
	}

	@Test
	public void episodeControlsShareMuteAndHandleAFailedDownloadAndNoNextEpisode() throws Exception
	{
		startApp();
		// Points the episode at audio the server does not have, so its download fails below.
		final EpisodeActivity screen = open(json(0).replace("tone.wav", "missing.wav"));
		screen.findViewById(R.id.player_share_layout).performClick();
		// Share opens a chooser; the wrapped intent's text is the title, a newline and the audio
		// URL.
		Intent share = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Episode 1: Morning talk\n" + base + "/audio/missing.wav", share.getStringExtra(Intent.EXTRA_TEXT));

		AudioManager audio = (AudioManager) screen.getSystemService(Context.AUDIO_SERVICE);
		// A non-zero volume shows the speaker icon; mute sets it to 0 and a second tap restores
		// the 4.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
		waitFor(() -> image(screen, R.id.player_mute_image_view) == R.drawable.speaker_button_selector);
		screen.findViewById(R.id.player_mute_image_view).performClick();
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertEquals(R.drawable.mute_button_selector, image(screen, R.id.player_mute_image_view));
		screen.findViewById(R.id.player_mute_image_view).performClick();
		assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		screen.findViewById(R.id.player_next_image_view).performClick();
		// After next the play icon still shows, as no episode started.
		assertEquals(R.drawable.btn_play, image(screen, R.id.player_play_image_view));

		screen.findViewById(R.id.player_download_image_view).performClick();
		waitFor(() -> "Download Error".equals(ShadowToast.getTextOfLatestToast()));
		// A failed download shows the error toast and puts the download icon back.
		assertEquals(R.drawable.btn_download, image(screen, R.id.player_download_image_view));
	}

	@Test
	public void badPodcastListOrEpisodeJsonShowsToastAndEpisodeCloses()
	{
		// The list URL serves a page rather than a podcast list, so loading it ends in the
		// connection error toast.
		Robolectric.buildActivity(PodcastActivity.class, new Intent().putExtra("nxt_scrn_url", base + "/pages/home.html")).setup();
		waitFor(() -> "Connection error. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
		// Malformed episode JSON makes the screen toast and finish.
		EpisodeActivity screen = open("{not json");
		idle();
		assertEquals("Fail to get Episode", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
	}
}
