package com.mirabex.tunekast3.activities;

/**
 * Nielsen opt-out page.
 */
public class NielsenSetupActivity extends WebContentActivity
{
}
