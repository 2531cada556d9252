/*
 * Takes the "uri" extra, puts a VideoView with media controls in the content area and starts
 * playback. A missing address or a playback error shows a toast and closes the screen. Reaching
 * the end closes it only when "finish_on_completion" was set.
 */
package com.mirabex.tunekast3.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.mirabex.tunekast3.utils.CustomToast;
import com.axhive.logging.LogFactory;

/**
 * Plays the "uri" video. With "finish_on_completion" the screen closes when the video ends.
 */
public class VideoActivity extends ContentScreenActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// "uri" is also one of the base screen's address extras, so the same value is already
		// shown as the address.
		final String uri = getIntent().getStringExtra("uri");
		// Null or empty: toast and close, with no player created.
		if (TextUtils.isEmpty(uri))
		{
			CustomToast.showToast(this, "No video to play");
			finish();
			return;
		}
		// Defaults to false, so without the extra the screen stays open after the video ends.
		final boolean finishOnCompletion = getIntent().getBooleanExtra("finish_on_completion", false);

		VideoView videoView = new VideoView(this);
		contentLayout.addView(videoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		videoView.setMediaController(new MediaController(this));
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			@Override
			public void onCompletion(MediaPlayer mp)
			{
				if (finishOnCompletion)
				{
					finish();
				}
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				LogFactory.get().e(VideoActivity.class, "can`t play " + uri + ", error " + what + "/" + extra);
				CustomToast.showToast(VideoActivity.this, "Can`t play the video");
				finish();
				// Returning true marks the error as handled, so the completion listener is not
				// called afterwards.
				return true;
			}
		});
		videoView.setVideoURI(Uri.parse(uri));
		// Called right after setting the URI; VideoView begins playing once the video is prepared.
		videoView.start();
	}
}
