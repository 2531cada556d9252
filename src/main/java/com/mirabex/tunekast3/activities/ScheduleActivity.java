package com.mirabex.tunekast3.activities;

/**
 * Station schedule screen: shows its title and the schedule address.
 */
public class ScheduleActivity extends ContentScreenActivity
{
}
