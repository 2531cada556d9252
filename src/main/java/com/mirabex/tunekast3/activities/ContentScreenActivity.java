package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

import roboguice.inject.InjectView;

/**
 * Base of the screens opened from the menu: shows the screen's title and the address it was opened
 * for, both taken from the intent extras the openers put, and a content area for subclasses.
 * BaseAdActivity gives them the sessions, interstitials and the resume splash and video ad; with
 * its null banner defaults they show no banner.
 */
public abstract class ContentScreenActivity extends BaseAdActivity
{
	private static final String[]	TITLE_EXTRAS	= { "content_title", "nxt_scrn_title", "SHARED_RSS_TITLE", "stationName" };
	private static final String[]	URL_EXTRAS		= { "content_url", "nxt_scrn_url", "contentUrl", "SHARED_RSS_URL", "uri", "SHARED_UPLOAD_URL" };

	@InjectView(R.id.screen_back_button)
	private Button					backButton;
	@InjectView(R.id.screen_title)
	protected TextView				titleView;
	@InjectView(R.id.screen_url)
	protected TextView				urlView;
	@InjectView(R.id.screen_content)
	protected FrameLayout			contentLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_screen);

		// Without a title extra the activity's own label is shown.
		String title = getFirstExtra(TITLE_EXTRAS);
		titleView.setText(TextUtils.isEmpty(title) ? getTitle() : title);
		urlView.setText(getContentUrl());
		backButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
	}

	/**
	 * The address this screen was opened for, or null when the intent carries none.
	 */
	protected String getContentUrl()
	{
		return getFirstExtra(URL_EXTRAS);
	}

	private String getFirstExtra(String[] names)
	{
		for (String name : names)
		{
			String value = getIntent().getStringExtra(name);
			if (!TextUtils.isEmpty(value))
			{
				return value;
			}
		}
		return null;
	}
}
