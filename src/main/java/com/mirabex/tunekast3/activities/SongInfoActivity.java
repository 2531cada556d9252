/*
 * Shows details for one song, loaded from a URL, inside an activity group that also hosts an ad
 * banner. onCreate disables the three action buttons, shows a loading indicator and requests a
 * SongInfo through mirabexHttpUtils. The callback stores the result, hides the indicator, fills
 * the text views, the cover image and a numbered song list, and enables each button whose URL is
 * non-empty. The audio-sample button starts or stops playback through audioServiceController, and
 * a broadcast receiver updates its label and the audioSampleIsPlaying flag from player UI
 * broadcasts. SongInfo is backed up and restored through storageDAO, so a recreated activity
 * reuses its URL, and the activity finishes when the restore comes back empty.
 */
package com.mirabex.tunekast3.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.models.AdRequestProperties;
import com.mirabex.tunekast3.models.SongInfo;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.DataCallback;
import com.mirabex.tunekast3.utils.JSONSharedPreferencesStorage;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;
import com.axhive.utils.StringUtils;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.net.SocketTimeoutException;

import roboguice.inject.InjectView;

/**
 * storageDAO, audioServiceController, broadcastManager, broadcastGroupAdapter, handlerWrapper and
 * preferences are not declared here and come from BaseAdActivityGroup.
 */
public class SongInfoActivity extends BaseAdActivityGroup {

    /**
     * Intent extra key for the song-info URL; it is read only on a fresh start, not when the
     * activity is recreated.
     */
    public static final String NXT_SCRN_URL = "nxt_scrn_url";

    @Inject
    private SongInfo songInfo;

    @InjectView(R.id.song_info_imageview)
    private ImageView songInfoImageView;

    @InjectView(R.id.song_info_layout)
    private LinearLayout songInfoLayout;

    @InjectView(R.id.song_title_textview)
    private TextView songTitleTextView;

    @InjectView(R.id.artist_title_textview)
    private TextView artistTitleTextView;

    @InjectView(R.id.album_title_textview)
    private TextView albumTitleTextView;

    @InjectView(R.id.album_songs_title_textview)
    private TextView albumSongsTitleTextView;

    @InjectView(R.id.videosample_button)
    private Button videsampleButton;

    @InjectView(R.id.audiosample_button)
    private Button audiosampleButton;

    @InjectView(R.id.buy_button)
    private Button buyButton;

    @InjectView(R.id.songinfo_main_layout)
    private ViewGroup mainLayout;

    @InjectView(R.id.songinfo_empty_layout)
    private ViewGroup songinfoEmptyLayout;

    @InjectView(R.id.header_back_button)
    private Button headerBackButton;

    @InjectView(R.id.header_back_button_area)
    private ViewGroup backButtonArea;

    @InjectView(R.id.song_textview)
    private TextView songTextView;

    @InjectView(R.id.artist_textview)
    private TextView artistTextView;

    @InjectView(R.id.album_textview)
    private TextView albumTextView;

    @InjectView(R.id.admarvel_container)
    private RelativeLayout adMarvelContainer;

    @InjectView(R.id.admarvel_view)
    private AdMarvelView adMarvelView;

    @InjectView(R.id.indicator_image_view)
    private ImageView indicatorImageView;

    @InjectView(R.id.header_title_textview)
    private TextView headerTitleTextView;

    /**
     * Mirrors the player state reported by broadcasts and decides whether a tap on the sample
     * button stops or starts playback.
     */
    private boolean audioSampleIsPlaying = false;

    private BroadcastReceiver audioUiControllerReceiver;

    /**
     * Records whether the radio was running when this activity was created.
     */
    protected boolean radioWasPlaying = false;

    /**
     * The URL the song info is requested from; it is also copied into the loaded SongInfo so that
     * a backup carries it.
     */
    private String url;

    /**
     * Image cache used for the cover art; it is cancelled in onPause and reactivated in onResume.
     */
    @Inject
    @Named("current_master")
    private AtlasCache oneImageAtlasCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // On recreation with nothing to restore, the activity finishes at once, and none of the
        // views, listeners or receivers below are set up.
        if (savedInstanceState != null && storageDAO.hasEmptyRestore(SongInfo.class)) {
            finish();
        } else {

            audioSampleIsPlaying = false;

            if (!audioServiceController.isRadioStopped()) {
                radioWasPlaying = true;
            } else {
                radioWasPlaying = false;
            }

            // All three buttons start disabled and gray; initializeSongInfoUi enables each one
            // only when the loaded data has a URL for it.
            disableButton(videsampleButton);
            audiosampleButton.setText(R.string.audio_sample_button);
            disableButton(audiosampleButton);
            disableButton(buyButton);
            if (savedInstanceState == null) {
                url = getIntent().getStringExtra(NXT_SCRN_URL);
            } else {
                // On recreation the URL comes from the restored SongInfo, where onReady stored it.
                url = songInfo.getUrl();
            }
            showIndicator(indicatorImageView);

            headerBackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            audiosampleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // While a sample is playing or buffering, a tap stops the episode; the
                    // broadcast receiver then resets the label and the flag.
                    if (audioSampleIsPlaying) {
                        audioServiceController.stopEpisode();
                    } else {

                        // With an empty audio URL a tap does nothing.
                        if (StringUtils.isNotEmpty(songInfo.getAudioUrl())) {
                            audioServiceController.changeEpisodeUrl(null, songInfo.getAudioUrl(), null);
                            audioServiceController.playEpisode();
                        }
                    }
                }
            });

            videsampleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (StringUtils.isNotEmpty(songInfo.getVideoUrl())) {
                        // Opens VideoActivity with the sample URI and asks it to finish when
                        // playback completes.
                        Intent intent = new Intent();
                        intent.putExtra("uri", songInfo.getVideoUrl());
                        intent.putExtra("finish_on_completion", true);
                        intent.setClass(SongInfoActivity.this, VideoActivity.class);
                        intent.setPackage(getPackageName());
                        MirabexAppUtils.openActivity(SongInfoActivity.this, VideoActivity.class, intent);
                    }
                }
            });

            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (StringUtils.isNotEmpty(songInfo.getMercSongUrl())) {
                        MirabexAppUtils.openBrowser(SongInfoActivity.this, songInfo.getMercSongUrl());
                    }
                }
            });

            // The request is asynchronous, so the UI stays in its disabled, loading state until
            // the callback runs.
            initializeSongInfo();

            // expanding header's tap area
            expandTouchArea(backButtonArea, headerBackButton);
            initializeAdBanner();

            // Registers the player-UI receiver, with the filter built below, through
            // broadcastManager.
            broadcastManager
                    .getOrCreateBroadcast(broadcastGroupAdapter, getAudioUiControllerReceiver(), getIntentFilter(), BroadcastManager.TYPE_PAUSE_RESUME);
        }
    }

    private IntentFilter getIntentFilter() {

        // Only ACTION_UPDATE_PLAYER_UI broadcasts reach the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(AudioUiController.ACTION_UPDATE_PLAYER_UI);
        return intentFilter;
    }

    public BroadcastReceiver getAudioUiControllerReceiver() {

        // The receiver is created lazily on first call, and later calls return the same instance.
        if (audioUiControllerReceiver == null) {
            audioUiControllerReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    int category = UiController.Category.fromIntent(intent);
                    int action = UiController.Action.fromIntent(intent);
                    // Only PODCAST_PLAYER is handled. Other categories and unlisted actions leave the
                    // button unchanged.
                    switch (category) {

                    case UiController.Category.PODCAST_PLAYER:

                        switch (action) {

                        // START_PLAY and RESUME have the same effect: a playing label and the flag
                        // set to true.
                        case UiController.Action.START_PLAY:

                            audiosampleButton.setText(R.string.audio_sample_button_playing_text);
                            audioSampleIsPlaying = true;
                            break;

                        case UiController.Action.RESUME:

                            audiosampleButton.setText(R.string.audio_sample_button_playing_text);
                            audioSampleIsPlaying = true;
                            break;

                        // PAUSE and STOP both restore the idle label and clear the flag, so the
                        // next tap starts playback again.
                        case UiController.Action.PAUSE:

                            audiosampleButton.setText(R.string.audio_sample_button);
                            audioSampleIsPlaying = false;
                            break;

                        case UiController.Action.STOP:

                            audiosampleButton.setText(R.string.audio_sample_button);
                            audioSampleIsPlaying = false;
                            break;

                        case UiController.Action.START_BUFFERING:

                            // START_BUFFERING still sets the playing flag, so a tap at that point stops
                            // the episode instead of starting another one.
                            audiosampleButton.setText(R.string.audio_sample_button_buffering_text);
                            audioSampleIsPlaying = true;
                            break;
                        }

                        break;
                    }
                }
            };
        }

        return audioUiControllerReceiver;
    }

    @Override
    protected void onPause() {

        super.onPause();
        // Stops pending cover-image loads while the activity is not in the foreground.
        oneImageAtlasCache.cancelAll();

        // The sample is stopped only when the activity is finishing; a pause without finishing,
        // such as opening VideoActivity, leaves it playing.
        if (isFinishing()) {
            audioServiceController.stopEpisode();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Re-enables the cache after cancelAll in onPause, so that new loads can run.
        oneImageAtlasCache.activate();
    }

    @Override
    protected void onSave() {

        // Backs up the whole SongInfo, including the URL set in onReady, for use by onRestore.
        storageDAO.backupData(SongInfo.class, songInfo);
    }

    @Override
    protected void onRestore() {

        super.onRestore();
        // Replaces the injected instance with the restored one, which onCreate then reads the URL
        // from.
        songInfo = storageDAO.restoreData(SongInfo.class);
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

        // Ad request properties are read as JSON from shared preferences under a fixed key.
        return JSONSharedPreferencesStorage.get("SHARED_PAGE_MASTER_AD_PROPERTIES",
                AdRequestProperties.class, preferences);
    }

    private void initializeSongInfo() {

        mirabexHttpUtils.getSongInfo(url, handlerWrapper, new DataCallback<SongInfo>() {

            @Override
            public void onReady(SongInfo data) {

                // The fetched object replaces the injected one, and the URL is set on it so that
                // onSave backs it up with the data.
                songInfo = data;
                songInfo.setUrl(url);
                hideIndicator(indicatorImageView);
                initializeSongInfoUi();
            }

            @Override
            public void onError(Exception e) {

                // On error the failure is only logged: the indicator stays visible and the buttons
                // stay disabled.
                LogFactory.get().e(SongInfoActivity.class, "getSongInfo(...) error ", e);
            }

            @Override
            public void onTimeout(SocketTimeoutException ex) {

                // On a timeout the user sees a connection-error toast, and the screen otherwise
                // stays in its loading state.
                Toast.makeText(SongInfoActivity.this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                LogFactory.get().e(SongInfoActivity.class, "timeout exception", ex);
            }
        });
    }

    private void initializeSongInfoUi() {

        if (StringUtils.isNotEmpty(songInfo.getVideoUrl())) {
            enableButton(videsampleButton);
        }
        if (StringUtils.isNotEmpty(songInfo.getAudioUrl())) {
            enableButton(audiosampleButton);
        }
        if (StringUtils.isNotEmpty(songInfo.getMercSongUrl())) {
            enableButton(buyButton);
        }
        songInfoLayout.setVisibility(View.VISIBLE);

        // The screen width in pixels is requested from the cache and also used to size the image
        // view.
        final int width = getResources().getDisplayMetrics().widthPixels;

        oneImageAtlasCache.loadOrGetDrawable(songInfo.getCoverArt(), null, null, width, null, false, null, new AtlasCache.LoadDrawableCallback() {

            @Override
            public void loaded(Drawable d, Object reference) {

                // A null drawable leaves the image view unchanged; otherwise the view becomes a
                // square, for example 1080 by 1080 on a screen 1080 pixels wide.
                if (d != null) {
                    ViewGroup.LayoutParams lp = songInfoImageView.getLayoutParams();
                    lp.width = width;
                    lp.height = width;
                    songInfoImageView.setLayoutParams(lp);
                    songInfoImageView.setImageDrawable(d);
                }
            }
        }, handlerWrapper.getHandler());

        // The seven numbered lines map in pairs of heading and value: song, artist, album, and
        // then the album songs heading.
        songTitleTextView.setText(songInfo.getLine1());
        songTextView.setText(songInfo.getLine2());
        headerTitleTextView.setText(songInfo.getLine2());
        artistTitleTextView.setText(songInfo.getLine3());
        artistTextView.setText(songInfo.getLine4());
        albumTitleTextView.setText(songInfo.getLine5());
        albumTextView.setText(songInfo.getLine6());
        albumSongsTitleTextView.setText(songInfo.getLine7());
        if (songInfo.getSize() > 0) {
            for (int i = 0; i < songInfo.getSize(); i++) {
                String curSong = songInfo.getSong(i);
                TextView tv = (TextView) getLayoutInflater().inflate(R.layout.song_text, null);
                // Numbering starts at 1, so the song at index 0 is shown as "1. " followed by its
                // title.
                tv.setText((i + 1) + ". " + curSong);
                songInfoLayout.addView(tv);
            }
        }
    }

    private void disableButton(Button button) {

        // Besides disabling the button, the text color changes so that its state is visible.
        button.setEnabled(false);
        button.setTextColor(getResources().getColor(R.color.color_dark_gray));
    }

    private void enableButton(Button button) {

        button.setEnabled(true);
        button.setTextColor(getResources().getColor(R.color.color_text_blue));
    }

    @Override
    protected int getContentViewId() {

        return R.id.songinfo_empty_layout;
    }

    @Override
    protected ViewGroup.LayoutParams getContentViewLayoutParams() {

        return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    protected int getExtendedActivityLayoutId() {

        return R.layout.songinfo_layout;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Only a BACK key press is intercepted: when onExiting() returns false the event is
        // consumed here, and otherwise it reaches super like every other key event.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                if (!onExiting()) {
                    return true;
                }
                break;
            }
        }

        return super.dispatchKeyEvent(event);
    }
}
