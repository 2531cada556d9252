package com.mirabex.tunekast3.utils.calculations;

import com.mirabex.tunekast3.R;

/**
 * Sizes of the side menu: its width is four fifths of the screen, and its header is an ad-item
 * shaped strip, as tall as the base ad item (320x90 unless changed) scaled to the menu width.
 */
public class MainMenuCalculations extends Calculation
{
	private int baseAdItemWidth = 320;
	private int baseAdItemHeight = 90;

	public void debugSetBaseAdItemSizes(int width, int height)
	{
		baseAdItemWidth = width;
		baseAdItemHeight = height;
	}

	/**
	 * Recomputes the menu sizes from the screen and stores the header sizes in calculations.
	 */
	public void cahceCaculation(UiCalculations calculations)
	{
		int menuWidth = calculations.getScreenWidth() * 4 / 5;
		int headerHeight = menuWidth * baseAdItemHeight / baseAdItemWidth;
		set(CalculationTypes.Width, menuWidth);
		calculations.put(R.id.menu_header, new Calculation().set(CalculationTypes.Height, headerHeight));
		calculations.put(R.id.menu_station_image, new Calculation().set(CalculationTypes.Height, headerHeight * 4 / 5));
	}
}
