package com.mirabex.tunekast3.activities;

/**
 * Record-a-message screen: shows the upload address it was opened for.
 */
public class AudioRecorderActivity extends ContentScreenActivity
{
}
