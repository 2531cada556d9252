package com.mirabex.tunekast3.activities;

/**
 * Downloads screen: shows its title.
 */
public class DownloadsActivity extends ContentScreenActivity
{
}
