/*
 * Shared lifecycle base for the app's activity groups. In onCreate it chooses onLoad or onRestore
 * and registers two receivers that can finish the activity. In onPause it calls onSave, then
 * removes the whole broadcast group when finishing or stops only the pause/resume receivers
 * otherwise; onResume restarts those receivers and sets up the location provider's storage and
 * delegate. The isClosed flag goes false in onCreate and true in a finishing onPause and in
 * onDestroy, and isClosed() reports it. Subclasses supply onLoad, onRestore and onSave.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.BroadcastManager;
import com.mirabex.tunekast3.controllers.ObjectManagerHelper;
import com.mirabex.tunekast3.controllers.StateController;
import com.mirabex.tunekast3.data.DataManager;
import com.mirabex.tunekast3.location.AllowLocationDelegate;
import com.mirabex.tunekast3.location.AllowedStorage;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.modules.ComScoreHelper;
import com.mirabex.tunekast3.modules.HockeyAppHelper;
import com.mirabex.tunekast3.modules.OmnitureHelper;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.Collapsible;
import com.mirabex.tunekast3.utils.GoogleAnalytics;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.LogCollectorUI;
import com.mirabex.tunekast3.utils.PodcastDownloader;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.ads.AdMarvelFactory;
import com.mirabex.tunekast3.utils.smartlog.SmartLog;
import com.google.inject.Inject;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.activity.RoboActivityGroup;

/**
 * Base class for activity groups. Contains the common part of the activities: tracking of broadcasts,
 * pausing and resuming. Finishes the activity when the quit broadcast is received.
 */
public abstract class BaseActivityGroup extends RoboActivityGroup implements ClosableEntity, Collapsible
{

  // ----------------------------------------------------------------------
  // Constants
  // ----------------------------------------------------------------------
  public static final String QUIT_FROM_ALL_ACTIVITIES = "com.mirabex.WDDOAM.QUIT_FROM_ALL_ACTIVITIES";
  /**
   * An activity finishes on this action only when the intent's "activity" extra equals the class
   * string of the Context passed to onReceive; the quit action above finishes every activity that
   * receives it.
   */
  public static final String CLOSE_ANOTHER_COPY_ACTIVITIES = "com.mirabex.WDDOAM.CLOSE_ANOTHER_COPY_ACTIVITIES";

  // ----------------------------------------------------------------------
  // Data members
  // ----------------------------------------------------------------------
  protected BroadcastManager.BroadcastGroupAdapter broadcastGroupAdapter;
  /**
   * Read through isClosed(); false from onCreate onwards, true once the activity is finishing or
   * destroyed.
   */
  protected boolean                                isClosed;
  /**
   * Assigned in onCreate; the location storage and delegate installed in onResume read and write
   * it, so they depend on onCreate having run first.
   */
  protected SharedPreferences                      preferences;
  protected AtomicInteger                          counter = new AtomicInteger();

  /**
   * The injected fields below are filled by RoboGuice; the onCreate body only touches them after
   * super.onCreate has returned.
   */
  @Inject
  protected ComScoreHelper                         comScoreHelper;
  @Inject
  protected OmnitureHelper                         omnitureHelper;
  @Inject
  protected TestingHelper                          testingHelper;
  @Inject
  protected HockeyAppHelper                        hockeyAppHelper;
  @Inject
  protected BroadcastManager                       broadcastManager;
  @Inject
  protected StateController                        stateController;
  @Inject
  protected DataManager                            dataManager;
  @Inject
  protected SmartLog                               sl;
  @Inject
  protected ObjectManagerHelper                    objectManager;
  @Inject
  protected StorageDAO                             storageDAO;
  @Inject
  protected MirabexHttpUtils                       mirabexHttpUtils;
  @Inject
  private LogCollectorUI                           logCollectorUI;
  @Inject
  protected PodcastDownloader                      podcastDownloader;
  @Inject
  protected AdMarvelFactory adMarvelFactory;
  @Inject
  protected LocationProvider        locationProvider;
  @Inject
  protected HandlerWrapper handlerWrapper;
  /**
   * The static flag is set before start is called, so only a start that finds the flag false
   * begins a Google Analytics session; later activities skip it.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    if( !GoogleAnalytics.isSessionStarted)
    {
      GoogleAnalytics.isSessionStarted = true;
      GoogleAnalytics.start(this);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState); 
    testingHelper.test(100, this, savedInstanceState);

    // A non-null bundle means the activity is being recreated, so app-wide state is restored
    // before setRadioInBackground and onRestore read it.
    if(savedInstanceState != null)
    {
      MirabexAppUtils.restore(getApplicationContext());
    }
    // Unless an ad is showing, the radio is marked as not in background while this activity is
    // created.
    if(!MirabexAppUtils.isShowingAd()) MirabexAppUtils.setRadioInBackground(false, locationProvider, handlerWrapper, mirabexHttpUtils, this, this, omnitureHelper);
    System.gc();
    isClosed = false;
    preferences = PreferenceManager.getDefaultSharedPreferences(this);
    // The adapter must exist before the group is created and before any receiver is registered,
    // because each broadcastManager call here, in onPause and in onResume is keyed on this same
    // adapter.
    broadcastGroupAdapter = new BroadcastManager.ActivityBroadcasGrouptAdapter(this);
    broadcastManager.getOrCreateGroup(broadcastGroupAdapter);
    
    // Exactly one of these hooks runs, after preferences and the broadcast group exist, so
    // subclasses may use both.
    if(savedInstanceState != null)
    {
      onRestore();
    }
    else
    {
      onLoad();
    }

    BroadcastReceiver quitBroadcastReceiver = new BroadcastReceiver() 
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        finish();
      }
    };
   
    BroadcastReceiver closeAnotherCopyReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        Bundle extras = intent.getExtras();
        if (extras != null) 
        {
          String value = extras.getString("activity");
          // getClass().toString() has the form "class " plus the fully qualified name, so the
          // sender's extra must match that exact string.
          if (value.equals(context.getClass().toString()))
          {
            finish();
          }
        }
      }
    };
    
    hockeyAppHelper.doOnCreate(this);
    
    ObjectManagerHelper.Builder.create(this, objectManager, 3).setStorageDAO(storageDAO).prepareAll();

    // Both receivers belong to this activity's group as TYPE_CREATE_DESTROY: they stay registered
    // while paused, and finishing removes them.
    broadcastManager.getOrCreateBroadcast(broadcastGroupAdapter,
        quitBroadcastReceiver,
        new IntentFilter(QUIT_FROM_ALL_ACTIVITIES), 
        BroadcastManager.TYPE_CREATE_DESTROY)
        .register();
    
    broadcastManager.getOrCreateBroadcast(broadcastGroupAdapter, 
        closeAnotherCopyReceiver, new IntentFilter(CLOSE_ANOTHER_COPY_ACTIVITIES), 
        BroadcastManager.TYPE_CREATE_DESTROY)
        .register();
  }
    // ABSTRACT
    /**
     * The method should load state of the object. This method will be executed in onCreate method if savedInstanceState==null.
     */
    protected abstract void onLoad();

    /**
     * The method should restore state of the object. This method will be executed in onCreate method if savedInstanceState!=null.
     */
    protected abstract void onRestore();

    /**
     * The method should save state of the object. This method will be executed in onPause method before isFinishing checking.
     */
    protected abstract void onSave();
    
    @Override
    protected void onDestroy()
    {
      testingHelper.test(105, this);
      // Set here regardless of which branch onPause took, before super.onDestroy runs.
      isClosed = true;
      System.gc();
      super.onDestroy();
    }

    @Override
    protected void onStop()
    {
      super.onStop();
    }
  
    @Override
    protected void onPause()
    {
      hockeyAppHelper.doStopUsageTracking(this);
      // Subclass state is saved on every pause, whether or not the activity is finishing.
      onSave();
      super.onPause();
      // When finishing, removing the group drops every receiver, including the quit and close
      // ones. Otherwise only TYPE_PAUSE_RESUME receivers stop, so a paused activity can still be
      // finished by a broadcast.
      if (isFinishing())
      {
        testingHelper.test(104, this);
        broadcastManager.removeGroup(broadcastGroupAdapter);
        isClosed = true;
      }
      else
      {
        testingHelper.test(103, this);
        broadcastManager.stopReceivers(broadcastGroupAdapter, BroadcastManager.TYPE_PAUSE_RESUME);
      }
      // The mirror of onResume: unless an ad is showing, the radio is marked as in background.
      if(!MirabexAppUtils.isShowingAd()) MirabexAppUtils.setRadioInBackground(true, locationProvider, handlerWrapper, mirabexHttpUtils, this, this, omnitureHelper);
      comScoreHelper.onPause(this);
      omnitureHelper.onPause(this);
      hockeyAppHelper.onPause(this);
      System.gc();
    }

    @Override
    protected void onResume()
    {
      super.onResume();
      testingHelper.test(101, this);
      System.gc();
      // Restarts the TYPE_PAUSE_RESUME receivers that onPause stopped; the create/destroy ones
      // were never stopped.
      broadcastManager.startReceivers(broadcastGroupAdapter, BroadcastManager.TYPE_PAUSE_RESUME);
      MirabexAppUtils.setRunningInstance(this, true);
      MainActivity.mainActivityRunning = true;
      // When the ad flag is set, the radio state is left alone and the flag is cleared instead.
      if(!MirabexAppUtils.isShowingAd()) MirabexAppUtils.setRadioInBackground(false, locationProvider, handlerWrapper, mirabexHttpUtils, this, this, omnitureHelper);
      else
      {
        sl.i("setShowingAd(false,...");
        MirabexAppUtils.setShowingAd(false, getApplicationContext());
      }
      hockeyAppHelper.doStartUsageTracking(this);
      comScoreHelper.onResume(this);
      omnitureHelper.onResume(this);
      
      
      
      
      // A fresh storage and delegate are installed on every resume, bound to this activity's
      // preferences. The location permission is kept under pref_location_service and defaults to
      // false when unset.
      locationProvider.setAllowedStorage(new AllowedStorage()
      {
        
        @Override
        public void setAllowed(Boolean isEnabled)
        {
          preferences.edit().putBoolean(getString(R.string.pref_location_service), isEnabled).commit();
        }
        
        @Override
        public Boolean getAllowed()
        {
          return preferences.getBoolean(getString(R.string.pref_location_service), false);
        }
      });
      
      locationProvider.setAllowLocationDeletage(new AllowLocationDelegate() 
      {
        
        @Override
        public void showEnableGPSDialog(final Runnable ok, final Runnable cancel)
        {
          // No GPS dialog is shown; the cancel path is always taken.
          cancel.run();
        }
        
        @Override
        public void showDialog(final Runnable ok, final Runnable cancel)
        {
          // No dialog is shown here either: the stored preference alone picks ok (true) or cancel
          // (false or unset).
          if(preferences.getBoolean(getString(R.string.pref_location_service), false))
          {
            ok.run();
          }
          else
          {
            cancel.run();
          }
        }
        
        @Override
        public void cantOpenEnableGPSDialog()
        {
          // Built on this activity as context; its only button just dismisses the dialog.
          AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivityGroup.this);
          builder.setMessage(getString(R.string.gps_fail_to_open_settings));
          builder.setCancelable(true);
          builder.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() 
          {
            @Override
            public void onClick(DialogInterface dialog, int buttonId)
            {
              dialog.dismiss();
            }
          });
          builder.show();
        }
      });
      
      // Only started when not already running, so resuming another activity does not restart it.
      if(!locationProvider.isStarted())
      {
        locationProvider.start();
      }
      
      
      hockeyAppHelper.onResume(this);
    }

    /**
     * Returns null when there is no intent, no extras, or no entry under the given name.
     */
    protected Serializable getSerializableData(String name)
    {
      Serializable result = null;
      if (getIntent() != null && getIntent().getExtras() != null)
      {
        result = getIntent().getExtras().getSerializable(name);
      }
      return result;
    }

    protected void showIndicator(final View view)
    {
      // Both indicator methods post to the UI thread, so they may be called from any thread.
      runOnUiThread(new Runnable()
      {
        public void run()
        {
          view.setBackgroundResource(R.drawable.activity_indicator_animation);
          view.setVisibility(View.VISIBLE);
          final AnimationDrawable indicatorAnimation = (AnimationDrawable) view.getBackground();
          // Starting the animation is posted to the view's queue rather than called directly, so
          // it runs after the background and visibility change have been applied.
          view.post(new Runnable()
          {
            @Override
            public void run()
            {
              indicatorAnimation.start();
            }
          });
        }
      });
    }

    protected void hideIndicator(final View view)
    {
      runOnUiThread(new Runnable()
      {
        public void run()
        {
          AnimationDrawable indicatorAnimation = (AnimationDrawable) view.getBackground();
          // A null background is tolerated; GONE also removes the view from layout space.
          if (indicatorAnimation != null) indicatorAnimation.stop();
          view.setVisibility(View.GONE);
        }
      });
    }
    /**
     * Clears the overscroll footer and header drawables of the list via reflection
     * (API level 9 and above).
     */
    protected void makeTransparentListOnMotorola(ListView list)
    {
      // The overscroll setters are found by name at runtime. Failing to find or invoke them is
      // only logged under the package name, and the list is left unchanged. Passing null to both
      // clears the overscroll drawables.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
        Method mOverscrollFooter;
        Method mOverscrollHeader;
        try {
          mOverscrollFooter = ListView.class.getMethod("setOverscrollFooter", Drawable.class);
          mOverscrollHeader = ListView.class.getMethod("setOverscrollHeader", Drawable.class);
          try
          {
            mOverscrollFooter.invoke(list, (Drawable)null);
            mOverscrollHeader.invoke(list, (Drawable)null);
          }
          catch (IllegalArgumentException e)
          {
            Log.w(getPackageName(), e);
          }
          catch (IllegalAccessException e)
          {
            Log.w(getPackageName(), e);
          }
          catch (InvocationTargetException e)
          {
            Log.w(getPackageName(), e);
          }
        }
        catch (SecurityException e1)
        {
          Log.w(getPackageName(), e1);
        }
        catch (NoSuchMethodException e1)
        {
          Log.w(getPackageName(), e1);
        }
      }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
      // The debug menu is inflated only in debug-log builds; returning false shows no options
      // menu.
      if (Application.DEBUG_LOG)
      {
        getMenuInflater().inflate(R.menu.debug_menu, menu);
        return true;
      }
      return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
      // In debug-log builds the log collector's result replaces the superclass result.
      boolean result = super.onOptionsItemSelected(item);
      if (Application.DEBUG_LOG)
      {
        result  = logCollectorUI.onOptionsItemSelected(item); 
      }
      return result;
    }
    
    @Override
    public boolean isClosed()
    {
      return isClosed;
    }


    /**
     * Collapsible hooks do nothing here; subclasses may override onGoBackground and
     * onGoForaground.
     */
    @Override
    public void onGoBackground()
    {
      
    }
  
    @Override
    public void onGoForaground() {}
    
    /**
     * Exposes the injected handler wrapper, the same one this class passes to
     * setRadioInBackground.
     */
    public HandlerWrapper getHandlerWrapper()
    {
      return handlerWrapper;
    }
}
