package com.mirabex.tunekast3.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.StationLoaderHelper;

/**
 * Stations of the station group. The loaded data names only the current station, so that is the one
 * listed; choosing a station returns result RESULT_STATION_CHOSEN with its call sign and name.
 */
public class MultistationActivity extends ContentScreenActivity
{
	public static final int	RESULT_STATION_CHOSEN	= 600;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		urlView.setText(StationLoaderHelper.getStationGroupName(this));

		final StationProfile profile = dataManager.getStationProfile();
		if (profile == null)
		{
			return;
		}
		ListView listView = new ListView(this);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new String[] { profile.getDisplayStationName() }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent data = new Intent();
				data.putExtra("call_sign", profile.getCallSign());
				data.putExtra("station_name", profile.getDisplayStationName());
				setResult(RESULT_STATION_CHOSEN, data);
				finish();
			}
		});
		contentLayout.addView(listView);
	}
}
