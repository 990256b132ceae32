/*
 * Lists the current metro's favourite stations and returns the one picked to the caller as the
 * activity result. The list reuses the station filter adapter from CMSelectStationActivity with
 * the favourites, and shows an empty view instead when the adapter holds nothing.
 */
package com.tc.cm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.R;
import com.tc.cm.fragment.CMRightFragment;

public class CMFavoriteListActivity extends CMActivity {
	/**
	 * Extra keys the caller reads from the result Intent.
	 */
	public static final String KEY_STATION_ID = "KEY_STATION_ID";
	public static final String KEY_STATION_NAME = "KEY_STATION_NAME";
	public static final String KEY_STATION_LATITUDE = "KEY_STATION_LATITUDE";
	public static final String KEY_STATION_LONGITUDE = "KEY_STATION_LONGITUDE";

	private CMSelectStationActivity.StationFilterAdapter stationFilterAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_favoritelist);
		getTCActionBar().enableImmersiveMode(false);

		final ListView lv_favorite = (ListView) findViewById(R.id.favorite_listview);

		stationFilterAdapter = new CMSelectStationActivity.StationFilterAdapter(getApplicationContext(), CMData.getInstance().getMetro(), CMRightFragment.getFavStaion(getApplicationContext()), null);
		stationFilterAdapter.setFilter(null);
		// The count is taken after setFilter(null), so the empty view reflects what the adapter
		// holds after that call.
		if (stationFilterAdapter.getCount() == 0) {
			lv_favorite.setVisibility(View.GONE);
			findViewById(R.id.favorite_listview_empty).setVisibility(View.VISIBLE);
		} else {
			lv_favorite.setVisibility(View.VISIBLE);
			findViewById(R.id.favorite_listview_empty).setVisibility(View.GONE);
			lv_favorite.setAdapter(stationFilterAdapter);
			lv_favorite.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> av, View v, int position, long id) {
					CMSelectStationActivity.StationFilterAdapter.FilterElement filterElement = (CMSelectStationActivity.StationFilterAdapter.FilterElement) stationFilterAdapter.getItem(position);
					Intent data = new Intent();
					data.putExtra(CMFavoriteListActivity.KEY_STATION_ID, filterElement.station.stationId);
					// The name extra is added only when non-empty, so the caller may receive no
					// KEY_STATION_NAME.
					if (!TextUtils.isEmpty(filterElement.bdName)) {
						data.putExtra(CMFavoriteListActivity.KEY_STATION_NAME, filterElement.bdName);
					}
					data.putExtra(CMFavoriteListActivity.KEY_STATION_LATITUDE, filterElement.bdLatitude);
					data.putExtra(CMFavoriteListActivity.KEY_STATION_LONGITUDE, filterElement.bdLongitude);
					// Only a click sets RESULT_OK; leaving by back sets no result here.
					setResult(Activity.RESULT_OK, data);
					finish();
				}
			});
		}

	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().setLeftJustBack();
		getTCActionBar().setTitle("收藏");
		setSimpleListviewlayoutBackgroundResource(R.color.cm_common_bg);
	}
}
