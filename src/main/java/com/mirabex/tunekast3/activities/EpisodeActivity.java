/*
 * Shows one podcast episode passed in as a JSON intent extra and keeps its player widget in step
 * with the episode's download state. onCreate parses the extra, swaps in the downloader's own copy
 * when the id is already known, then builds the player and fills the title and image. onResume
 * registers status and progress listeners keyed by the current item's id and redraws the state,
 * and onPause removes them again. All the callbacks read and replace the shared downloadItem
 * field. The ad banner is supplied through the base class hooks at the end.
 */
package com.mirabex.tunekast3.activities;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.parsers.DownloadItemParser;
import com.mirabex.tunekast3.ui.PodcastPlayer;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.StationLoaderHelper;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import roboguice.inject.InjectView;

public class EpisodeActivity extends BaseAdActivityGroup {

	public static final String SHARED_EPISODE_PLAY_ID = "SHARED_EPISODE_PLAY_ID";
	public static final String SHARED_EPISODE_IS_PLAY_FILE = "SHARED_EPISODE_IS_PLAY_FILE";

	public static final String SHARED_LAST_ADDED_PLAY_ID = "SHARED_LAST_ADDED_PLAY_ID";
	public static final String SHARED_LAST_ADDED_IS_PLAY_FILE = "SHARED_LAST_ADDED_IS_PLAY_FILE";

    public static final String EXTRA_USE_DOWNLOADS = "EXTRA_USE_DOWNLOADS";

    @Inject
    private UiManager playerUiController;

    @InjectView(R.id.header_back_button)
    private Button headerBackButton;
    @InjectView(R.id.header_title_textview)
    private TextView titleTextView;

    @InjectView(R.id.episode_layout)
    private ViewGroup episodeLayout;
    @InjectView(R.id.episode_player_relative_layout)
    private ViewGroup episodePlayerLayout;

    @InjectView(R.id.admarvel_container)
	private RelativeLayout adMarvelContainer;
	@InjectView(R.id.admarvel_view)
	private AdMarvelView adMarvelView;
	@InjectView(R.id.episode_imageview)
	private ImageView episodeImageView;
	@InjectView(R.id.episode_header_layout)
	private View buttonArea;

    @Inject
    @Named("current_master")
    private AtlasCache oneImageAtlasCache;

    /**
     * Episode on screen. All listeners match callbacks against its id, so it must be non-null
     * whenever they are registered; a failed onCreate leaves podcastPlayer null, and the lifecycle
     * methods check that instead.
     */
    private DownloadItem downloadItem;

	private PodcastPlayer podcastPlayer;
    
    /**
     * Acts only while the player reports whetherAnCurrentEpisodeToPlayer; otherwise the page keeps
     * showing its original episode.
     */
    PodcastPlayer.EpisodeChangedListener episodeChangedListener = new PodcastPlayer.EpisodeChangedListener() {
        @Override
        public void onEpisodeChanged(DownloadItem current, DownloadItem newItem) {
            if (podcastPlayer != null && podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
                // The progress listener follows the shown episode's id.
                podcastDownloader.unregisterProgressListener(downloadItem.getId(), progressListener);
                // changeDownloadItem replaces the field, so the unregister above must run first
                // while getId still returns the old id, or the old registration would stay behind.
                changeDownloadItem(newItem);
                podcastDownloader.registerProgressListeer(downloadItem.getId(), progressListener);
            }
        };
    };

    private PodcastDownloader.ProgressListener progressListener = new PodcastDownloader.ProgressListener() {

        @Override
        public void onProgress(DownloadItem item, float progress) {
            // Ids match case-insensitively, so "AB12" and "ab12" count as the same item; progress
            // for any other item is ignored.
            if (downloadItem.getId().equalsIgnoreCase(item.getId())) {
                podcastPlayer.displayPodcastInLoad(progress);
            }
        }

        @Override
        public void onUpdated(DownloadItem item, int readedBytes) {

        }
    };
    private PodcastDownloader.StatusListener statusListener = new PodcastDownloader.StatusListener() {

        @Override
        public void onReady() {
            updateAudio();
        }

        @Override
        public void onItemError(DownloadItem item, Object error) {
            if (downloadItem.getId().equalsIgnoreCase(item.getId())) {
                // Keeps the callback's item so later status reads use its updated state.
                downloadItem = item;
                podcastPlayer.displayPodcastNotDownloaded();
                Toast.makeText(EpisodeActivity.this, "Download Error", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        public void onItemComplete(DownloadItem item) {
            if (downloadItem.getId().equalsIgnoreCase(item.getId())) {
                downloadItem = item;
                podcastPlayer.setPodcast(item);
                podcastPlayer.displayPodcastDownloaded();
                Toast.makeText(EpisodeActivity.this, "Download complete", Toast.LENGTH_LONG).show();
                // After a completed download, the player switches to this episode only when it is
                // the player's current episode and audio is paused or stopped, so active playback
                // is never interrupted.
                if (podcastPlayer.whetherAnCurrentEpisodeToPlayer() && audioServiceController.isPausedOrStopped()) {
                    podcastPlayer.changeEpisodeToPlayersEpisode();
                }
            }
        }

        @Override
        public void onItemCanceled(DownloadItem item) {
            if (downloadItem.getId().equalsIgnoreCase(item.getId())) {
                podcastPlayer.displayPodcastNotDownloaded();
            }
        }

        @Override
        public void onItemAdded(DownloadItem item) {
            if (downloadItem.getId().equalsIgnoreCase(item.getId())) {
                podcastPlayer.displayPodcastInLoad(0.0f);
            }
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The extra is keyed by the simple class name, "DownloadItem".
		String jsonData = getIntent().getStringExtra(DownloadItem.class.getSimpleName());

		downloadItem = new DownloadItemParser().parse(jsonData);

		// With no item or no episode, finish is posted through the handler and onCreate returns
		// early, leaving podcastPlayer null.
		if(downloadItem == null || downloadItem.getEpisode() == null){
			LogFactory.get().e(EpisodeActivity.class, "Start Episode activity, start episode is null -> close activity");
			CustomToast.showToast(this, "Fail to get Episode");
			handlerWrapper.post(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			});
			return;
		} else {
            String id = downloadItem.getId();
            // Prefers the downloader's instance of the same id so the displayed state matches the
            // download queue.
            DownloadItem itemInList = podcastDownloader.findItemInDownloads(id);
            if(itemInList != null) {
                downloadItem = itemInList;
            }
                    String preroll = StationLoaderHelper.getPrerollAudioUrl(this);
            podcastPlayer = playerUiController.createPodcastPlayer(this, downloadItem, preroll);
            changeDownloadItem(downloadItem);
            setupListeners();
            initializeAdBanner();
        }
	}

    /**
     * The parameter shadows the field, so only this.downloadItem refers to the stored value. The
     * image is set only when a drawable arrives, so a failed load leaves the previous image in
     * place.
     */
    private void changeDownloadItem(final DownloadItem downloadItem) {
        this.downloadItem = downloadItem;
        titleTextView.setText(this.downloadItem.getEpisode().getEpisodeTitle());
        oneImageAtlasCache.loadOrGetDrawable(
            this.downloadItem.getPodcastImgUrl(),
            null, null, null, null, false, null,
            new AtlasCache.LoadDrawableCallback() {

            @Override
            public void loaded(Drawable drawable, Object tag) {
                if (drawable != null) {
                    episodeImageView.setImageDrawable(drawable);
                }
            }
        }, handlerWrapper.getHandler());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cache is activated even on the early return; onPause cancels all pending loads.
        oneImageAtlasCache.activate();
        // the activity is about to close because no episode was given
        if (podcastPlayer == null) {
            return;
        }
        podcastDownloader.registerStatusListener(statusListener);
        podcastDownloader.registerProgressListeer(downloadItem.getId(), progressListener);
        // Redraws at once from the current status, because the listeners registered above only
        // report later changes.
        updateAudio();
        // Registered only if the condition holds now; onPause unregisters it unconditionally.
        if(podcastPlayer.whetherAnCurrentEpisodeToPlayer()) {
            podcastPlayer.registerEpisodeChangedListener(episodeChangedListener);
        }
    }

    /**
     * Does nothing until the downloader is ready; onReady calls it again at that point. Cases 2
     * and 4 both show downloaded, 3 shows loading at zero, and any other state value leaves the
     * display unchanged.
     */
    public void updateAudio() {
        if (podcastDownloader.isReady()) {
            PodcastDownloader.DownloadStatus status = podcastDownloader.getItemStatus(downloadItem.getId());
            switch (status.state) {
                case 0:
                    podcastPlayer.displayPodcastNotDownloaded();
                    break;
                case 1:
                    podcastPlayer.displayPodcastInLoad(status.progress);
                    break;
                case 2:
                    podcastPlayer.displayPodcastDownloaded();
                    break;
                case 3:
                    podcastPlayer.displayPodcastInLoad(0.0f);
                    break;
                case 4:
                    podcastPlayer.displayPodcastDownloaded();
                    break;
            }
        }
    }

    @Override
	protected void onPause() {
        // Mirrors the guard in onResume, since listeners are registered only when a player exists.
        if (podcastPlayer != null) {
            podcastDownloader.unregisterStatusListener(statusListener);
            podcastDownloader.unregisterProgressListener(downloadItem.getId(), progressListener);
            podcastPlayer.unregisterEpisodeChangedListener(episodeChangedListener);
        }

        super.onPause();
		// Stops image loads still pending after the page leaves the foreground, including the one
		// started by changeDownloadItem.
		oneImageAtlasCache.cancelAll();
	}

	private void setupListeners() {
		headerBackButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

    @Override
    protected void onDestroy() {
    	// Drops the view's reference to the cached drawable before teardown.
    	if(episodeImageView != null) {
    		episodeImageView.setImageDrawable(null);
    	}
    	super.onDestroy();
    }

	@Override
	protected int getContentViewId() {
		// Base class hook giving the container the extended layout is placed into, filled with
		// match-parent frame parameters below.
		return R.id.episode_screen_empty_layout;
	}

	@Override
	protected ViewGroup.LayoutParams getContentViewLayoutParams() {
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	}

	@Override
	protected int getExtendedActivityLayoutId() {
		return R.layout.episode_activity;
	}

	private void expandTouchAreas() {
		expandTouchArea(buttonArea, headerBackButton);
	}

	@Override
	protected AdMarvelView getAdMarvelView() {
		return adMarvelView;
	}

	@Override
	protected ViewGroup getAdBannerContainer() {
		return adMarvelContainer;
	}

	@Override
	protected AdRequestProperties createAdBannerProperties() {
		// Ad request settings are read from preferences as JSON under a fixed key shared with
		// other pages.
		return JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES",
				AdRequestProperties.class,
				preferences);
	}
}
