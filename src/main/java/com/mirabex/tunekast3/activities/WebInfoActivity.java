package com.mirabex.tunekast3.activities;

/**
 * Web page screen for the "web" view type.
 */
public class WebInfoActivity extends WebContentActivity
{
}
