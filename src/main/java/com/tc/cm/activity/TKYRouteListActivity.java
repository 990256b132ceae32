/*
 * Lists the alternative routes of a transit search held in the static searchResult and opens the
 * chosen one in TKYRouteActivity. Another screen must fill searchResult and the cmApplication
 * start and end fields before starting this activity; if searchResult is null, onCreate redirects
 * to TKYRouteActivity to compute a route on the map instead. RouteListAdapter renders each row as
 * HTML in a WebView, and tapping a row hands its route over through TKYRouteActivity's static
 * resultRoute. A date/time dialog can rerun the search for another departure and swap the list
 * contents, and both finish and back clear searchResult.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.R;
import com.tc.cm.YahooTransit;
import com.tc.cm.fragment.CMRightFragment;

import java.util.Calendar;

public class TKYRouteListActivity extends CMActivity {

	/**
	 * 显示当前的全部线路
	 */
	public static YahooTransit.SearchResult searchResult;
	
	private RouteListAdapter adapter;
	
	/**
	 * Taken from the intent; when true, the search is not stored in history again, and the flag is
	 * forwarded on redirect.
	 */
	private boolean isComingFromHis;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tky_route_list);
		getTCActionBar().enableImmersiveMode(false);
		getTCActionBar().tc_action_bar.setBackgroundColor(Color.WHITE);
		getTCActionBar().tc_action_bar_title.setTextColor(Color.BLACK);
		getTCActionBar().setTitle("3条线路方案");
		getTCActionBar().setLeftAction(R.drawable.tky_actionbar_back, -7, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		isComingFromHis = getIntent().getBooleanExtra(TKYRouteActivity.KEY_IS_COMING_FROM_HIS, false);
		if(searchResult != null) {
			getTCActionBar().tc_action_bar_title.setTextColor(Color.BLACK);
			getTCActionBar().tc_action_bar_right_text.setTextSize(17);
			// Halves only the right padding of the right-side text and leaves the other three
			// sides as they were.
			getTCActionBar().tc_action_bar_right_text.setPadding(getTCActionBar().tc_action_bar_right_text.getPaddingLeft(), getTCActionBar().tc_action_bar_right_text.getPaddingTop(), getTCActionBar().tc_action_bar_right_text.getPaddingRight() / 2, getTCActionBar().tc_action_bar_right_text.getPaddingBottom());
			getTCActionBar().tc_action_bar_right_text.setTextColor(getResources().getColor(R.color.cm_blue));
			getTCActionBar().setRightAction("修改时间", -7, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					new DateTimePickerDialogBuilder(TKYRouteListActivity.this, new TCStatusListener() {
						
						@Override
						public void onTCStatus(boolean isSuccess, Object object) {
							// A successful new search replaces searchResult and refreshes the
							// list; if the object is not a SearchResult, the cast throws, the
							// stack trace is printed and the old list stays.
							try {
								searchResult = (YahooTransit.SearchResult) object;
								adapter.notifyDataSetChanged();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).show();
				}
			});
			
			//如果不是从历史记录过来的，则将该线路存入到历史记录中
			if(!isComingFromHis) {
				CMRightFragment.insertRouteIntoHis(cmApplication, cmApplication.djisktraModeMoreEffectOrLessExchange, cmApplication.startStation.stationId, cmApplication.endStation.stationId, cmApplication.startLatitude, cmApplication.startLongitude, cmApplication.endLatitude, cmApplication.endLongitude, cmApplication.startName, cmApplication.endName);
			}
			
			TextView route_list_start_name = (TextView) findViewById(R.id.route_list_start_name);
			TextView route_list_end_name = (TextView) findViewById(R.id.route_list_end_name);
			route_list_start_name.setText(cmApplication.startStation.stationNameJP);
			route_list_end_name.setText(cmApplication.endStation.stationNameJP);
			
			ListView route_list_list = (ListView) findViewById(R.id.route_list_list);
			adapter = new RouteListAdapter();
			route_list_list.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
		//由于静态变量已为空，重定向到计算线路界面
		else {
			// The history flag is forwarded so that a route computed there is not stored twice.
			startActivity(new Intent(getApplicationContext(), TKYRouteActivity.class)
			.putExtra(TKYRouteActivity.KEY_IS_COMING_FROM_HIS, isComingFromHis));
			finish();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back also clears the application's route state, while finish alone only drops
		// searchResult.
		searchResult = null;
		cmApplication.setRouteEmpty();
		super.onBackPressed();
	}
	
	@Override
	public void finish() {
		// Clearing searchResult before notifying makes getCount return 0, so the list empties
		// instead of binding stale data; adapter is null when onCreate took the redirect branch.
		searchResult = null;
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
		super.finish();
	}
	
	@Override
	protected void onStationSelected() {
		finish();
	}
	
	private class RouteListAdapter extends BaseAdapter {

		public RouteListAdapter() {
			
		}
		
		@Override
		public int getCount() {
			// Returns zero when searchResult is null, so no rows are requested from getView, which
			// indexes searchResult.routes directly.
			return searchResult == null ? 0 : searchResult.routes.length;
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
			if(convertView == null) {
				// Rows are recycled: only a null convertView is inflated, and every child view is
				// rebound below either way.
				convertView = getLayoutInflater().inflate(R.layout.layout_route_list_item, null);
			}
			WebView route_list_item_text = (WebView) convertView.findViewById(R.id.route_list_item_text);
			View route_list_item_click = convertView.findViewById(R.id.route_list_item_click);
			YahooTransit.SearchResult.SearchResultRoute route = searchResult.routes[position];
			// The route rides on the clickable view's tag, so the one shared onClickListener can
			// tell which row was tapped.
			route_list_item_click.setTag(route);
			route_list_item_click.setOnClickListener(onClickListener);
			StringBuilder builder = new StringBuilder();
			// Only SearchResultLine elements contribute, and other route elements are skipped;
			// each line name is followed by " ⇒ ", e.g. lines A and B give "A ⇒ B ⇒ ".
			for(Object obj : route.routeElements) {
				if(obj instanceof YahooTransit.SearchResult.SearchResultRoute.SearchResultLine) {
					YahooTransit.SearchResult.SearchResultRoute.SearchResultLine sl = (YahooTransit.SearchResult.SearchResultRoute.SearchResultLine) obj;
					builder.append(sl.lineName);
					builder.append(" ⇒ ");
				}
			}
			// Strips the trailing three-character separator, turning "A ⇒ B ⇒ " into "A ⇒ B"; with
			// no lines the builder stays empty.
			if(builder.toString().endsWith(" ⇒ ")) {
				builder.delete(builder.length() - 3, builder.length());
			}
			
			// The template takes five arguments: %1$d is the body width in pixels, %2$s and %3$s
			// are times[0] and times[1], %4$s is duration and fare joined by "，", and %5$s is the
			// line chain, while %% yields a literal percent sign. The width is screenWidth * 3.2 /
			// 5 truncated, e.g. 1080 gives 691. The onload script sets the top margin to (180 -
			// contentHeight) / 2, so a content height of 100 gives 40px.
			route_list_item_text.loadDataWithBaseURL(null, String.format("<!DOCTYPE html>" +
					"<html>" +
					"<head>" +
					"<style>" +
					"* {" +
					"margin: 0px; " +
					"padding-left: 8px;" +
					"} " +
					"body {" +
					"width: %1$dpx; height: 90px; zoom: 0.5;" +
					"} " +
					"#summary {" +
					"float: left; " +
					"font-size: 34px; " +
					"margin-bottom: 11px; " +
					"font-family:STHeitiSC-Light;" +
					"width: 100%%;" +
					"} " +
					".initNumber {" +
					"margin-right: 6px; " +
					"font-weight:bold; " +
					"font-family:Helvetica;" +
					"} " +
					"#lines {" +
					"float: left; " +
					"color: #ACACAC; " +
					"font-size: 28px; " +
					"font-family:STHeitiSC-Light;" +
					"} " +
					"#lines img {" +
					"margin: auto 12px;" +
					"}" +
					"</style>" +
					"</head>" +
					"<body>" +
					"<div id=\"summary\">" +
					"<span class=\"initNumber\">%2$s ⇒ %3$s，</span>" +
					"<span class=\"initNumber\">%4$s</span>" +
					"</div>" +
					"<div id=\"lines\"> %5$s</div>" +
					"<div style=\"clear:both\"></div>" +
					"<script type=\"text/javascript\">" +
					"window.onload = function() {" +
					"var contentHeight = document.getElementById('summary').offsetHeight + document.getElementById('lines').offsetHeight + 11; " +
					"document.body.style.marginTop = ((180 - contentHeight) / 2) + 'px';" +
					"}" +
					"</script>" +
					"</body>" +
					"</html>", (int) (CMApplication.screenWidth * 3.2 / 5.0), route.times[0], route.times[1], (route.duration + "，" + route.fare), builder)
					, "text/html", "UTF-8", null);
			route_list_item_text.reload();
			return convertView;
		}
		
		private View.OnClickListener onClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Publishes the tapped route through TKYRouteActivity's static field, which that
				// activity checks in onCreate to decide whether to skip computing.
				TKYRouteActivity.resultRoute = (YahooTransit.SearchResult.SearchResultRoute) v.getTag();
				String tcTitle = null;
				// The title comes from comparing the tapped route against the first two routes;
				// any other route gets the third title.
				if(searchResult.routes[0].equals(TKYRouteActivity.resultRoute)) {
					tcTitle = "线路一";
				}
				else if(searchResult.routes[1].equals(TKYRouteActivity.resultRoute)) {
					tcTitle = "线路二  ";
				}
				else {
					tcTitle = "线路三";
				}
				// KEY_IS_COMING_FROM_HIS is set to true so that the opened route is treated like
				// one reopened from history.
				startActivity(new Intent(getApplicationContext(), TKYRouteActivity.class).putExtra(TKYRouteActivity.KEY_IS_COMING_FROM_HIS, true).putExtra("KEY_TC_TITLE", tcTitle));
			}
		};
	}
	
	/**
	 * Builds the departure date/time dialog. Its positive button reruns the search and passes only
	 * successful results to the listener given at construction.
	 */
	private class DateTimePickerDialogBuilder extends AlertDialog.Builder {
		
		private CMActivity cmActivity;
		private TCStatusListener mNewPlanComputeListener;

		private DatePicker date_picker;
		private TimePicker time_picker;
		
		protected DateTimePickerDialogBuilder(CMActivity cmActivity, TCStatusListener listener) {
			super(cmActivity);
			setTitle("出发时间");
			this.cmActivity = cmActivity;
			this.mNewPlanComputeListener = listener;
			
			View view = LayoutInflater.from(this.cmActivity).inflate(R.layout.layout_dialog_datetime_picker, null);
			setView(view);
			
			date_picker = (DatePicker) view.findViewById(R.id.datetime_date_picker);
			time_picker = (TimePicker) view.findViewById(R.id.datetime_time_picker);
			
			// The 24-hour display matches the HOUR_OF_DAY value that show loads into the picker.
			time_picker.setIs24HourView(true);

			// 如果用户选择了取消，不做任何操作
			setNegativeButton(android.R.string.cancel, null);
			// 如果用户点确定，执行重新线路计算操作，并将结果交给监听者处理
			setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Without a network the search is not started and only a toast is shown.
					if (TCUtil.isNetAvailable(DateTimePickerDialogBuilder.this.cmActivity)) {
						DateTimePickerDialogBuilder.this.cmActivity.getCMProgressDialog().show();
						Calendar calendar = Calendar.getInstance(YahooTransit.JAPAN_TIME_ZONE);
						// DatePicker months and Calendar months are both zero-based, so the values
						// pass straight through; seconds and milliseconds keep the values of the
						// current time.
						calendar.set(date_picker.getYear(), date_picker.getMonth(), date_picker.getDayOfMonth(), time_picker.getCurrentHour(), time_picker.getCurrentMinute());
						// The search uses the Japanese station names, and the progress dialog
						// shown above is dismissed in the callback on both success and failure.
						YahooTransit.searchTransit(cmApplication.startStation.stationNameJP, cmApplication.endStation.stationNameJP, calendar, new TCStatusListener() {

							@Override
							public void onTCStatus(boolean isSuccess, Object object) {
								DateTimePickerDialogBuilder.this.cmActivity.getCMProgressDialog().dismiss();
								if (isSuccess) {
									// Failures never reach the listener; they only show a toast.
									if(mNewPlanComputeListener != null) {
										mNewPlanComputeListener.onTCStatus(isSuccess, object);
									}
								}
								else {
									Toast.makeText(DateTimePickerDialogBuilder.this.cmActivity.getApplicationContext(), "Opps！线路查询失败", Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
					else {
						Toast.makeText(DateTimePickerDialogBuilder.this.cmActivity.getApplicationContext(), "Opps！网络不通，请稍后再尝试", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		
		@Override
		public AlertDialog show() {
			// Each show resets the pickers to the current time in YahooTransit.JAPAN_TIME_ZONE, so
			// a reopened dialog does not keep the last choice.
			Calendar calendar = Calendar.getInstance(YahooTransit.JAPAN_TIME_ZONE);
			date_picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			time_picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			time_picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			return super.show();
		}
	}

	/**
	 * 线路列表项的HTML模板
	 */
	private static final String HTML_FORMAT = "<!DOCTYPE html>" +
			"<html>" +
			"<head>" +
			"<style>" +
			"* {" +
			"margin: 0px; " +
			"padding-left: 8px;" +
			"} " +
			"body {" +
			"width: %1$dpx; height: 90px; zoom: 0.5;" +
			"} " +
			"#summary {" +
			"float: left; " +
			"font-size: 34px; " +
			"margin-bottom: 11px; " +
			"font-family:STHeitiSC-Light;" +
			"width: 100%%;" +
			"} " +
			".initNumber {" +
			"margin-right: 6px; " +
			"font-weight:bold; " +
			"font-family:Helvetica;" +
			"} " +
			"#lines {" +
			"float: left; " +
			"color: #ACACAC; " +
			"font-size: 28px; " +
			"font-family:STHeitiSC-Light;" +
			"} " +
			"#lines img {" +
			"margin: auto 12px;" +
			"}" +
			"</style>" +
			"</head>" +
			"<body>" +
			"<div id=\"summary\">" +
			"<span class=\"initNumber\">%2$s ⇒ %3$s，</span>" +
			"<span class=\"initNumber\">%4$s</span>" +
			"</div>" +
			"<div id=\"lines\"> %5$s</div>" +
			"<div style=\"clear:both\"></div>" +
			"<script type=\"text/javascript\">" +
			"window.onload = function() {" +
			"var contentHeight = document.getElementById('summary').offsetHeight + document.getElementById('lines').offsetHeight + 11; " +
			"document.body.style.marginTop = ((180 - contentHeight) / 2) + 'px';" +
			"}" +
			"</script>" +
			"</body>" +
			"</html>";
}
