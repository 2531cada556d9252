/*
 * Hosts a debug screen that builds a testing sequence, lists its testers coloured by status, and
 * offers buttons to run the tests, open the splash screen, email logs or close. onCreate wires the
 * buttons and then takes one of two paths. With auto testing off, it forwards straight to the
 * splash screen. Otherwise it fills the sequence through createTests and, when the auto-start
 * feature is enabled, runs it and opens the splash screen as well. The list adapter is given the
 * sequence's test list once, so each change to the sequence is followed by notifyDataSetChanged to
 * redraw the rows.
 */
package com.mirabex.tunekast3.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mirabex.tunekast3.Application;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;
import com.mirabex.tunekast3.test.tests.PlayerUiControllerTester;
import com.mirabex.tunekast3.test.utils.ParallelTester;
import com.mirabex.tunekast3.test.utils.TestingSequence;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.axhive.logging.ToFileLogger;
import com.google.inject.Inject;

import java.io.File;
import java.util.List;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class AutoTestActivity extends RoboActivity {

	@Inject
	private TestingHelper helper;

	@Inject
	private Config config;
	
	@InjectView(R.id.results_list)
    private ListView listView;

	@InjectView(R.id.button_start)
    private Button startAppButton;
	
	@InjectView(R.id.button_close)
    private Button closeButton;
	
	@InjectView(R.id.button_start_test)
    private Button startTestButton;
	
	@InjectView(R.id.button_send_logs)
    private Button sendLogsButton;
	
	private TestingSequence testingSequence;
	
	private TestersListAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_test_layout);
        
        LogFactory.setContextGetter((Application)getApplication());
        
        testingSequence = new TestingSequence(helper);
        
        // The adapter receives the list from getTests only here. Later additions and status
        // changes reach the screen through notifyDataSetChanged, not through a new adapter.
        adapter = new TestersListAdapter(this, R.layout.tester_list_item, R.id.testing_item_label, testingSequence.getTests());
        
        listView.setAdapter(adapter);
        
        // The first click runs the sequence as it stands. The listener then replaces itself, so
        // every later click clears and rebuilds the sequence before running it again.
        startTestButton.setOnClickListener(
        	new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					startTests();
					startTestButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							resetTests();
							startTests();
						}
					});
				}
			}
        );
        
        startAppButton.setOnClickListener(
        	new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					startSplash(false);
				}
			}
        );
        
        sendLogsButton.setOnClickListener(
            	new View.OnClickListener() {		
    				@Override
    				public void onClick(View v) {
    					sendLogs();
    				}
    			}
            );
        
        closeButton.setOnClickListener(
        	new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					finish();
				}
			}
        );
        
        

        // With auto testing off, startSplash(true) also finishes this activity, so the test list
        // is never filled.
        if (!this.helper.isAutoTesting()) {
        	CustomToast.showToast(this, "Auto testing Disabed - just open Splash");
            startSplash(true); // start splash only if isAutoTesting is false
        } else {
        	createTests();
        	adapter.notifyDataSetChanged();
        	// Auto-start runs the tests before opening the splash screen with false, so this
        	// activity is not finished and stays behind the splash screen.
        	if(helper.isEnabled(TestingHelper.FEATURE_AUTO_START_TESTING)){
        		startTests();
        		startSplash(false);// start splash only if AUTO_START_TESTING is true
        	}
        }
	}
	
	/**
	 * Emails the file logger's log files together with the last-logs text to the address stored
	 * under "reportAddress" in the config. Every failure, from a lookup, cast, package query or
	 * send, ends in one of the two error logs below. No message is ever shown to the user.
	 */
	private void sendLogs() {
		// Let's send log to report email address
        try {
        	LogFactory.get().close();
        	
        	// These casts expect the 'file' and 'last' loggers that createTests configures. If
        	// either lookup yields another type or null, the exception is handled by the catch
        	// below.
        	ToFileLogger fileLogger = (ToFileLogger) LogFactory.getBy(LogFactory.LogNames.SAVE_TO_FILE);
        	SaveLastLogger lastLogger = (SaveLastLogger) LogFactory.getBy(LogFactory.LogNames.SAVE_LAST);
    		
    		List<File> files = fileLogger.listLogFiles();
    		String message = lastLogger.getLastLogs();
    		
    		
    			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
    			String name = pi.applicationInfo.name;
    		
    		// The subject takes the form "<app name>, <package>, ver:<versionName>,
    		// code:<versionCode>".
    		String subject = name + ", " + pi.packageName + ", ver:" + pi.versionName + ", code:" + pi.versionCode;
    		
    		String addressTo = config.getProperty("reportAddress");
    		boolean succed = MirabexHttpUtils.sendEmailWithFiles(this, new String[]{ addressTo }, subject, message, files);
    		// A false result from the send is only logged.
    		if (!succed) {
    			LogFactory.get().e(SettingsActivity.class, "fail to send logs");
    		}
    		
    		
        } catch (Exception e) {
        	LogFactory.get().e(SettingsActivity.class, "fail to send logs", e);
        }
	}

	/**
	 * The sequence is registered as the helper's current tester before it starts. The rows are
	 * then refreshed so they show the new statuses.
	 */
	private void startTests() {
		helper.setCurrentTester(testingSequence);
		testingSequence.startTest();
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Clears the sequence, then rebuilds it through createTests; the caller starts it.
	 */
	private void resetTests(){
		testingSequence.clear();
		createTests();
		adapter.notifyDataSetChanged();
	}
	
	private void addTest(Tester tester) {
		testingSequence.appendTest(tester);
	}

	@Override
	protected void onResume(){
		super.onResume();
		// Rows are redrawn each time the activity returns, for example from the splash screen, so
		// status changes made while it was hidden become visible.
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Method create required tests in testingSequence
	 */
	private void createTests() {
		// The debug feature is switched on before any tester is constructed.
		helper.switchFeature(TestingHelper.FEATURE_DEBUG, true);
		
		// The single PlayerUiControllerTester is wrapped in a ParallelTester, so the sequence
		// gains one top-level entry per call.
		ParallelTester parallelTester = new ParallelTester(helper, "Debug tests", "List  of few tests using in debug");
		
		PlayerUiControllerTester playerUiControllerTester = new PlayerUiControllerTester(helper, this);
		parallelTester.appendTest(playerUiControllerTester);
		
		// This sets up the 'last' and 'file' loggers that sendLogs later retrieves by name.
		LogFactory.configure("{ 'loggers' : ['android', 'last', 'file'] }");
		addTest(parallelTester);
	}
	
	/**
	 * Method used for starting Splash Activity
	 * @param closeTestingActivity - if testing disabled in tests then
	 * called with true parameter to close testing Activity
	 */
	private void startSplash(boolean closeTestingActivity) {
		Intent intent = new Intent();
    	intent.setClass(AutoTestActivity.this, SplashActivity.class);
    	startActivity(intent);
    	if(closeTestingActivity){
    		finish();
    	}
	}

	/**
	 * Draws each Tester as a row whose background colour shows its status. Tapping the background
	 * opens a message box with the tester's description, status and result.
	 */
	public static class TestersListAdapter extends ArrayAdapter<Tester> {

		private LayoutInflater layoutInflater;

		public TestersListAdapter(Context context, int resource,
				int textViewResourceId, List<Tester> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			if (view == null) {
				// The inflater is looked up on first use and then reused for every new row.
				if (layoutInflater == null) {
					layoutInflater = (LayoutInflater) getContext()
							.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				}
				view = layoutInflater.inflate(R.layout.tester_list_item, null);
			}

			// The Holder is stored both on the row and on its background view. The row tag lets
			// recycled rows skip findViewById. The background tag lets the click listener reach
			// the tester without knowing its position.
			Holder holder = (Holder) view.getTag();

			if (holder == null) {
				holder = new Holder();
				
				holder.labelTextView = (TextView) view
						.findViewById(R.id.testing_item_label);
				holder.backgroundView = view
						.findViewById(R.id.testing_item_background);
				
				holder.backgroundView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Holder holder = (Holder) v.getTag();
						if(holder != null && holder.tester!=null){
							showDislog(holder.tester);
						}else{
							CustomToast.showToast(getContext(), "Fail to show information. No Tester");
						}
					}
				});

				view.setTag(holder);

				holder.backgroundView.setTag(holder);
			}

			Tester tester = getItem(position);

			int color = getColorForStatus(tester.getStatus());

			holder.backgroundView.setBackgroundColor(color);

			holder.labelTextView.setText(tester.getName());
			
			// This is reassigned on every bind, so a recycled row's click listener shows the
			// tester currently displayed rather than the one the row was created for.
			holder.tester = tester;

			return view;
		}

		private static class Holder{
			public TextView labelTextView;
			public View backgroundView;
			public Tester tester;
		}

		/**
		 * Any status that matches none of the four cases is drawn white.
		 */
		private int getColorForStatus(int status) {
			int result = Color.WHITE;
			
			switch(status){
			   case Tester.TesterStatus.RUNNING:
                   result = Color.rgb(251, 152, 32);
				   break;
			   case Tester.TesterStatus.PASSED:
                   result = Color.rgb(122, 238, 45);
				   break;
			   case Tester.TesterStatus.FAILED:
                   result = Color.rgb(255, 95, 66);
				   break;
			   case Tester.TesterStatus.NOT_STARTED:
                   result = Color.rgb(255, 249, 132);
				   break;
			}
			return result;
		}
		
		/**
		 * A null tester produces no dialog.
		 */
		private void showDislog(Tester tester){
			if(tester!=null){
				String message = "Description: \n"+tester.getDescription()+"\n\n" +
						"Result: "+Tester.TesterStatus.toString(tester.getStatus())+"\n"+tester.getResult();
				DialogUtils.showMessageBox(getContext(), tester.getName(), message);
			}
		}
	}
}
