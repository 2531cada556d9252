package com.mirabex.tunekast3.activities;

/**
 * Web page screen for the "web1" view type and for addresses the menu resolves to a web page.
 */
public class WebControlsActivity extends WebContentActivity
{
}
