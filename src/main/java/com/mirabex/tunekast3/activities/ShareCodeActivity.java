package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;

/**
 * Share screen, shown embedded in the main screen (launchSingleActivity): the station name, the
 * app's sharing address and a button that shares both through the system's share chooser.
 */
public class ShareCodeActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_screen);

		final String name = getIntent().getStringExtra("track_name_parameter");
		final String url = getIntent().getStringExtra("share url");
		((TextView) findViewById(R.id.screen_title)).setText(name);
		((TextView) findViewById(R.id.screen_url)).setText(url);

		// Embedded in the main screen, it is closed with Back through the main screen (onExiting).
		findViewById(R.id.screen_back_button).setVisibility(View.GONE);

		Button shareButton = new Button(this);
		shareButton.setText("Share");
		shareButton.setEnabled(!TextUtils.isEmpty(url));
		shareButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent send = new Intent(Intent.ACTION_SEND);
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_SUBJECT, name);
				send.putExtra(Intent.EXTRA_TEXT, TextUtils.isEmpty(name) ? url : name + " " + url);
				startActivity(Intent.createChooser(send, "Share"));
			}
		});
		((FrameLayout) findViewById(R.id.screen_content)).addView(shareButton, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
	}
}
