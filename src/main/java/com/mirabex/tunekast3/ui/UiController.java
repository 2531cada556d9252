/*
 * Base for screen-level controllers that pass incoming messages on to their registered UiControl
 * listeners. A message is identified by an int category and an int action, which can be read from
 * an Intent's extras and turned into log text. onMessage looks up listeners by action alone and
 * calls them in registration order. UiManager builds subclasses, fills the injected fields, then
 * calls setHandler, setView and the setupView/initialize hooks, and later may call finalize to
 * empty the listener and control maps.
 */
package com.mirabex.tunekast3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public abstract class UiController {

    // Constants

    public static final class Category{

        /**
         * Category codes carried in the EXTRA_CATEGORY extra; UiManager groups controllers by the
         * value a subclass returns from getCategory.
         */
        public static final int SYSTEM_CATEGOTY             = 0;
        public static final int RADIO_PLAYER                = 10;
        public static final int PODCAST_PLAYER              = 20;
        public static final int ALARM_INTRO                 = 40;
        public static final int TRAFFIC                     = 50;
        public static final int WEATHER                     = 60;
        public static final int MAIN_MENU                   = 70;
        public static final int INVALID_CATEGOTY            = -1;

        /**
         * Returns INVALID_CATEGOTY (-1) when the intent has no EXTRA_CATEGORY extra.
         */
        public static int fromIntent( Intent intent ){

            return intent.getIntExtra(AudioUiController.EXTRA_CATEGORY, INVALID_CATEGOTY);
        }
        /**
         * Codes without a case fall to the default, so ALARM_INTRO (40) yields Unknown.
         */
        public static String asString( int category ){
            String result;
            switch( category ){
                case RADIO_PLAYER: result = "Radio Player";       break;
                case PODCAST_PLAYER: result = "Podcast Player";    break;
                case SYSTEM_CATEGOTY: result = "System";           break;
                case TRAFFIC: result = "Traffic";                break;
                case WEATHER: result = "Weather";                break;
                case MAIN_MENU: result = "Main Menu";             break;
                case INVALID_CATEGOTY: result = "Invalid";            break;
                default: result = "Unknown";
            }
            return result;
        }

    }

    public static final class Action {

        /**
         * INVALID_ACTION (-1) is what fromIntent returns when EXTRA_ACTION is absent.
         */
        public static final int INVALID_ACTION       = -1;

        public static final int ERROR                = 100;
        public static final int AUDIO_METADATA       = 200;

        public static final int START_PLAY           = 10;
        public static final int PAUSE                = 20;
        public static final int RESUME               = 25;
        public static final int STOP                 = 30;
        public static final int PROGRESS_CHANGED     = 40;
        public static final int START_BUFFERING      = 50;
        public static final int RECONNECTED          = 60;

        public static final int DOWNLOAD_PROGRESS    = 500;
        public static final int DOWNLOAD_STARTED     = 501;
        public static final int DOWNLOAD_COMPLETE    = 502;

        public static final int ACTIVITY_PAUSE       = 300;
        public static final int ACTIVITY_RESUME      = 301;

        public static final int OPEN_MENU            = 700;
        public static final int CLOSE_MENU           = 701;
        public static final int MENU_CHANGE_STATE    = 702;

        public static final int LOCK_PLAYER          = 800;
        public static final int UNLOCK_PLAYER        = 801;
        public static final int LOCK_FOR_AD          = 802;
        public static final int UNLOCK_FOR_AD        = 803;

        public static int fromIntent( Intent intent){

            return intent.getIntExtra(AudioUiController.EXTRA_ACTION, INVALID_ACTION);
        }
        /**
         * Only codes with a case get a name; for example RESUME (25) and DOWNLOAD_STARTED (501)
         * both yield Unknown.
         */
        public static String asString( int action ){
            String result;
            switch( action ){
                case PAUSE:                 result = "Pause";            break;
                case START_PLAY:            result = "Play";             break;
                case STOP:                  result = "Stop";             break;
                case PROGRESS_CHANGED:      result = "Progress";         break;
                case INVALID_ACTION:        result = "Invalid";          break;
                case START_BUFFERING:       result = "Buffering";        break;
                case AUDIO_METADATA:        result = "Metadata";         break;
                case ACTIVITY_PAUSE:        result = "Pause activity";   break;
                case ACTIVITY_RESUME:       result = "Resume activity";  break;
                case OPEN_MENU:             result = "Open menu";        break;
                case CLOSE_MENU:            result = "Close menu";       break;
                case LOCK_PLAYER:           result = "Lock player";      break;
                case UNLOCK_PLAYER:         result = "Unlock player";    break;
                default: result = "Unknown";
            }
            return result;
        }
    }

    /**
     * Builds a log label from both codes, e.g. asString(10, 20) gives Radio Player - Pause.
     */
    public static String asString( int category, int actions){

        return Category.asString(category) + " - " + Action.asString(actions);
    }

    // Protected members
    protected HandlerWrapper handler;
    /**
     * Controls keyed by control id; finalize calls finalize on each one and then empties the map.
     */
    protected HashMap<Integer, UiControl> controls = new HashMap<Integer, UiControl>();
    /**
     * Listener lists per action code; a list stays in the map, possibly empty, after its last
     * listener is unregistered.
     */
    protected HashMap<Integer, ArrayList<UiControl>> listenersByAction = new HashMap<Integer, ArrayList<UiControl>>();
    // Injected members
    @Inject protected UiCalculations uiCalculations;
    @Inject protected AudioServiceController audioController;
    @Inject protected UiManager uiManager;

    /**
     * UiManager files the controller under this value when it adds it to its registry.
     */
    public abstract int getCategory();

    /**
     * Hook with an empty default; UiManager calls it after setView, before or after setupView
     * depending on the controller type.
     */
    public void initialize(){

    }

    public void setupView(){

    }

    public void setHandler( HandlerWrapper v){
        handler = v;
    }
    public HandlerWrapper getHandler(){
        return handler;
    }


    /**
     * Adds the listener to the list of each given action; a null or empty actions array registers
     * nothing. Registering the same listener twice for one action adds it twice, so onMessage then
     * calls it twice.
     */
    public void registerListener( UiControl listener, int ...actions ){

        if( actions == null || actions.length <= 0 ){
            return;
        }

        for( int action : actions ){
            ArrayList<UiControl> listeners = listenersByAction.get(action);
            if( null == listeners ){
                listeners = new ArrayList<UiControl>();
                listeners.add(listener);
                listenersByAction.put(action, listeners);
            }
            else{
                listeners.add(listener);
            }
        }
    }

    /**
     * Single-action form with the same append rule as the varargs overload, including duplicates.
     */
    public void registerListener( int action, UiControl listener ){

        ArrayList<UiControl> listeners = listenersByAction.get(action);
        if( null == listeners ){
            listeners = new ArrayList<UiControl>();
            listeners.add(listener);
            listenersByAction.put(action, listeners);
        }
        else{
            listeners.add(listener);
        }
    }

    /**
     * ArrayList.remove drops only the first matching entry, so a listener added twice needs two
     * calls; an action with no list is ignored.
     */
    public void unregisterListener( int action, UiControl listener ){

        ArrayList<UiControl> listeners = listenersByAction.get(action);
        if( null != listeners ){
            listeners.remove(listener);
        }
    }

    /**
     * Routes by action only; category and bundle are passed through unchanged. Listeners must not
     * register or unregister for the same action inside their own onMessage, since changing the
     * list during the for-each loop makes ArrayList throw ConcurrentModificationException.
     */
    public void onMessage( int category, int action, Bundle bundle ){

        ArrayList<UiControl> listeners = listenersByAction.get(action);
        if( null != listeners && listeners.size()>0 ){
            for( UiControl control : listeners ){
                control.onMessage(category, action, bundle);
            }
        }
    }

    /**
     * The default answers false for every context value.
     */
    public boolean isMyContext( int context ){
        return false;
    }

    /**
     * Public so UiManager.removeCarModePlayer can call it directly; it empties each listener list
     * before clearing the map, then calls finalize on each control and clears the controls.
     */
    @Override
    public void finalize() {
        Collection<ArrayList<UiControl>> listenersArr =  listenersByAction.values();
        for( ArrayList<UiControl> list : listenersArr){
            list.clear();
        }
        listenersByAction.clear();
        for( UiControl control : controls.values() ){
            control.finalize();
        }
        controls.clear();
    }

    // Getters/Setters
    public AudioServiceController getAudioController() {
        return audioController;
    }

    public UiManager getUiManager() {
        return uiManager;
    }

    public UiCalculations getUiCalculations() {
        return uiCalculations;
    }

    /**
     * Default returns null; UiManager.createCarModePlayer passes the result to setView and adds it
     * to a container, so a subclass used there must return a view.
     */
    public View createView( View Parent ){
        return null;
    }

    public void setView( View root ){

    }

    public View getView(){ return null;}

    // Local methods

    public UiControl getControl( int controlId){
        return controls.get( controlId );
    }

    /**
     * Unchecked cast: the requested type is not checked here, so a mismatch throws
     * ClassCastException where the result is assigned; an unknown id gives null.
     */
    public <T extends UiControl> T getControlAs( int controlId){
        return (T)controls.get( controlId );
    }

    /**
     * Returns the live map, so changes made by the caller are seen by getControl and finalize.
     */
    public HashMap<Integer, UiControl> getControls() {
        return controls;
    }
}
