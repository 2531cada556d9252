package com.mirabex.tunekast3.controllers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.axhive.logging.LogFactory;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives MediaPlayerService, which plays one URL at a time: the station stream (the radio) or an
 * episode. Commands go to the service with startService; its state broadcasts are turned into
 * AudioUiController.ACTION_UPDATE_PLAYER_UI messages, category RADIO_PLAYER for the radio and PODCAST_PLAYER for
 * episodes. The alarm sound plays on a MediaPlayer of its own.
 */
@Singleton
public class AudioServiceController implements ObjectManager.ManagedObject
{
	/**
	 * The result switchToNextOrPreviousEpisode hands to its listener.
	 */
	public static class SwitchEpisodeInfo
	{
		public DownloadItem nextEpisode;
		public DownloadItem currentEpisode;
	}

	/**
	 * The id the radio stream is played under, so the service's broadcasts tell radio from episode.
	 */
	private static final String RADIO_ID = "radio";

	private static final int PROGRESS_PERIOD = 1000;

	@Inject
	private DataManager dataManager;

	@Inject
	private PodcastDownloader podcastDownloader;

	private final Context appContext;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private boolean inited = false;
	private boolean ready = false;
	private MediaPlayerService.LocalBinder binder;
	private final ArrayList<Runnable> whenReady = new ArrayList<Runnable>();

	// What the service reported last
	private int state = MediaPlayerService.STATE_STOPPED;
	private boolean radioLoaded = false;
	private String serviceUrl;

	// The episode set through changeEpisodeUrl, and the URL last sent to the service for it
	private String episodeId;
	private String episodeUrl;
	private String prerollUrl;
	private String playedEpisodeUrl;
	private DownloadItem currentEpisode;

	private MediaPlayer alarmPlayer;
	private boolean alarmPrepared = false;

	@Inject
	public AudioServiceController(Context context)
	{
		appContext = context.getApplicationContext();
	}

	@Override
	public void configure(Context context, Object params)
	{
	}

	/**
	 * Any step binds the service once; ready means the service answered the binding.
	 */
	@Override
	public void initialize(Context context, int initContext)
	{
		if (!inited)
		{
			inited = true;
			IntentFilter filter = new IntentFilter(MediaPlayerService.STATE_CHANGED);
			filter.addAction(MediaPlayerService.BUFFERING);
			appContext.registerReceiver(serviceReceiver, filter);
			appContext.bindService(new Intent(appContext, MediaPlayerService.class), connection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public boolean isInitialized()
	{
		return inited;
	}

	/**
	 * Stops whatever plays and lets the service go.
	 */
	@Override
	public void dispose()
	{
		if (inited)
		{
			inited = false;
			if (state != MediaPlayerService.STATE_STOPPED)
			{
				command(MediaPlayerService.ACTION_STOP, null);
			}
			handler.removeCallbacks(progressTicker);
			appContext.unregisterReceiver(serviceReceiver);
			appContext.unbindService(connection);
			ready = false;
			binder = null;
			whenReady.clear();
			shutdownAlarm();
		}
	}

	@Override
	public int getName()
	{
		return 0;
	}

	private ServiceConnection connection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			if (service instanceof MediaPlayerService.LocalBinder)
			{
				binder = (MediaPlayerService.LocalBinder) service;
				state = binder.getState();
				serviceUrl = binder.getUrl();
				radioLoaded = RADIO_ID.equals(binder.getId());
			}
			ready = true;
			ArrayList<Runnable> list = new ArrayList<Runnable>(whenReady);
			whenReady.clear();
			for (Runnable runnable : list)
			{
				runnable.run();
			}
			updateProgressTicker();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			binder = null;
		}
	};

	private BroadcastReceiver serviceReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (MediaPlayerService.BUFFERING.equals(intent.getAction()))
			{
				sendUi(radioLoaded ? UiController.Category.RADIO_PLAYER : UiController.Category.PODCAST_PLAYER, UiController.Action.PROGRESS_CHANGED, intent.getExtras());
				return;
			}
			int oldState = state;
			boolean wasRadio = radioLoaded;
			state = intent.getIntExtra("state", MediaPlayerService.STATE_STOPPED);
			radioLoaded = RADIO_ID.equals(intent.getStringExtra("id"));
			serviceUrl = intent.getStringExtra("url");
			if (intent.getBooleanExtra("error", false))
			{
				LogFactory.get().e(AudioServiceController.class, "playback failed: " + serviceUrl);
			}

			int action;
			switch (state)
			{
				case MediaPlayerService.STATE_BUFFERING:
					action = UiController.Action.START_BUFFERING;
					break;
				case MediaPlayerService.STATE_PLAYING:
					// A repeated state of the same episode is a seek: it goes out as progress.
					action = oldState == MediaPlayerService.STATE_PAUSED ? UiController.Action.RESUME : (oldState == state && !wasRadio && !radioLoaded ? UiController.Action.PROGRESS_CHANGED : UiController.Action.START_PLAY);
					break;
				case MediaPlayerService.STATE_PAUSED:
					action = oldState == state ? UiController.Action.PROGRESS_CHANGED : UiController.Action.PAUSE;
					break;
				default:
					action = UiController.Action.STOP;
			}
			sendUi(radioLoaded ? UiController.Category.RADIO_PLAYER : UiController.Category.PODCAST_PLAYER, action, intent.getExtras());
			updateProgressTicker();
		}
	};

	/**
	 * While an episode plays, its position and duration go to the UI every second as PROGRESS_CHANGED.
	 */
	private Runnable progressTicker = new Runnable()
	{
		@Override
		public void run()
		{
			MediaPlayerService.LocalBinder b = binder;
			if (b != null)
			{
				Bundle extras = new Bundle();
				extras.putInt("position", b.getPosition());
				extras.putInt("duration", b.getDuration());
				sendUi(UiController.Category.PODCAST_PLAYER, UiController.Action.PROGRESS_CHANGED, extras);
			}
			handler.postDelayed(this, PROGRESS_PERIOD);
		}
	};

	private void updateProgressTicker()
	{
		handler.removeCallbacks(progressTicker);
		if (inited && !radioLoaded && state == MediaPlayerService.STATE_PLAYING)
		{
			handler.postDelayed(progressTicker, PROGRESS_PERIOD);
		}
	}

	private void sendUi(int category, int action, Bundle extras)
	{
		Intent intent = new Intent(AudioUiController.ACTION_UPDATE_PLAYER_UI);
		intent.setPackage(appContext.getPackageName());
		if (extras != null)
		{
			intent.putExtras(extras);
		}
		intent.putExtra(AudioUiController.EXTRA_CATEGORY, category);
		intent.putExtra(AudioUiController.EXTRA_ACTION, action);
		appContext.sendBroadcast(intent);
	}

	private void command(String action, Intent extras)
	{
		Intent intent = extras == null ? new Intent() : extras;
		intent.setClass(appContext, MediaPlayerService.class);
		intent.setAction(action);
		appContext.startService(intent);
	}

	private void play(String url, String id)
	{
		Intent intent = new Intent();
		intent.putExtra("url", url);
		intent.putExtra("id", id);
		command(MediaPlayerService.ACTION_PLAY, intent);
	}

	private boolean isActive()
	{
		return state == MediaPlayerService.STATE_BUFFERING || state == MediaPlayerService.STATE_PLAYING;
	}

	// ---- Service state --------------------------------------------------------------------------

	public boolean isServiceReady()
	{
		return ready;
	}

	/**
	 * Runs whenReady through the handler (directly when it is null) as soon as the service is
	 * bound: at once if it already is.
	 */
	public void isReadyAsync(final Runnable whenReady, final HandlerWrapper handlerWrapper)
	{
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (handlerWrapper != null)
				{
					handlerWrapper.post(whenReady);
				}
				else
				{
					whenReady.run();
				}
			}
		};
		if (ready)
		{
			runnable.run();
		}
		else
		{
			this.whenReady.add(runnable);
		}
	}

	/**
	 * The service's own state: 0 stopped, 1 buffering, 2 playing, 3 paused.
	 */
	public int getRawAudioServiceState()
	{
		return state;
	}

	public String getCurrentServiceUrl()
	{
		return serviceUrl;
	}

	public boolean isBuffering()
	{
		return state == MediaPlayerService.STATE_BUFFERING;
	}

	public boolean isPausedOrStopped()
	{
		return state == MediaPlayerService.STATE_STOPPED || state == MediaPlayerService.STATE_PAUSED;
	}

	// ---- Radio ----------------------------------------------------------------------------------

	/**
	 * Plays the station stream of the loaded station profile, replacing a playing episode.
	 */
	public void playRadio()
	{
		StationProfile profile = dataManager.getStationProfile();
		String url = profile == null ? null : profile.getStreamUrlSrc();
		if (TextUtils.isEmpty(url))
		{
			LogFactory.get().e(AudioServiceController.class, "playRadio: no stream url");
			return;
		}
		if (!radioLoaded && isActive())
		{
			sendUi(UiController.Category.PODCAST_PLAYER, UiController.Action.STOP, null);
		}
		play(url, RADIO_ID);
	}

	/**
	 * A live stream is not paused but stopped; playRadio starts it again.
	 */
	public void pauseRadio()
	{
		if (radioLoaded && state != MediaPlayerService.STATE_STOPPED)
		{
			command(MediaPlayerService.ACTION_STOP, null);
		}
	}

	public boolean isRadioPlaying()
	{
		return radioLoaded && isActive();
	}

	public boolean isRadioStopped()
	{
		return !isRadioPlaying();
	}

	// ---- Episode --------------------------------------------------------------------------------

	/**
	 * Sets the episode the next playEpisode plays. What plays now goes on until then.
	 */
	public void changeEpisodeUrl(String id, String url, String prerollUrl)
	{
		this.episodeId = id;
		this.episodeUrl = url;
		this.prerollUrl = prerollUrl;
	}

	public void setCurrentEpisode(DownloadItem currentEpisode)
	{
		this.currentEpisode = currentEpisode;
	}

	/**
	 * The id given with the current episode's URL (PodcastPlayer compares it with its episode id).
	 */
	public String getEpisodeId()
	{
		return episodeId;
	}

	/**
	 * Resumes the current episode when it is the paused one, otherwise plays it from the start,
	 * replacing the radio.
	 */
	public void playEpisode()
	{
		if (TextUtils.isEmpty(episodeUrl))
		{
			LogFactory.get().e(AudioServiceController.class, "playEpisode: no episode url");
			return;
		}
		if (!radioLoaded && state == MediaPlayerService.STATE_PAUSED && episodeUrl.equals(playedEpisodeUrl))
		{
			command(MediaPlayerService.ACTION_RESUME, null);
			return;
		}
		if (radioLoaded && isActive())
		{
			sendUi(UiController.Category.RADIO_PLAYER, UiController.Action.STOP, null);
		}
		playedEpisodeUrl = episodeUrl;
		play(episodeUrl, episodeId);
	}

	/**
	 * A playing episode pauses, a buffering one stops.
	 */
	public void pauseEpisode()
	{
		if (!radioLoaded && state == MediaPlayerService.STATE_PLAYING)
		{
			command(MediaPlayerService.ACTION_PAUSE, null);
		}
		else if (!radioLoaded && state == MediaPlayerService.STATE_BUFFERING)
		{
			command(MediaPlayerService.ACTION_STOP, null);
		}
	}

	public void stopEpisode()
	{
		if (!radioLoaded && state != MediaPlayerService.STATE_STOPPED)
		{
			command(MediaPlayerService.ACTION_STOP, null);
		}
	}

	public boolean isEpisodeStopped()
	{
		return radioLoaded || !isActive();
	}

	/**
	 * Position in ms, for a playing or paused episode.
	 */
	public void seekEpisode(int position)
	{
		if (!radioLoaded && (state == MediaPlayerService.STATE_PLAYING || state == MediaPlayerService.STATE_PAUSED))
		{
			Intent intent = new Intent();
			intent.putExtra("position", position);
			command(MediaPlayerService.ACTION_SEEK, intent);
		}
	}

	/**
	 * Plays the item: its downloaded file when it is there, otherwise its audio URL.
	 */
	public void playDownloadItem(DownloadItem item)
	{
		String url = item.getEpisode().getAudioUrl();
		if (item.isDownloadComplete() && item.getFilePath() != null && new File(item.getFilePath()).exists())
		{
			url = item.getFilePath();
		}
		changeEpisodeUrl(item.getId(), url, prerollUrl);
		setCurrentEpisode(item);
		playEpisode();
	}

	/**
	 * Finds the download after (or before) the current episode in the downloader's list. The
	 * listener runs with nextEpisode null when there is none.
	 */
	public void switchToNextOrPreviousEpisode(RunnableWithParams<SwitchEpisodeInfo> onComplete, boolean isNext)
	{
		SwitchEpisodeInfo info = new SwitchEpisodeInfo();
		info.currentEpisode = currentEpisode;
		if (currentEpisode != null)
		{
			List<DownloadItem> downloads = podcastDownloader.getDownloads();
			for (int i = 0; i < downloads.size(); i++)
			{
				if (currentEpisode.getId().equalsIgnoreCase(downloads.get(i).getId()))
				{
					int neighbour = isNext ? i + 1 : i - 1;
					if (neighbour >= 0 && neighbour < downloads.size())
					{
						info.nextEpisode = downloads.get(neighbour);
					}
					break;
				}
			}
		}
		onComplete.setParam(info);
		onComplete.run();
	}

	/**
	 * The preroll URL given with the episode, else the station's.
	 */
	public String getPrerollAudioUrl()
	{
		if (!TextUtils.isEmpty(prerollUrl))
		{
			return prerollUrl;
		}
		StationProfile profile = dataManager.getStationProfile();
		return profile == null ? null : profile.getPrerollAudioUrl();
	}

	// ---- Volume (the music stream) --------------------------------------------------------------

	public int getVolume()
	{
		return ((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public void setVolume(int volume)
	{
		((AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	// ---- Alarm sound ----------------------------------------------------------------------------

	/**
	 * Loads the alarm sound, a file in the assets or a path or URL, and runs onPrepared once it
	 * can play.
	 */
	public void prepareAlarm(String alarmFileName, boolean soundFromAssets, final Runnable onPrepared)
	{
		shutdownAlarm();
		alarmPlayer = new MediaPlayer();
		try
		{
			if (soundFromAssets)
			{
				AssetFileDescriptor fd = appContext.getAssets().openFd(alarmFileName);
				alarmPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			}
			else
			{
				alarmPlayer.setDataSource(alarmFileName);
			}
			alarmPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			alarmPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
			{
				@Override
				public void onPrepared(MediaPlayer mp)
				{
					alarmPrepared = true;
					if (onPrepared != null)
					{
						onPrepared.run();
					}
				}
			});
			alarmPlayer.prepareAsync();
		}
		catch (Exception e)
		{
			LogFactory.get().e(AudioServiceController.class, "cannot prepare alarm " + alarmFileName, e);
			shutdownAlarm();
		}
	}

	public void setAlarmVolume(float volumeLevel)
	{
		if (alarmPlayer != null)
		{
			alarmPlayer.setVolume(volumeLevel, volumeLevel);
		}
	}

	public void playAlarmOnce()
	{
		playAlarm(false);
	}

	public void playAlarmLoop()
	{
		playAlarm(true);
	}

	private void playAlarm(boolean loop)
	{
		if (alarmPrepared)
		{
			alarmPlayer.setLooping(loop);
			alarmPlayer.start();
		}
	}

	/**
	 * Stops the sound and rewinds it; it can be played again.
	 */
	public void stopPlayAlarm()
	{
		if (alarmPrepared && alarmPlayer.isPlaying())
		{
			alarmPlayer.pause();
			alarmPlayer.seekTo(0);
		}
	}

	public void shutdownAlarm()
	{
		if (alarmPlayer != null)
		{
			alarmPlayer.release();
			alarmPlayer = null;
		}
		alarmPrepared = false;
	}
}
