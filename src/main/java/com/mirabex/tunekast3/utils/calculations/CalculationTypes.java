package com.mirabex.tunekast3.utils.calculations;

/**
 * The sizes a Calculation can hold, all in pixels.
 */
public enum CalculationTypes
{
	Width,
	Height,
	MarginLeft,
	MarginTop,
	MarginRight,
	MarginBottom,
	TextSize
}
