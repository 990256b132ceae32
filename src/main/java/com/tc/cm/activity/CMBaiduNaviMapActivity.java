/*
 * Shows a route between two points on a Baidu map. The start and end coordinates arrive as intent
 * extras. Once the map reports it has loaded, a route search starts, choosing transit or walking
 * by distance. The search listener then draws the first returned route as an overlay and zooms the
 * map to fit it. The search object and the map view are released in onDestroy.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.overlayutil.TransitRouteOverlay;
import com.baidu.mapapi.overlayutil.WalkingRouteOverlay;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRoutePlanOption;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRoutePlanOption;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.R;

/**
 * 百度 原生Map Activity
 * 
 */
public class CMBaiduNaviMapActivity extends CMActivity {

	/**
	 * Keys for the intent extras read with getDoubleExtra; callers must put double values under
	 * them, or the default 0 is read instead.
	 */
	public static final String KEY_START_LATITUDE = "KEY_START_LATITUDE";
	public static final String KEY_START_LONGITUDE = "KEY_START_LONGITUDE";
	public static final String KEY_END_LATITUDE = "KEY_END_LATITUDE";
	public static final String KEY_END_LONGITUDE = "KEY_END_LONGITUDE";

	private MapView cm_baidu_navi_bmapview;
	private BaiduMap baiduMap;

	private RoutePlanSearch routePlanSearch;

	private double startLatitude, startLongitude, endLatitude, endLongitude;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_baidu_navi);
		getTCActionBar().enableImmersiveMode(false);
		// The warning does not stop setup; the map and the search are still created, so the screen
		// opens even when offline.
		if (!TCUtil.isNetAvailable(cmApplication)) {
			new AlertDialog.Builder(this).setTitle("提示").setMessage("暂无网络连接，请设置网络或稍后再访问本页面").setPositiveButton("朕知道了", null).show();
		}

		cm_baidu_navi_bmapview = (MapView) findViewById(R.id.cm_baidu_navi_bmapview);
		// Removes the map view's child at index 2 right after lookup, so the view must have at
		// least three children at this point.
		cm_baidu_navi_bmapview.removeViewAt(2);
		baiduMap = cm_baidu_navi_bmapview.getMap();

		// A missing extra yields 0, so an absent coordinate becomes 0 rather than failing.
		startLatitude = getIntent().getDoubleExtra(KEY_START_LATITUDE, 0);
		startLongitude = getIntent().getDoubleExtra(KEY_START_LONGITUDE, 0);
		endLatitude = getIntent().getDoubleExtra(KEY_END_LATITUDE, 0);
		endLongitude = getIntent().getDoubleExtra(KEY_END_LONGITUDE, 0);

		// 路线规划
		routePlanSearch = RoutePlanSearch.newInstance();
		routePlanSearch.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {

			@Override
			public void onGetWalkingRouteResult(WalkingRouteResult result) {
				// A null or failed result is ignored and leaves the map without a route; otherwise
				// only the first route line is drawn, and the overlay also becomes the map's
				// marker click listener.
				if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
					WalkingRouteOverlay overlay = new WalkingRouteOverlay(baiduMap);
					baiduMap.setOnMarkerClickListener(overlay);
					overlay.setData(result.getRouteLines().get(0));
					overlay.addToMap();
					overlay.zoomToSpan();
				}
			}

			@Override
			public void onGetTransitRouteResult(TransitRouteResult result) {
				if (result != null && result.error == SearchResult.ERRORNO.NO_ERROR) {
					TransitRouteOverlay overlay = new TransitRouteOverlay(baiduMap);
					baiduMap.setOnMarkerClickListener(overlay);
					overlay.setData(result.getRouteLines().get(0));
					overlay.addToMap();
					overlay.zoomToSpan();
				}
			}

			// Only transit and walking searches are started here, so these callbacks stay empty.
			@Override
			public void onGetMassTransitRouteResult(MassTransitRouteResult result) {
			}

			@Override
			public void onGetIndoorRouteResult(IndoorRouteResult result) {
			}

			@Override
			public void onGetDrivingRouteResult(DrivingRouteResult result) {
			}

			@Override
			public void onGetBikingRouteResult(BikingRouteResult result) {
			}
		});

		baiduMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {

			@Override
			public void onMapLoaded() {
				// Runs after the map has loaded and reads the coordinate fields set in onCreate.
				PlanNode from = PlanNode.withLocation(new LatLng(startLatitude, startLongitude));
				PlanNode to = PlanNode.withLocation(new LatLng(endLatitude, endLongitude));
				// Distances above 1000, in getDistance's units, use a bus-only transit search in
				// the current metro's city; 1000 or less uses walking. For example, 1500 gives
				// transit and 800 gives walking.
				if(TCUtil.getDistance(startLatitude, startLongitude, endLatitude, endLongitude)>1000){
					routePlanSearch.transitSearch(new TransitRoutePlanOption().from(from).to(to)
							.city(CMData.getInstance().getMetro().cityName).policy(TransitRoutePlanOption.TransitPolicy.EBUS_NO_SUBWAY));					
				}else{
					routePlanSearch.walkingSearch(new WalkingRoutePlanOption().from(from).to(to));
				}

			}
		});

	}

	@Override
	protected void onDestroy() {
		// The search is destroyed before the map view, and both before the base class's teardown.
		routePlanSearch.destroy();
		cm_baidu_navi_bmapview.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().setLeftJustBack();
	}

}
