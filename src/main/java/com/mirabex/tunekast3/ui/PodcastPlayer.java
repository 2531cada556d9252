/*
 * Drives the podcast episode player screen: it holds the player's RelativeLayout, the selected
 * DownloadItem, a preroll URL and the owning EpisodeActivity. setupView sizes the layout regions
 * through uiCalculations, builds each control, stores it in the inherited controls map under its
 * id, and then subscribes the play and seek controls to playback actions.
 * changeEpisodeToPlayersEpisode passes the selected item to audioController, choosing between a
 * local file and the remote audio URL. Episode-change listeners live in a set guarded by its own
 * monitor, and fireEpisodeChanged delivers to them through the activity's handler, so
 * setEpisodeActivity has to be called before any event is fired. The display methods update
 * controls that setupView registered, looking them up by their Controls id.
 */
package com.mirabex.tunekast3.ui;

import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.ui.controls.PlayerDebugControl;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerDownloadControl;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerMuteButton;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerPlayButton;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerPlaylistControls;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerSeekControl;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerShareButton;
import com.mirabex.tunekast3.ui.controls.PodcastPlayerTextControl;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.google.inject.Inject;

import java.io.File;
import java.util.HashSet;

public class PodcastPlayer extends UiController {
    private RelativeLayout playerView;
    private String prerollUrl;
    private EpisodeActivity episodeActivity;
    @Inject private DataManager dataManager;
    @Inject private PodcastDownloader podcastDownloader;
    private DownloadItem downloadItem;
    /**
     * A HashSet, so registering the same listener twice keeps only one entry. Register, unregister
     * and fire all synchronize on this set, which lets listeners be added or removed from other
     * threads while a fire is iterating.
     */
    private HashSet<EpisodeChangedListener> listeners = new HashSet<EpisodeChangedListener>();

    /**
     * Ids passed to each control's constructor and used as keys in the controls map; getControl in
     * the display methods looks controls up by these values. They do not overlap the
     * RadioPlayer.Controls values.
     */
    public static class Controls {
        public static final int SHARE_BUTTON = 2000;
        public static final int PLAY_BUTTON = 2001;
        public static final int DOWNLOAD_CONTROL = 2002;
        public static final int PLAYLIST_CONTROL = 2003;
        public static final int MUTE_BUTTON = 2004;
        public static final int TEXT_CONTROL = 2005;

        public static final int SEEK_CONTROLS = 2010;
        public static final int TEST = 2100;
    }

    public PodcastPlayer() {
        super();
    }

    //----EPISODE CHANGED LISTENERS----------------------------------------------------------------------------------
    public interface EpisodeChangedListener {
        void onEpisodeChanged(DownloadItem currentEpisode, DownloadItem newEpisode);
    }

    public void registerEpisodeChangedListener(EpisodeChangedListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void unregisterEpisodeChangedListener(EpisodeChangedListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Listeners are not called directly: one Runnable per listener is posted to the activity's
     * handler, so callbacks run later on that handler's thread, after the lock is released. Needs
     * episodeActivity to be set, and HashSet iteration order means listeners can run in any order.
     */
    public void fireEpisodeChanged(DownloadItem currentEpisode, DownloadItem newEpisode) {
        synchronized (listeners) {
            for (EpisodeChangedListener l : listeners) {
                episodeActivity.getHandlerWrapper().post(new EpisodeListenerHelper(currentEpisode, newEpisode, l));
            }
        }
    }
    
    /**
     * Captures both episodes and the listener at fire time, so the deferred run delivers exactly
     * the values that were passed to fireEpisodeChanged.
     */
    private static class EpisodeListenerHelper implements Runnable {
        private DownloadItem newEpisode;
        private DownloadItem currentEpisode;
        private EpisodeChangedListener listener;

        public EpisodeListenerHelper(DownloadItem currentEpisode, DownloadItem newEpisode, EpisodeChangedListener listener) {
            this.newEpisode = newEpisode;
            this.currentEpisode = currentEpisode;
            this.listener = listener;
        }

        @Override
        public void run() {
            listener.onEpisodeChanged(currentEpisode, newEpisode);
        }
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    public DataManager getDataManager() {
        return dataManager;
    }


    @Override
    public View getView() {
        return playerView;
    }
    
    @Override
    public void setView(View view) {
        this.playerView = (RelativeLayout) view;
    }

    @Override
    public int getCategory() {
        return Category.PODCAST_PLAYER;
    }

    /**
     * Accepts only the context value 1, which does not overlap the values RadioPlayer accepts.
     */
    @Override
    public boolean isMyContext(int context) {
        return context == 1;
    }

    public EpisodeActivity getEpisodeActivity() {
        return episodeActivity;
    }

    public PodcastDownloader getDownloader() {
        return podcastDownloader;
    }

    public void setEpisodeActivity(EpisodeActivity episodeActivity) {
        this.episodeActivity = episodeActivity;
    }

    public String getPrerollUrl() {
        return prerollUrl;
    }

    public void setPrerollUrl(String prerollUrl) {
        this.prerollUrl = prerollUrl;
    }
    
    public void setPodcast(DownloadItem downloadItem) {
        this.downloadItem = downloadItem;
    }

    public DownloadItem getDownloadItem() {
        return downloadItem;
    }

    /**
     * Picks a source for the selected item. A finished download whose file exists plays from its
     * local path; a finished download with a missing file, or an unfinished one, streams the
     * episode's audio URL. For example, if isDownloadComplete is true but the file was deleted,
     * the second branch streams the URL. With a null downloadItem nothing happens, and in every
     * other case the same preroll URL is passed along.
     */
    public void changeEpisodeToPlayersEpisode() {
        if (downloadItem != null && downloadItem.isDownloadComplete()) {
            File f = new File(downloadItem.getFilePath());
            if (f.exists()) {
                audioController.changeEpisodeUrl(downloadItem.getId(), downloadItem.getFilePath(), prerollUrl);
                audioController.setCurrentEpisode(downloadItem);

            } else {
                audioController.changeEpisodeUrl(downloadItem.getId(), downloadItem.getEpisode().getAudioUrl(), prerollUrl);
                audioController.setCurrentEpisode(downloadItem);
            }
        }
        else if (downloadItem != null) {
            audioController.changeEpisodeUrl(downloadItem.getId(), downloadItem.getEpisode().getAudioUrl(), prerollUrl);
            audioController.setCurrentEpisode(downloadItem);
        }

    }

    public boolean isCurrentEpisodeDownloading() {
        return false;
    }

    public void stopDownloadCurrentEpisode() {
    }

    public void startDownloadCurrentEpisode() {

    }

    public float getCurrentEpisodeDownloadProgress() {
        return 0f;
    }

    /**
     * True only when the player's item and the audio controller's current episode have non-empty
     * ids that match, ignoring case. For example, "Ep42" and "ep42" give true, while a null item
     * or an empty id on either side gives false.
     */
    public boolean whetherAnCurrentEpisodeToPlayer() {
        boolean result = false;
        if (downloadItem != null) {
            String playerId = downloadItem.getId();
            String currentId = audioController.getEpisodeId();
            if (!TextUtils.isEmpty(playerId) && !TextUtils.isEmpty(currentId) && playerId.equalsIgnoreCase(currentId)) {
                result = true;
            }
        }
        return result;
    }

	@Override
	public void setupView() {
        // The base setup runs first, then the sizes are registered before any control receives
        // uiCalculations.
        super.setupView();
        setupPlayerSizes();

        PodcastPlayerShareButton shareButton = new PodcastPlayerShareButton(this, PodcastPlayer.Controls.SHARE_BUTTON);
        shareButton.initialize();
        shareButton.setupView(uiCalculations, playerView);
        controls.put(shareButton.getId(), shareButton);

        PodcastPlayerPlayButton playButton = new PodcastPlayerPlayButton(this, PodcastPlayer.Controls.PLAY_BUTTON);
        playButton.initialize();
        playButton.setupView(uiCalculations, playerView);
        controls.put(playButton.getId(), playButton);

        PodcastPlayerSeekControl seekControl = new PodcastPlayerSeekControl(this, PodcastPlayer.Controls.SEEK_CONTROLS);
        seekControl.initialize();
        seekControl.setupView(uiCalculations, playerView);
        controls.put(seekControl.getId(), seekControl);

        PodcastPlayerDownloadControl downloadControl = new PodcastPlayerDownloadControl(this, PodcastPlayer.Controls.DOWNLOAD_CONTROL);
        downloadControl.initialize();
        downloadControl.setupView(uiCalculations, playerView);
        controls.put(downloadControl.getId(), downloadControl);

        PodcastPlayerMuteButton muteButton = new PodcastPlayerMuteButton(this, PodcastPlayer.Controls.MUTE_BUTTON);
        muteButton.initialize();
        muteButton.setupView(uiCalculations, playerView);
        // The mute button also receives activity pause and resume actions, on top of being stored
        // as a control.
        registerListener(Action.ACTIVITY_PAUSE, muteButton);
        registerListener(Action.ACTIVITY_RESUME, muteButton);
        controls.put(muteButton.getId(), muteButton);

        PodcastPlayerPlaylistControls playlistControls = new PodcastPlayerPlaylistControls(this, PodcastPlayer.Controls.PLAYLIST_CONTROL);
        playlistControls.initialize();
        playlistControls.setupView(uiCalculations, playerView);
        controls.put(playlistControls.getId(), playlistControls);

        PodcastPlayerTextControl textControl = new PodcastPlayerTextControl(this, PodcastPlayer.Controls.TEXT_CONTROL);
        textControl.initialize();
        textControl.setupView(uiCalculations, playerView);
        controls.put(textControl.getId(), textControl);

        // The debug control is built and registered in the same way as the other controls, under
        // the TEST id.
        PlayerDebugControl test = new PlayerDebugControl(this, PodcastPlayer.Controls.TEST);
        test.initialize();
        test.setupView(uiCalculations, playerView);
        controls.put(test.getId(), test);

        // Registered after all controls exist. Play and seek receive the same codes, except PROGRESS_CHANGED,
        // which only the seek control receives.
        registerListener(Action.START_PLAY, seekControl);
        registerListener(Action.START_PLAY, playButton);
        registerListener(Action.RESUME, seekControl);
        registerListener(Action.RESUME, playButton);
        registerListener(Action.START_BUFFERING, playButton);
        registerListener(Action.START_BUFFERING, seekControl);
        registerListener(Action.PAUSE, playButton);
        registerListener(Action.PAUSE, seekControl);
        registerListener(Action.STOP, playButton);
        registerListener(Action.STOP, seekControl);
        registerListener(Action.PROGRESS_CHANGED, seekControl);
    }

    /**
     * Binds dimension resource ids to views inside the layout. Only the root height uses the
     * podcast-specific id; the other four entries match RadioPlayer's setup.
     */
    private void setupPlayerSizes() {
        uiCalculations.setup(R.id.ui_podcast_player_height, playerView);
        uiCalculations.setup(R.id.ui_main_player_play_controls_height, playerView.findViewById(R.id.player_play_controls_layout));
        uiCalculations.setup(R.id.ui_main_player_text_control_height, playerView.findViewById(R.id.player_text_controls_layout));
        uiCalculations.setup(R.id.ui_main_player_most_left_button, playerView.findViewById(R.id.player_play_left_controls));
        uiCalculations.setup(R.id.ui_main_player_most_right_button, playerView.findViewById(R.id.player_play_right_controls));
    }

    /**
     * Besides marking the download complete, this hides the seek control's loading progress.
     */
    public void displayPodcastDownloaded() {
        ((PodcastPlayerDownloadControl)getControl(PodcastPlayer.Controls.DOWNLOAD_CONTROL)).showDownloadComplete();
        ((PodcastPlayerSeekControl)getControl(PodcastPlayer.Controls.SEEK_CONTROLS)).hideLoadingProgress();
    }

    public void displayPodcastNotDownloaded() {
        ((PodcastPlayerDownloadControl)getControl(PodcastPlayer.Controls.DOWNLOAD_CONTROL)).showDownloadNotStarted();
    }

    /**
     * The percent value goes to the download control unchanged; no range check is done here.
     */
    public void displayPodcastInLoad(float percent) {
        ((PodcastPlayerDownloadControl)getControl(PodcastPlayer.Controls.DOWNLOAD_CONTROL)).showDownloadInProgress(percent);
    }

    public PodcastDownloader getPodcastDownloader() {
        return podcastDownloader;
    }
}
