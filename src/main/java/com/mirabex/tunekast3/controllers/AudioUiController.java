/*
 * Passes player UI updates from the audio service to UiManager, and passes alarm and playback
 * calls on to an AudioServiceController that it looks up lazily from the object manager.
 * initialize registers a broadcast receiver for ACTION_UPDATE_PLAYER_UI on the application context
 * and creates a main-looper HandlerWrapper. dispose releases both. In between, each received
 * intent's category, action and extras go straight to uiManager.receiveMessage. The inited flag
 * makes repeated initialize or dispose calls no-ops, and a dispose followed by initialize
 * registers again.
 */
package com.mirabex.tunekast3.controllers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ViewContainer;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

@Singleton
public class AudioUiController implements ClosableEntity, ObjectManager.ManagedObject
{	
    /**
     * update player UI.
     */
    public static final String ACTION_UPDATE_PLAYER_UI  		= "com.mirabex.WDDOAMPlayerUi.Update";
    /**
     * The app's own signature permission: only a sender holding it reaches the app's receivers.
     */
    public static final String PERMISSION_OWN_BROADCASTS		= "com.mirabex.tunekast3.permission.OWN_BROADCASTS";
    public static final String EXTRA_CATEGORY					= "UiCategoryExtra";
	public static final String EXTRA_ACTION 					= "UiActionExtra";
	public static final String EXTRA_EPISODE_HIDE_TRACK			= "EPISODE_HIDE_TRACK";
    
    public static final String RECONNECTED_STREAM               = "com.mirabex.WDDOAMAudioUiController.ReconnectedStream";

    private AudioServiceController innerAudioServiceController;
    
    private Context appContext; 
    
    private Timer audioUpdateTimer;
    private Timer closeVolumeMenuTimer;
    private Timer countingTimer;
    private Timer positionTimer;
    
    private int currentDelta;
    private int currentPosition;
    
    @Inject
    protected ObjectManagerHelper objectManager;
    
    @Inject
    private ImageLoader imageLoader;

    @Inject
    private StorageDAO storageDAO;

    @Inject
    private UiCalculations uiCalculations;

    @Inject
    private UiManager uiManager;

    private boolean stopAutoRefreshSeekBar = false;

    private volatile int maxAllowedPosition;

    private boolean inited = false;
    
    private int beforeMuteSoundLevel = -1;
    private boolean isLocal = false;
    
    private Map<ViewGroup, ViewContainer> radioViewContainers = new HashMap<>();
    private Map<ViewGroup, ViewContainer> episodeViewContainers = new HashMap<>();
    
    private boolean isMessageShowing = false;
    private Object messageBoxLocker = new Object();

    /**
     * Caches the first lookup. If the manager returns null, the field stays null and the next call
     * tries the lookup again. A controller that is not yet initialized is only logged, then cached
     * and returned, so later calls neither log nor look it up again.
     */
    private AudioServiceController getAudioServiceController()
    {
        if (innerAudioServiceController == null)
        {
            // The cast assumes the manager's entry is an AudioServiceController; any other type
            // fails here with a ClassCastException.
            innerAudioServiceController = (AudioServiceController) objectManager.manager().get(0);
            
            if (innerAudioServiceController == null)
            {
                LogFactory.get().e(AudioUiController.class, "ERROR!!! Cant get audioServiceController from objectManager");
            }
            else if (innerAudioServiceController.isInitialized() == false)
            {
                LogFactory.get().e(AudioUiController.class, "ERROR!!! audioServiceController is not initialized");
            }
        }

        return innerAudioServiceController;
    }
    
    @Override
    public void configure(Context context, Object params)
    {
    }

    @Override
    public void initialize(Context context, int initContext)
    {
        // Without this guard a second call would register the same receiver twice and replace the
        // HandlerWrapper.
        if (!inited)
        {
        	// Registration and the later unregistration both use this application context, so the
        	// receiver does not depend on any activity's lifetime.
        	appContext = context.getApplicationContext();
        	
        	isClosed = false;
            handlerWrapper = new HandlerWrapper(appContext, new Handler(Looper.getMainLooper()), this);
            
            // The permission argument limits delivery to senders holding it. A null scheduler
            // makes onReceive run on the main thread.
            appContext.registerReceiver(audioServiceReceiver, getIntentFilter(), PERMISSION_OWN_BROADCASTS, null);
            audioServiceReceiverIsRegister = true;
            
            inited = true;
        }
    }
    
    /**
     * UI can't update while working in Service.
     * We must update it after our activity resume
     */
    public void updateViewAfterRecume()
    {
    	// Buffering is checked only while radio is playing, and it takes precedence: playing and
    	// buffering gives START_BUFFERING, playing alone gives START_PLAY, and anything else gives
    	// STOP.
    	if (getAudioServiceController().isRadioPlaying())
    	{
    		if (getAudioServiceController().isBuffering())
    		{
    			uiManager.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.START_BUFFERING, null);
    		}
			else
			{
				uiManager.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.START_PLAY, null);
			}
    	}
		else
		{
			uiManager.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.STOP, null);
		}
    }

    @Override
    public boolean isInitialized()
    {
        return inited;
    }
    
    @Override
    public void dispose()
    {
        // After this block inited is false again, so initialize can run once more and register a
        // fresh receiver.
        if (inited)
        {
            inited = false;
            isClosed = true;
            
            handlerWrapper.dispoce();
            
            // Unregisters only when initialize recorded a registration.
            if (audioServiceReceiverIsRegister)
            {
                appContext.unregisterReceiver(audioServiceReceiver);
            }
            
            // Drops the view container references held for radio and episode views.
            radioViewContainers.clear();
            episodeViewContainers.clear();
            
            countingTimer = null;
            positionTimer = null;
        }
    }
    
    /**
     * Each alarm method forwards its arguments unchanged to the controller returned by
     * getAudioServiceController.
     */
    public void prepareAlarm(String alarmFileName, boolean soundFromAssets, Runnable runnable)
    {
    	getAudioServiceController().prepareAlarm(alarmFileName, soundFromAssets, runnable);
    }
    
    public void setAlarmVolume(float volumeLevel)
    {
    	getAudioServiceController().setAlarmVolume(volumeLevel);
    }
    
    public void playAlarmOnce()
    {
    	getAudioServiceController().playAlarmOnce();
    }
    
    public void playAlarmLoop()
    {
    	getAudioServiceController().playAlarmLoop();
    }
    
    public void stopPlayAlarm()
    {
    	getAudioServiceController().stopPlayAlarm();
    }
    
    public void shutdownAlarm()
    {
    	getAudioServiceController().shutdownAlarm();
    }

	/**
	 * Unlike updateViewAfterRecume, these two send a fixed radio state without reading the
	 * controller.
	 */
	public void displayRadioWaiting()
	{
		uiManager.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.START_BUFFERING, null);
	}
	
	public void displayRadioStopped()
	{
		uiManager.receiveMessage(UiController.Category.RADIO_PLAYER, UiController.Action.STOP, null);
	}
	
	/**
	 * Receive UI messages from service
	 */
	private BroadcastReceiver audioServiceReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	// An intent without these extras falls back to the INVALID constants, and they are
        	// passed to uiManager unchanged.
        	int category = intent.getIntExtra(EXTRA_CATEGORY, UiController.Category.INVALID_CATEGOTY);
			int action = intent.getIntExtra(EXTRA_ACTION, UiController.Action.INVALID_ACTION);
			
			uiManager.receiveMessage(category, action, intent.getExtras());
        }
    };

    private boolean audioServiceReceiverIsRegister = false;

    private IntentFilter getIntentFilter()
    {
    	IntentFilter intentFilter = new IntentFilter();
    	// The receiver matches only this one action.
    	intentFilter.addAction(ACTION_UPDATE_PLAYER_UI);
        
        return intentFilter;
    }
    
    public String getCurrentServiceUrl()
    {
        return getAudioServiceController().getCurrentServiceUrl();
    }

	private boolean isClosed;
	
	private HandlerWrapper handlerWrapper;

	@Override
	public boolean isClosed()
	{
		return isClosed;
	}
	
	public AudioServiceController getController()
	{
		return getAudioServiceController();
	}

	@Override
	public int getName() 
	{
		return 2;
	}
	
}
