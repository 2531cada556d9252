package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mirabex.tunekast3.utils.CustomToast;

/**
 * Shows the "content_url" page in a WebView under the "content_title" title. Base of the other web
 * screens.
 */
public class WebContentActivity extends ContentScreenActivity
{
	protected WebView	webView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		String url = getContentUrl();
		if (TextUtils.isEmpty(url))
		{
			CustomToast.showToast(this, "No page to show");
			return;
		}
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		// Links open inside this screen rather than in a browser.
		webView.setWebViewClient(new WebViewClient());
		contentLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		webView.loadUrl(url);
	}

	/**
	 * Back goes to the previous page while there is one.
	 */
	@Override
	public void onBackPressed()
	{
		if (webView != null && webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			super.onBackPressed();
		}
	}

	@Override
	protected void onDestroy()
	{
		if (webView != null)
		{
			contentLayout.removeView(webView);
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
}
