/*
 * Supplies a debug block for the vertical list: one item view holding a vertical column of
 * buttons, each running a diagnostic action when tapped. createView builds the buttons through
 * createTestingItems, which returns how many it added, and makes the item that count times the
 * per-line height from the controller's calculations. createTestingItem sizes each button from
 * that same calculation entry, so the heights agree. At initialize the block registers for
 * activity callbacks, but its onResume and onPause do nothing.
 */
package com.mirabex.tunekast3.verticalui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.SettingsActivity;
import com.mirabex.tunekast3.controllers.CurrentMasterFactory;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.tests.PlayerUiControllerTester;
import com.mirabex.tunekast3.ui.RadioPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.ui.UiManager;
import com.mirabex.tunekast3.utils.MirabexHttpUtils;
import com.mirabex.tunekast3.utils.Config;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.ads.AdMarvelFactory;
import com.mirabex.tunekast3.utils.calculations.CalculationTypes;
import com.mirabex.tunekast3.utils.calculations.MainMenuCalculations;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.logging.LogFactory;
import com.axhive.logging.SaveLastLogger;
import com.axhive.logging.ToFileLogger;
import com.axhive.utils.RunnableWithParams;
import com.google.inject.Inject;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TestingBlock extends BlockItem implements VerticalUiController.ActivityListener {

	@Inject
	private VerticalUiController controller;
	@Inject
	private UiCalculations uiCalculations;
	@Inject
	private UiManager uiManager;
	@Inject
	private Config config;
	@Inject
	private TestingHelper testingHelper;
	@Inject
	private MirabexHttpUtils mirabexHttpUtils;

	@Override
	public boolean isComplete() {
		// Nothing has to load first, so the block counts as complete as soon as it exists.
		return true;
	}

	@Override
	public void initialize(Context context) {
		super.initialize(context);

		// Subscribes this block to the controller's activity lifecycle callbacks, which are the
		// empty onResume and onPause below.
		controller.registerActivityListener(this);
	}

	@Override
	public VerticalItemView createView(VerticalViewFactory factory, BlockLine line) {
    	VerticalItemView view = null;
    	
		// Any other content type leaves view null, and the adapter then returns its recycled view
		// instead.
		if (line.getViewContentType() == BlockTypes.TYPE_TESTING_BLOCK) {

			view = new VerticalItemView(context);
			int viewCount = createTestingItems(view);

			int lineHeight = controller.getCalculations().get(R.id.block_view_testing_line_id, CalculationTypes.Height);
			// The height comes from the button count: five buttons at a line height of 120 give
			// 600.
			int totalHeight = viewCount * lineHeight;
	        // The params are AbsListView's type because this view becomes a list row.
	        AbsListView.LayoutParams params = new AbsListView.LayoutParams(controller.getCalculations().getScreenWidth(), totalHeight);
	        view.setLayoutParams(params);
			view.initialize();
			view.setSize(controller.getCalculations().getScreenWidth(), totalHeight);
		}

		return view;
	}

	private int createTestingItems(VerticalItemView ownerItem) {
		// counnt must go up once for each createTestingItem call, because createView multiplies it
		// by the line height. A button added without it would lie outside the item's height.
		int counnt = 0;
		
		LinearLayout ownerLayout = new LinearLayout(context);
		ownerLayout.setOrientation(LinearLayout.VERTICAL);
		ownerLayout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		ownerItem.addView(ownerLayout);

		counnt++;
		createTestingItem(ownerLayout, "Change Radio player height", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Auto-scroll stays stopped while the dialogs are open, and every path through the
				// dialog chain ends by running onComplete to start it again.
				controller.cancelAutoScrollTimer();
				
				final Runnable onComplete = new Runnable() {
					public void run() {
						controller.startAutoScrollTimer();
					}
				};
				
				RadioPlayer radioPlayer = (RadioPlayer)uiManager.getPlayer(UiController.Category.RADIO_PLAYER);
				// Selection has two steps: first a control of the radio player, then a view inside
				// it. A null choice at either step shows a toast and restarts the timer.
				PlayerUiControllerTester.showSelectPlayerControlDialog(radioPlayer, context, new RunnableWithParams<UiControl>() {
					@Override
					public void run() {
						if (getParam() != null) {
							RunnableWithParams<View> afterLayoutSelected = new RunnableWithParams<View>() {
								@Override
								public void run() {
									if (getParam() != null) {
										// Here editViewSizes receives onComplete, so the timer
										// restarts when that call runs it.
										PlayerUiControllerTester.editViewSizes(getParam(), controller.getHandler(), onComplete);
									} else {
										CustomToast.showToast(context, "View not selected");
										onComplete.run();
									}
								}
							};
							PlayerUiControllerTester.showSelectViewControlDialog(getParam(), context, afterLayoutSelected, controller.getHandler());
						} else {
							CustomToast.showToast(context, "Control not selected");
							onComplete.run();
						}
					}
				}, controller.getHandler());
			}
		});

		counnt++;
		createTestingItem(ownerLayout, "log banner", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finds every ad cell in the main list and logs each one's view hierarchy with "-"
				// as the prefix. Any exception while walking the hierarchy is logged, not
				// rethrown.
				ListView listView = (ListView)controller.getMainActivity().findViewById(R.id.verticalList);
				try {
					ArrayList<View> views = new ArrayList<>();
					AdMarvelFactory.findViewOfTypeInHierarhy(listView, VerticalViewAdCell.class, views);
					for (int i = 0; i < views.size(); i++) {
						StringBuilder sb = new StringBuilder();
						AdMarvelFactory.logHierarhy(views.get(i), "-", sb);
						LogFactory.get().e(AdMarvelView.class, sb.toString());
					}
				} catch (Exception e) {
					LogFactory.get().e(AdMarvelView.class, "fail to log hierarhy", e);
				}
			}
		});
		counnt++;
		createTestingItem(ownerLayout, "fire metadata", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Broadcasts a metadata-received intent as if the media player service had sent
				// it. The millisecond timestamp makes each payload text different.
				Intent intent = new Intent(MediaPlayerService.METADATA_RECEIVED);
				intent.putExtra(CurrentMasterFactory.INTENT_TYPE, CurrentMasterFactory.INTENT_DEFAULT);
				intent.putExtra(MediaPlayerService.METADATA, "some metadata-" + Calendar.getInstance().getTimeInMillis());
				context.sendBroadcast(intent);
			}
		});
		counnt++;
		createTestingItem(ownerLayout, "Send logs", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The main logger is closed before its log files are listed and attached.
					LogFactory.get().close();

					ToFileLogger fileLogger = (ToFileLogger)LogFactory.getBy(LogFactory.LogNames.SAVE_TO_FILE);
					SaveLastLogger lastLogger = (SaveLastLogger)LogFactory.getBy(LogFactory.LogNames.SAVE_LAST);
					List<File> files = fileLogger.listLogFiles();
					String lastLogs = lastLogger.getLastLogs();

	        		PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        		// The subject holds the app label, package name, version name and version
	        		// code.
	        		String subject = pi.applicationInfo.name + ", " + pi.packageName + ", ver:" + pi.versionName + ", code:" + pi.versionCode;
					// The recipient comes from the "reportAddress" config property.
					String toAddress = config.getProperty("reportAddress");
					// A false return and any exception are handled the same way: both are only
					// logged.
					if (!MirabexHttpUtils.sendEmailWithFiles(context, new String[] { toAddress }, subject, lastLogs, files)) {
						LogFactory.get().e(SettingsActivity.class, "fail to send logs");
					}
				} catch (Exception e) {
					LogFactory.get().e(SettingsActivity.class, "fail to send logs", e);
				}				
				
			}
		});
		counnt++;
		createTestingItem(ownerLayout, "MenuAd base: 100", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sets the menu frame calculation's base ad item sizes to 100 by 100, then caches
				// the calculation back into uiCalculations.
				MainMenuCalculations calc = (MainMenuCalculations)uiCalculations.getCalculation(R.id.menuFrame);
				calc.debugSetBaseAdItemSizes(100, 100);
				calc.cahceCaculation(uiCalculations);
			}
		});

		return counnt;
	}

	/**
	 * Adds one full-width, centered button. Setup with block_view_testing_line_id applies the
	 * sizing entry whose height createView multiplies by the button count.
	 */
	private void createTestingItem(LinearLayout ownerLayout, String title, View.OnClickListener onClickListener) {
    	Button button = new Button(context);
    	button.setText(title);
    	button.setOnClickListener(onClickListener);
    	button.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    	button.setGravity(Gravity.CENTER);
		controller.getCalculations().setup(R.id.block_view_testing_line_id, button);
    	ownerLayout.addView(button);
	}
	
	@Override
	public int getType() {
		return BlockTypes.TYPE_TESTING_BLOCK;
	}

	/**
	 * This callback and onPause are empty; the block keeps no state that depends on the activity.
	 */
	@Override
	public void onResume(Activity activity) {
	}

	@Override
	public void onPause(Activity activity) {
	}

	private static class CustomTestAppException extends Exception {

		public CustomTestAppException(String detailMessage) {
			super(detailMessage);
		}
	}
}
