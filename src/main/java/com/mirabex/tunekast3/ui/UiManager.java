/*
 * Keeps one registry of UI controllers per category for the app and wires them to activities. Each
 * create method first looks for an existing controller of the wanted class in its category and
 * only builds, injects and registers a new one when none is found, so repeated calls reuse the
 * same instance. It then rebinds that controller to the current view, handler and data and runs
 * its setup hooks. Messages enter through receiveMessage, which reaches only one category's
 * controllers, or receiveAll, which reaches every registered controller; each controller then
 * routes by action to its listeners.
 */
package com.mirabex.tunekast3.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.EpisodeActivity;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.controllers.CurrentPlayingManager;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.NavigationControl;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import roboguice.RoboGuice;

/**
 * One instance is shared through injection, so playersByCategory outlives any single activity.
 */
@Singleton
public class UiManager {

    @Inject private TestingHelper testingHelper;

    private Context                                 context;
    /**
     * Category code to its controllers in insertion order; removePlayer deletes a key once its
     * list is empty, so a present key maps to a non-empty list.
     */
    private HashMap<Integer, ArrayList<UiController>> playersByCategory;

    @Inject
    public UiManager(Context c){

        // Keeps the application context rather than the one passed in, so the singleton holds no
        // reference to a caller's Activity; it is also the context used for member injection.
        context = c.getApplicationContext();
        playersByCategory = new HashMap<Integer, ArrayList<UiController>>();
    }


    /**
     * Returns the first controller added for the category, or null when the category has none.
     */
    public UiController getPlayer( int category ){

        ArrayList<UiController> players = playersByCategory.get(category);
        return ((players != null && players.size() > 0) ? players.get(0) : null );
    }

    /**
     * Returns the live list, or null rather than an empty list when nothing is registered for the
     * category.
     */
    public ArrayList<UiController> getPlayers( int category ){

        return playersByCategory.get(category);
    }

    /**
     * Matches with Class.isInstance, so a subclass of clasz also matches; the first match in
     * insertion order wins.
     */
    public UiController playerOfClass(int category, Class clasz) {

        ArrayList<UiController> players = playersByCategory.get(category);
        if( null != players ){
            for( UiController player : players ){
                if( clasz.isInstance(player) ){
                    return player;
                }
            }
        }
        return null;
    }

    /**
     * Duplicates are not checked; the put is harmless when the list already existed, since it
     * stores the same list again.
     */
    private void addPlayer( int category, UiController player ){

        ArrayList<UiController> list = playersByCategory.get(category);

        if( list == null ){
            list = new ArrayList<UiController>();
        }

        list.add(player);
        playersByCategory.put(category, list);
    }

    /**
     * Returns whether the controller was in the list; removing the last one drops the key, after
     * which getPlayers returns null.
     */
    private boolean removePlayer(int category, UiController uiController) {

        boolean res = false;
        ArrayList<UiController> players = playersByCategory.get(category);

        if( null != players ){
            res = players.remove(uiController);
            if( players.size() == 0){
                playersByCategory.remove( category );
            }
        }
        return res;
    }

    public void createRadioPlayer( Activity mainActivity, HandlerWrapper handler, CurrentPlayingManager currentPlayingManager ){

        // Only the first RadioPlayer found under RADIO_PLAYER is reused and rebound.
        RadioPlayer player = (RadioPlayer) playerOfClass(UiController.Category.RADIO_PLAYER, RadioPlayer.class);
        if( null == player ){

            player = new RadioPlayer();
            RoboGuice.injectMembers(context, player);
            // The object returned here replaces the new player, and that returned object is the
            // one registered and configured below.
            player = testingHelper.prepareTestData(6000, player, UiController.Category.RADIO_PLAYER);

            addPlayer( player.getCategory(), player );
        }

        View radioV = mainActivity.findViewById(R.id.main_player);
        radioV = testingHelper.prepareTestData(6001, radioV, UiController.Category.RADIO_PLAYER);

        // These setters run on every call, even for a reused player, so it always points at the
        // latest activity's view and handler; setView comes before setupView and initialize.
        player.setCurrentPlayingManager(currentPlayingManager);
        player.setHandler(handler);
        player.setView(radioV);
        player.setupView();
        testingHelper.test(6002, player, UiController.Category.RADIO_PLAYER);
        player.initialize();
        testingHelper.test(6003, player, UiController.Category.RADIO_PLAYER);
    }

    public PodcastPlayer createPodcastPlayer(EpisodeActivity episodeActivity, DownloadItem download, String prerollUrl) {

        PodcastPlayer player = (PodcastPlayer) playerOfClass(UiController.Category.PODCAST_PLAYER, PodcastPlayer.class);
        if( null == player ){

            player = new PodcastPlayer();
            RoboGuice.injectMembers(context, player);
            player = testingHelper.prepareTestData(6000, player, UiController.Category.PODCAST_PLAYER);

            addPlayer(player.getCategory(), player);
        }

        View podcastV = episodeActivity.findViewById(R.id.episode_player_relative_layout);
        podcastV = testingHelper.prepareTestData(6001, podcastV, UiController.Category.PODCAST_PLAYER);

        // The handler comes from the episode activity itself rather than from a parameter.
        player.setHandler(episodeActivity.getHandlerWrapper());
        player.setView(podcastV);
        player.setPodcast(download);
        player.setPrerollUrl(prerollUrl);
        player.setEpisodeActivity(episodeActivity);
        player.setupView();
        testingHelper.test(6002, player, UiController.Category.PODCAST_PLAYER);
        player.initialize();
        testingHelper.test(6003, player, UiController.Category.PODCAST_PLAYER);

        return player;
    }

    public MenuController createMainMenu(Activity mainActivity, HandlerWrapper handler, NavigationControl navigationControl) {

        MenuController menu = (MenuController) playerOfClass(UiController.Category.MAIN_MENU, MenuController.class);
        if(null == menu){

            menu = new MenuController();
            RoboGuice.injectMembers(context, menu);

            menu = testingHelper.prepareTestData(6000, menu, UiController.Category.MAIN_MENU);
            addPlayer( menu.getCategory(), menu );
        }
        View v = mainActivity.findViewById(R.id.mainRoot);
        v = testingHelper.prepareTestData(6001, v, UiController.Category.MAIN_MENU);

        menu.setHandler(handler);
        menu.setView(v);
        menu.setNavigationControl(navigationControl);
        // Unlike the player methods, the menu runs initialize before setupView, with the matching
        // test hooks in that order.
        menu.initialize();
        testingHelper.test(6003, menu, UiController.Category.MAIN_MENU);
        menu.setupView();
        testingHelper.test(6002, menu, UiController.Category.MAIN_MENU);

        return menu;
    }

    public CarModePlayer createCarModePlayer( ViewGroup carModeViewContainer, MainActivity activity ){

        // The car mode controller is looked up in the RADIO_PLAYER list, so it shares that list
        // with any RadioPlayer.
        CarModePlayer carModePlayer = (CarModePlayer) playerOfClass(UiController.Category.RADIO_PLAYER, CarModePlayer.class);
        if( null == carModePlayer ){

            carModePlayer = new CarModePlayer();
            RoboGuice.injectMembers(context, carModePlayer);
            addPlayer(carModePlayer.getCategory(), carModePlayer);
        }
        // A new view is created and added to the container on every call, even when the controller
        // is reused.
        View carModeV = carModePlayer.createView(carModeViewContainer);
        carModePlayer.setView(carModeV);
        carModeViewContainer.addView(carModeV);
        carModeViewContainer.setVisibility(View.VISIBLE);

        carModePlayer.setMainActivity(activity);
        carModePlayer.setHandler(activity.getHandlerWrapper());
        // initialize runs before setupView here, after the main activity and handler have been
        // set.
        carModePlayer.initialize();
        carModePlayer.setupView();

        return carModePlayer;
    }

    /**
     * Finalizes the controller's listeners and controls before dropping it from the registry;
     * returns false when no car mode controller is registered.
     */
    public boolean removeCarModePlayer() {

        CarModePlayer carModePlayer = (CarModePlayer) playerOfClass(UiController.Category.RADIO_PLAYER, CarModePlayer.class);
        boolean result = false;

        if( null != carModePlayer ){
            result = true;
            carModePlayer.finalize();
            removePlayer(UiController.Category.RADIO_PLAYER, carModePlayer);
        }
        return result;
    }

    /**
     * Delivers only to controllers filed under category, in insertion order; a category with no
     * controllers is ignored.
     */
    public void receiveMessage(int category, int actions, Bundle bundle) {

        ArrayList<UiController> listeners = playersByCategory.get(category);
        if( listeners != null ){

            for( UiController listener : listeners){
                listener.onMessage(category, actions, bundle);
            }
        }
    }
    /**
     * Sends to every registered controller across all categories, passing the given category
     * through unchanged; HashMap gives no fixed order across categories.
     */
    public void receiveAll(int category, int actions, Bundle bundle) {

        Collection<ArrayList<UiController>> listenersArrays = playersByCategory.values();
        for( ArrayList<UiController> listeners : listenersArrays ){

            for( UiController listener : listeners){
                listener.onMessage(category, actions, bundle);
            }
        }
    }
}
