package com.mirabex.tunekast3.activities;

/**
 * Traffic screen: shows the traffic address from the station profile.
 */
public class TrafficActivity extends ContentScreenActivity
{
}
