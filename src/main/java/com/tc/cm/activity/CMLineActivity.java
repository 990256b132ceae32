/*
 * Lists the stations of one line in travel order, each with transfer-line icons and the first and
 * last train times toward the next station. The action bar button reverses the order, which also
 * changes which neighbour the times refer to. Tapping a row opens a station detail screen; the
 * Tokyo metro uses its own detail screen.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCTrackAgent;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMData.Metro;
import com.tc.cm.CMData.Metro.Node;
import com.tc.cm.R;
import com.tc.view.TCImageView;

import java.util.ArrayList;
import java.util.Collections;

public class CMLineActivity extends CMActivity {
	public static final String KEY_LINE_ID = "KEY_LINE_ID";

	private int lineId;
	private Metro metro;
	private StationAdapter stationAdapter;
	private ListView tc_simple_listview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		metro = CMData.getInstance().getMetro();
		// Key into metro.lines, defaulting to 0 when the extra is missing.
		lineId = getIntent().getIntExtra(KEY_LINE_ID, 0);

		setContentView(R.layout.activity_line);
		getTCActionBar().enableImmersiveMode(false);

		tc_simple_listview = (ListView) findViewById(R.id.tc_simple_listview);
		stationAdapter = new StationAdapter();
		tc_simple_listview.setAdapter(stationAdapter);
		tc_simple_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
				if(metro.metroAppId==CMData.METRO_TOKYO_ID){
					// Rows are read from lineNodes directly because getItem returns null; after a
					// reverse, positions still match the rows shown.
					startActivity(new Intent(CMLineActivity.this, TKYStationActivity.class).putExtra("KEY_STATION_ID", stationAdapter.lineNodes.get(arg2).stationId));
				}else{
					startActivity(new Intent(CMLineActivity.this, CMStationActivity.class).putExtra("KEY_STATION_ID", stationAdapter.lineNodes.get(arg2).stationId));
				}
				TCTrackAgent.onFlurryEvent("StationDetailPage", "source", "LineStationsList");
			}
		});
		TCTrackAgent.onGoogleAgentScreen("车站列表屏幕");
	}

	@Override
	protected void onStationSelected() {
		finish();
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().setLeftJustBack();
		getTCActionBar().setTitle(metro.lines.get(lineId).lineName);
		getTCActionBar().setRightAction(R.drawable.cm_action_bar_backroute, -7, new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				stationAdapter.reverse();
			}
		});
	}

	private class StationAdapter extends BaseAdapter {

		/**
		 * A copy of the line's nodes, so reversing never reorders the metro data.
		 */
		private ArrayList<Node> lineNodes;

		public StationAdapter() {
			lineNodes = new ArrayList<Metro.Node>(metro.lines.get(lineId).lineNodes);
		}

		public void reverse() {
			Collections.reverse(lineNodes);
			notifyDataSetChanged();
			// Scrolls back to the top after the order flips.
			tc_simple_listview.setSelection(0);
		}

		@Override
		public int getCount() {
			return lineNodes.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.layout_line_station_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			Metro.Station station = metro.stations.get(lineNodes.get(position).stationId);
			viewHolder.line_station_item_name.setText(station.stationName);
			// Name width is two-fifths of the screen, e.g. 1080 px gives 432 px.
			viewHolder.line_station_item_name.getLayoutParams().width = CMApplication.screenWidth * 2 / 5;
			// Recycled rows still hold the previous station's icons, so they are cleared first.
			viewHolder.line_station_item_icons.removeAllViews();

			ArrayList<Node> allNodes = station.getAllNodes();
			if (station.isTransfer()) {
				for (Node transferNode : allNodes) {
					// The line being viewed gets no transfer icon.
					if (transferNode.lineId != lineId) {
						TCImageView tci = new TCImageView(CMLineActivity.this);
						viewHolder.line_station_item_icons.addView(tci);
						((LinearLayout.LayoutParams) tci.getLayoutParams()).setMargins(0, 0, dp2px(5), 0);
						metro.setLineSmallIconImageView(tci, transferNode.lineId);
					}
				}
			}

			String timeStr;
			// Times exist only toward a next node, so the last row in the current order shows a
			// blank placeholder.
			if (position < lineNodes.size() - 1) {
				Node nextNode = lineNodes.get(position + 1);
				String first_train_time = "    ";
				// Starting at 1440 lets any real first time replace it. The loop keeps the
				// earliest first time and the latest last time among the matching destinations,
				// e.g. first times 345 and 330 keep 330.
				int first_train_time_compare = 24 * 60;
				String last_train_time = "    ";
				int last_train_time_compare = 0;
				for (Metro.LineStationDest lineStationDest : station.stationLineStationDests) {
					if (lineStationDest.nodeId == lineNodes.get(position).nodeId && lineStationDest.nextNodeId == nextNode.nodeId) {
						if (first_train_time_compare > lineStationDest.firstMetroTimeInt) {
							first_train_time_compare = lineStationDest.firstMetroTimeInt;
							first_train_time = lineStationDest.firstMetroTime;
						}
						if (last_train_time_compare < lineStationDest.lastMetroTimeInt) {
							last_train_time_compare = lineStationDest.lastMetroTimeInt;
							last_train_time = lineStationDest.lastMetroTime;
						}
					}
				}
				timeStr = first_train_time + " / " + last_train_time;
			} else {
				timeStr = "     /     ";
			}
			viewHolder.line_station_item_times.setText(timeStr);
			return convertView;
		}

		/**
		 * Saved as the row's tag so recycled rows can reuse the found views.
		 */
		private class ViewHolder {
			TextView line_station_item_name;
			LinearLayout line_station_item_icons;
			TextView line_station_item_times;

			public ViewHolder(View convertView) {
				line_station_item_name = (TextView) convertView.findViewById(R.id.line_station_item_name);
				line_station_item_icons = (LinearLayout) convertView.findViewById(R.id.line_station_item_icons);
				line_station_item_times = (TextView) convertView.findViewById(R.id.line_station_item_times);
				convertView.setTag(this);
			}
		}
	}
}
