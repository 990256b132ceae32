/*
 * Shows where a metro station's exits lead and lets the user report errors in that data. onCreate
 * reads the station from the intent and builds three views of it: an offline exit image, a Baidu
 * map centred on the station, and a list of exits with their nearby places. The action bar's right
 * button switches between the offline image and the online map. The locate button runs a single
 * location request through a LocationClient, and cancelLocate stops that request again. The report
 * and bottom views open CMStationReportActivity for the same station id. onDestroy releases the
 * bitmap, the location client and the map view.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.R;

public class CMStationExitActivity extends CMActivity implements View.OnClickListener {

	private MapView exit_bmapview;
	private BaiduMap baiduMap;
	private View exit_offline_map;
	private View exit_online_map;
	private TextView layout_station_exit_title_info;

	private CMData.Metro metro;
	private CMData.Metro.Station station;
	private View exit_locate;
	private LocationClient locationClient;
	private BDLocationListener locationListener;
	private boolean isLocating;
	private Bitmap exitBitmap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_station_exit);
		getTCActionBar().enableImmersiveMode(false);

		// This only warns the user; the page is still built without a network connection.
		if (!TCUtil.isNetAvailable(cmApplication)) {
			new AlertDialog.Builder(CMStationExitActivity.this).setTitle("提示").setMessage("暂无网络连接，请设置网络或稍后再访问本页面").setPositiveButton("朕知道了", null).show();
		}

		metro = CMData.getInstance().getMetro();
		// The station is found by the "KEY_STATION_ID" extra, with -1 as the default when the
		// extra is missing.
		station = metro.stations.get(this.getIntent().getIntExtra("KEY_STATION_ID", -1));

		View titleView = getLayoutInflater().inflate(R.layout.layout_station_exit_title, null);
		((TextView) titleView.findViewById(R.id.layout_station_exit_title_name)).setText(station.stationName);
		layout_station_exit_title_info = (TextView) titleView.findViewById(R.id.layout_station_exit_title_info);

		getTCActionBar().setMidAction(titleView);

		exit_offline_map = this.findViewById(R.id.exit_offline_map);
		exit_online_map = this.findViewById(R.id.exit_online_map);

		ImageView exitImage = (ImageView) findViewById(R.id.exit_img);
		// The exit image path is the metro root plus "/exits/<stationId>.jpg", requested at screen
		// width in both dimensions. The ImageView height is then set to the screen width, so the
		// image area is square.
		exitBitmap = TCUtil.getBitmap(metro.getMetroRoot() + "/exits/" + station.stationId + ".jpg", CMApplication.screenWidth,
				CMApplication.screenWidth);
		exitImage.getLayoutParams().height = CMApplication.screenWidth;
		exitImage.setImageBitmap(exitBitmap);

		exit_bmapview = (MapView) findViewById(R.id.exit_bmapview);
		exit_bmapview.removeViewAt(2);
		baiduMap = exit_bmapview.getMap();
		// Centring waits for the map to finish loading, then animates to the station at zoom 19.
		baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {

			@Override
			public void onMapLoaded() {
				baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(station.stationBaiduLat, station.stationBaiduLong), 19));
			}
		});

		LinearLayout infoLayout = (LinearLayout) findViewById(R.id.exit_info_layout);
		// Each exit gets a vertical block: a bold name with "出口" appended, then its place names
		// joined by "、". For example, places A and B give "A、B、", and the trailing separator is
		// removed to leave "A、B".
		for (CMData.Metro.Station.Exit exit : station.exits) {
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			TextView exitName = new TextView(this);
			exitName.getPaint().setFakeBoldText(true);
			exitName.setTextColor(Color.BLACK);
			exitName.setTextSize(16);
			exitName.setText(exit.exitName + "出口");
			layout.addView(exitName);

			TextView exitContent = new TextView(this);
			exitContent.setTextColor(Color.parseColor("#76756E"));
			exitContent.setTextSize(16);

			StringBuilder poiName = new StringBuilder();
			for (CMData.Metro.Poi poi : exit.pois) {
				poiName.append(poi.poiName + "、");
			}

			// deleteCharAt on an empty builder would throw, so an exit with no places keeps an
			// empty text.
			if (poiName.length() > 0) {
				poiName.deleteCharAt(poiName.length() - 1);
			}

			exitContent.setText(poiName.toString());
			layout.addView(exitContent);

			infoLayout.addView(layout);
			layout.setPadding(dp2px(15), dp2px(10), 0, 0);
		}

		View exitBottom = findViewById(R.id.exit_bottom);
		// The bottom bar is measured before layout so the info list can get bottom padding equal
		// to the bar's height plus 10dp.
		TCUtil.measureView(exitBottom);
		infoLayout.setPadding(0, 0, 0, exitBottom.getMeasuredHeight() + dp2px(10));
		exitBottom.setOnClickListener(this);

		View exitReport = findViewById(R.id.exit_report);
		exitReport.setOnClickListener(this);

		exit_locate = findViewById(R.id.exit_locate);
		exit_locate.setOnClickListener(this);
	}

	@Override
	protected void onDestroy() {

		if (exitBitmap != null) {
			exitBitmap.recycle();
		}
		// Any running location request is stopped before the map view is destroyed.
		cancelLocate();
		exit_bmapview.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onInitActionBar() {
		this.getTCActionBar().setLeftJustBack();
		getTCActionBar().setRightAction(R.drawable.cm_action_bar_online_map, R.color.tc_action_bar_btn_bg_red, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The visibility of the online map is the only toggle state. Each branch swaps
				// which panel is shown, sets the button icon to the other mode and updates the
				// title info text.
				if (exit_online_map.getVisibility() == View.GONE) {
					exit_offline_map.setVisibility(View.GONE);
					exit_online_map.setVisibility(View.VISIBLE);
					getTCActionBar().tc_action_bar_right_btn.setImageResource(R.drawable.cm_action_bar_offline_map);
					layout_station_exit_title_info.setText(R.string.cm_online_exit_map);
					// While the map has no projection yet, the animation is skipped and the load
					// callback set in onCreate centres the map instead.
					if (baiduMap.getProjection() != null) {
						baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(new LatLng(station.stationBaiduLat, station.stationBaiduLong), 19));
					}
				} else {
					exit_offline_map.setVisibility(View.VISIBLE);
					exit_online_map.setVisibility(View.GONE);

					getTCActionBar().tc_action_bar_right_btn.setImageResource(R.drawable.cm_action_bar_online_map);
					layout_station_exit_title_info.setText(R.string.cm_offline_exit_map);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.exit_report:
			case R.id.exit_bottom:
				startActivity(new Intent(getApplicationContext(), CMStationReportActivity.class).putExtra("KEY_STATION_ID", station.stationId));
				break;

			case R.id.exit_locate:
				Toast.makeText(getApplicationContext(), "定位中......", Toast.LENGTH_SHORT).show();
				exit_locate.setSelected(true);
				// The toast and the selected state come on every tap, but a new request starts
				// only when none is running, so repeated taps do not start parallel requests.
				if (!isLocating) {
					isLocating = true;

					if (locationClient == null) {
						locationClient = new LocationClient(this);
					}

					// The options ask for high accuracy, bd09ll coordinates (the same system as
					// stationBaiduLat/Long), a 5000 ms scan span and an address. The address
					// supplies getCity() for the wrong-city message.
					LocationClientOption option = new LocationClientOption();
					option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
					option.setCoorType("bd09ll");
					option.setScanSpan(5000);
					option.setIsNeedAddress(true);

					locationClient.setLocOption(option);
					locationClient.start();

					if (locationListener == null) {
						locationListener = new BDLocationListener() {

							@Override
							public void onReceiveLocation(BDLocation location) {
								// A latitude or longitude equal to Double.MIN_VALUE is treated as
								// no fix.
								if (location != null && location.getLatitude() != Double.MIN_VALUE && location.getLongitude() != Double.MIN_VALUE) {
									// Only a fix inside this metro's city is shown on the map: the
									// my-location layer is enabled with a fixed direction of 100
									// and the map zooms to 18. Other fixes get a toast when there
									// is no city name, or a dialog naming the city otherwise.
									if (metro.isBaiduLoactionInThisCity(location.getLatitude(), location.getLongitude())) {
										baiduMap.setMyLocationEnabled(true);
										MyLocationData locData = new MyLocationData.Builder().accuracy(location.getRadius())
												// 方向信息，顺时针0-360
												.direction(100).latitude(location.getLatitude()).longitude(location.getLongitude()).build();
										baiduMap.setMyLocationData(locData);
										baiduMap.animateMapStatus(MapStatusUpdateFactory
												.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 18));

									} else {
										if (TextUtils.isEmpty(location.getCity())) {
											Toast.makeText(cmApplication, "定位失败，请重试", Toast.LENGTH_SHORT).show();
										} else {
											new AlertDialog.Builder(CMStationExitActivity.this).setTitle("提示")
													.setMessage(getString(R.string.cm_location_wrong_warnning, location.getCity(), location.getCity()))
													.setPositiveButton(android.R.string.ok, null).show();
										}

										exit_locate.setSelected(false);
									}

									// This event fires for any non-null fix with coordinates,
									// including fixes outside the city.
									TCTrackAgent.onFlurryEvent("LocatedSuccessfully");
								} else {
									exit_locate.setSelected(false);
									Toast.makeText(getApplicationContext(), "定位失败，请重试", Toast.LENGTH_SHORT).show();
								}

								// Every callback ends the request and clears isLocating, so the
								// 5000 ms scan span never produces a second update and the next
								// tap can locate again. The button stays selected only after an
								// in-city fix.
								cancelLocate();
								isLocating = false;
							}

							@Override
							public void onConnectHotSpotMessage(String message, int status) {

							}
						};
					}

					// The old location marker is hidden until a new in-city fix re-enables the
					// layer.
					baiduMap.setMyLocationEnabled(false);
					locationClient.registerLocationListener(locationListener);
					locationClient.requestLocation();
				}

				break;

		}

	}

	/**
	 * Unregisters the shared listener and stops the client; it does nothing when no client was
	 * ever created.
	 */
	private void cancelLocate() {
		if (locationClient != null) {
			if (locationListener != null) {
				locationClient.unRegisterLocationListener(locationListener);
			}

			locationClient.stop();
		}
	}

}
