/*
 * Stand-in for the maker's media library service, which is not available: a small started and bound
 * Service that plays one stream or file URL with android.media.MediaPlayer and reports by broadcast.
 *
 * Commands (startService with one of these actions):
 *   ACTION_PLAY   "url" (String) and optional "id" (String, echoed in the state broadcasts)
 *   ACTION_PAUSE, ACTION_RESUME, ACTION_STOP
 *   ACTION_SEEK   "position" (int, ms)
 * Broadcasts (limited to the app's package):
 *   STATE_CHANGED       "state" (STATE_*), "url", "id", "position" and "duration" (int ms, 0 when unknown),
 *                       "error" (boolean, true when playback stopped on an error)
 *   BUFFERING           BUFFER_PERCENT (int 0..100)
 *   METADATA_RECEIVED   METADATA (String, the stream's ICY StreamTitle), "CurrentMasterIntentType" 0
 * Binding (bindService with an Intent for this class) gives a LocalBinder that answers
 * getState(), getPosition(), getDuration(), getUrl() and getId() at once.
 */
package com.mirabex.media;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import java.io.DataInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaPlayerService extends Service
		implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
		MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnInfoListener
{
	private static final String PREFIX = "com.mirabex.media.";
	public static final String ACTION_PLAY = PREFIX + "PLAY";
	public static final String ACTION_PAUSE = PREFIX + "PAUSE";
	public static final String ACTION_RESUME = PREFIX + "RESUME";
	public static final String ACTION_STOP = PREFIX + "STOP";
	public static final String ACTION_SEEK = PREFIX + "SEEK";

	public static final String STATE_CHANGED = PREFIX + "STATE_CHANGED";
	public static final String BUFFERING = PREFIX + "BUFFERING";
	public static final String METADATA_RECEIVED = PREFIX + "METADATA_RECEIVED";
	public static final String METADATA = "metadata";
	public static final String BUFFER_PERCENT = "bufferPercent";

	/** Nothing loaded, or playback ended, failed or was stopped. */
	public static final int STATE_STOPPED = 0;
	/** The URL is being prepared, or playback waits for data. */
	public static final int STATE_BUFFERING = 1;
	public static final int STATE_PLAYING = 2;
	public static final int STATE_PAUSED = 3;

	private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';");

	public class LocalBinder extends Binder
	{
		public int getState() { return state; }
		public int getPosition() { return MediaPlayerService.this.getPosition(); }
		public int getDuration() { return MediaPlayerService.this.getDuration(); }
		public String getUrl() { return url; }
		public String getId() { return id; }
	}

	private final IBinder binder = new LocalBinder();
	private MediaPlayer player;
	private volatile int state = STATE_STOPPED;
	private String url;
	private String id;
	private Thread metadataReader;

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent == null ? null : intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			play(intent.getStringExtra("url"), intent.getStringExtra("id"));
		} else if (ACTION_PAUSE.equals(action) && state == STATE_PLAYING) {
			player.pause();
			setState(STATE_PAUSED, false);
		} else if (ACTION_RESUME.equals(action) && state == STATE_PAUSED) {
			player.start();
			setState(STATE_PLAYING, false);
		} else if (ACTION_SEEK.equals(action) && (state == STATE_PLAYING || state == STATE_PAUSED)) {
			player.seekTo(intent.getIntExtra("position", 0));
			setState(state, false);
		} else if (ACTION_STOP.equals(action)) {
			release();
			setState(STATE_STOPPED, false);
			stopSelf();
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		release();
		super.onDestroy();
	}

	private void play(final String newUrl, String newId)
	{
		release();
		url = newUrl;
		id = newId;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnBufferingUpdateListener(this);
		player.setOnInfoListener(this);
		try {
			if (newUrl == null) {
				throw new IllegalArgumentException("no url");
			}
			player.setDataSource(newUrl);
			player.prepareAsync();
		} catch (Exception e) {
			android.util.Log.e("MediaPlayerService", "cannot play " + newUrl, e);
			release();
			setState(STATE_STOPPED, true);
			return;
		}
		setState(STATE_BUFFERING, false);
		if (newUrl.startsWith("http")) {
			metadataReader = new Thread(new Runnable() {
				@Override
				public void run() {
					readMetadata(Thread.currentThread(), newUrl);
				}
			});
			metadataReader.start();
		}
	}

	private void release()
	{
		if (metadataReader != null) {
			metadataReader.interrupt();
			metadataReader = null;
		}
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private int getPosition()
	{
		MediaPlayer p = player;
		return p != null && (state == STATE_PLAYING || state == STATE_PAUSED) ? p.getCurrentPosition() : 0;
	}

	private int getDuration()
	{
		MediaPlayer p = player;
		return p != null && (state == STATE_PLAYING || state == STATE_PAUSED) ? Math.max(p.getDuration(), 0) : 0;
	}

	private void setState(int newState, boolean error)
	{
		state = newState;
		Intent intent = new Intent(STATE_CHANGED).setPackage(getPackageName());
		intent.putExtra("state", newState);
		intent.putExtra("url", url);
		intent.putExtra("id", id);
		intent.putExtra("position", getPosition());
		intent.putExtra("duration", getDuration());
		intent.putExtra("error", error);
		sendBroadcast(intent);
	}

	private void sendBufferPercent(int percent)
	{
		sendBroadcast(new Intent(BUFFERING).setPackage(getPackageName()).putExtra(BUFFER_PERCENT, percent));
	}

	@Override
	public void onPrepared(MediaPlayer mp)
	{
		mp.start();
		sendBufferPercent(100);
		setState(STATE_PLAYING, false);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
		release();
		setState(STATE_STOPPED, false);
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		android.util.Log.e("MediaPlayerService", "error " + what + "/" + extra + " playing " + url);
		release();
		setState(STATE_STOPPED, true);
		return true;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent)
	{
		sendBufferPercent(percent);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra)
	{
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && state == STATE_PLAYING) {
			setState(STATE_BUFFERING, false);
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && state == STATE_BUFFERING) {
			sendBufferPercent(100);
			setState(STATE_PLAYING, false);
		}
		return false;
	}

	/**
	 * Reads the stream's ICY metadata on its own connection until the reader is interrupted and
	 * broadcasts every new StreamTitle. A server that sends no "icy-metaint" ends the reader at once.
	 */
	private void readMetadata(Thread self, String streamUrl)
	{
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(streamUrl).openConnection();
			connection.setRequestProperty("Icy-MetaData", "1");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			int interval = connection.getHeaderFieldInt("icy-metaint", 0);
			if (interval <= 0) {
				return;
			}
			DataInputStream in = new DataInputStream(connection.getInputStream());
			byte[] audio = new byte[interval];
			String last = null;
			while (!self.isInterrupted()) {
				in.readFully(audio);
				byte[] block = new byte[in.readUnsignedByte() * 16];
				in.readFully(block);
				Matcher m = STREAM_TITLE.matcher(new String(block, "UTF-8"));
				if (m.find() && !m.group(1).equals(last) && !self.isInterrupted()) {
					last = m.group(1);
					sendBroadcast(new Intent(METADATA_RECEIVED).setPackage(getPackageName())
							.putExtra(METADATA, last).putExtra("CurrentMasterIntentType", 0));
				}
			}
		} catch (Exception e) {
			android.util.Log.i("MediaPlayerService", "metadata reader ended: " + e);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
