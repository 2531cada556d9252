package com.mirabex.tunekast3.activities;

/**
 * Playlist screen (menu "Playlist" and "Most Played"): shows its title and the list address.
 */
public class PlaylistActivity extends ContentScreenActivity
{
}
