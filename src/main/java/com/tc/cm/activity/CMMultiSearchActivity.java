/*
 * Lets the user pick a metro station, either from stored search history or by typing a query, and
 * returns the chosen station id to the caller. On creation the adapter loads this metro's history
 * rows from a local SQLite table on a pool thread and shows them on the main thread. Each text
 * change reruns setFilter, which rebuilds the visible list from history when the query is empty or
 * from a scan of all the metro's stations otherwise. Every notifyDataSetChanged also calls
 * refreshTip, which switches between the list, the clear-history button and the empty-state
 * message. Picking a station writes it to history and finishes the activity.
 */
package com.tc.cm.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCApplication;
import com.tc.TCTrackAgent;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.CMData.Metro;
import com.tc.cm.R;
import com.tc.view.TCImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class CMMultiSearchActivity extends CMActivity {

	/**
	 * Intent extra key under which the picked station id, an int, is returned with RESULT_OK.
	 */
	public static final String KET_STATION_RESULT = "KET_STATION_RESULT";
	public static final String KET_IS_CALL_FOR_RESULT = "KET_IS_CALL_FOR_RESULT";
	// 视图
	private EditText title_multisearch_et;// 搜索框
	private View title_multisearch_clear;// 搜索框的清除按钮
	private View multi_search_clear_history;
	private TextView multi_search_no_history;
	private ListView multi_search_listview;

	/**
	 * Holds both the history rows and the currently shown rows; creating it in onCreate also
	 * starts the history load.
	 */
	private FilterAdapter filterAdapter;
	/**
	 * Metro read once in onCreate; setFilter, getView and FilterElement(Cursor) look stations and
	 * line icons up in it.
	 */
	private CMData.Metro metro;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before the adapter is built, because the history load resolves station ids against
		// this metro.
		metro = CMData.getInstance().getMetro();
		setContentView(R.layout.activity_multi_search);
		getTCActionBar().enableImmersiveMode(false);
		getTCActionBar().setRightAction(R.drawable.tc_action_bar_cross, -7,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		multi_search_listview = (ListView) findViewById(R.id.multi_search_listview);
		// Stays visible until the history load finishes and onPostExecute dismisses it.
		getCMProgressDialog().show();
		filterAdapter = new FilterAdapter();
		// 0.初始化搜索框
		View layoutTitleMultisearch = getLayoutInflater().inflate(
				R.layout.layout_title_multisearch, null);
		layoutTitleMultisearch.findViewById(R.id.title_multisearch_area)
				.setBackgroundResource(R.drawable.cm_search_title_white_bg);
		layoutTitleMultisearch.findViewById(R.id.title_multisearch_tv)
				.setVisibility(View.GONE);

		multi_search_no_history = (TextView) findViewById(R.id.multi_search_no_history);
		multi_search_clear_history = findViewById(R.id.multi_search_clear_history);
		multi_search_clear_history.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(CMMultiSearchActivity.this)
						.setMessage("确认清空搜索记录？")
						.setNegativeButton(android.R.string.cancel,
								(DialogInterface.OnClickListener) null)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										clearHis();
									}
								}).show();
			}
		});

		title_multisearch_et = (EditText) layoutTitleMultisearch
				.findViewById(R.id.title_multisearch_et);
		title_multisearch_clear = layoutTitleMultisearch
				.findViewById(R.id.title_multisearch_clear);
		title_multisearch_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				title_multisearch_et.setText("");
			}
		});
		ImageView title_multisearch_search = (ImageView) layoutTitleMultisearch
				.findViewById(R.id.title_multisearch_search);
		title_multisearch_search
				.setImageResource(R.drawable.cm_search_title_search_grey);
		title_multisearch_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button shows only while there is text, and the trimmed text drives the
				// filter, so a query of only spaces shows history like an empty one.
				title_multisearch_clear
						.setVisibility(TextUtils.isEmpty(s) ? View.GONE
								: View.VISIBLE);
				filterAdapter.setFilter(s.toString().trim());
			}
		});
		title_multisearch_et.setHint("搜索车站");
		TCTrackAgent.onGoogleAgentScreen("站点搜索屏幕");
		title_multisearch_et
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// On the keyboard's search action, if the box holds any text and the list
						// has exactly one row, that row is picked; any other count consumes the
						// key with no effect, so a query matching two stations leaves the list
						// open.
						if (actionId == EditorInfo.IME_ACTION_SEARCH) {
							boolean clicked = !TextUtils
									.isEmpty(title_multisearch_et
											.getEditableText());
							if (clicked
									&& filterAdapter.getCount() == 1) {
								Intent intent = new Intent();
								intent
										.putExtra(KET_STATION_RESULT,
												filterAdapter.usingData
														.get(0).station.stationId);
								// finish only requests closing, so the history insert that follows
								// still runs within this call.
								setResult(Activity.RESULT_OK, intent);
								finish();
								insertIntoHis(
										filterAdapter.usingData
												.get(0).station.stationId,
										"");
							}
							return true;
						}
						return false;
					}
				});
		getTCActionBar().setMidAction(layoutTitleMultisearch);
		getTCActionBar().tc_action_bar_middle_container.setPadding(0, 0,
				getTCActionBar().tc_action_bar_middle_container
						.getPaddingRight(), 0);
		multi_search_listview.setAdapter(filterAdapter);
		multi_search_listview
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// position indexes usingData, the same list that getCount and getView
						// read, so the tapped row maps to its station.
						FilterElement filterElement = filterAdapter.usingData
								.get(position);
						Intent intent = new Intent();
						intent.putExtra(KET_STATION_RESULT,
								filterElement.station.stationId);
						setResult(Activity.RESULT_OK, intent);
						finish();
						insertIntoHis(filterElement.station.stationId, "");
						TCTrackAgent.onGoogleAgentEvent(
								CMData.getInstance().getMetro().cityName
										+ "地铁查询页面", "地铁搜索页面联想列表点击",
								filterElement.station.stationName);
					}
				});
		// Any touch on the list hides the keyboard; returning false lets the list still handle the
		// scroll or tap.
		multi_search_listview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftKeyBroad(title_multisearch_et);
				return false;
			}
		});
	}

	/**
	 * Records a pick in this metro's history so each station appears once: rows with the same
	 * station id, or the same keyword when stationId is 0, are deleted before one new row is
	 * inserted. A call with stationId 0 and an empty keyword does nothing.
	 */
	private void insertIntoHis(int stationId, String keyword) {
		if (stationId == 0 && TextUtils.isEmpty(keyword))
			return;
		SQLiteDatabase db = openOrCreateDatabase(CMData.CM_USER_DB_ROOT,
				MODE_PRIVATE, null);
		// Creates the table on first use so the select and insert below work on a fresh database.
		db.execSQL(getString(R.string.cm_db_multisearch_table_create_if_not_exists));
		Cursor cursor;
		boolean stationInsert = stationId != 0;
		if (stationInsert) {
			cursor = db
					.rawQuery(
							getString(
									R.string.cm_db_multisearch_table_select_id_by_station,
									CMData.getInstance().getMetro().metroAppId,
									stationId), null);
		} else {
			cursor = db
					.rawQuery(
							getString(
									R.string.cm_db_multisearch_table_select_id_by_keyword,
									CMData.getInstance().getMetro().metroAppId,
									keyword), null);
		}
		// Each matching id is deleted separately through the generic delete-by-id statement, given
		// the multisearchStation table name.
		while (cursor.moveToNext()) {
			db.execSQL(getString(R.string.tc_db_delete_item_by_id,
					"multisearchStation", cursor.getInt(cursor
							.getColumnIndex("id"))));
		}
		cursor.close();
		ContentValues values = new ContentValues();
		values.put("metroId", CMData.getInstance().getMetro().metroAppId);
		values.put("stationId", stationId);
		values.put("keyword", keyword);
		// The keyword is stored even when empty, so a station row holds keyword "".
		db.insert("multisearchStation", null, values);
		db.close();
	}

	/**
	 * Deletes history for the current metro only, then empties both adapter lists;
	 * notifyDataSetChanged then runs refreshTip, which shows the no-history message.
	 */
	private void clearHis() {
		SQLiteDatabase db = openOrCreateDatabase(CMData.CM_USER_DB_ROOT,
				MODE_PRIVATE, null);
		db.execSQL(getString(R.string.cm_db_multisearch_table_create_if_not_exists));
		db.execSQL(getString(R.string.cm_db_multisearch_table_clear,
				CMData.getInstance().getMetro().metroAppId));
		db.close();
		filterAdapter.baseData.clear();
		filterAdapter.usingData.clear();
		filterAdapter.notifyDataSetChanged();
	}

	/**
	 * With no rows, shows the "no history" message if the trimmed query is empty and the "no such
	 * station" message otherwise. With rows, shows the list, and shows the clear-history button
	 * only when the query is empty, that is, when the rows are history.
	 */
	private void refreshTip() {
		if (filterAdapter.usingData.isEmpty()) {
			multi_search_listview.setVisibility(View.GONE);
			multi_search_clear_history.setVisibility(View.GONE);
			if (TextUtils.isEmpty(title_multisearch_et.getEditableText()
					.toString().trim())) {
				multi_search_no_history.setText("暂无搜索记录");
				multi_search_no_history.setVisibility(View.VISIBLE);
			} else {
				multi_search_no_history.setText("暂无此车站信息");
				multi_search_no_history.setVisibility(View.VISIBLE);
			}
		} else {
			multi_search_listview.setVisibility(View.VISIBLE);
			multi_search_no_history.setVisibility(View.GONE);
			if (TextUtils.isEmpty(title_multisearch_et.getEditableText()
					.toString().trim())) {
				multi_search_clear_history.setVisibility(View.VISIBLE);
			} else {
				multi_search_clear_history.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * baseData holds the loaded history; usingData holds what the list shows and is rebuilt by
	 * setFilter or emptied by clearHis.
	 */
	private class FilterAdapter extends BaseAdapter {

		private ArrayList<FilterElement> baseData = new ArrayList<FilterElement>();
		private ArrayList<FilterElement> usingData = new ArrayList<FilterElement>();

		public FilterAdapter() {
			// History is read on a pool thread; both lists are filled and shown on the main thread
			// in onPostExecute.
			final ArrayList<FilterElement> loaded = new ArrayList<FilterElement>();
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					SQLiteDatabase db = openOrCreateDatabase(
							CMData.CM_USER_DB_ROOT,
							MODE_PRIVATE, null);
					db.execSQL(getString(R.string.cm_db_multisearch_table_create_if_not_exists));
					Cursor cursor = db
							.rawQuery(
									getString(R.string.cm_db_multisearch_table_select_all,
											CMData.getInstance().getMetro().metroAppId),
									null);
					// A stored id missing from the current metro yields a null station and is
					// skipped, so every history element has a station for getView.
					while (cursor.moveToNext()) {
						FilterElement element = new FilterElement(cursor);
						if (element.station != null)
							loaded.add(element);
					}
					cursor.close();
					db.close();
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					getCMProgressDialog().dismiss();
					// Rerunning the filter with the box's current text covers anything typed while
					// the load ran, and it also refreshes the list.
					baseData.addAll(loaded);
					setFilter(title_multisearch_et.getEditableText().toString().trim());
					refreshTip();
				};
			}
					.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
		}

		/**
		 * An empty string shows all history; otherwise each station whose name, PinYin or
		 * PinYinInitial contains the lowercased query is listed in the stations map's iteration
		 * order, and each element keeps the query as it was passed in.
		 */
		public void setFilter(String string) {
			usingData.clear();
			if (TextUtils.isEmpty(string))
				usingData.addAll(baseData);
			else {
				String filter = string.toLowerCase();
				Iterator<Map.Entry<Integer, Metro.Station>> it = metro.stations
						.entrySet().iterator();
				while (it.hasNext()) {
					Metro.Station tStation = it.next().getValue();
					if (tStation.stationName.contains(filter)
							|| tStation.PinYin.contains(filter)
							|| tStation.PinYinInitial.contains(filter)) {
						usingData.add(new FilterElement(tStation, string));
					}
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * Overridden so every data change, from setFilter or clearHis, also updates the
		 * empty-state views.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			refreshTip();
		}

		@Override
		public int getCount() {
			return usingData.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Caches a row's child views and stores itself as the row's tag, so recycled rows skip the
		 * lookups.
		 */
		private class ViewHolder {
			public ViewHolder(View convertView) {
				multisearch_keyword = (TextView) convertView
						.findViewById(R.id.multisearch_keyword);
				multisearch_station_area = convertView
						.findViewById(R.id.multisearch_station_area);
				multisearch_stationpoi_area = convertView
						.findViewById(R.id.multisearch_stationpoi_area);
				multisearch_station_area_name = (TextView) convertView
						.findViewById(R.id.multisearch_station_area_name);
				multisearch_station_area_icons = (LinearLayout) convertView
						.findViewById(R.id.multisearch_station_area_icons);
				convertView.setTag(this);
			}

			TextView multisearch_keyword;
			View multisearch_station_area;
			View multisearch_stationpoi_area;

			TextView multisearch_station_area_name;
			LinearLayout multisearch_station_area_icons;

			TextView multisearch_stationpoi_area_title;
			TextView multisearch_stationpoi_area_info;
			ImageView multisearch_stationpoi_area_icon;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.layout_multisearch_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Every row is shown as a station row; the keyword and POI areas are hidden on each
			// bind, recycled rows included.
			viewHolder.multisearch_keyword.setVisibility(View.GONE);
			viewHolder.multisearch_stationpoi_area.setVisibility(View.GONE);
			viewHolder.multisearch_station_area.setVisibility(View.VISIBLE);
			{
				// 站点展示
				Metro.Station station = usingData.get(position).station;
				viewHolder.multisearch_station_area_name
						.setText(station.stationName);
				// Cleared first because a recycled row still holds the previous station's line
				// icons.
				viewHolder.multisearch_station_area_icons.removeAllViews();
				// One small line icon per node with a 5dp right margin; the layout params are cast
				// only after addView, which assigns them from the LinearLayout.
				for (Metro.Node node : station.getAllNodes()) {
					TCImageView tcImageView = new TCImageView(
							CMMultiSearchActivity.this);
					viewHolder.multisearch_station_area_icons
							.addView(tcImageView);
					((LinearLayout.LayoutParams) tcImageView.getLayoutParams())
							.setMargins(0, 0, dp2px(5), 0);
					metro.setLineSmallIconImageView(tcImageView, node.lineId);
				}
			}
			return convertView;
		}
	}

	/**
	 * Pairs a station with a keyword; the cursor constructor resolves the stored stationId against
	 * the current metro, leaving station null when it is absent.
	 */
	private class FilterElement {
		Metro.Station station;
		String keyword;

		public FilterElement(Metro.Station station, String toString) {
			this.station = station;
			this.keyword = toString;
		}

		public FilterElement(Cursor cursor) {
			int stationId = cursor.getInt(cursor.getColumnIndex("stationId"));
			station = metro.stations.get(stationId);
			keyword = cursor.getString(cursor.getColumnIndex("keyword"));
		}
	}
}
