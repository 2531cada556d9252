package com.mirabex.tunekast3.utils;

/**
 * Value type of the per-container view maps in AudioUiController.
 */
public class ViewContainer
{
}
