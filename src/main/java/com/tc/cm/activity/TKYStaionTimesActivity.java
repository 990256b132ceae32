/*
 * Shows the timetable for one line, station and destination, whose ids arrive in the launching
 * Intent, split into workday, Saturday and Sunday tabs. onCreate checks the three ids, builds the
 * action bar title from the metro data and tags each tab view with its index, then calls
 * readTimeTable. readTimeTable runs one STATIONTIMES query and buckets each departure by hour into
 * three insertion-ordered maps, one per day type. It then attaches the adapter and selects tab 0.
 * onClick swaps which map feeds the adapter.
 */
package com.tc.cm.activity;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.R;
import com.tc.view.TCListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.TimeZone;

public class TKYStaionTimesActivity extends CMActivity implements View.OnClickListener {
	
	public static final String KEY_STATION_ID = "KEY_STATION_ID";
	public static final String KEY_LINE_ID 	  = "KEY_LINE_ID";
	public static final String KEY_DEST_ID 	  = "KEY_DEST_ID";
	
	/**
	 * Static and shared; readTimeTable sets it to TIME_ZONE before any TimeElement formats with
	 * it, so arrival values print without a device-zone offset.
	 */
	private static final SimpleDateFormat TIME_FORMAT  = new SimpleDateFormat("H:mm");
	/**
	 * With GMT the hour and minute read straight off the seconds value, e.g. 19800 s gives hour 5
	 * and the text 5:30.
	 */
	private static final TimeZone 		  TIME_ZONE    = TimeZone.getTimeZone("GMT+00:00");
	 
	private int stationId;
	private int lienId;
	private int destId;
	private View[] tabBtns;
	
	private CMData.Metro metro;
	/**
	 * Index 0 is workday, 1 Saturday and 2 Sunday, matching the tab tags and
	 * TimeElement.runningDays; each map keys hour of day to its row, in first-seen order.
	 */
	private LinkedHashMap<Integer, ListElement>[] staionTimes;
	private TimesAdapter timesAdapter;
	private TCListView tc_simple_listview;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		stationId = getIntent().getIntExtra(KEY_STATION_ID, 0);
		lienId    = getIntent().getIntExtra(KEY_LINE_ID, 0);
		destId    = getIntent().getIntExtra(KEY_DEST_ID, 0);
		
		// Zero is the getIntExtra default, so any missing extra ends the screen before the metro
		// lookups below use these ids.
		if (stationId == 0 || lienId == 0 || destId == 0) {
			Toast.makeText(cmApplication, "Opps！", Toast.LENGTH_SHORT).show();
			finish();
			return ;
		}
		
		metro = CMData.getInstance().getMetro();
		
		setContentView(R.layout.activity_station_times);
		getTCActionBar().enableImmersiveMode(false);
		getTCActionBar().tc_action_bar.setBackgroundColor(Color.WHITE);
			
		// set left back button
		getTCActionBar().setLeftAction(R.drawable.tky_actionbar_back, -7, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// set mid view
		View midView = getLayoutInflater().inflate(R.layout.layout_station_times_title, null);
		((TextView)midView.findViewById(R.id.station_times_title_name)).setText(metro.stations.get(stationId).stationName);
		((TextView)midView.findViewById(R.id.station_times_title_info)).setText(metro.lines.get(lienId).lineName + " 开往" + metro.destinations.get(destId) + "方向");
		getTCActionBar().setMidAction(midView);
		
		// set up tab buttons
		tabBtns = new View[3];
		tabBtns[0] = findViewById(R.id.station_times_workday);
		tabBtns[1] = findViewById(R.id.station_times_saturday);
		tabBtns[2] = findViewById(R.id.station_times_sunday);
		// The tag is the index into staionTimes that onClick reads back.
		for (int i = 0 ; i < tabBtns.length ; i++) {
			tabBtns[i].setTag(i);
			tabBtns[i].setOnClickListener(this);
		}
		
		// Must run after tabBtns is filled, because readTimeTable ends by calling
		// onClick(tabBtns[0]).
		readTimeTable(metro);
	}
	
	@Override
	public void onClick(View v) {
		// Only the clicked tab is marked selected and the rest are cleared; a view that is not a
		// tab loads no data.
		for (View tabBtn : tabBtns) {
			if (tabBtn == v) {
				tabBtn.setSelected(true);
				int tag = (Integer)v.getTag();
				timesAdapter.setData(staionTimes[tag]);
			} else 
				tabBtn.setSelected(false);
		}
	}

	private void readTimeTable(CMData.Metro metro) {
		TIME_FORMAT.setTimeZone(TIME_ZONE);
		
		// The ids are ints put in with %d, so the query holds only digits; ascending arrivalTime
		// makes both the hour order and each hour's times chronological.
		Cursor cursor = metro.getMetroSQLite().rawQuery(
				String.format("SELECT arrivalTime,weekday,saturday,sunday FROM STATIONTIMES WHERE lineid = %1$d AND stationid = %2$d AND destid = %3$d ORDER BY arrivalTime ASC", lienId, stationId, destId), null);

		// Java cannot create a generic array directly, hence the raw array and cast.
		staionTimes = (LinkedHashMap<Integer, ListElement>[])new LinkedHashMap[3];
		for (int i = 0 ; i < staionTimes.length ; i++) {
			staionTimes[i] = new LinkedHashMap<Integer, ListElement>();
		}
		
		while (cursor.moveToNext()) {
			TimeElement timeElement = new TimeElement(cursor);

			// A row that runs on several day types is added to each matching bucket, sharing one
			// TimeElement object.
			for (int j = 0 ; j < timeElement.runningDays.length ; j++) {
				if (timeElement.runningDays[j]) {
					ListElement listElement;
					// Example: weekday rows at 5:02 and 5:15 both land in the hour-5 ListElement
					// of staionTimes[0].
					if (staionTimes[j].containsKey(timeElement.oclock)) {
						listElement = staionTimes[j].get(timeElement.oclock);
					} else {
						listElement = new ListElement(timeElement.oclock);
						staionTimes[j].put(listElement.oclock, listElement);
					}
					listElement.times.add(timeElement);
				}
			}
		}
		cursor.close();

        tc_simple_listview = (TCListView)findViewById(R.id.tc_simple_listview);
        timesAdapter   = new TimesAdapter();
        tc_simple_listview.setAdapter(timesAdapter);
        
        // Selects the workday tab and loads its data; it must come after timesAdapter is assigned,
        // since onClick calls setData on it.
        onClick(tabBtns[0]);
	}
	
	private class TimesAdapter extends BaseAdapter {

		private ArrayList<ListElement> listElements;
		
		public void setData(LinkedHashMap<Integer, ListElement> linkedHashMap) {
			// Map values keep insertion order, so an arrivalTime of 87000 s reads as hour 0 and,
			// arriving last, lists after hour 23 unless an hour-0 row already exists.
			listElements = new ArrayList<ListElement>(linkedHashMap.values());
			notifyDataSetChanged();
			// Each tab switch returns the list to its first row.
			tc_simple_listview.smoothScrollToPosition(0);
		}
		
		@Override
		public int getCount() {
			// Zero rows before the first setData call.
			return listElements != null ? listElements.size() : 0;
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
			// Inflates only when no recycled view is given; the ViewHolder constructor stores
			// itself as the view's tag, which the else branch reads back.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.layout_staion_times_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder)convertView.getTag();
			}
			
			ListElement element = listElements.get(position);
			viewHolder.station_times_item_oclock.setText(element.oclock + "点");
			StringBuilder sb = new StringBuilder();
			for (TimeElement timeElement : element.times) {
				// One row shows every departure of that hour, separated by four spaces.
				sb.append(timeElement.time + "    ");
			}
			
			viewHolder.station_times_item_times.setText(sb);
			return convertView;
		}
		
		private class ViewHolder {
			TextView station_times_item_oclock;
			TextView station_times_item_times;
			public ViewHolder(View convertView) {
				station_times_item_oclock = (TextView) convertView.findViewById(R.id.station_times_item_oclock);
				station_times_item_times  = (TextView) convertView.findViewById(R.id.station_times_item_times);
				convertView.setTag(this);
			}
		}
	}

	/**
	 * One query row: its hour, its formatted time and the day types it runs on.
	 */
	private class TimeElement {
		int oclock;
		String time;
		boolean[] runningDays;
		
		public TimeElement(Cursor cursor) {
			int arrivalTime = cursor.getInt(cursor.getColumnIndex("arrivalTime"));
			
			Calendar calendar = Calendar.getInstance(TIME_ZONE);
			// Seconds become milliseconds; the 1000L long keeps the product from int overflow.
			calendar.setTimeInMillis(arrivalTime * 1000L);
			oclock = calendar.get(Calendar.HOUR_OF_DAY);
			
			time    = TIME_FORMAT.format(calendar.getTime());
			
			runningDays = new boolean[3];
			// Only a column value of exactly 1 counts as running; any other value does not.
			runningDays[0] = cursor.getInt(cursor.getColumnIndex("weekday")) == 1;
			runningDays[1] = cursor.getInt(cursor.getColumnIndex("saturday")) == 1;
			runningDays[2] = cursor.getInt(cursor.getColumnIndex("sunday")) == 1;
		}
	}
	
	/**
	 * One list row: an hour of day and its departures in query order.
	 */
	private class ListElement {

		int oclock;
		ArrayList<TimeElement> times;
		
		public ListElement(int oclock) {
			this.oclock = oclock;
			times = new ArrayList<TKYStaionTimesActivity.TimeElement>();
		}
		
	}
}
