/*
 * Asks mirabexHttpUtils for the podcast at the screen's address and hands the result to
 * showEpisodes. showEpisodes builds a title list whose positions match the items list, so a tap
 * can find its item. A failed or timed-out load only logs and shows a toast, so the content area
 * stays empty.
 */
package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.DownloadItem;
import com.mirabex.tunekast3.models.Podcast;
import com.mirabex.tunekast3.parsers.ModelParser;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DataCallback;
import com.axhive.logging.LogFactory;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

/**
 * Podcasts and videos screen (menu "Podcasts", "podcast_shows", "Videos"): loads the podcast at its
 * address and lists its episodes' titles; a tap opens the episode in EpisodeActivity.
 */
public class PodcastActivity extends ContentScreenActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The address is the first non-empty URL extra found by getContentUrl. The answers come
		// back through handlerWrapper.
		mirabexHttpUtils.getPodcast(getContentUrl(), handlerWrapper, new DataCallback<Podcast>()
		{
			@Override
			public void onReady(Podcast data)
			{
				showEpisodes(data.getItems());
			}

			@Override
			public void onError(Exception exception)
			{
				LogFactory.get().e(PodcastActivity.class, "can`t get the podcast.", exception);
				CustomToast.showToast(PodcastActivity.this, getString(R.string.connection_error));
			}

			@Override
			public void onTimeout(SocketTimeoutException exception)
			{
				// A timeout gets the same log line and connection-error toast as any other error.
				onError(exception);
			}
		});
	}

	private void showEpisodes(final List<DownloadItem> items)
	{
		List<String> titles = new ArrayList<String>();
		// Titles are added in item order, so list position n is items.get(n).
		for (DownloadItem item : items)
		{
			titles.add(item.getEpisode().getEpisodeTitle());
		}
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent intent = new Intent(PodcastActivity.this, EpisodeActivity.class);
				// The tapped item travels as JSON under the key "DownloadItem", the class's simple
				// name.
				intent.putExtra(DownloadItem.class.getSimpleName(), ModelParser.toJson(items.get(position)));
				startActivity(intent);
			}
		});
		// Added only after a successful load; on error the screen keeps just its title and
		// address.
		contentLayout.addView(listView);
	}
}
