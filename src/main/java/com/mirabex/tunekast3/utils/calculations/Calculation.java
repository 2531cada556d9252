package com.mirabex.tunekast3.utils.calculations;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.EnumMap;
import java.util.Map;

/**
 * The sizes computed for one key of UiCalculations. Only the sizes that were set are applied.
 */
public class Calculation
{
	private final EnumMap<CalculationTypes, Integer> values = new EnumMap<CalculationTypes, Integer>(CalculationTypes.class);

	public Calculation set(CalculationTypes type, int value)
	{
		values.put(type, value);
		return this;
	}

	/**
	 * 0 for a size that was not set.
	 */
	public int get(CalculationTypes type)
	{
		Integer value = values.get(type);
		return value == null ? 0 : value;
	}

	/**
	 * Writes the sizes into the view's LayoutParams (margins only for margin-aware params) and
	 * the text size into a TextView.
	 */
	public void apply(View view)
	{
		ViewGroup.LayoutParams params = view.getLayoutParams();
		if (params == null)
		{
			params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		ViewGroup.MarginLayoutParams margins = params instanceof ViewGroup.MarginLayoutParams ? (ViewGroup.MarginLayoutParams) params : null;
		for (Map.Entry<CalculationTypes, Integer> entry : values.entrySet())
		{
			int value = entry.getValue();
			switch (entry.getKey())
			{
				case Width:
					params.width = value;
					break;
				case Height:
					params.height = value;
					break;
				case MarginLeft:
					if (margins != null) margins.leftMargin = value;
					break;
				case MarginTop:
					if (margins != null) margins.topMargin = value;
					break;
				case MarginRight:
					if (margins != null) margins.rightMargin = value;
					break;
				case MarginBottom:
					if (margins != null) margins.bottomMargin = value;
					break;
				case TextSize:
					if (view instanceof TextView) ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
					break;
			}
		}
		view.setLayoutParams(params);
	}
}
