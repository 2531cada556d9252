package com.mirabex.tunekast3.activities;

/**
 * SMS-to-the-station screen. SMS_PARTS_COUNT is the int extra of each "sms_sent" broadcast: the
 * number of parts of the message that part belongs to.
 */
public class SmsStationActivity extends ContentScreenActivity
{
	public static final String	SMS_PARTS_COUNT	= "SMS_PARTS_COUNT";
}
