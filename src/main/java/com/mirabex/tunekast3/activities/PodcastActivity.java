package com.mirabex.tunekast3.activities;

/**
 * Podcasts and videos screen (menu "Podcasts", "podcast_shows", "Videos"): shows its title and the list address.
 */
public class PodcastActivity extends ContentScreenActivity
{
}
