package com.mirabex.tunekast3.utils.calculations;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.PageMaster;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;

import static com.mirabex.tunekast3.utils.calculations.CalculationTypes.*;

/**
 * View sizes computed from the screen, keyed by the R.id values the screens pass. The main
 * screen is the radio player on top, the vertical list, and the ad banner at the bottom, whose
 * height follows the page master's ad size (320x50 until one is given).
 */
@Singleton
public class UiCalculations
{
	private final HashMap<Integer, Calculation> calculations = new HashMap<Integer, Calculation>();
	private final MainMenuCalculations menuCalculations = new MainMenuCalculations();

	private int screenWidth;
	private int screenHeight;
	private int rootLayoutHeight;
	private int bannerHeight;

	@Inject
	public UiCalculations(Context context)
	{
		DisplayMetrics metrics = context.getApplicationContext().getResources().getDisplayMetrics();
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		rootLayoutHeight = screenHeight;
		bannerHeight = screenWidth * 50 / 320;
		calculate();
	}

	private Calculation size(int id)
	{
		Calculation calculation = new Calculation();
		calculations.put(id, calculation);
		return calculation;
	}

	private void calculate()
	{
		int s = screenWidth;
		int controls = s / 4;
		int text = s / 5;
		int player = controls + text;
		int vertical = rootLayoutHeight - player - bannerHeight;

		size(R.id.ui_main_player_height).set(Height, player);
		size(R.id.ui_podcast_player_height).set(Height, player + s / 8);
		size(R.id.ui_main_player_play_controls_height).set(Height, controls);
		size(R.id.ui_main_player_text_control_height).set(Height, text);
		size(R.id.ui_main_player_most_left_button).set(Width, s * 3 / 8);
		size(R.id.ui_main_player_most_right_button).set(Width, s * 3 / 8);
		size(R.id.ui_main_player_button_layout_width).set(Width, s / 8);
		size(R.id.ui_main_player_button_size).set(Width, s / 10).set(Height, s / 10);
		size(R.id.ui_main_player_button_right_margin).set(MarginRight, s / 40);
		size(R.id.player_play_button_layout).set(Width, s / 6).set(Height, controls);
		size(R.id.ui_podcast_next_prev_margin).set(MarginLeft, s / 40).set(MarginRight, s / 40);
		size(R.id.player_text_layout).set(Height, text);
		size(R.id.player_title_text_view).set(TextSize, text * 3 / 10);
		size(R.id.player_subtitle_text_view).set(TextSize, text / 4);
		size(R.id.block_view_testing_line_id).set(Height, s / 8);
		size(R.id.admarvel_view_layout_background).set(Width, s).set(Height, bannerHeight);
		size(R.id.verticalLayout).set(Height, vertical);
		size(R.id.main_first_start_tap_to_continue).set(TextSize, s / 16);
		size(R.id.main_first_start_mute).set(MarginTop, player + s / 80);
		size(R.id.main_first_start_scroll_page).set(TextSize, s / 20);
		size(R.id.main_first_start_more_info_image).set(Width, s / 6).set(Height, s / 6);

		menuCalculations.cahceCaculation(this);
		calculations.put(R.id.menuFrame, menuCalculations);
	}

	void put(int id, Calculation calculation)
	{
		calculations.put(id, calculation);
	}

	/**
	 * Applies the sizes computed for id to the view; unknown ids and null views are skipped.
	 */
	public void setup(int id, View view)
	{
		Calculation calculation = calculations.get(id);
		if (calculation != null && view != null)
		{
			calculation.apply(view);
		}
	}

	/**
	 * Takes the banner height from the page master's ad size (scaled to the screen width), then
	 * sizes the view as setup does.
	 */
	public void setupWithParams(int id, View view, PageMaster pageMaster)
	{
		if (pageMaster != null)
		{
			int adWidth = parse(pageMaster.getAdWidth());
			int adHeight = parse(pageMaster.getAdHeight());
			if (adWidth > 0 && adHeight > 0)
			{
				bannerHeight = screenWidth * adHeight / adWidth;
				calculate();
			}
		}
		setup(id, view);
	}

	private static int parse(String value)
	{
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (RuntimeException e)
		{
			return 0;
		}
	}

	public int get(int id, CalculationTypes type)
	{
		Calculation calculation = calculations.get(id);
		return calculation == null ? 0 : calculation.get(type);
	}

	/**
	 * The calculation kept for id (a MainMenuCalculations for R.id.menuFrame), or null.
	 */
	public Calculation getCalculation(int id)
	{
		return calculations.get(id);
	}

	public int getScreenWidth()
	{
		return screenWidth;
	}

	public int getScreenHeight()
	{
		return screenHeight;
	}

	/**
	 * The height the main screen's root has; the vertical list gets what the player and the
	 * banner leave of it.
	 */
	public void setRootLayoutHeight(int rootLayoutHeight)
	{
		this.rootLayoutHeight = rootLayoutHeight;
		calculate();
	}
}
