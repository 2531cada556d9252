/*
 * Stand-in for the AdMarvel ad SDK (ads are a service that is not rebuilt): the screen showing an
 * interstitial, a solid panel saying "Ad" and a Close button. It reports itself to the
 * interstitial's listener when created, and onCloseInterstitialAd once when it finishes (Close,
 * back, or finish() from the app).
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdMarvelActivity extends Activity
{
	private AdMarvelInterstitialAds ads;
	private boolean closed;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ads = AdMarvelInterstitialAds.displayed(getIntent().getIntExtra(AdMarvelInterstitialAds.EXTRA_ID, 0), false);

		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		TextView panel = new TextView(this);
		panel.setText("Ad");
		panel.setTextSize(48);
		panel.setGravity(Gravity.CENTER);
		panel.setBackgroundColor(ads != null ? ads.backgroundColor : Color.WHITE);
		panel.setTextColor(ads != null ? ads.textFontColor : Color.BLACK);
		root.addView(panel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		Button close = new Button(this);
		close.setText("Close");
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		root.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		setContentView(root);

		AdMarvelInterstitialAds.AdMarvelInterstitialAdListener listener = ads == null ? null : ads.listener;
		if (listener != null) {
			listener.onAdmarvelActivityLaunched(this, ads);
			listener.onInterstitialDisplayed(ads);
		}
	}

	@Override
	public void finish()
	{
		super.finish();
		if (!closed) {
			closed = true;
			AdMarvelInterstitialAds.displayed(getIntent().getIntExtra(AdMarvelInterstitialAds.EXTRA_ID, 0), true);
			AdMarvelInterstitialAds.AdMarvelInterstitialAdListener listener = ads == null ? null : ads.listener;
			if (listener != null) {
				listener.onCloseInterstitialAd(ads);
			}
		}
	}
}
