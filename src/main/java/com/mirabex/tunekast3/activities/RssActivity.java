package com.mirabex.tunekast3.activities;

/**
 * RSS screen: shows the feed title and address.
 */
public class RssActivity extends ContentScreenActivity
{
}
