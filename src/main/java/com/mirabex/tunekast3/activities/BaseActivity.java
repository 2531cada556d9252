/*
 * Abstract base for the app's activities. Its lifecycle callbacks drive shared services:
 * analytics, usage tracking, broadcast receivers, location and the radio's background state.
 * Persistence is handed to subclasses through onLoad, onRestore and onSave. onCreate builds a
 * broadcast group for this instance and registers two receivers that finish the activity, one on a
 * quit-all action and one on a close-copy action that names a class. onPause saves state, then
 * either removes the whole group when finishing or only stops the pause/resume receivers, which
 * onResume restarts. onResume also installs location-permission handling backed by the default
 * shared preferences.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.TouchDelegate;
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

import roboguice.activity.RoboActivity;

public abstract class BaseActivity extends RoboActivity implements ClosableEntity, Collapsible {
	public static final String QUIT_FROM_ALL_ACTIVITIES = "com.mirabex.WDDOAM.QUIT_FROM_ALL_ACTIVITIES";
	public static final String CLOSE_ANOTHER_COPY_ACTIVITIES = "com.mirabex.WDDOAM.CLOSE_ANOTHER_COPY_ACTIVITIES";
	public static final String USER_DOES_NOT_WANT_ENABLE_GPS_PARAMETER_NAME = "user_does_not_want_enable_gps";
	
	/**
	 * Set to false in onCreate, and to true in onPause when finishing and in onDestroy. Reported
	 * through isClosed() for ClosableEntity.
	 */
	protected boolean isClosed;

	@Inject
	protected TestingHelper testingHelper;
	
	@Inject
	protected BroadcastManager broadcastManager;
	/**
	 * Created per instance in onCreate. Used to create and look up this activity's receivers and
	 * to stop, start or remove them.
	 */
	protected BroadcastManager.BroadcastGroupAdapter broadcastGroupAdapter;

	@Inject
	protected StorageDAO storageDAO;
	
	@Inject
	protected DataManager dataManager;

	@Inject
	protected ObjectManagerHelper objectManager;

	@Inject
	protected AdMarvelFactory adMarvelFactory;
	
	@Inject
	protected OmnitureHelper omnitureHelper;

	@Inject
	protected HockeyAppHelper hockeyAppHelper;

	@Inject
	private LogCollectorUI logCollectorUI;
	
	@Inject
	protected StateController stateController;

	@Inject
	protected ComScoreHelper comScoreHelper;
	
	@Inject
	protected LocationProvider locationProvider;
	
	@Inject
	protected HandlerWrapper handlerWrapper;
	
	@Inject
	protected MirabexHttpUtils mirabexHttpUtils;

	/**
	 * The default shared preferences, assigned in onCreate. The location callbacks installed in
	 * onResume read and write them.
	 */
	protected SharedPreferences preferences;

	@Inject
	protected SmartLog sl;
	
	@Inject
	protected PodcastDownloader podcastDownloader;

	@Override
	protected void onStart() {
		super.onStart();
		// The flag is static, so only the first activity to reach onStart starts the session, for
		// as long as the flag stays true.
		if (!GoogleAnalytics.isSessionStarted) {
			GoogleAnalytics.isSessionStarted = true;
			GoogleAnalytics.start(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		testingHelper.test(100, this,
				savedInstanceState);

		if (savedInstanceState != null) {
			MirabexAppUtils.restore(getApplicationContext());
		}
		// The radio is marked as in the foreground unless an ad is currently showing.
		if (!MirabexAppUtils.isShowingAd()) {
			MirabexAppUtils.setRadioInBackground(false, locationProvider, handlerWrapper, mirabexHttpUtils, this, this, omnitureHelper);
		}

		System.gc();

		isClosed = false;

		this.preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// The group is created before onLoad or onRestore runs, so a subclass can already register
		// receivers into it from those hooks.
		broadcastGroupAdapter = new BroadcastManager.ActivityBroadcasGrouptAdapter(this);
		broadcastManager.getOrCreateGroup(broadcastGroupAdapter);

		// A non-null saved bundle means the activity is being recreated, so state is restored
		// rather than loaded fresh.
		if (savedInstanceState != null) {
			this.onRestore();
		} else {
			this.onLoad();
		}

		BroadcastReceiver quitBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();
			}
		};

		BroadcastReceiver CloseAnotherCopyActivitiesReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// The extra is compared with the string form of the receiving context's class,
					// which is "class " followed by the full class name.
					String activityFullName = extras.getString("activity");
					String thatActivityName = context.getClass().toString();
					// activityFullName is in the format "class
					// com.mirabex.WDDOAM.activities.MainActivity"
					if (activityFullName.equals(thatActivityName)) {
						finish();
					}

				}
			}
		};


		hockeyAppHelper.doOnCreate(this);
		ObjectManagerHelper.Builder.create(this, objectManager, 3)
			.setStorageDAO(storageDAO)
					.prepareAll();

		// Both receivers are tagged TYPE_CREATE_DESTROY, unlike the TYPE_PAUSE_RESUME receivers
		// that onPause stops. They go away with removeGroup when the activity pauses while
		// finishing.
		broadcastManager.getOrCreateBroadcast(broadcastGroupAdapter, quitBroadcastReceiver,
						new IntentFilter(BaseActivity.QUIT_FROM_ALL_ACTIVITIES),
						BroadcastManager.TYPE_CREATE_DESTROY).register();

		broadcastManager.getOrCreateBroadcast(broadcastGroupAdapter,
						CloseAnotherCopyActivitiesReceiver,
						new IntentFilter(BaseActivity.CLOSE_ANOTHER_COPY_ACTIVITIES),
						BroadcastManager.TYPE_CREATE_DESTROY).register();
	}

	@Override
	protected void onDestroy() {
		testingHelper.test(105, this);
		isClosed = true;

		System.gc();

		super.onDestroy();
	}

	@Override
	protected void onStop() {
		super.onStop();
		System.gc();
	}

	@Override
	protected void onPause() {
		hockeyAppHelper.doStopUsageTracking(this);
		// onSave runs on every pause, finishing or not, and before super.onPause.
		this.onSave();
		super.onPause();

		// isFinishing decides between removing the whole broadcast group and only pausing the
		// pause/resume receivers.
		if (this.isFinishing()) {
			testingHelper.test(104, this);
			broadcastManager.removeGroup(broadcastGroupAdapter);
			isClosed = true;
		} else {
			testingHelper.test(103, this);
			broadcastManager.stopReceivers(broadcastGroupAdapter, BroadcastManager.TYPE_PAUSE_RESUME);
		}

		if (!MirabexAppUtils.isShowingAd()) {
			MirabexAppUtils.setRadioInBackground(true, locationProvider, handlerWrapper, mirabexHttpUtils, this, this, omnitureHelper);
		}

		comScoreHelper.onPause(this);
		omnitureHelper.onPause(this);
		hockeyAppHelper.onPause(this);
		onPauseCodeForBackgroundDetection();

		System.gc();
	}

	/**
	 * Overridable hook called at the end of onPause. By default it marks the radio as in the
	 * background unless an ad is showing.
	 */
	protected void onPauseCodeForBackgroundDetection() {
		if (!MirabexAppUtils.isShowingAd()) {
			MirabexAppUtils.setRadioInBackground(true, locationProvider, handlerWrapper, mirabexHttpUtils, this, this, omnitureHelper);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		testingHelper.test(101, this);

		// This restarts the pause/resume receivers that onPause stopped.
		broadcastManager.startReceivers(broadcastGroupAdapter, BroadcastManager.TYPE_PAUSE_RESUME);
		MirabexAppUtils.setRunningInstance(this, true);
		MainActivity.mainActivityRunning = true;

		// If an ad was showing, the flag is cleared here instead of moving the radio to the
		// foreground, so the next resume takes the normal branch.
		if (!MirabexAppUtils.isShowingAd()) {
			MirabexAppUtils.setRadioInBackground(false, locationProvider, handlerWrapper, mirabexHttpUtils, this, this, omnitureHelper);
		} else {
            sl.i("setShowingAd(false, ...)");
            MirabexAppUtils.setShowingAd(false, this.getApplicationContext());
		}
		
		hockeyAppHelper.doStartUsageTracking(this);
		comScoreHelper.onResume(this);
		omnitureHelper.onResume(this);
			
		// Use location, if it is allowed
		locationProvider.setAllowedStorage(new AllowedStorage() {
			@Override
			public void setAllowed(Boolean allowed) {
				preferences.edit().putBoolean(
						getString(R.string.pref_location_service), allowed)
						.commit();
			}

			@Override
			public Boolean getAllowed() {
				return preferences.getBoolean(
						getString(R.string.pref_location_service), false);
			}
		});
		
		// The GPS-enable request is always declined without any prompt. The permission question is
		// answered from the stored preference instead of a dialog. Only the failure to open GPS
		// settings shows an alert.
		locationProvider.setAllowLocationDeletage(new AllowLocationDelegate() {
			
			@Override
			public void showEnableGPSDialog(final Runnable allowCallBack,
					final Runnable notAllowCallBack) {
				notAllowCallBack.run();
			}
			
			@Override
			public void showDialog(Runnable allowed, Runnable notallowed) {
				if(preferences.getBoolean(
						getString(R.string.pref_location_service), false)){
					allowed.run();
				} else {
					notallowed.run();
				}
			}
			
			@Override
			public void cantOpenEnableGPSDialog() {
				AlertDialog.Builder builder = new AlertDialog.Builder( BaseActivity.this );
				builder.setMessage( getString( R.string.gps_fail_to_open_settings ) );
				builder.setCancelable( true );
				builder.setPositiveButton( R.string.ok_button, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				});
				
				AlertDialog alert = builder.create();
				alert.show();
			}
			
			
		});
		
		// The provider is started only if it is not already running, so repeated resumes do not
		// start it twice.
		if(!locationProvider.isStarted()){
			locationProvider.start();
		}
		
		hockeyAppHelper.onResume(this);
	}

	/**
	 * Returns null when there is no intent, the intent has no extras, or the key is absent.
	 */
	protected Serializable getSerializableData(String name) {
		Serializable data = null;

		if (getIntent() != null) {
			if (getIntent().getExtras() != null) {
				data = getIntent().getExtras().getSerializable(name);
			}
		}

		return data;
	}

	/**
	 * Runs on the UI thread. The animation is started from a runnable posted to the indicator's
	 * queue rather than immediately after the background is set.
	 */
	protected void showIndicator(final View indicator) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				indicator.setBackgroundResource(R.drawable.activity_indicator_animation);
				indicator.setVisibility(View.VISIBLE);
				final AnimationDrawable indicatorAnimation = (AnimationDrawable) indicator.getBackground();

				indicator.post(new Runnable() {
					@Override
					public void run() {
						indicatorAnimation.start();
					}
				});
			}
		});
	}

	protected void hideIndicator(final View indicator) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AnimationDrawable indicatorAnimation = (AnimationDrawable) indicator
						.getBackground();

				// Guards against an indicator whose background was never set, for example when it
				// was hidden without being shown first.
				if (indicatorAnimation != null) {
					indicatorAnimation.stop();
				}

				indicator.setBackgroundDrawable(null);
				indicator.setVisibility(View.GONE);
			}
		});
	}

	protected void makeTransparentListOnMotorola(ListView listView) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			// Overscroll header and footer exist since Gingerbread; removing them keeps the list transparent
			try {

				// The methods are found by reflection and invoked with null to remove the
				// overscroll drawables. Any lookup or invocation failure is only logged and leaves
				// the list unchanged.
				Method setOverscrollFooterMethod = ListView.class.getMethod(
						"setOverscrollFooter", Drawable.class);
				Method setOverscrollHeaderMethod = ListView.class.getMethod(
						"setOverscrollHeader", Drawable.class);

				try {
					setOverscrollFooterMethod.invoke(listView, (Object) null);
					setOverscrollHeaderMethod.invoke(listView, (Object) null);

				} catch (IllegalArgumentException e) {
					Log.w(getPackageName(), e);
				} catch (IllegalAccessException e) {
					Log.w(getPackageName(), e);
				} catch (InvocationTargetException e) {
					Log.w(getPackageName(), e);
				}

			} catch (SecurityException e) {
				Log.w(getPackageName(), e);
			} catch (NoSuchMethodException e) {
				Log.w(getPackageName(), e);
			}
		}
	}

	protected abstract void onLoad();

	protected abstract void onRestore();

	protected abstract void onSave();

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = false;
		// Without DEBUG_LOG, returning false means no options menu is shown.
		if (Application.DEBUG_LOG) {
			result = true;
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.debug_menu, menu);
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = super.onOptionsItemSelected(item);

		if (Application.DEBUG_LOG) {
			// In debug builds, the log collector's answer replaces the result from super.
			result = logCollectorUI.onOptionsItemSelected(item);
		}

		return result;
	}

	public static void expandTouchArea(final View bigView, final View smallView) {
		// The work is posted so that it runs after bigView has been laid out and its width and
		// height are known. bigView's whole area then forwards touches to smallView.
		bigView.post(new Runnable() {

			@Override
			public void run() {

				Rect bounds = new Rect(0, 0, bigView.getWidth(), bigView.getHeight());

				bigView.setTouchDelegate(new TouchDelegate(bounds, smallView));
			}
		});
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}

	@Override
	public void onGoForaground () {

	}

	@Override
	public void onGoBackground() {

	}

	public HandlerWrapper getHandlerWrapper(){
		return handlerWrapper;
	}
}
