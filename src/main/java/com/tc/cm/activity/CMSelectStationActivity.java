/*
 * Lets the user pick a start and an end for a metro route and then hands the pair to the
 * application to plan it. Sources are typed station or point-of-interest matches, history, the
 * current location, saved home and work places, and favorites. Both inputs share one
 * StationFilterAdapter: typing in the focused field calls setFilter, and tapping a row writes its
 * station, name and coordinates into whichever side isStartOrEndhasFocus selects. Changes to the
 * selection are followed by refreshInputArea, which rewrites both fields with
 * isTextChangeFromUserInput cleared so the text watchers skip the rewrite, and then shows history
 * again. The location client, the POI search and the banner are released in onDestroy.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.poi.OnGetPoiSearchResultListener;
import com.baidu.mapapi.search.poi.PoiCitySearchOption;
import com.baidu.mapapi.search.poi.PoiDetailResult;
import com.baidu.mapapi.search.poi.PoiIndoorResult;
import com.baidu.mapapi.search.poi.PoiResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.R;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.fragment.CMSettingFragment;
import com.tc.view.TCImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CMSelectStationActivity extends CMActivity implements OnClickListener {
	/**
	 * Request codes for startActivityForResult; onActivityResult switches on them to decide
	 * whether the returned station fills the start, the end, or the saved home or work place.
	 */
	private static final int CALL_FAVORITE_FOR_START = 7;
	private static final int CALL_FAVORITE_FOR_END = 17;
	private static final int CALL_SET_HOME = 27;
	private static final int CALL_SET_WORK = 37;
	/**
	 * Metro data of the current city; its stations map is keyed by station id, and that id is what
	 * history, favorites and home or work records store.
	 */
	private CMData.Metro metro;
	/**
	 * Together with startName, startLatitude and startLongitude this describes the chosen start;
	 * null means no start is chosen. The name and coordinates are set when the choice came from an
	 * address, a point of interest or history.
	 */
	private CMData.Metro.Station startStation;
	private CMData.Metro.Station endStation;

	private ListView activity_select_station_list;
	private StationFilterAdapter stationAdapter;
	private EditText activity_select_station_input_start;
	private EditText activity_select_station_input_end;

	private View activity_select_station_input_start_bookmark;
	private View activity_select_station_input_end_bookmark;
	//定位和搜索area
	private View activity_select_station_location_area;
	//清除历史记录按钮
	private View activity_select_station_clear;

	private View activity_select_station_locate;
	private View activity_select_station_home;
	private View activity_select_station_work;
	private View activity_select_station_exchange;

	private CMSettingFragment.CMSettingData home;
	private CMSettingFragment.CMSettingData work;
	private LocationClient locationClient;
	private BDLocationListener locationListener;
	/**
	 * Blocks doLocate from starting a second request while one is running; the location callback
	 * clears it after handling a fix.
	 */
	private boolean isLocating;
	/**
	 * True when list taps, location, home and work fill the start side, false when they fill the
	 * end side; the two focus listeners keep it in step with the focused field.
	 */
	private boolean isStartOrEndhasFocus;
	/**
	 * Cleared by refreshInputArea while it writes text, so the watchers can tell its own writes
	 * from typing.
	 */
	private boolean isTextChangeFromUserInput;
	private String startName;
	private String endName;
	private double startLatitude;
	private double startLongitude;
	private double endLatitude;
	private double endLongitude;

	String posId;
	UnifiedBannerView bv;
	//banner的Layout
	FrameLayout bannerContainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_select_station);
		getTCActionBar().enableImmersiveMode(false);

		metro = CMData.getInstance().getMetro();

		// Restores the selection kept on the application object, so reopening the screen shows the
		// last chosen start and end.
		startStation = cmApplication.startStation;
		endStation = cmApplication.endStation;
		startName = cmApplication.startName;
		endName = cmApplication.endName;
		startLatitude = cmApplication.startLatitude;
		startLongitude = cmApplication.startLongitude;
		endLatitude = cmApplication.endLatitude;
		endLongitude =cmApplication.endLongitude;
		// -----------------init uiViews-----------------
		activity_select_station_exchange = findViewById(R.id.activity_select_station_exchange);
		activity_select_station_input_start = (EditText) findViewById(R.id.activity_select_station_input_start);
		activity_select_station_input_end = (EditText) findViewById(R.id.activity_select_station_input_end);
		activity_select_station_input_start_bookmark = findViewById(R.id.activity_select_station_input_start_bookmark);
		activity_select_station_input_end_bookmark = findViewById(R.id.activity_select_station_input_end_bookmark);
		activity_select_station_location_area = findViewById(R.id.activity_select_station_location_area);
		activity_select_station_locate = findViewById(R.id.activity_select_station_locate);
		activity_select_station_home = findViewById(R.id.activity_select_station_home);
		activity_select_station_work = findViewById(R.id.activity_select_station_work);
		activity_select_station_list = (ListView) findViewById(R.id.activity_select_station_list);
		activity_select_station_clear = findViewById(R.id.activity_select_station_clear);

		// -----------------set onTouch for clear button-----------------
		activity_select_station_clear.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Dims the clear button while pressed and restores it on release; returning false
				// lets the click listener still fire.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					v.getBackground().setAlpha(150);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					v.getBackground().setAlpha(255);
				}
				return false;
			}
		});
		activity_select_station_clear.setOnClickListener(this);
		// -----------------init list view-----------------
		stationAdapter = new StationFilterAdapter(this, metro, CMRightFragment.getHisStaion(getApplicationContext()), PoiSearch.newInstance());
		activity_select_station_list.setAdapter(stationAdapter);

		// Called from the UI thread, runOnUiThread runs at once, so the fields already hold the
		// restored names when the focus check below reads the start text.
		refreshInputArea();

		// -----------------init input focus-----------------
		if (TextUtils.isEmpty(activity_select_station_input_start.getEditableText().toString().trim())) {
			isStartOrEndhasFocus = true;
			activity_select_station_input_start.requestFocus();

		} else {
			isStartOrEndhasFocus = false;
			activity_select_station_input_end.requestFocus();

		}

		// -----------------set onClick for list view-----------------
		activity_select_station_list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes filterElements directly, because that list backs the rows
				// currently shown.
				StationFilterAdapter.FilterElement filterElement = stationAdapter.filterElements.get(position);
				
				if (isStartOrEndhasFocus) {
					startStation = filterElement.station;
					startName = filterElement.bdName;
					startLatitude = filterElement.bdLatitude;
					startLongitude = filterElement.bdLongitude;

					// Stations are compared by reference. Picking the station already used as the
					// end clears the end, so a list tap never leaves both sides on one station.
					// refreshInputArea never blanks a field, so the end text is cleared here with
					// setText; the end watcher ignores that write because the start has focus.
					if (startStation == endStation) {
						endName = null;
						endStation = null;
						endLatitude = 0.0;
						endLongitude = 0.0;
						activity_select_station_input_end.setText("");
					}

					Map<String, String> eventMap = new HashMap<>();
					eventMap.put("source", "searchInput");
					eventMap.put("stationName", startStation.stationName);
					TCTrackAgent.onFlurryEvent("StartInputBox", eventMap);
				} else {
					endStation = filterElement.station;
					endName = filterElement.bdName;
					endLatitude = filterElement.bdLatitude;
					endLongitude = filterElement.bdLongitude;
					if (startStation == endStation) {
						startName = null;
						startStation = null;
						startLatitude = 0.0;
						startLongitude = 0.0;
						activity_select_station_input_start.setText("");
					}
					Map<String, String> eventMap = new HashMap<>();
					eventMap.put("source", "searchInput");
					eventMap.put("stationName", endStation.stationName);
					TCTrackAgent.onFlurryEvent("EndInputBox", eventMap);
				}
				refreshInputArea();
			}
		});

		// Touching the list hides the keyboard; returning false keeps scrolling and item clicks
		// working.
		activity_select_station_list.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftKeyBroad(activity_select_station_input_start);
				return false;
			}
		});
		// Touches on this label hide the keyboard and are consumed.
		findViewById(R.id.activity_select_station_used_label).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftKeyBroad(activity_select_station_input_start);
				return true;
			}
		});

		// -----------------set onClick for exchange
		// button-----------------
		activity_select_station_exchange.setOnClickListener(this);
		// -----------------set focus change for input area-----------------
		activity_select_station_input_start.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// When focus moves from start to end, both listeners fire and the flag ends false;
				// moving back sets it true.
				isStartOrEndhasFocus = hasFocus;
				refreshInputArea();
			}
		});
		activity_select_station_input_end.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				isStartOrEndhasFocus = !hasFocus;
				refreshInputArea();
			}
		});

		// -----------------set textChange for input area-----------------
		activity_select_station_input_start.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only typing into the focused start field counts. Emptying the field drops the
				// start choice and refreshInputArea shows history again. Other text hides the
				// clear button and the location area while the list shows matches.
				if (isStartOrEndhasFocus && isTextChangeFromUserInput) {
					if (TextUtils.isEmpty(s)) {
						startStation = null;
						startName = null;
						refreshInputArea();
					} else {
						activity_select_station_clear.setVisibility(View.GONE);
						stationAdapter.setFilter(s.toString().trim());
						activity_select_station_location_area.setVisibility(View.GONE);
					}
				}
			}
		});
		activity_select_station_input_end.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Mirror of the start watcher for the end field, active only while the end field
				// has focus.
				if (!isStartOrEndhasFocus && isTextChangeFromUserInput) {
					if (TextUtils.isEmpty(s)) {
						endStation = null;
						endName = null;
						refreshInputArea();
					} else {
						activity_select_station_clear.setVisibility(View.GONE);
						stationAdapter.setFilter(s.toString().trim());
						activity_select_station_location_area.setVisibility(View.GONE);
					}
				}
			}
		});

		// -----------------set onClick for bookmark buttons-----------------
		activity_select_station_input_start_bookmark.setOnClickListener(this);
		activity_select_station_input_end_bookmark.setOnClickListener(this);

		// -----------------set onClick for locate, home and work buttons-----------------
		activity_select_station_locate.setOnClickListener(this);
		activity_select_station_home.setOnClickListener(this);
		activity_select_station_work.setOnClickListener(this);

		// -----------------init home and work button-----------------
		refreshHomeAndWork();

		TCTrackAgent.onGoogleAgentScreen("线路查询屏幕");

		bannerContainer = (FrameLayout)this.findViewById(R.id.activity_select_station_ad_container);
		if (GDT_ENABLE) {
			this.getBanner().loadAD();
		}

	}

	/**
	 * Any earlier banner is removed from the container and destroyed before a new one is built, so
	 * at most one sits in the container. The new banner refreshes with an interval of 30 and is
	 * added with the size computed below.
	 */
	private UnifiedBannerView getBanner() {
		if (this.bv != null) {
			bannerContainer.removeView(bv);
			this.bv.destroy();
		}
		posId = "YOUR_GDT_POS_ID";
		this.bv = new UnifiedBannerView(this, "YOUR_GDT_APP_ID", posId, new UnifiedBannerADListener() {
			@Override
			public void onNoAD(AdError error) {
				Log.i("AD_CHINAMETRO", "onNoAD, error code: "
						+ error.getErrorCode() + ", error msg: "
						+ error.getErrorMsg());
			}

			@Override
			public void onADReceive() {
			}

			@Override
			public void onADExposure() {
			}

			@Override
			public void onADClosed() {
			}

			@Override
			public void onADClicked() {
				Log.i("AD_CHINAMETRO", "onADClicked");
			}

			@Override
			public void onADLeftApplication() {
			}

			@Override
			public void onADOpenOverlay() {
			}

			@Override
			public void onADCloseOverlay() {
			}
		});

		bv.setRefresh(30);
		bannerContainer.addView(bv, getUnifiedBannerLayoutParams());

		return bv;
	}


	/**
	 * banner条位置参数
	 */
	private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
		// The width is the full screen width and the height is that width divided by 6.4; for
		// example, 1080 px gives round(168.75) = 169 px.
		Point screenSize = new Point();
		getWindowManager().getDefaultDisplay().getSize(screenSize);
		return new FrameLayout.LayoutParams(screenSize.x,
				Math.round(screenSize.x / 6.4f));
	}

	

	/**
	 * Reloads the saved home and work places. Selected buttons mark those that are set; a null one
	 * makes its button open the station picker instead of filling a field.
	 */
	private void refreshHomeAndWork() {

		home = CMSettingFragment.getHome(getApplicationContext());
		work = CMSettingFragment.getWork(getApplicationContext());
		activity_select_station_home.setSelected(home != null);
		activity_select_station_work.setSelected(work != null);

	}
	
	/**
	 * The toast shows on every tap, even while a request is already running. The client asks for
	 * high accuracy, bd09ll coordinates, a 5000 ms scan span and an address.
	 */
	private void doLocate() {
		
		Toast.makeText(getApplicationContext(), "定位中......", Toast.LENGTH_SHORT).show();

		if (!isLocating) {
			isLocating = true;
			if (locationClient == null) {
				locationClient = new LocationClient(this);
			}
			LocationClientOption option = new LocationClientOption();
			option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
			option.setCoorType("bd09ll");
			option.setScanSpan(5000);
			option.setIsNeedAddress(true);
			locationClient.setLocOption(option);
			locationClient.start();
			// The listener is built once and reused. cancelLocate unregisters it after each fix,
			// so registering it again on the next tap does not stack callbacks.
			if (locationListener == null) {
				locationListener = new BDLocationListener() {
					@Override
					public void onReceiveLocation(BDLocation location) {
						// A null location, or a latitude or longitude equal to Double.MIN_VALUE,
						// counts as a failed fix.
						if (location != null && location.getLatitude() != Double.MIN_VALUE && location.getLongitude() != Double.MIN_VALUE) {
							// Only fixes inside the current city fill the focused side, with the
							// nearest station and the street address; the coordinates are stored
							// only when an address came back. A fix outside the city gives a retry
							// toast when no city is known, or else a dialog naming the city that
							// was found.
							if (metro.isBaiduLoactionInThisCity(location.getLatitude(), location.getLongitude())) {
								CMData.Metro.Station station = metro.getNearestStation(location.getLatitude(), location.getLongitude(), true);
								if (isStartOrEndhasFocus) {
									startStation = station;
									startName = location.getAddrStr();
									if (!TextUtils.isEmpty(startName)) {
										startLatitude = location.getLatitude();
										startLongitude = location.getLongitude();
									}
								} else {
									endStation = station;
									endName = location.getAddrStr();
									if (!TextUtils.isEmpty(endName)) {
										endLatitude = location.getLatitude();
										endLongitude = location.getLongitude();
									}
								}
								refreshInputArea();
							}else{
								if(TextUtils.isEmpty(location.getCity())){
									Toast.makeText(cmApplication, "定位失败，请重试", Toast.LENGTH_SHORT).show();
								}else{
									new AlertDialog.Builder(CMSelectStationActivity.this).setTitle("提示").setMessage(getString(R.string.cm_location_wrong_warnning,location.getCity(),location.getCity())).setPositiveButton(android.R.string.ok, null).show();
								}
							}

							// This event is sent for every valid fix, including fixes outside the
							// city.
							TCTrackAgent.onFlurryEvent("LocatedSuccessfully");
						} else {
							Toast.makeText(getApplicationContext(), "定位失败，请重试", Toast.LENGTH_SHORT).show();
						}
						// Every callback stops the client and clears isLocating, so each tap
						// yields a single fix even though a scan span is set.
						cancelLocate();
						isLocating = false;
					}

					@Override
					public void onConnectHotSpotMessage(String s, int i) {

					}
				};
			}
			locationClient.registerLocationListener(locationListener);
			locationClient.requestLocation();
		}
	}

	/**
	 * Does nothing when no client was ever created; otherwise it detaches the listener and stops
	 * updates.
	 */
	private void cancelLocate() {
		if (locationClient != null) {

			if (locationListener != null)
				locationClient.unRegisterLocationListener(locationListener);
			locationClient.stop();
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the POI search and the banner, and stops any running location request.
		stationAdapter.destory();
		// Stops any running location request as well.
		cancelLocate();
		if (bv != null) {
			bv.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().setTitle("线路查询");
		// The back action drops both choices only when both are set, then leaves the screen.
		getTCActionBar().setLeftAction(R.drawable.tc_action_bar_back, -7, new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (startStation != null && endStation != null) {
					startStation = null;
					startName = null;
					endStation = null;
					endName = null;
					refreshInputArea();
				}
				onBackPressed();
			}

		});

		// Checks run in order: a missing start, then a missing end, then identical stations; each
		// failure focuses the field or explains the problem. Only a full, distinct pair is
		// committed.
		getTCActionBar().setRightAction(R.drawable.cm_action_bar_go, R.color.tc_action_bar_btn_bg_blue, new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (startStation == null) {
					activity_select_station_input_start.requestFocus();
					new AlertDialog.Builder(CMSelectStationActivity.this).setMessage("请选择列表上的地址作为起点").setPositiveButton("知道了", null).show();
				} else if (endStation == null) {
					activity_select_station_input_end.requestFocus();
					new AlertDialog.Builder(CMSelectStationActivity.this).setMessage("请选择列表上的地址作为终点").setPositiveButton("知道了", null).show();
				} else if (startStation == endStation) {
					new AlertDialog.Builder(CMSelectStationActivity.this).setTitle(android.R.string.dialog_alert_title).setMessage("起点和终点不能设置为同一站哦").setPositiveButton(android.R.string.ok, null)
							.show();
				} else {
					// Stores the route on the application before writing history, so the next
					// screen can read it.
					cmApplication.setRoute(startStation, startName, startLatitude,startLongitude,  endStation, endName,  endLatitude, endLongitude, true);

					// A side without a name goes into history by station id alone; a named side
					// also keeps its name and coordinates, so it comes back as an address row.
					if(TextUtils.isEmpty(startName)){
						CMRightFragment.insertStationIntoHis(cmApplication, startStation.stationId);
					}else{
						CMRightFragment.insertStationIntoHis(cmApplication, startName, startStation.stationId, startLatitude,  startLongitude);
					}
					if(TextUtils.isEmpty(endName)){
						CMRightFragment.insertStationIntoHis(cmApplication, endStation.stationId);
					}else{
						CMRightFragment.insertStationIntoHis(cmApplication,endName, endStation.stationId, endLatitude,  endLongitude);
					}
				
					// The Tokyo metro is planned through yahooPlan on the application; every other
					// city closes this screen and opens CMRouteActivity.
					if(metro.metroAppId == CMData.METRO_TOKYO_ID){
						cmApplication.yahooPlan(null, CMSelectStationActivity.this, false);
					}else{
						finish();
						startActivity(new Intent(cmApplication, CMRouteActivity.class));
					}
				}

				// Sent on every tap of the go button, including taps that fail the checks.
				TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "出发");

			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_select_station_exchange:

			// The exchange swaps all four values of each side. A side that became null is blanked
			// with setText, because refreshInputArea writes only non-empty values. Example: start
			// A with no end becomes no start with end A, so the start field is cleared and the end
			// field shows A.
			CMData.Metro.Station tempStartStation = startStation;
			startStation = endStation;
			endStation = tempStartStation;
			String tempStartName = startName;
			startName = endName;
			endName = tempStartName;
			double tempStartLatitude = startLatitude;
			startLatitude = endLatitude;
			endLatitude = tempStartLatitude;
			double tempStartLongitude = startLongitude;
			startLongitude = endLongitude;
			endLongitude = tempStartLongitude;
			if (startStation == null) {
				activity_select_station_input_start.setText("");
			}
			if (endStation == null) {
				activity_select_station_input_end.setText("");
			}
			refreshInputArea();
			TCTrackAgent.onFlurryEvent("ExchangeBtn");
			break;
		case R.id.activity_select_station_input_start_bookmark:
			// Both bookmark buttons open the same favorites list; the request code alone decides
			// which side the result fills.
			startActivityForResult(new Intent(CMSelectStationActivity.this, CMFavoriteListActivity.class), CALL_FAVORITE_FOR_START);
			TCTrackAgent.onFlurryEvent("InputBoxBookmark");
			break;
		case R.id.activity_select_station_input_end_bookmark:
			startActivityForResult(new Intent(CMSelectStationActivity.this, CMFavoriteListActivity.class), CALL_FAVORITE_FOR_END);
			TCTrackAgent.onFlurryEvent("InputBoxBookmark");
			break;
		case R.id.activity_select_station_locate:
			doLocate();
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "当前位置");
			break;
		case R.id.activity_select_station_home:
			// With no saved home, the picker opens under CALL_SET_HOME, and onActivityResult saves
			// the pick and fills the focused side. With a saved home, the focused side is filled
			// at once from the saved record.
			if (home == null) {
				startActivityForResult(new Intent(getApplicationContext(), CMSingleStationSelectActivity.class), CALL_SET_HOME);
			} else {
				if (isStartOrEndhasFocus) {
					startStation = metro.stations.get(home.stationId);
					startName = home.stationName;
					startLatitude = home.stationLatitude;
					startLongitude = home.stationLongitude;

				} else {
					endStation = metro.stations.get(home.stationId);
					endName = home.stationName;
					endLatitude = home.stationLatitude;
					endLongitude = home.stationLongitude;
				}
				refreshInputArea();
			}
			TCTrackAgent.onFlurryEvent("HomeBtn");
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "家");
			break;
		case R.id.activity_select_station_work:
			// Same flow as home, with the work record and CALL_SET_WORK.
			if (work == null) {
				startActivityForResult(new Intent(getApplicationContext(), CMSingleStationSelectActivity.class), CALL_SET_WORK);
			} else {
				if (isStartOrEndhasFocus) {
					startStation = metro.stations.get(work.stationId);
					startName = work.stationName;
					startLatitude = work.stationLatitude;
					startLongitude = work.stationLongitude;
				} else {
					endStation = metro.stations.get(work.stationId);
					endName = work.stationName;
					endLatitude = work.stationLatitude;
					endLongitude = work.stationLongitude;
				}
				refreshInputArea();
			}
			TCTrackAgent.onFlurryEvent("CompanyBtn");
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "公司");
			break;
		case R.id.activity_select_station_clear:
			// History is cleared only after the user confirms.
			new AlertDialog.Builder(this).setMessage("确认清空历史记录？").setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					stationAdapter.clearHistory();
				}
			}).show();

			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results other than RESULT_OK change nothing. Missing extras fall back to id 0 and
		// coordinates 0.0.
		if (resultCode == RESULT_OK) {
			int id = 0;
			String stationName = "";
			double latitude = 0.0;
			double longitude = 0.0;
			switch (requestCode) {
			// Favorites fill the side given by the request code, whatever field has focus.
			case CALL_FAVORITE_FOR_START:
				id = data.getIntExtra("KEY_STATION_ID", 0);
				stationName = data.getStringExtra("KEY_STATION_NAME");
				latitude = data.getDoubleExtra("KEY_STATION_LATITUDE", 0.0);
				longitude = data.getDoubleExtra("KEY_STATION_LONGITUDE", 0.0);
				startStation = metro.stations.get(id);
				startName = stationName;
				startLatitude = latitude;
				startLongitude = longitude;
				break;
			case CALL_FAVORITE_FOR_END:
				id = data.getIntExtra("KEY_STATION_ID", 0);
				stationName = data.getStringExtra("KEY_STATION_NAME");
				latitude = data.getDoubleExtra("KEY_STATION_LATITUDE", 0.0);
				longitude = data.getDoubleExtra("KEY_STATION_LONGITUDE", 0.0);
				endStation = metro.stations.get(id);
				endName = stationName;
				endLatitude = latitude;
				endLongitude = longitude;
				break;
			case CALL_SET_HOME:
				id = data.getIntExtra("KEY_STATION_ID", 0);
				stationName = data.getStringExtra("KEY_STATION_NAME");
				latitude = data.getDoubleExtra("KEY_STATION_LATITUDE", 0.0);
				longitude = data.getDoubleExtra("KEY_STATION_LONGITUDE", 0.0);
				// The place is saved first and then re-read by refreshHomeAndWork, so home is set
				// before it is used to fill the focused side.
				CMSettingFragment.saveHome(getApplicationContext(), id, latitude, longitude, stationName);
				refreshHomeAndWork();
				if (isStartOrEndhasFocus) {
					startStation = metro.stations.get(home.stationId);
					startName = home.stationName;
					startLatitude = home.stationLatitude;
					startLongitude = home.stationLongitude;
				} else {
					endStation = metro.stations.get(home.stationId);
					endName = home.stationName;
					endLatitude = home.stationLatitude;
					endLongitude = home.stationLongitude;
				}
				break;
			case CALL_SET_WORK:
				id = data.getIntExtra("KEY_STATION_ID", 0);
				stationName = data.getStringExtra("KEY_STATION_NAME");
				latitude = data.getDoubleExtra("KEY_STATION_LATITUDE", 0.0);
				longitude = data.getDoubleExtra("KEY_STATION_LONGITUDE", 0.0);
				// Same order as for home: save, re-read, then fill the focused side from work.
				CMSettingFragment.saveWork(getApplicationContext(), id, latitude, longitude, stationName);
				refreshHomeAndWork();
				if (isStartOrEndhasFocus) {
					startStation = metro.stations.get(work.stationId);
					startName = work.stationName;
					startLatitude = work.stationLatitude;
					startLongitude = work.stationLongitude;
				} else {
					endStation = metro.stations.get(work.stationId);
					endName = work.stationName;
					endLatitude = work.stationLatitude;
					endLongitude = work.stationLongitude;
				}
				break;
			default:
				break;
			}
			// One refresh covers every case of the switch.
			refreshInputArea();
		}
	}

	/**
	 * Runs through runOnUiThread so callbacks can call it; on the UI thread it runs at once. For
	 * each field a non-empty name wins over the station name. When both are missing, the text is
	 * left as it is, so clearing a field needs its own setText.
	 */
	private void refreshInputArea() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				isTextChangeFromUserInput = false;
				if (!TextUtils.isEmpty(startName)) {
					activity_select_station_input_start.setText(startName);
				} else if (startStation != null) {
					activity_select_station_input_start.setText(startStation.stationName);
				}
				// Moves the cursor to the end of the written text.
				activity_select_station_input_start.setSelection(activity_select_station_input_start.getEditableText().length());
				if (!TextUtils.isEmpty(endName)) {
					activity_select_station_input_end.setText(endName);
				} else if (endStation != null) {
					activity_select_station_input_end.setText(endStation.stationName);
				}
				activity_select_station_input_end.setSelection(activity_select_station_input_end.getEditableText().length());

				refreshLeftBtn();

				// A null filter shows history again and stops waiting for POI results. The clear
				// button is shown only when history has rows.
				stationAdapter.setFilter(null);
				activity_select_station_clear.setVisibility(stationAdapter.getCount() == 0 ? View.GONE : View.VISIBLE);
				activity_select_station_location_area.setVisibility(View.VISIBLE);
				// Re-enabled last, so every setText above is ignored by the watchers.
				isTextChangeFromUserInput = true;
			}
		});
	}

	/**
	 * Shows the back icon while either field is empty, and a red cancel icon once both are filled;
	 * this matches the back action, which clears both choices only in that case.
	 */
	private void refreshLeftBtn() {
		if (TextUtils.isEmpty(activity_select_station_input_start.getEditableText().toString()) || TextUtils.isEmpty(activity_select_station_input_end.getEditableText().toString())) {
			getTCActionBar().tc_action_bar_left_btn.setImageResource(R.drawable.tc_action_bar_back);
			getTCActionBar().tc_action_bar_left_btn.setBackgroundDrawable(null);
		} else {
			getTCActionBar().tc_action_bar_left_btn.setImageResource(R.drawable.tc_action_bar_cancel);
			getTCActionBar().setActionBarBtnBackground(getTCActionBar().tc_action_bar_left_btn, R.color.tc_action_bar_btn_bg_red);
		}
	}


	/**
	 * Backs the station list. defaultFilter holds the history rows; filterElements holds the rows
	 * shown, which is either a copy of history or the matches for the current query plus map
	 * search results.
	 */
	public static class StationFilterAdapter extends BaseAdapter {

		private static final String GOOGLE_SEARCH_URL_FORMAT = "https://maps.googleapis.com/maps/api/place/nearbysearch/json?location=%1$f,%2$f&radius=50000&sensor=false&key=YOUR_GOOGLE_API_KEY&keyword=%3$s";

		private CMData.Metro metro;
		private ArrayList<FilterElement> defaultFilter;
		private ArrayList<FilterElement> filterElements;
		private Context context;

		private PoiSearch poiSearch;
		/**
		 * Counts city searches started but not yet answered. Only the response that brings it back
		 * to zero is used, so earlier responses are dropped. Example: typing a then ab gives 2;
		 * the first response lowers it to 1 and returns, the second lowers it to 0 and is used.
		 */
		private int pendingPoiSearches;
		/**
		 * Cleared by every setFilter call and set only when a search really started, so responses
		 * that arrive after history is shown again are ignored.
		 */
		private boolean poiResultsWanted;

		public StationFilterAdapter(Context context, CMData.Metro metro, ArrayList<CMRightFragment.CMFavHisDBData> hisStaion,PoiSearch poiSearch) {
			this.metro = metro;
			this.context = context;
			this.defaultFilter = new ArrayList<>();
			// Each history record becomes a row whose station is looked up by its stored id,
			// carrying its name and coordinates.
			for (CMRightFragment.CMFavHisDBData cmFavHisDBData : hisStaion) {
				defaultFilter.add(new StationFilterAdapter.FilterElement(metro.stations.get(cmFavHisDBData.station0Id),cmFavHisDBData.station0Name,null,cmFavHisDBData.station0Latitude,cmFavHisDBData.station0Longitude));
			}
			this.filterElements = new ArrayList<>();
			this.poiSearch = poiSearch;
			if(poiSearch!=null)
				poiSearch.setOnGetPoiSearchResultListener(new OnGetPoiSearchResultListener() {
				@Override
				public void onGetPoiResult(PoiResult poiResult) {
					if (pendingPoiSearches > 0) {
						pendingPoiSearches--;
					}
					if (!poiResultsWanted || pendingPoiSearches > 0) {
						return;
					}
					// Only an error-free response adds rows. POIs without a location or outside
					// the city are skipped; each kept one gets its nearest station, so a tap on it
					// can still fill a station field.
					if (poiResult != null&&poiResult.error==SearchResult.ERRORNO.NO_ERROR) {
						List<PoiInfo> poilist = poiResult.getAllPoi();
						if(poilist!=null&&poilist.size()>0){
							for (PoiInfo poiInfo : poilist) {
								if(poiInfo.location!=null&&CMData.getInstance().getMetro().isBaiduLoactionInThisCity(poiInfo.location.latitude, poiInfo.location.longitude)){
									FilterElement filterElement = new FilterElement(null, poiInfo.name, poiInfo.address,poiInfo.location.latitude,poiInfo.location.longitude);
									filterElement.station = StationFilterAdapter.this.metro.getNearestStation(filterElement.bdLatitude, filterElement.bdLongitude, true);
									// Results are appended only to the list of the latest query.
									filterElements.add(filterElement);
								}
							}
						}
						StationFilterAdapter.this.notifyDataSetChanged();
					}
				}
				@Override
				public void onGetPoiIndoorResult(PoiIndoorResult poiIndoorResult) {
					
				}
				@Override
				public void onGetPoiDetailResult(PoiDetailResult result) {
					
				}
			});
		}
		
		/**
		 * Deletes the stored history for this metro and empties both lists, so the shown list
		 * becomes empty too.
		 */
		public void clearHistory() {
			CMRightFragment.deleteHisByMetroId(context, metro.metroAppId);
			defaultFilter.clear();
			filterElements.clear();
			notifyDataSetChanged();
		}
		
		/**
		 * Releases the POI search; called from onDestroy.
		 */
		public void destory(){
			if(poiSearch!=null){
				poiSearch.destroy();
			}
		}

		/**
		 * Rows are rebuilt from scratch on each call, and any POI response still pending is
		 * ignored until a new search starts.
		 */
		public void setFilter(String filterStr) {
			filterElements.clear();
			poiResultsWanted = false;
			if (TextUtils.isEmpty(filterStr)) {
				filterElements.addAll(defaultFilter);
			} else {
				// Only the query is lowercased; station names, PinYin and PinYinInitial are
				// matched as stored, using contains. Example: xz matches a station whose
				// PinYinInitial contains xz.
				String lowerFilterStr = filterStr.toLowerCase();
				for (Map.Entry<Integer, CMData.Metro.Station> stationEntry : metro.stations.entrySet()) {
					CMData.Metro.Station station = stationEntry.getValue();
					if (station.stationName.contains(lowerFilterStr) || station.PinYin.contains(lowerFilterStr) || station.PinYinInitial.contains(lowerFilterStr)) {
						FilterElement filterElement = new FilterElement(station, null, null,0.0, 0.0);
						filterElements.add(filterElement);
					}
				}

				// A second pass adds one row for each exit POI whose name contains the query, tied
				// to its station and showing the POI name as info. A station can appear several
				// times: once by its own name and once for each matching POI.
				for (Map.Entry<Integer, CMData.Metro.Station> stationEntry : metro.stations.entrySet()) {
					CMData.Metro.Station station = stationEntry.getValue();
					for (CMData.Metro.Station.Exit exit : station.exits) {
						for (CMData.Metro.Poi poi : exit.pois) {
							if (poi.poiName.contains(lowerFilterStr)) {
								FilterElement filterElement = new FilterElement(station, null, poi.poiName,0.0, 0.0);
								filterElements.add(filterElement);
							}
						}
					}
				}
				
				// Metros outside China skip the map search. Inside China, the first 20 results in
				// the metro's city are requested, and the count rises only when searchInCity
				// reports that the search was sent.
				if(!metro.isOutsideChina){
					String key = filterStr.trim();
					if (poiSearch != null && poiSearch.searchInCity((new PoiCitySearchOption()).city(metro.cityName).keyword(key).pageCapacity(20).pageNum(1))) {
						pendingPoiSearches++;
						poiResultsWanted = true;
					}
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return filterElements.size();
		}

		@Override
		public Object getItem(int position) {
			return filterElements.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/**
		 * Rows are recycled through the ViewHolder stored in the tag. The icon strip is emptied
		 * each time so a reused row does not keep the old icons.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.layout_select_station_item, null);
				holder = new ViewHolder(convertView);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			StationFilterAdapter.FilterElement filterElement = filterElements.get(position);
			holder.select_station_item_icons.removeAllViews();
			
			// Rows without a name show the station name plus one small line icon for each node of
			// the station, each with a 5 dp right margin. Rows with a name show only the name.
			if(TextUtils.isEmpty(filterElement.bdName))
			{
				holder.select_station_item_icons.setVisibility(View.VISIBLE);
				for (CMData.Metro.Node node : filterElement.station.getAllNodes()) {
					TCImageView tcImageView = new TCImageView(context);
					holder.select_station_item_icons.addView(tcImageView);
					// addView has already given the icon LinearLayout parameters, so this cast
					// holds.
					LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tcImageView.getLayoutParams();
					layoutParams.setMargins(0, 0, TCUtil.dp2px(context, 5.0), 0);
					metro.setLineSmallIconImageView(tcImageView, node.lineId);
				}
				holder.select_station_item_name.setText(filterElement.station.stationName);
			}else{
				holder.select_station_item_name.setText(filterElement.bdName);
				holder.select_station_item_icons.setVisibility(View.GONE);
			}
			
			// The info line shows only when there is text, such as a POI address or an exit POI
			// name.
			if(TextUtils.isEmpty(filterElement.bdInfo))
			{
				holder.select_station_item_info.setVisibility(View.GONE);
			} else{
				holder.select_station_item_info.setVisibility(View.VISIBLE);
				holder.select_station_item_info.setText(filterElement.bdInfo);
			}
			return convertView;
		}

		/**
		 * One list row. Its shapes are: station only for name matches; station plus info for exit
		 * POI matches; name, address, coordinates and nearest station for map results; and
		 * station, optional name and coordinates for history.
		 */
		public class FilterElement {
			CMData.Metro.Station station;
			String bdName;
			String bdInfo;
			double bdLatitude;
			double bdLongitude;

			public FilterElement(CMData.Metro.Station station, String bdName, String bdInfo,double bdLatitude, double bdLongitude) {
				this.station = station;
				this.bdName = bdName;
				this.bdInfo = bdInfo;
				this.bdLatitude = bdLatitude;
				this.bdLongitude = bdLongitude;
			}
		}

		/**
		 * Caches the three child views of a row and stores itself as the view's tag, which getView
		 * reads when the row is reused.
		 */
		private class ViewHolder {
			LinearLayout select_station_item_icons;
			TextView select_station_item_name;
			TextView select_station_item_info;

			public ViewHolder(View view) {
				select_station_item_icons = (LinearLayout) view.findViewById(R.id.select_station_item_icons);
				select_station_item_name = (TextView) view.findViewById(R.id.select_station_item_name);
				select_station_item_info = (TextView) view.findViewById(R.id.select_station_item_info);
				view.setTag(this);
			}
		}
	}
}
