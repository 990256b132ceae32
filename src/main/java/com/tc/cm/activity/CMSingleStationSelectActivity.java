/*
 * Lets the user pick one station, either from a list filtered by typed text or from the favorites
 * screen, and returns the choice to the caller as Intent extras. The current choice lives in four
 * fields (station, stationName, latitude, longitude), seeded from the launching Intent. Any edit
 * clears them, while a list tap or a favorites result fills them in. getBackIntent turns them into
 * the result extras. Back sets RESULT_CANCELED but still returns whatever selection is current.
 * The filter adapter is built in onCreate and released in onDestroy.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.baidu.mapapi.search.poi.PoiSearch;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.R;
import com.tc.cm.fragment.CMRightFragment;

public class CMSingleStationSelectActivity extends CMActivity {

	private EditText single_select_station;
	private ListView single_select_list;
	private View single_select_used;
	private CMData.Metro metro;
	private CMData.Metro.Station station;
	private String stationName;
	private double latitude, longitude;

	private CMSelectStationActivity.StationFilterAdapter filterAdapter;
	private static final int CALL_FAVORITE = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_single_select_station);
		getTCActionBar().enableImmersiveMode(false);

		metro = CMData.getInstance().getMetro();
		// Looks the station up by the passed id, using 0 when the extra is absent.
		station = this.metro.stations.get(getIntent().getIntExtra("KEY_STATION_ID", 0));
		stationName = getIntent().getStringExtra("KEY_STATION_NAME");
		latitude = getIntent().getDoubleExtra("KEY_STATION_LATITUDE", 0);
		longitude = getIntent().getDoubleExtra("KEY_STATION_LONGITUDE", 0);
		single_select_station = (EditText) findViewById(R.id.single_select_station);
		single_select_used = findViewById(R.id.single_select_used);
		findViewById(R.id.single_select_bookmark).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getApplicationContext(), CMFavoriteListActivity.class), CALL_FAVORITE);
			}
		});
		// This runs before the TextWatcher is attached below, so writing the initial text does not
		// trigger afterTextChanged and wipe the seeded selection.
		refreshInputArea();
		single_select_list = (ListView) findViewById(R.id.single_select_list);
		filterAdapter = new CMSelectStationActivity.StationFilterAdapter(CMSingleStationSelectActivity.this, metro, CMRightFragment.getHisStaion(getApplicationContext()), PoiSearch.newInstance());
		single_select_list.setAdapter(filterAdapter);
		filterAdapter.setFilter(null);

		single_select_station.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit discards the previous selection because the text no longer matches it.
				// Pressing back after typing therefore returns an Intent with no station extras.
				station = null;
				stationName = null;
				latitude = 0;
				longitude = 0;
				filterAdapter.setFilter(s.toString().trim());
				// The view under single_select_used is shown only while the input is empty and is
				// hidden once filtering starts.
				single_select_used.setVisibility(TextUtils.isEmpty(s)?View.VISIBLE:View.GONE);
			}
		});

		single_select_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int arg, long l) {
				CMSelectStationActivity.StationFilterAdapter.FilterElement filterElement = (CMSelectStationActivity.StationFilterAdapter.FilterElement) filterAdapter.getItem(arg);
				station = filterElement.station;
				// An empty bdName is stored as null, so getBackIntent leaves KEY_STATION_NAME out
				// and the caller gets only the id and coordinates.
				stationName = TextUtils.isEmpty(filterElement.bdName) ? null:filterElement.bdName;
				latitude = filterElement.bdLatitude;
				longitude = filterElement.bdLongitude;
				Intent intent = getBackIntent();
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}

	@Override
	public void onBackPressed() {
		Intent intent = getBackIntent();
		// The result must be set before super.onBackPressed finishes the activity, or the caller
		// would not receive it.
		setResult(RESULT_CANCELED, intent);
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or empty favorites return leaves this screen open with the current selection
		// unchanged.
		if (requestCode == CALL_FAVORITE && resultCode == RESULT_OK && data != null) {
			station = metro.stations.get(data.getIntExtra("KEY_STATION_ID", 0));
			stationName = data.getStringExtra("KEY_STATION_NAME");
			latitude = data.getDoubleExtra("KEY_STATION_LATITUDE", 0);
			longitude = data.getDoubleExtra("KEY_STATION_LONGITUDE", 0);
			setResult(RESULT_OK, getBackIntent());
			finish();
		}
	}

	/**
	 * Extras are written only when a station is chosen. The name is optional, and the coordinates
	 * are always added alongside the id, even when they are 0.
	 */
	private Intent getBackIntent() {
		Intent intent = new Intent();
		if (station != null) {
			intent.putExtra("KEY_STATION_ID", station.stationId);
			if (!TextUtils.isEmpty(stationName)) {
				intent.putExtra("KEY_STATION_NAME", stationName);
			}
			intent.putExtra("KEY_STATION_LATITUDE", latitude);
			intent.putExtra("KEY_STATION_LONGITUDE", longitude);
		}
		return intent;
	}

	/**
	 * Shows the explicit name first, then the station's own name, and otherwise clears the field.
	 */
	private void refreshInputArea() {
		if (!TextUtils.isEmpty(stationName)) {
			single_select_station.setText(stationName);
		} else if (station != null) {
			single_select_station.setText(station.stationName);
		} else {
			single_select_station.setText(null);
		}
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().setLeftJustBack();
	}

	@Override
	protected void onDestroy() {
		// The adapter is released before the superclass teardown runs.
		filterAdapter.destory();
		super.onDestroy();
	}
}
