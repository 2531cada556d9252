/*
 * Stand-in for the AdMarvel ad SDK (ads are a service that is not rebuilt): the screen for a video
 * network's interstitial; the same placeholder as AdMarvelActivity, reported as a video screen.
 */
package com.admarvel.android.ads;

public class AdMarvelVideoActivity extends AdMarvelActivity
{
	@Override
	protected void reportLaunched(AdMarvelInterstitialAds.AdMarvelInterstitialAdListener listener, AdMarvelInterstitialAds ads)
	{
		listener.onAdMarvelVideoActivityLaunched(this, ads);
	}
}
