/*
 * Shows the current metro's lines or its stations in one list, switched by two toggle views placed
 * in the middle of the action bar. onClick swaps the list adapter, creating each adapter on first
 * use and reusing it after that, while the station toggle's selected state decides what an item
 * tap opens: a station page, with a separate Tokyo screen chosen by metro id, or a line page,
 * passing the id as an extra. A CMService binding is held on the application context from onCreate
 * to onDestroy, and the connection only stores the service reference. The station adapter sorts
 * stations by pinyin and serves their first initials as sections for the list's index scroller.
 */
package com.tc.cm.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCTrackAgent;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.CMService;
import com.tc.cm.R;
import com.tc.view.TCImageView;
import com.tc.view.TCListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class CMLinesActivity extends CMActivity implements View.OnClickListener {

	private TCListView tc_simple_listview;

	private View lines_title_by_station;// 按站点
	private View lines_title_by_line;// 按线路

	/**
	 * Assigned by the service connection once binding completes; null until then.
	 */
	private CMService cmService;

	private StationAdapter stationAdapter;
	private LineAdapter lineAdapter;

	/**
	 * Read from CMData in onCreate; LineAdapter's field initializer reads it, so the line adapter
	 * can only be built after this is set.
	 */
	private CMData.Metro metro;

	private TCServiceConnection tcServiceConnection = new TCServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, TCService.TCServiceBinder binder) {
			cmService = (CMService) binder.getTCService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_simple_tclistview_layout);

		getTCActionBar().enableImmersiveMode(false);

		metro = CMData.getInstance().getMetro();

		tc_simple_listview = (TCListView) findViewById(R.id.tc_simple_listview);
		tc_simple_listview.setDivider(getResources().getDrawable(R.color.cm_divider_light));
		tc_simple_listview.setDividerHeight(dp2px(1.0));

		// Inflated with no parent and handed to the action bar as its middle view, so both toggles
		// live in the action bar rather than in the activity layout.
		View titleLayout = getLayoutInflater().inflate(R.layout.layout_lines_activity_title, null);
		lines_title_by_station = (ImageView) titleLayout.findViewById(R.id.lines_title_by_station);
		lines_title_by_station.setOnClickListener(this);
		lines_title_by_line = (ImageView) titleLayout.findViewById(R.id.lines_title_by_line);
		lines_title_by_line.setOnClickListener(this);

		getTCActionBar().setMidAction(titleLayout);

		// Calling onClick directly makes the line tab the first view: neither toggle is selected
		// yet, so the by-line branch runs, creates lineAdapter and attaches it, and the line-tab
		// tracking event is logged too.
		onClick(lines_title_by_line);

		// The tapped position indexes straight into the list of whichever adapter is showing; the
		// station toggle's selected flag tells which one.
		tc_simple_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (lines_title_by_station.isSelected()) {
					// The Tokyo metro gets its own station screen; every other metro uses
					// CMStationActivity, and both read the same KEY_STATION_ID extra.
					if (metro.metroAppId == CMData.METRO_TOKYO_ID) {
						startActivity(new Intent(CMLinesActivity.this, TKYStationActivity.class).putExtra("KEY_STATION_ID",
								stationAdapter.stations.get(position).stationId));
					} else {
						startActivity(new Intent(CMLinesActivity.this, CMStationActivity.class).putExtra("KEY_STATION_ID",
								stationAdapter.stations.get(position).stationId));
					}
					TCTrackAgent.onFlurryEvent("StationDetailPage", "source", "LineListSortByStationName");
					TCTrackAgent.onFlurryEvent("StaionListStaionsTabList");
				} else {
					startActivity(new Intent(CMLinesActivity.this, CMLineActivity.class).putExtra("KEY_LINE_ID",
							lineAdapter.lines.get(position).lineId));
					TCTrackAgent.onFlurryEvent("StaionListLinesTabList");
				}
			}

		});

		// Bound through the application context, so onDestroy must unbind through that same
		// context; BIND_AUTO_CREATE starts CMService if it is not already running.
		getApplicationContext().bindService(new Intent(this, CMService.class), tcServiceConnection, Context.BIND_AUTO_CREATE);
		
		TCTrackAgent.onGoogleAgentScreen("线路列表屏幕");
	}

	/**
	 * When the base class reports that a station was selected, this list simply closes.
	 */
	@Override
	protected void onStationSelected() {
		finish();
	}

	@Override
	protected void onDestroy() {
		getApplicationContext().unbindService(tcServiceConnection);
		super.onDestroy();
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().setLeftJustBack();
		setSimpleListviewlayoutBackgroundResource(R.color.cm_common_bg);
	}

	/**
	 * Each branch swaps selection and adapter only when its toggle is not already selected, so a
	 * repeat tap leaves the list untouched but still logs the tab event. Index-scroller auto-hide
	 * is switched on only when the station tab is shown.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lines_title_by_station:
			if (!lines_title_by_station.isSelected()) {
				lines_title_by_station.setSelected(true);
				lines_title_by_line.setSelected(false);
				if (stationAdapter == null) {
					stationAdapter = new StationAdapter();
				}
				tc_simple_listview.setAdapter(stationAdapter);
				tc_simple_listview.setTCIndexScrollerAutoHide(true);
			}
			TCTrackAgent.onFlurryEvent("StationlistStaionsTab");
			break;
		case R.id.lines_title_by_line:
			if (!lines_title_by_line.isSelected()) {
				lines_title_by_station.setSelected(false);
				lines_title_by_line.setSelected(true);
				if (lineAdapter == null) {
					lineAdapter = new LineAdapter();
				}
				tc_simple_listview.setAdapter(lineAdapter);
			}
			TCTrackAgent.onFlurryEvent("StationListLinesTab");
			break;
		}

	}

	/**
	 * One row per line, in the order of metro.getLineArray(); the list is captured when the
	 * adapter is constructed.
	 */
	private class LineAdapter extends BaseAdapter {

		private ArrayList<CMData.Metro.Line> lines = metro.getLineArray();

		@Override
		public int getCount() {
			return lines.size();
		}

		/**
		 * getItem and getItemId return fixed values; the click handler reads lines by position
		 * instead of going through them.
		 */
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
				convertView = getLayoutInflater().inflate(R.layout.layout_lines_line_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			CMData.Metro.Line line = lines.get(position);
			metro.setLineIconImageView(viewHolder.lines_line_item_icon, line.lineId);
			viewHolder.lines_line_item_name.setText(line.lineName);
			// A loop line shows a fixed label; any other line shows its start and end station
			// names joined by " - ", e.g. stations A and B give "A - B".
			if (line.isLoop) {
				viewHolder.lines_line_item_info.setText("环线");
			} else {
				String start = line.getStartStation().stationName;
				String end = line.getEndStation().stationName;

				viewHolder.lines_line_item_info.setText(start + " - " + end);
			}

			return convertView;
		}

		/**
		 * Built once per inflated row and stored as the view's tag, so recycled convertViews reuse
		 * the looked-up children without another findViewById.
		 */
		private class ViewHolder {
			TCImageView lines_line_item_icon;
			TextView lines_line_item_name;
			TextView lines_line_item_info;

			public ViewHolder(View view) {
				lines_line_item_icon = (TCImageView) view.findViewById(R.id.lines_line_item_icon);
				lines_line_item_name = (TextView) view.findViewById(R.id.lines_line_item_name);
				lines_line_item_info = (TextView) view.findViewById(R.id.lines_line_item_info);
				view.setTag(this);
			}
		}

	}

	/**
	 * Builds a pinyin-sorted copy of all stations plus the distinct first initials in the order
	 * they first appear in that sorted list; the initials become the sections for the index
	 * scroller.
	 */
	private class StationAdapter extends BaseAdapter implements SectionIndexer {

		/**
		 * Separate metro reference fetched again from CMData when the adapter is constructed.
		 */
		private CMData.Metro metro;
		private ArrayList<CMData.Metro.Station> stations = new ArrayList<CMData.Metro.Station>();
		private ArrayList<String> stationInitials = new ArrayList<String>();
		private String stationInitialArray[];

		public StationAdapter() {
			metro = CMData.getInstance().getMetro();
			for (Map.Entry<Integer, CMData.Metro.Station> station : metro.stations.entrySet()) {
				stations.add(station.getValue());
			}
			// Sorting by the full PinYin string fixes the row order that both the header flags
			// below and getPositionForSection depend on.
			Collections.sort(stations, new Comparator<CMData.Metro.Station>() {
				@Override
				public int compare(CMData.Metro.Station first, CMData.Metro.Station second) {
					return first.PinYin.compareTo(second.PinYin);
				}
			});

			// Example: sorted initials A, A, B give the first A station isFirstInitial true, the
			// second false and the B station true, with stationInitials ending as [A, B]. The flag
			// is written onto the Station objects held by the metro.
			for (CMData.Metro.Station station : stations) {
				if (!stationInitials.contains(station.firstPinYinInitial)) {
					stationInitials.add(station.firstPinYinInitial);
					station.isFirstInitial = true;
				} else {
					station.isFirstInitial = false;
				}
			}

			// Array form of the initials, returned as-is by getSections.
			stationInitialArray = new String[stationInitials.size()];
			stationInitials.toArray(stationInitialArray);
		}

		@Override
		public int getCount() {
			return stations.size();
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
				convertView = getLayoutInflater().inflate(R.layout.layout_lines_station_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			CMData.Metro.Station station = stations.get(position);
			// Only the first station of each initial shows the letter header; other rows must hide
			// it explicitly, or a header left on a recycled view would stay visible.
			if (station.isFirstInitial) {
				viewHolder.lines_station_item_initial.setText(station.firstPinYinInitial);
				viewHolder.lines_station_item_initial_lable.setVisibility(View.VISIBLE);
			} else {
				viewHolder.lines_station_item_initial_lable.setVisibility(View.GONE);
			}
			viewHolder.lines_station_item_name.setText(station.stationName);

			// Icons are rebuilt on every bind: clearing first keeps a recycled row from piling up
			// icons from earlier stations. Each node adds one small line icon with a 5dp left
			// margin, and the params are cast only after addView, once the LinearLayout has
			// supplied them.
			viewHolder.lines_station_item_icons.removeAllViews();

			for (CMData.Metro.Node node : station.getAllNodes()) {
				TCImageView imageView = new TCImageView(CMLinesActivity.this);
				viewHolder.lines_station_item_icons.addView(imageView);
				((LinearLayout.LayoutParams) imageView.getLayoutParams()).setMargins(dp2px(5.0), 0, 0, 0);
				metro.setLineSmallIconImageView(imageView, node.lineId);
			}

			return convertView;
		}

		@Override
		public Object[] getSections() {
			return stationInitialArray;
		}

		/**
		 * Scans the rows for the station flagged as first for that section's initial and returns
		 * its position, logging the index-bar event; returns 0 when no row matches.
		 */
		@Override
		public int getPositionForSection(int section) {
			String initial = stationInitials.get(section);
			for (int i = 0; i < stations.size(); i++) {
				CMData.Metro.Station station = stations.get(i);
				if (station.isFirstInitial && station.firstPinYinInitial.equals(initial)) {
					TCTrackAgent.onFlurryEvent("StaionListA2ZBar");
					return i;
				}
			}
			return 0;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 0;
		}

		private class ViewHolder {
			View lines_station_item_initial_lable;
			TextView lines_station_item_initial;
			TextView lines_station_item_name;
			LinearLayout lines_station_item_icons;

			public ViewHolder(View view) {
				lines_station_item_initial_lable = view.findViewById(R.id.lines_station_item_initial_lable);
				lines_station_item_initial = (TextView) view.findViewById(R.id.lines_station_item_initial);
				lines_station_item_name = (TextView) view.findViewById(R.id.lines_station_item_name);
				lines_station_item_icons = (LinearLayout) view.findViewById(R.id.lines_station_item_icons);
				view.setTag(this);
			}
		}
	}
}
