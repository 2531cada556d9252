/*
 * A Tester that watches two hooks of the radio player's UiController. Hook 6002 runs checkSetup,
 * which either fails the check at once or records a summary in setupResult. Hook 6003 then passes
 * with that summary, or fails if no summary was recorded. onStart clears setupResult, so each run
 * needs a fresh 6002 before 6003. The static dialog helpers let a user pick a control, pick one of
 * its views and edit that view's size. Each reports back through a callback posted to the given
 * HandlerWrapper, or run at once when the handler is null.
 */
package com.mirabex.tunekast3.test.tests;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;
import com.mirabex.tunekast3.ui.RadioPlayer;
import com.mirabex.tunekast3.ui.UiControl;
import com.mirabex.tunekast3.ui.UiController;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.utils.RunnableWithParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks the radio player's UI controller when the main screen builds it: after setupView (hook
 * 6002) the player must have its view and its play/pause, text, menu and mute controls, each with
 * all the views it uses; after initialize (hook 6003) the check passes. Also holds the debug dialogs
 * of the testing block.
 */
public class PlayerUiControllerTester extends Tester
{
	/**
	 * checkSetup requires these controls to be present. Any other controls the player has are
	 * still checked for their views.
	 */
	private static final int[]	REQUIRED_CONTROLS	= { RadioPlayer.Controls.PLAY_PAUSE, RadioPlayer.Controls.CURRENT_TEXT,
			RadioPlayer.Controls.MENU, RadioPlayer.Controls.MUTE };

	/**
	 * What the setup check found, or null while it has not run.
	 */
	private String				setupResult;

	public PlayerUiControllerTester(TestingHelper helper, Context context)
	{
		super(helper, "Player UI controller", "Checks that the radio player sets up its view and its controls "
				+ "(play/pause, current text, menu, mute) with all their views when the main screen starts.");
	}

	@Override
	protected void onStart()
	{
		// Cleared on each start, so a setup seen in an earlier run cannot pass this one.
		setupResult = null;
	}

	@Override
	public void onTest(int id, Object... args)
	{
		// Hooks arrive with args [controller, category]. Anything else is ignored, such as another
		// category's controller or too few args, so other UI controllers never touch this check.
		if ((id != 6002 && id != 6003) || args.length < 2 || !(args[0] instanceof UiController)
				|| !Integer.valueOf(UiController.Category.RADIO_PLAYER).equals(args[1]))
		{
			return;
		}
		UiController player = (UiController) args[0];
		if (id == 6002)
		{
			checkSetup(player);
		}
		else if (setupResult == null)
		{
			// Also reached after checkSetup has already failed, because that path leaves
			// setupResult null. finish ignores this second call since the check is no longer
			// running.
			finish(false, "The radio player was initialized before its views were set up.");
		}
		else
		{
			finish(true, "Radio player: " + setupResult);
		}
	}

	private void checkSetup(UiController player)
	{
		StringBuilder problems = new StringBuilder();
		// Problems are collected before finishing, so a single failure text lists every missing
		// piece, one per line.
		if (player.getView() == null)
		{
			problems.append("The player has no view.\n");
		}
		for (int controlId : REQUIRED_CONTROLS)
		{
			if (player.getControl(controlId) == null)
			{
				problems.append("Control ").append(controlId).append(" is missing.\n");
			}
		}
		// Counts only the views that are present. For example, 4 controls using 2 views each give
		// "4 controls with 8 views" in the summary.
		int viewCount = 0;
		for (UiControl control : player.getControls().values())
		{
			Map<String, View> views = control.listUsedViews();
			// A control reporting no views counts as a problem, and its entries are not checked
			// further.
			if (views == null || views.isEmpty())
			{
				problems.append(control.getName()).append(" uses no views.\n");
				continue;
			}
			for (Map.Entry<String, View> entry : views.entrySet())
			{
				if (entry.getValue() == null)
				{
					problems.append(control.getName()).append(": view '").append(entry.getKey()).append("' is missing.\n");
				}
				else
				{
					viewCount++;
				}
			}
		}
		if (problems.length() > 0)
		{
			finish(false, problems.toString());
		}
		else
		{
			// Not finishing here leaves the pass to hook 6003, so initialization is checked too.
			setupResult = player.getControls().size() + " controls with " + viewCount + " views set up and initialized.";
		}
	}

	/**
	 * Lets the user pick one of the player's controls; onSelected gets it, or null when none was
	 * picked.
	 */
	public static void showSelectPlayerControlDialog(UiController player, Context context, final RunnableWithParams<UiControl> onSelected,
			final HandlerWrapper handler)
	{
		final List<UiControl> controls = new ArrayList<UiControl>();
		// A null player gives an empty list, which showSelectDialog answers with null without
		// showing a dialog.
		if (player != null)
		{
			controls.addAll(player.getControls().values());
		}
		String[] names = new String[controls.size()];
		for (int i = 0; i < names.length; i++)
		{
			// Labels follow the order of controls, so the clicked index maps straight back to its
			// control.
			names[i] = controls.get(i).getName() + " (" + controls.get(i).getId() + ")";
		}
		showSelectDialog(context, "Select control", names, controls, onSelected, handler);
	}

	/**
	 * Lets the user pick one of the views the control uses; onSelected gets it, or null when none was
	 * picked.
	 */
	public static void showSelectViewControlDialog(UiControl control, Context context, final RunnableWithParams<View> onSelected,
			final HandlerWrapper handler)
	{
		List<String> names = new ArrayList<String>();
		List<View> views = new ArrayList<View>();
		Map<String, View> used = control != null ? control.listUsedViews() : null;
		if (used != null)
		{
			for (Map.Entry<String, View> entry : used.entrySet())
			{
				// Entries with a null view are left out, and names and views are added together so
				// they stay aligned by index.
				if (entry.getValue() != null)
				{
					names.add(entry.getKey());
					views.add(entry.getValue());
				}
			}
		}
		showSelectDialog(context, "Select view", names.toArray(new String[names.size()]), views, onSelected, handler);
	}

	private static <T> void showSelectDialog(Context context, String title, String[] names, final List<T> items,
			final RunnableWithParams<T> onSelected, final HandlerWrapper handler)
	{
		// With nothing to pick, onSelected gets null and no dialog is shown.
		if (items.isEmpty())
		{
			deliver(onSelected, null, handler);
			return;
		}
		showWithCancel(new AlertDialog.Builder(context).setTitle(title).setItems(names, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				deliver(onSelected, items.get(which), handler);
			}
		}), new Runnable()
		{
			@Override
			public void run()
			{
				deliver(onSelected, null, handler);
			}
		});
	}

	private static <T> void deliver(RunnableWithParams<T> runnable, T value, HandlerWrapper handler)
	{
		// The value is set before posting, so the callback reads it with getParam when it runs.
		runnable.setParam(value);
		post(runnable, handler);
	}

	/**
	 * A dialog with the view's width and height (pixels, -1 fill parent, -2 wrap content); OK sets
	 * them on the view's layout params. onComplete runs when the dialog closes either way.
	 */
	public static void editViewSizes(final View view, final HandlerWrapper handler, final Runnable onComplete)
	{
		final Context context = view.getContext();
		final ViewGroup.LayoutParams params = view.getLayoutParams();
		final EditText widthText = new EditText(context);
		final EditText heightText = new EditText(context);
		widthText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		heightText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		widthText.setHint("width");
		heightText.setHint("height");
		// Shows the layout-params sizes, which may be -1 or -2, when the view has params;
		// otherwise it shows the measured pixel size.
		widthText.setText(String.valueOf(params != null ? params.width : view.getWidth()));
		heightText.setText(String.valueOf(params != null ? params.height : view.getHeight()));

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(widthText);
		layout.addView(heightText);

		showWithCancel(new AlertDialog.Builder(context).setTitle("View size").setView(layout).setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					int width = Integer.parseInt(widthText.getText().toString().trim());
					int height = Integer.parseInt(heightText.getText().toString().trim());
					// When the view has no params, a plain ViewGroup.LayoutParams is created. The
					// two assignments below then set the sizes on either object.
					ViewGroup.LayoutParams lp = params != null ? params : new ViewGroup.LayoutParams(width, height);
					lp.width = width;
					lp.height = height;
					view.setLayoutParams(lp);
				}
				catch (NumberFormatException e)
				{
					// A blank or non-numeric entry, such as "" or "12a", fails parseInt before any
					// size is set, so the view keeps both of its old sizes.
					CustomToast.showToast(context, "Wrong size");
				}
				// Runs after a good or a bad entry alike, so onComplete is reached on every way
				// the dialog closes.
				post(onComplete, handler);
			}
		}), new Runnable()
		{
			@Override
			public void run()
			{
				post(onComplete, handler);
			}
		});
	}

	/**
	 * Shows the dialog with a Cancel button; onCancel runs when it is closed with Cancel or Back.
	 */
	private static void showWithCancel(AlertDialog.Builder builder, final Runnable onCancel)
	{
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// cancel is used so that the cancel listener below fires for this button as well
				// as for Back.
				dialog.cancel();
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				onCancel.run();
			}
		}).show();
	}

	private static void post(Runnable runnable, HandlerWrapper handler)
	{
		// A null callback is allowed and simply skipped.
		if (runnable == null)
		{
			return;
		}
		if (handler != null)
		{
			handler.post(runnable);
		}
		else
		{
			// Without a handler the callback runs synchronously on the caller's thread.
			runnable.run();
		}
	}
}
