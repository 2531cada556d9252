package com.mirabex.tunekast3.activities;

import android.os.Bundle;
import android.view.View;

import com.mirabex.tunekast3.R;

/**
 * Splash shown when the app comes back after a long time in the background. It closes itself after
 * BaseAdActivity.SHOW_RESUME_SPLASH_TIME ms.
 */
public class ResumeSplashActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen);
		findViewById(R.id.splash_progress).setVisibility(View.GONE);

		handlerWrapper.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				finish();
			}
		}, BaseAdActivity.SHOW_RESUME_SPLASH_TIME);
	}

	@Override
	protected void onLoad()
	{
	}

	@Override
	protected void onRestore()
	{
	}

	@Override
	protected void onSave()
	{
	}
}
