/*
 * Stand-in for the AdMarvel ad SDK (ads are a service that is not rebuilt): the banner view. A
 * request with non-empty partner and site ids "receives" a placeholder ad (a solid panel saying
 * "Ad"); otherwise it fails with SITE_ID_OR_PARTNER_ID_NOT_PRESENT. onRequestAd is called at once,
 * the answer later on the main looper, paused or not.
 */
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Map;

public class AdMarvelView extends FrameLayout
{
	public interface AdMarvelViewListener
	{
		void onClickAd(AdMarvelView view, String url);

		void onClose(AdMarvelView view);

		void onExpand(AdMarvelView view);

		void onFailedToReceiveAd(AdMarvelView view, int errorCode, AdMarvelUtils.ErrorReason reason);

		void onReceiveAd(AdMarvelView view);

		void onRequestAd(AdMarvelView view);
	}

	public static final int ERROR_MISSING_IDS = 1;

	private static final Handler MAIN = new Handler(Looper.getMainLooper());

	private AdMarvelViewListener listener;
	private boolean autoScaling;
	private boolean fitToScreen;
	private boolean destroyed;

	public AdMarvelView(Context context)
	{
		super(context);
	}

	public AdMarvelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setEnableAutoScaling(boolean enable)
	{
		autoScaling = enable;
	}

	public void setEnableFitToScreenForTablets(boolean enable)
	{
		fitToScreen = enable;
	}

	public void setListener(AdMarvelViewListener listener)
	{
		this.listener = listener;
	}

	public void setAdMarvelBackgroundColor(int color)
	{
		setBackgroundColor(color);
	}

	public void requestNewAd(Map<String, Object> params, final String partnerId, final String siteId, Activity activity)
	{
		final AdMarvelViewListener l = listener;
		AdMarvelUtils.log("banner request partner=" + partnerId + ", site=" + siteId + ", params=" + params);
		if (l != null) {
			l.onRequestAd(this);
		}
		MAIN.post(new Runnable() {
			@Override
			public void run() {
				if (destroyed) {
					return;
				}
				if (TextUtils.isEmpty(partnerId) || TextUtils.isEmpty(siteId)) {
					AdMarvelUtils.log("banner failed: no partner or site id");
					if (l != null) {
						l.onFailedToReceiveAd(AdMarvelView.this, ERROR_MISSING_IDS, AdMarvelUtils.ErrorReason.SITE_ID_OR_PARTNER_ID_NOT_PRESENT);
					}
				} else {
					showPlaceholder();
					AdMarvelUtils.log("banner received partner=" + partnerId + ", site=" + siteId);
					if (l != null) {
						l.onReceiveAd(AdMarvelView.this);
					}
				}
			}
		});
	}

	private void showPlaceholder()
	{
		removeAllViews();
		TextView ad = new TextView(getContext());
		ad.setText("Ad");
		ad.setTextColor(Color.WHITE);
		ad.setTextSize(20);
		ad.setGravity(Gravity.CENTER);
		ad.setBackgroundColor(0xFF3F6FB5);
		int height = (int) (50 * getResources().getDisplayMetrics().density);
		// A view that wraps its content gets the ad's own width; otherwise the ad fills the view.
		boolean wraps = getLayoutParams() == null || getLayoutParams().width == ViewGroup.LayoutParams.WRAP_CONTENT;
		int width = (autoScaling || fitToScreen) && !wraps ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (320 * getResources().getDisplayMetrics().density);
		addView(ad, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
	}

	public void pause(Activity activity)
	{
	}

	public void resume(Activity activity)
	{
	}

	public void stop(Activity activity)
	{
	}

	public void start(Activity activity)
	{
	}

	public void destroy()
	{
		destroyed = true;
		listener = null;
		removeAllViews();
	}
}
