package com.mirabex.tunekast3.ui;

import android.os.Bundle;
import android.view.View;

import com.mirabex.tunekast3.utils.calculations.UiCalculations;

import java.util.HashMap;

/**
 * One control of a player (UiController): it finds its views under the player's root view in
 * setupView and gets the player's messages for the actions it was registered for.
 */
public abstract class UiControl {

    protected UiController player;
    private int id;

    public UiControl(UiController player, int id) {
        this.player = player;
        this.id = id;
    }

    /**
     * The key the player stores this control under.
     */
    public int getId() {
        return id;
    }

    public void initialize() {

    }

    public void setupView(UiCalculations uiCalculations, View parentView) {

    }

    public void onMessage(int category, int action, Bundle data) {

    }

    /**
     * The views this control uses, by a readable label (for the debug size editor).
     */
    public abstract HashMap<String, View> listUsedViews();

    public abstract String getName();

    /**
     * Called by the player when it drops its controls. Controls holding listeners or timers
     * release them here.
     */
    @Override
    public void finalize() {

    }
}
