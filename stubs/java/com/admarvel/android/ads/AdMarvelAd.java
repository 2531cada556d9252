/*
 * Stand-in for the AdMarvel ad SDK (ads are a service that is not rebuilt): a received
 * interstitial ad, as handed from onReceiveInterstitialAd to displayInterstitial.
 */
package com.admarvel.android.ads;

public class AdMarvelAd
{
	final String partnerId;
	final String siteId;

	AdMarvelAd(String partnerId, String siteId)
	{
		this.partnerId = partnerId;
		this.siteId = siteId;
	}

	@Override
	public String toString()
	{
		return "AdMarvelAd[partner=" + partnerId + ", site=" + siteId + "]";
	}
}
