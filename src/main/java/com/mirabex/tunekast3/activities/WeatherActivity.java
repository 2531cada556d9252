package com.mirabex.tunekast3.activities;

/**
 * Weather page for the current location.
 */
public class WeatherActivity extends WebContentActivity
{
}
