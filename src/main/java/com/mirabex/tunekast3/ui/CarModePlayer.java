package com.mirabex.tunekast3.ui;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.ui.controls.MainPlayPauseControl;

/**
 * Car mode: a full-screen radio player with one big play/pause button, filed under RADIO_PLAYER
 * beside RadioPlayer so it gets the same messages. While it shows, the main screen's banner
 * timer is off. Closing it (its close button or back) removes it through UiManager and
 * broadcasts MainActivity.ACTION_CAR_MODE_CLOSED.
 */
public class CarModePlayer extends UiController {

    private ViewGroup container;
    private View view;
    private MainActivity mainActivity;

    public CarModePlayer() {
        super();
    }

    @Override
    public int getCategory() {
        return Category.RADIO_PLAYER;
    }

    @Override
    public View createView(View parent) {
        container = (ViewGroup) parent;
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.car_mode_player, container, false);
    }

    @Override
    public void setView(View root) {
        view = root;
    }

    @Override
    public View getView() {
        return view;
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void initialize() {
        super.initialize();
        mainActivity.setCarModeShown(true);
        mainActivity.cancelAdBannerTimer();
    }

    @Override
    public void setupView() {
        super.setupView();
        MainPlayPauseControl playPauseControl = new MainPlayPauseControl(this, RadioPlayer.Controls.PLAY_PAUSE);
        playPauseControl.initialize();
        playPauseControl.setupView(uiCalculations, view);
        registerListener(playPauseControl, Action.START_PLAY, Action.STOP, Action.PAUSE, Action.START_BUFFERING, Action.LOCK_PLAYER, Action.UNLOCK_PLAYER, Action.LOCK_FOR_AD, Action.UNLOCK_FOR_AD, Action.RESUME);
        controls.put(playPauseControl.getId(), playPauseControl);

        view.findViewById(R.id.car_mode_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uiManager.removeCarModePlayer();
            }
        });
    }

    /**
     * UiManager.removeCarModePlayer calls this; the view goes and the close is announced only
     * while a view is shown, so a later call (the garbage collector's) does nothing.
     */
    @Override
    public void finalize() {
        super.finalize();
        if (view != null) {
            container.removeView(view);
            container.setVisibility(View.GONE);
            view = null;
            Intent intent = new Intent(MainActivity.ACTION_CAR_MODE_CLOSED);
            intent.putExtra(MainActivity.EXTRA_CAR_MODE_TYPE, MainActivity.TYPE_CAR_MODE);
            mainActivity.sendBroadcast(intent);
        }
    }
}
