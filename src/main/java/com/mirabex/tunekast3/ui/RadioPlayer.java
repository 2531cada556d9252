/*
 * Drives the live radio player screen. setView stores the layout and its Context, and loadImages
 * later uses that Context for shared preferences and resources, so setView must come before
 * setupView. setupView sizes the layout, then builds the play/pause, text, menu and mute controls,
 * each under its Controls id. Weather and traffic buttons are added only when the station profile
 * has non-empty URLs for them. loadImages then gives those buttons backgrounds built from stored
 * preference data, or from bundled drawables when that data has no file path.
 */
package com.mirabex.tunekast3.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.models.ButtonDrawableData;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.ui.controls.MainPlayPauseControl;
import com.mirabex.tunekast3.ui.controls.MainPlayerCurrentText;
import com.mirabex.tunekast3.ui.controls.MainPlayerMenuButton;
import com.mirabex.tunekast3.ui.controls.MainPlayerMuteButton;
import com.mirabex.tunekast3.ui.controls.MainPlayerTrafficButton;
import com.mirabex.tunekast3.ui.controls.MainPlayerWeatherButton;
import com.mirabex.tunekast3.ui.controls.PlayerDebugControl;
import com.google.inject.Inject;

public class RadioPlayer extends UiController {
    private RelativeLayout playerView;
    @Inject private DataManager dataManager;
    private CurrentPlayingManager currentPlayingManager;
    private Context context;

    /**
     * Keys for the controls map and the constructor ids of the controls; getControl in loadImages
     * depends on WEATHER and TRAFFIC matching the ids used in setupView.
     */
    public static class Controls {
        public static final int PLAY_PAUSE = 10;
        public static final int CURRENT_TEXT = 11;
        public static final int DOWLOADS = 12;
        public static final int WEATHER = 13;
        public static final int TRAFFIC = 14;
        public static final int MENU = 15;
        public static final int MUTE = 16;
        public static final int SEEK = 17;

        public static final int TEST = 1000;
    }

    public RadioPlayer() {
        super();
    }

    @Override
    public void setView(View view) {
        this.context = view.getContext();
        this.playerView = (RelativeLayout) view;
    }

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public View getView() {
        return playerView;
    }
    
    @Override
    public int getCategory() {
        return Category.RADIO_PLAYER;
    }

    @Override
    public boolean isMyContext(int context) {
        // Accepts only 0, 2 and 4, so it never overlaps PodcastPlayer, which accepts 1.
        return context == 0 || context == 2 || context == 4;
    }

    /**
     * Uses the same test setupView applies when deciding whether to create the weather button.
     */
    public boolean isSupportWeather() {
        StationProfile profile = dataManager.getStationProfile();
        return !TextUtils.isEmpty(profile.getWeatherAudioUrl());
    }

	@Override
	public void setupView() {
        super.setupView();
        setupPlayerSizes();
        MainPlayPauseControl playPauseControl = new MainPlayPauseControl(this, Controls.PLAY_PAUSE);
        playPauseControl.initialize();
        playPauseControl.setupView(uiCalculations, playerView);
        // The varargs overload subscribes one control to all the listed actions, here playback
        // state plus the lock and ad-lock actions.
        registerListener(playPauseControl, Action.START_PLAY, Action.STOP, Action.PAUSE, Action.START_BUFFERING, Action.LOCK_PLAYER, Action.UNLOCK_PLAYER, Action.LOCK_FOR_AD, Action.UNLOCK_FOR_AD, Action.RESUME);
        controls.put(playPauseControl.getId(), playPauseControl);

        MainPlayerCurrentText mainPlayerCurrentText = new MainPlayerCurrentText(this, Controls.CURRENT_TEXT);
        mainPlayerCurrentText.initialize();
        mainPlayerCurrentText.setupView(uiCalculations, playerView);
        mainPlayerCurrentText.setText("Test title", "test subtitle");
        // Unlike play/pause, the text control also receives metadata and progress updates.
        registerListener(mainPlayerCurrentText, Action.AUDIO_METADATA, Action.PROGRESS_CHANGED, Action.START_PLAY, Action.STOP, Action.START_BUFFERING);
        controls.put(mainPlayerCurrentText.getId(), mainPlayerCurrentText);

        MainPlayerMenuButton menuButton = new MainPlayerMenuButton(this, Controls.MENU);
        menuButton.initialize();
        menuButton.setupView(uiCalculations, playerView);
        controls.put(menuButton.getId(), menuButton);

        MainPlayerMuteButton muteButton = new MainPlayerMuteButton(this, Controls.MUTE);
        muteButton.initialize();
        muteButton.setupView(uiCalculations, playerView);
        registerListener(Action.ACTIVITY_PAUSE, muteButton);
        registerListener(Action.ACTIVITY_RESUME, muteButton);
        controls.put(muteButton.getId(), muteButton);

        // The profile is read once, and both flags are passed to loadImages. This way images are
        // only built for buttons that were actually created, because loadImages casts the controls
        // it looks up by id.
        StationProfile profile = dataManager.getStationProfile();
        boolean isWeather = !TextUtils.isEmpty(profile.getWeatherAudioUrl());
        boolean isTraffic = !TextUtils.isEmpty(profile.getTrafficUrl());
        if (isWeather) {
            MainPlayerWeatherButton weatherController = new MainPlayerWeatherButton(this, RadioPlayer.Controls.WEATHER);
            // Only the weather button gets a Context, and only the traffic button gets its URL,
            // before initialize.
            weatherController.setContext(playerView.getContext());
            weatherController.initialize();
            weatherController.setupView(uiCalculations, playerView);
            controls.put(weatherController.getId(), weatherController);
        }
        if (isTraffic) {
            MainPlayerTrafficButton trafficController = new MainPlayerTrafficButton(this, RadioPlayer.Controls.TRAFFIC);
            trafficController.setTrafficUrl(profile.getTrafficUrl());
            trafficController.initialize();
            trafficController.setupView(uiCalculations, playerView);
            controls.put(trafficController.getId(), trafficController);
        }

        // Must run after the weather and traffic controls exist, because loadImages fetches them
        // from the controls map.
        loadImages(isWeather, isTraffic);
        PlayerDebugControl test = new PlayerDebugControl(this, Controls.TEST);
        test.initialize();
        test.setupView(uiCalculations, playerView);
        controls.put(test.getId(), test);
    }



    private void setupPlayerSizes() {
        uiCalculations.setup(R.id.ui_main_player_height, playerView);
        uiCalculations.setup(R.id.ui_main_player_play_controls_height, playerView.findViewById(R.id.player_play_controls_layout));
        uiCalculations.setup(R.id.ui_main_player_text_control_height, playerView.findViewById(R.id.player_text_controls_layout));
        uiCalculations.setup(R.id.ui_main_player_most_left_button, playerView.findViewById(R.id.player_play_left_controls));
        uiCalculations.setup(R.id.ui_main_player_most_right_button, playerView.findViewById(R.id.player_play_right_controls));
    }

    /**
     * For each enabled button, reads a preference string, using "" when it is absent, and parses
     * it. When the parser returns null, the button keeps its background from setupView. Otherwise
     * a two-state StateListDrawable replaces it, with each state coming from a stored file path
     * when one is present and from a bundled drawable when not.
     */
    private void loadImages(boolean isWeather, boolean isTraffic) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        ButtonDrawableData.Parser parser = new ButtonDrawableData.Parser();
        ButtonDrawableData drawableData;
        StateListDrawable drawable;
        BitmapDrawable bitmapDrawable;
        Resources resources;

        if (isWeather) {
            String data = sharedPreferences.getString("SHARED_WEATHER_BUTTON_DATA", "");
            drawableData = parser.parse(data);
            if (drawableData != null) {
                drawable = new StateListDrawable();
                resources = context.getResources();
                // A pressed image is used only when the entry exists and has a non-empty path; for
                // example, a null pressed entry falls back to the bundled pressed drawable.
                if (drawableData.getPressed() != null && !TextUtils.isEmpty(drawableData.getPressed().getFilePath())) {
                    bitmapDrawable = new BitmapDrawable(resources, drawableData.getPressed().getFilePath());
                    drawable.addState(new int[]{android.R.attr.state_pressed}, bitmapDrawable);
                } else {
                    drawable.addState(new int[]{android.R.attr.state_pressed}, resources.getDrawable(R.drawable.ctn_weather_pressed));
                }
                if (drawableData.getEnabled() != null && !TextUtils.isEmpty(drawableData.getEnabled().getFilePath())) {
                    bitmapDrawable = new BitmapDrawable(resources, drawableData.getEnabled().getFilePath());
                    // The wildcard state matches any state. It is added after the pressed state
                    // because a StateListDrawable takes the first matching entry, so adding it
                    // first would hide the pressed image.
                    drawable.addState(StateSet.WILD_CARD, bitmapDrawable);
                } else {
                    drawable.addState(StateSet.WILD_CARD, resources.getDrawable(R.drawable.ctn_weather_enabled));
                }
                MainPlayerWeatherButton control = (MainPlayerWeatherButton)getControl(RadioPlayer.Controls.WEATHER);
                control.setBackground(drawable);
            }
        }
        if (isTraffic) {
            String data = sharedPreferences.getString("SHARED_TRAFFIC_BUTTON_DATA", "");
            drawableData = parser.parse(data);
            if (drawableData != null) {
                drawable = new StateListDrawable();
                resources = context.getResources();
                // Same pressed/enabled selection as the weather branch, with the traffic bundled
                // drawables as fallbacks.
                if (drawableData.getPressed() != null && !TextUtils.isEmpty(drawableData.getPressed().getFilePath())) {
                        bitmapDrawable = new BitmapDrawable(resources, drawableData.getPressed().getFilePath());
                    drawable.addState(new int[]{android.R.attr.state_pressed}, bitmapDrawable);
                } else {
                    drawable.addState(new int[]{android.R.attr.state_pressed}, resources.getDrawable(R.drawable.ctn_traffic_pressed));
                }
                if (drawableData.getEnabled() != null && !TextUtils.isEmpty(drawableData.getEnabled().getFilePath())) {
                    bitmapDrawable = new BitmapDrawable(resources, drawableData.getEnabled().getFilePath());
                    drawable.addState(StateSet.WILD_CARD, bitmapDrawable);
                } else {
                    drawable.addState(StateSet.WILD_CARD, resources.getDrawable(R.drawable.ctn_traffic_enabled));
                }
                MainPlayerTrafficButton control = (MainPlayerTrafficButton)getControl(RadioPlayer.Controls.TRAFFIC);
                control.setBackground(drawable);
            }
        }
        // Requests a garbage collection once the bitmap drawables are built; the VM is free to
        // ignore it.
        System.gc();
    }

    public CurrentPlayingManager getCurrentPlayingManager() {
        return currentPlayingManager;
    }

    /**
     * Not injected: the field stays null until a caller sets it.
     */
    public void setCurrentPlayingManager(CurrentPlayingManager currentPlayingManager) {
        this.currentPlayingManager = currentPlayingManager;
    }

}
