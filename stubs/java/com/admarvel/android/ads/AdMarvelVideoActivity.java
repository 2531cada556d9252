/*
 * Stand-in for the AdMarvel ad SDK (ads are a service that is not rebuilt): the screen type of a
 * video network's interstitial, which the app's listener names. The stand-in answers every request
 * as ADMARVEL, so it never opens one.
 */
package com.admarvel.android.ads;

import android.app.Activity;

public class AdMarvelVideoActivity extends Activity
{
}
