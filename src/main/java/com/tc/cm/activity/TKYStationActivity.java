/*
 * Station detail screen for the station whose id arrives in the Intent. It shows the station name,
 * line icons and a list of line and direction rows with first and last train times; tapping a row
 * opens TKYStaionTimesActivity for that row's station, line and destination. The start and end
 * buttons store the station as a route endpoint in the application and may add it to history. They
 * also return it to the caller through setResult, broadcast event 7 and close the screen. The
 * action bar's right button toggles the station's favourite state through CMRightFragment, and a
 * third button opens a shopping web page for the station's coordinates.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCTrackAgent;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.R;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.view.TCImageView;

import java.util.ArrayList;

public class TKYStationActivity extends CMActivity implements View.OnClickListener {
	
	/**
	 * When true, choosing start or end does not add the station to history again.
	 */
	public static final String KEY_IS_COMING_FROM_HIS 	   = "KEY_IS_COMING_FROM_HIS";
	/**
	 * When true, choosing one endpoint clears the other.
	 */
	public static final String KEY_IS_COMING_FROM_TIMELINE = "KEY_IS_COMING_FROM_TIMELINE";
	/**
	 * Result extra: true means the station was chosen as start, false as end.
	 */
	public static final String KEY_IS_START_OR_END 		   = "KEY_IS_START_OR_END";
	public static final String KEY_STATION_ID 			   = "KEY_STATION_ID";
	
	private CMData.Metro.Station station;
	private boolean isFromHis;
	private CMData.Metro metro;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isFromHis = getIntent().getBooleanExtra(KEY_IS_COMING_FROM_HIS, false);
		metro = CMData.getInstance().getMetro();
		// -1 is the default for a missing id; when this lookup returns null the else branch below
		// finishes the screen without a layout.
		station = metro.stations.get(getIntent().getIntExtra(KEY_STATION_ID, -1));
		
		if (station != null) {
			setContentView(R.layout.activity_tky_station);
			
			((TextView)findViewById(R.id.station_name)).setText(station.stationName);
			
			LinearLayout iconLayout = (LinearLayout)findViewById(R.id.station_line_icons);
			ArrayList<CMData.Metro.Node> nodes = station.getAllNodes();
			// A transfer station gets one icon per node; otherwise only the first node's line is
			// shown, which assumes nodes is not empty.
			if (station.isTransfer()) {
				for (CMData.Metro.Node node : nodes) {
					TCImageView tcImageView = new TCImageView(this);
					iconLayout.addView(tcImageView);
					((LinearLayout.LayoutParams)tcImageView.getLayoutParams()).setMargins(0, 0, dp2px(5), 0);
					metro.setLineSmallIconImageView(tcImageView, node.lineId);
				}
			} else {
				TCImageView tcImageView = new TCImageView(this);
				iconLayout.addView(tcImageView);
				((LinearLayout.LayoutParams)tcImageView.getLayoutParams()).setMargins(0, 0, dp2px(5), 0);
				metro.setLineSmallIconImageView(tcImageView, nodes.get(0).lineId);
			}
			
			findViewById(R.id.station_start).setOnClickListener(this);
			findViewById(R.id.station_end).setOnClickListener(this);
			findViewById(R.id.station_nearby_buybuybuy).setOnClickListener(this);

			readTimeTable();
		} else {
			finish();
		}
	}
	
	@Override
	protected void onInitActionBar() {
		getTCActionBar().enableImmersiveMode(false);
		getTCActionBar().tc_action_bar.setBackgroundColor(Color.WHITE);
		
		getTCActionBar().setLeftAction(R.drawable.tky_actionbar_back, -7, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		getTCActionBar().setRightAction(R.drawable.tky_actionbar_fav_bg, -7, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected state stands for being a favourite, so a tap on a selected button
				// removes the favourite.
				if (v.isSelected()) {
					CMRightFragment.setNotFav(tcApplication, station.stationId);
					v.setSelected(false);
					Toast.makeText(cmApplication, "取消收藏", Toast.LENGTH_SHORT).show();
				} else {
					CMRightFragment.setStationFav(getApplicationContext(), station.stationId);
					v.setSelected(true);
					Toast.makeText(cmApplication, "成功收藏", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// A non-zero favourite id means the station is stored as a favourite, so the button opens
		// in the matching state.
		getTCActionBar().tc_action_bar_right_btn.setSelected(CMRightFragment.getStationFavoriteId(getApplicationContext(), station.stationId) != 0);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The result intent tells the caller which endpoint was chosen and for which station.
		case R.id.station_start: {
			Intent intent = new Intent();
			intent.putExtra(KEY_IS_START_OR_END, true);
			intent.putExtra(KEY_STATION_ID, station.stationId);
			setResult(RESULT_OK, intent);
			if (!isFromHis) { // not from his
				CMRightFragment.insertStationIntoHis(getApplicationContext(), station.stationId);
			}
			cmApplication.setStartStation(station, null, 0.0d, 0.0d);
			//如果是从timeline那边过来的，要清掉另一个端点
			if(getIntent().getBooleanExtra(KEY_IS_COMING_FROM_TIMELINE, false)){
				cmApplication.setEndEmpty();
			}
			// The same event 7 is broadcast for both start and end, so the result intent is what
			// tells them apart.
			sendBroadcast(new Intent(CMApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 7));
			finish();
		}
			break;
			
		// Mirrors the start case, but sets the end station and clears the start when coming from
		// the timeline.
		case R.id.station_end: {
			Intent intent = new Intent();
			intent.putExtra(KEY_IS_START_OR_END, false);
			intent.putExtra(KEY_STATION_ID, station.stationId);
			setResult(RESULT_OK, intent);
			if (!isFromHis) { // not from his
				CMRightFragment.insertStationIntoHis(getApplicationContext(), station.stationId);
			}
			cmApplication.setEndStation(station, null, 0.0d, 0.0d);
			//如果是从timeline那边过来的，要清掉另一个端点
			if(getIntent().getBooleanExtra(KEY_IS_COMING_FROM_TIMELINE, false)){
				cmApplication.setStartEmpty();
			}
			sendBroadcast(new Intent(CMApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 7));
			finish();
		}
			break;
		case R.id.station_nearby_buybuybuy: {
			// The page address takes the station's latitude and longitude through %f, and the
			// station name becomes the page title.
			startActivity(new Intent(cmApplication, TKYBuybuybuyActivity.class)
				.putExtra("WEBVIEW_URL", String.format("http://b2b.shop-service.example/tokyo/customer/shoplist?lat=%1$f&lng=%2$f&utm_source=androidapp&utm_medium=ssd&utm_content=saohuo&utm_campaign=tokyometro", station.stationLat, station.stationLong))
				.putExtra("KEY_TC_TITLE", station.stationName));
			
			// Records a tracking event labelled with the station name.
			TCTrackAgent.onGoogleAgentEvent("地铁查询页面", "周边购物", station.stationName);
		}
			break;
		default:
			break;
		}
	}
	
	private void readTimeTable() {
		// With no line and destination rows, no adapter is set and the list stays empty.
		if (!station.stationLineStationDests.isEmpty()) {
			ListView listView = (ListView)findViewById(R.id.station_listview);
			listView.setAdapter(new TimeAdapter(station.stationLineStationDests));
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// position indexes the same list the adapter shows, so it maps straight to the
					// tapped row.
					CMData.Metro.LineStationDest dest = station.stationLineStationDests.get(position);
					startActivity(new Intent(cmApplication, TKYStaionTimesActivity.class)
							.putExtra(TKYStaionTimesActivity.KEY_STATION_ID, dest.stationId)
							.putExtra(TKYStaionTimesActivity.KEY_LINE_ID, dest.lineId)
							.putExtra(TKYStaionTimesActivity.KEY_DEST_ID, dest.destId));
				}
			});
		}
	}
	
	private class TimeAdapter extends BaseAdapter {

		private ArrayList<CMData.Metro.LineStationDest> stationLineStationDests;
		
		public TimeAdapter(ArrayList<CMData.Metro.LineStationDest> stationLineStationDests) {
			// Sets isFirstInTimeList on the station's own LineStationDest objects; e.g. rows with
			// line ids 3, 3, 5, 3 get true, false, true, false, so the last line-3 row shows no
			// line name.
			this.stationLineStationDests = stationLineStationDests;
			
			//赋值是否是线id的第一个
			ArrayList<Integer> lines = new ArrayList<Integer>();
			for (CMData.Metro.LineStationDest dest : stationLineStationDests) {
				if (!lines.contains(dest.lineId)) {
					lines.add(dest.lineId);
					dest.isFirstInTimeList = true;
				} else {
					dest.isFirstInTimeList = false;
				}
			}
		}

		@Override
		public int getCount() {
			return stationLineStationDests.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.layout_staion_time_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			CMData.Metro.LineStationDest dest = stationLineStationDests.get(position);
			
			// 每条时间线的第一个对象包含线路信息展示
			if (dest.isFirstInTimeList) {
				// The line name shows only on a line's first row; the GONE branch is needed
				// because a recycled view may still have it visible.
				viewHolder.station_time_item_linename.setText(metro.lines.get(dest.lineId).lineName);
				viewHolder.station_time_item_linename.setVisibility(View.VISIBLE);
			} else {
				viewHolder.station_time_item_linename.setVisibility(View.GONE);
			}
			
			viewHolder.station_time_item_direction.setText("开往" + metro.destinations.get(dest.destId));
			// Shows the first and last train times joined by a slash.
			viewHolder.station_time_item_times.setText(dest.firstMetroTime + "/ " + dest.lastMetroTime);
			
			return convertView;
		}
		
		private class ViewHolder {
			TextView station_time_item_linename;
			TextView station_time_item_direction;
			TextView station_time_item_times;
			public ViewHolder(View convertView) {
				station_time_item_linename = (TextView) convertView.findViewById(R.id.station_time_item_linename);
				station_time_item_direction = (TextView) convertView.findViewById(R.id.station_time_item_direction);
				station_time_item_times = (TextView) convertView.findViewById(R.id.station_time_item_times);
				convertView.setTag(this);
			}
		}
	}
}
