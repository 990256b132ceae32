/*
 * Shows one transit route as a timeline under a square tile map, and lets the user toggle that
 * route as a favorite. onCreate picks one of two modes from the static resultRoute. If a route was
 * already picked on the list screen, the timeline is filled at once and the map area is hidden.
 * Otherwise the map fragment computes a route and calls back onRouteComputed, which fills the
 * timeline, updates the favorite button and records history. Both modes read the route's endpoints
 * and mode from cmApplication fields, so startStation and endStation must be set before this
 * activity starts.
 */
package com.tc.cm.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.R;
import com.tc.cm.YahooTransit;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.fragment.CMTileMapFragment;
import com.tc.cm.fragment.TKYRouteTimelineFragment;
import com.tc.view.TCScrollView;
import com.tc.view.TCSelfTouchEventClass;

public class TKYRouteActivity extends CMActivity implements CMTileMapFragment.CMTileMapFragmentListener, View.OnClickListener {

	/**
	 * 在Intent中，用于判断当前线路是否来自历史的Key
	 */
	public static final String KEY_IS_COMING_FROM_HIS = "KEY_IS_COMING_FROM_HIS";
	
	/**
	 * 动态地图界面
	 */
	private CMTileMapFragment route_tilemap_fragment;
	/**
	 * 线路时间轴界面
	 */
	private TKYRouteTimelineFragment route_timeline_fragment;
	
	/**
	 * 动态地图界面的容器
	 */
	private View route_content_tilemap_container;
	
	/**
	 * 动态地图界面下面的，用于展开与收起的按钮
	 */
	private ImageView cm_route_map_extend;
	
	/**
	 * 线路已经计算完毕，直接打开当前Activity
	 */
	public static YahooTransit.SearchResult.SearchResultRoute resultRoute;
	
	/**
	 * 用于上下滑动的scrollview
	 */
	private TCScrollView route_scrollview;
	
	/**
	 * 从历史记录中跳转过来
	 */
	private boolean isFromHis;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tky_route);
		// Read before the mode branch so that onRouteComputed can skip the history insert for
		// routes reopened from history.
		isFromHis = getIntent().getBooleanExtra(KEY_IS_COMING_FROM_HIS, false);
		route_content_tilemap_container = findViewById(R.id.route_content_tilemap_container);
		// Find the fragment
		route_timeline_fragment = (TKYRouteTimelineFragment) getFragmentManager().findFragmentById(R.id.route_timeline_fragment);
		route_scrollview = (TCScrollView) findViewById(R.id.route_scrollview);
		
		route_tilemap_fragment = (CMTileMapFragment) getFragmentManager().findFragmentById(R.id.route_tilemap_fragment);
		// Forces the map into a square one screen width tall; the touch hit box and the
		// screenWidth / 2 scroll targets rely on this height, e.g. with screenWidth 1080 the map
		// is 1080px tall.
		route_tilemap_fragment.getView().getLayoutParams().height = CMApplication.screenWidth;
		// In precomputed mode the map is not used, so no map listener, extend button or scroll
		// handling is wired up, and cm_route_map_extend stays null.
		if(resultRoute != null) {
			route_timeline_fragment.refreshUI(resultRoute);
			findViewById(R.id.route_tilemap_area).setVisibility(View.GONE);
			// A non-zero id from getRouteFavoriteId for this mode, station-id and name key marks
			// the favorite button as selected.
			getTCActionBar().tc_action_bar_right_btn.setSelected(CMRightFragment.getRouteFavoriteId(getApplicationContext(), cmApplication.djisktraModeMoreEffectOrLessExchange, cmApplication.startStation.stationId, cmApplication.endStation.stationId, cmApplication.startName, cmApplication.endName) != 0);
		}
		else {
			getTCActionBar().setTitle("换乘路线");
			// In computing mode the map fragment is told to run its route search and to report to
			// this activity through onRouteComputed.
			route_tilemap_fragment.setIsDoDjisktra(true);
			route_tilemap_fragment.setCMTileMapListener(this);
			route_tilemap_fragment.checkCurrentStatus();
			
			cm_route_map_extend = (ImageView) route_content_tilemap_container.findViewById(R.id.cm_route_map_extend);
			cm_route_map_extend.setOnClickListener(this);
			
			
			route_scrollview.addTCSelfTouchEventView(route_content_tilemap_container);
			// Page-level touches are never taken; only touches on the map container can be.
			route_scrollview.setTCSelfTouchEventController(new TCSelfTouchEventClass.TCSelfTouchEventController() {
				
				@Override
				public boolean isHandleTouchEvent(MotionEvent ev) {
					return false;
				}
				
				@Override
				public boolean isHandleTouchEvent(View childView, MotionEvent ev) {
					if(childView == route_content_tilemap_container) {
						int x = childView.getLeft(), y = childView.getTop();
						int w = CMApplication.screenWidth, h = CMApplication.screenWidth;
						// The hit box is a square of side screenWidth starting at the container's
						// left and top; with left 0, top 0 and width 1080, a touch at (500, 1200)
						// falls outside and returns false.
						if(ev.getX() >= x && ev.getX() <= x + w && ev.getY() >= y && ev.getY() <= y + h) {
							return true;
						}
					}
					return false;
				}
			});
			route_scrollview.setTCScrollListener(new TCScrollView.TCScrollListener() {
				
				@Override
				public void onScrollStop() {
					// Once scrolling stops, the icon follows the position: scrollY 0 means the map
					// is fully shown, so the icon offers retracting; any other offset offers
					// extending.
					if(route_scrollview.getScrollY() == 0) {
						cm_route_map_extend.setImageResource(R.drawable.cm_route_map_retract_bg);
					} else {
						cm_route_map_extend.setImageResource(R.drawable.cm_route_map_extend_bg);
					}
				}
				
				@Override
				public void onScroll2Bottom() {
					
				}
			});
		}
	}
	
	@Override
	protected void onStationSelected() {
		// Clearing the static route keeps a later launch of this activity from reusing it.
		resultRoute = null;
		finish();
	}
	
	private void refreshUI() {
		route_timeline_fragment.refreshUI(route_tilemap_fragment.route);
		boolean isSelected = CMRightFragment.getRouteFavoriteId(getApplicationContext(), cmApplication.djisktraModeMoreEffectOrLessExchange, cmApplication.startStation.stationId, cmApplication.endStation.stationId, cmApplication.startName, cmApplication.endName) != 0;
		getTCActionBar().tc_action_bar_right_btn.setSelected(isSelected);
		// Posted so the scroll runs after the new timeline content is laid out; scrolling to half
		// the map height hides the top half of the map, e.g. 540px when screenWidth is 1080.
		route_scrollview.post(new Runnable() {
			
			@Override
			public void run() {
				route_scrollview.smoothScrollTo(0, CMApplication.screenWidth / 2);
			}
		});
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().enableImmersiveMode(false);
		getTCActionBar().tc_action_bar.setBackgroundColor(Color.WHITE);
		getTCActionBar().tc_action_bar_title.setTextColor(Color.BLACK);
		getTCActionBar().setLeftAction(R.drawable.tky_actionbar_back, -7, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// The button's selected state records whether this route is stored as a favorite, so it is
		// flipped only after the matching CMRightFragment call.
		getTCActionBar().setRightAction(R.drawable.tky_actionbar_fav_bg, -7, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(v.isSelected()) {
					CMRightFragment.setNotFav(getApplicationContext(), cmApplication.djisktraModeMoreEffectOrLessExchange, cmApplication.startStation.stationId, cmApplication.endStation.stationId, cmApplication.startName, cmApplication.endName);
					v.setSelected(false);
					Toast.makeText(cmApplication, "取消收藏", Toast.LENGTH_SHORT).show();
				}
				else {
					CMRightFragment.setRouteFav(getApplicationContext(), cmApplication.djisktraModeMoreEffectOrLessExchange, cmApplication.startStation.stationId, cmApplication.endStation.stationId, cmApplication.startLatitude, cmApplication.startLongitude, cmApplication.endLatitude, cmApplication.endLongitude, cmApplication.startName, cmApplication.endName);
					v.setSelected(true);
					Toast.makeText(cmApplication, "成功收藏", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cm_route_map_extend:
			// Toggles between showing the whole map (scrollY 0) and scrolling half of it away; the
			// icon is set at once instead of waiting for onScrollStop.
			if(route_scrollview.getScrollY() == 0) {
				route_scrollview.post(new Runnable() {
					
					@Override
					public void run() {
						route_scrollview.smoothScrollTo(0, CMApplication.screenWidth / 2);
					}
				});
				cm_route_map_extend.setImageResource(R.drawable.cm_route_map_extend_bg);
			} else {
				route_scrollview.post(new Runnable() {
					
					@Override
					public void run() {
						route_scrollview.smoothScrollTo(0, 0);
					}
				});
				cm_route_map_extend.setImageResource(R.drawable.cm_route_map_retract_bg);
			}
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// In computing mode the application's route state is cleared. In precomputed mode only the
		// static route is dropped, so the list screen underneath keeps the start and end stations
		// it still reads.
		if(resultRoute == null) {
			cmApplication.setRouteEmpty();
		} else {
			resultRoute = null;
		}
		super.onBackPressed();
	}

	@Override
	public void onStationSelect() {
		resultRoute = null;
		finish();
	}

	@Override
	public void onMapZoom(int oldZoom, int newZoom) {
	}

	@Override
	public void onRouteComputed(CMTileMapFragment.Route route) {
		// A null route means the map found no connection, so the route state is cleared, a toast
		// is shown and the screen closes.
		if(route == null) {
			cmApplication.setRouteEmpty();
			Toast.makeText(getApplicationContext(), "由于两条线路尚未连通，暂时无法给出乘坐线路...", Toast.LENGTH_SHORT).show();
			finish();
		}
		else {
			refreshUI();
			// Routes reopened from history are not inserted into history again.
			if(!isFromHis) {
				CMRightFragment.insertRouteIntoHis(getApplicationContext(), cmApplication.djisktraModeMoreEffectOrLessExchange, cmApplication.startStation.stationId, cmApplication.endStation.stationId, cmApplication.startLatitude, cmApplication.startLongitude, cmApplication.endLatitude, cmApplication.endLongitude, cmApplication.startName, cmApplication.endName);
			}
		}
	}
}
