/*
 * Stand-in for the AdMarvel ad SDK (ads are a service that is not rebuilt): interstitial ads. A
 * request answers the listener later on the main looper: onRequestInterstitialAd, then
 * onReceiveInterstitialAd (non-empty partner and site ids) or onFailedToReceiveInterstitialAd.
 * displayInterstitial opens the placeholder AdMarvelActivity, which finds this object through the
 * id put into its intent.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class AdMarvelInterstitialAds
{
	public interface AdMarvelInterstitialAdListener
	{
		void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity activity, AdMarvelInterstitialAds ads);

		void onAdmarvelActivityLaunched(AdMarvelActivity activity, AdMarvelInterstitialAds ads);

		void onClickInterstitialAd(String url, AdMarvelInterstitialAds ads);

		void onCloseInterstitialAd(AdMarvelInterstitialAds ads);

		void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, AdMarvelInterstitialAds ads, int errorCode,
				AdMarvelUtils.ErrorReason reason);

		void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, AdMarvelInterstitialAds ads, AdMarvelAd ad);

		void onRequestInterstitialAd(AdMarvelInterstitialAds ads);

		void onInterstitialDisplayed(AdMarvelInterstitialAds ads);
	}

	static final String EXTRA_ID = "com.admarvel.android.ads.INTERSTITIAL_ID";

	private static final Handler MAIN = new Handler(Looper.getMainLooper());
	private static final Map<Integer, AdMarvelInterstitialAds> DISPLAYED = new HashMap<Integer, AdMarvelInterstitialAds>();
	private static int lastId;

	final int backgroundColor;
	final int textFontColor;
	private boolean clickRedirect;
	private boolean autoScaling;
	volatile AdMarvelInterstitialAdListener listener;

	public AdMarvelInterstitialAds(Context context, int backgroundColor, int textBackgroundColor, int textFontColor,
			int textBorderColor)
	{
		this.backgroundColor = backgroundColor;
		this.textFontColor = textFontColor;
	}

	public void setEnableClickRedirect(boolean enable)
	{
		clickRedirect = enable;
	}

	public void setEnableAutoScaling(boolean enable)
	{
		autoScaling = enable;
	}

	public void setListener(AdMarvelInterstitialAdListener listener)
	{
		this.listener = listener;
	}

	public void requestNewInterstitialAd(Context context, Map<String, Object> params, final String partnerId, final String siteId)
	{
		AdMarvelUtils.log("interstitial request partner=" + partnerId + ", site=" + siteId + ", params=" + params
				+ ", autoScaling=" + autoScaling + ", clickRedirect=" + clickRedirect);
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				AdMarvelInterstitialAdListener l = listener;
				if (l == null) {
					return;
				}
				l.onRequestInterstitialAd(AdMarvelInterstitialAds.this);
				if (TextUtils.isEmpty(partnerId) || TextUtils.isEmpty(siteId)) {
					AdMarvelUtils.log("interstitial failed: no partner or site id");
					l.onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, AdMarvelInterstitialAds.this,
							AdMarvelView.ERROR_MISSING_IDS, AdMarvelUtils.ErrorReason.SITE_ID_OR_PARTNER_ID_NOT_PRESENT);
				} else {
					l.onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, AdMarvelInterstitialAds.this,
							new AdMarvelAd(partnerId, siteId));
				}
			}
		});
	}

	public void displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork network, AdMarvelAd ad)
	{
		int id;
		synchronized (DISPLAYED) {
			id = ++lastId;
			DISPLAYED.put(id, this);
		}
		AdMarvelUtils.log("interstitial display " + ad + " on " + network);
		activity.startActivity(new Intent(activity, AdMarvelActivity.class).putExtra(EXTRA_ID, id));
	}

	/** The interstitial an ad screen was opened for; it is forgotten once that screen closes. */
	static AdMarvelInterstitialAds displayed(int id, boolean forget)
	{
		synchronized (DISPLAYED) {
			return forget ? DISPLAYED.remove(id) : DISPLAYED.get(id);
		}
	}
}
