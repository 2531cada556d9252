package com.mirabex.tunekast3.activities;

/**
 * Text-the-station screen: shows its title and the address it was opened for.
 */
public class TextStationActivity extends ContentScreenActivity
{
}
