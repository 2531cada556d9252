/*
 * A plain mutable holder for the state of one interstitial ad request: completion and close
 * callbacks, a key, completion and success flags, the ad network, and the AdMarvel ad and
 * interstitial objects.
 */
package com.mirabex.tunekast3.utils.ads;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;

// Holder class
public class InterstitialControllerAdHolder {
	public InterstitialController.OperationComplete onRequestComplete;
	public Runnable onClosed;
	public String key;
	public boolean isRequestComplete;
	public boolean isRequestSuccess;
	public AdMarvelUtils.SDKAdNetwork adNetwork;
	public AdMarvelInterstitialAds adKey;
	public AdMarvelAd ad;
	public AdMarvelInterstitialAds interstitial;

	@Override
	public String toString() {
		// The two callback fields are left out of this debug string.
		return "AdHolder [key=" + key + ", isRequestComplete="
				+ isRequestComplete + ", isRequestSuccess="
				+ isRequestSuccess + ", adNetwork=" + adNetwork
				+ ", adKey=" + adKey + ", ad=" + ad
				+ ", interstitial=" + interstitial + "]";
	}
}
