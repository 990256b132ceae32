/*
 * Shows one computed metro trip between two stations or free-form places: a square tile map on
 * top, then a scrolling column of rows for an optional walk or bus leg, the start station, each
 * passed and transfer station, the end station and an optional final leg. Endpoints are copied
 * from the application object in onCreate, the map fragment computes the route and calls
 * onRouteComputed, and refreshUI rebuilds the header text and every row from that route. Bus legs
 * to or from distant places come from a transit search whose answer redraws the extra rows later,
 * with the start and end searches run one after the other. A bound service drives the arrival
 * notice board, and the bottom bar offers favourite, report, notice, return trip and screenshot
 * sharing.
 */
package com.tc.cm.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.route.BikingRouteResult;
import com.baidu.mapapi.search.route.DrivingRouteResult;
import com.baidu.mapapi.search.route.IndoorRouteResult;
import com.baidu.mapapi.search.route.MassTransitRouteResult;
import com.baidu.mapapi.search.route.OnGetRoutePlanResultListener;
import com.baidu.mapapi.search.route.PlanNode;
import com.baidu.mapapi.search.route.RoutePlanSearch;
import com.baidu.mapapi.search.route.TransitRouteLine;
import com.baidu.mapapi.search.route.TransitRoutePlanOption;
import com.baidu.mapapi.search.route.TransitRouteResult;
import com.baidu.mapapi.search.route.WalkingRouteResult;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tc.TCActivity;
import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMService;
import com.tc.cm.R;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.fragment.CMTileMapFragment;
import com.tc.view.TCImageView;
import com.tc.view.TCScrollView;
import com.tc.view.TCSelfTouchEventClass;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class CMRouteActivity extends CMActivity implements CMTileMapFragment.CMTileMapFragmentListener, View.OnClickListener, WbShareCallback {
	/**
	 * Preference key for whether the back-button tip of the notice board is still shown;
	 * isShowBackTip reads it and setNeverShowBackTip clears it.
	 */
	public static final String IS_SHOW_BACK_TIP = "IS_SHOW_BACK_TIP";
	/**
	 * Created on the first Sina share and kept so onNewIntent can hand the share result back to
	 * it; it stays null until then.
	 */
	private WbShareHandler wbShareHandler;

	/**
	 * Current banner view; getBanner destroys and replaces it, and onDestroy releases it.
	 */
	UnifiedBannerView bv;
	FrameLayout bannerContainer;
	String posId;

	private LinearLayout route_content;
	private View route_content_tilemap_container;
	private CMTileMapFragment route_tilemap_fragment;
	private ImageView cm_route_map_extend;

	private ImageView route_title_more_effect;
	private ImageView route_title_less_exchange;

	private TextView route_info0;
	private TextView route_info1;
	private TextView route_earlest_time;
	private TextView route_latest_time;
	private TextView route_taxi_info;
	private TextView route_start_name;
	private TextView route_end_name;

	private View activity_route_actionbar;
	private View activity_route_notice_board;
	private TextView activity_route_notice_board_txt0;
	private TextView activity_route_notice_board_txt1;
	private TextView activity_route_notice_board_txt2;
	private View activity_route_bottom_normal;
	private View activity_route_bottom_notice;

	private View activity_route_fav;

	private TCScrollView route_scrollview;
	private RouteAdapter routeAdapter;

	/**
	 * Set from the KEY_IS_COMING_FROM_HIS extra; when true, onRouteComputed never writes the route
	 * into history.
	 */
	private boolean isFromHis;
	/**
	 * Whether this trip is already in history for the more-effect mode and for the less-exchange
	 * mode; the return trip clears both so the reversed trip is recorded too.
	 */
	private boolean effectAddedInHis;
	private boolean exchangeAddedInHis;
	/**
	 * True while a start-side transit search is outstanding, false for an end-side one; the shared
	 * result listener uses it to route the answer and to chain the end search after the start one.
	 */
	private boolean isMKTransitRoutePlanForStartOrEnd;

	private CMData.Metro metro;

	/**
	 * Share text rebuilt by each refreshUI call: the route summary followed by the download line
	 * and the share link.
	 */
	private StringBuilder shareContent;
	/**
	 * File path the share screenshot is written to, fetched again at the end of each refreshUI
	 * call.
	 */
	private String sharePic;
	/**
	 * Both dialogs are built on first use and reused afterwards.
	 */
	private Dialog moreDialog;
	private Dialog recommendDialog;

	/**
	 * Trip endpoints. A non-empty startName or endName adds an extra leg row on that side, built
	 * from that side's coordinates.
	 */
	private CMData.Metro.Station startStation;
	private CMData.Metro.Station endStation;
	private String startName;
	private String endName;
	private double startLatitude, startLongitude;
	private double endLatitude, endLongitude;

	private RoutePlanSearch routePlanSearch;
	/**
	 * Row views of the extra first and last legs, kept so a late transit answer can redraw them
	 * through their ViewHolder tags.
	 */
	private View startExtraView;
	private View endExtraView;
	/**
	 * Transit step from the latest bus search for each side; null makes that row show the walking
	 * distance instead.
	 */
	private TransitRouteLine.TransitStep startTransitStep;
	private TransitRouteLine.TransitStep endTransitStep;

	/**
	 * Row click handlers shared by all rows: one opens the station whose id is the row tag, the
	 * other opens navigation for tag 0 (start leg) or tag 1 (end leg).
	 */
	private View.OnClickListener gotoStationOnClickListener;
	private View.OnClickListener gotoRouteNaviOnClickListener;

	private CMService cmService;

	/**
	 * Intent extra key marking that the page was opened from the history list.
	 */
	public static final String KEY_IS_COMING_FROM_HIS = "KEY_IS_COMING_FROM_HIS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Metro data used for station lookup, fares, taxi info and line icons.
		metro = CMData.getInstance().getMetro();

		// Nothing of this trip has been stored in history yet.
		effectAddedInHis = false;
		exchangeAddedInHis = false;

		// The search object lives as long as the activity and is released in onDestroy; its
		// listener is installed before any search can start.
		routePlanSearch = RoutePlanSearch.newInstance();
		routePlanSearch.setOnGetRoutePlanResultListener(new OnGetRoutePlanResultListener() {
			@Override
			public void onGetWalkingRouteResult(WalkingRouteResult arg0) {
			}

			@Override
			public void onGetTransitRouteResult(TransitRouteResult arg0) {
				// One listener serves both the start-side and the end-side bus search.
				// isMKTransitRoutePlanForStartOrEnd tells which request this answer belongs to, so
				// only one of the two searches may be in flight at a time. After an answer with an
				// error the row keeps its walking layout.
				if (arg0 != null && arg0.error == SearchResult.ERRORNO.NO_ERROR) {
					if (isMKTransitRoutePlanForStartOrEnd) {
						// Keeps step 1 of the first plan returned; showExtraStart reads its
						// vehicle title, exit title and stop count.
						startTransitStep = arg0.getRouteLines().get(0).getAllStep().get(1);
						if (startExtraView != null) {
							routeAdapter.showExtraStart((RouteAdapter.ViewHolder) startExtraView.getTag());
						}

						// end extra
						isMKTransitRoutePlanForStartOrEnd = false;
						if (!TextUtils.isEmpty(endName)) {
							getExtraEndRoute();
						}
					} else {
						// End-side answer; the end search never chains another one, so nothing
						// follows here.
						endTransitStep = arg0.getRouteLines().get(0).getAllStep().get(1);
						if (endExtraView != null) {
							routeAdapter.showExtraEnd((RouteAdapter.ViewHolder) endExtraView.getTag());
						}
					}
				} else if (isMKTransitRoutePlanForStartOrEnd) {
					// A failed start search still has to clear the flag and hand over to the end
					// search, or the end row would never get its bus leg.
					isMKTransitRoutePlanForStartOrEnd = false;
					if (!TextUtils.isEmpty(endName)) {
						getExtraEndRoute();
					}
				}
			}

			@Override
			public void onGetMassTransitRouteResult(MassTransitRouteResult arg0) {
			}

			@Override
			public void onGetDrivingRouteResult(DrivingRouteResult arg0) {
			}

			@Override
			public void onGetIndoorRouteResult(IndoorRouteResult arg0) {
			}

			@Override
			public void onGetBikingRouteResult(BikingRouteResult arg0) {
			}
		});

		setContentView(R.layout.activity_route);

		//屏蔽自动的沉浸式效果
		getTCActionBar().enableImmersiveMode(false);

		// Endpoints are copied into fields so the return trip can swap them here and then write
		// them back to the application object.
		startStation = cmApplication.startStation;
		endStation = cmApplication.endStation;
		startName = cmApplication.startName;
		endName = cmApplication.endName;
		startLatitude = cmApplication.startLatitude;
		startLongitude = cmApplication.startLongitude;
		endLatitude = cmApplication.endLatitude;
		endLongitude = cmApplication.endLongitude;

		// The title holds the two route-mode toggles; refreshUI marks one of them selected from
		// the shared mode flag.
		View midView = getLayoutInflater().inflate(R.layout.layout_route_activity_title, null);
		route_title_less_exchange = (ImageView) midView.findViewById(R.id.route_title_less_exchange);
		route_title_less_exchange.setOnClickListener(this);
		route_title_more_effect = (ImageView) midView.findViewById(R.id.route_title_more_effect);
		route_title_more_effect.setOnClickListener(this);
		getTCActionBar().setMidAction(midView);

		activity_route_actionbar = findViewById(R.id.activity_route_actionbar);
		activity_route_notice_board = findViewById(R.id.activity_route_notice_board);
		activity_route_notice_board_txt0 = (TextView) findViewById(R.id.layout_cell_notice_txt0);
		activity_route_notice_board_txt1 = (TextView) findViewById(R.id.layout_cell_notice_txt1);
		activity_route_notice_board_txt2 = (TextView) findViewById(R.id.layout_cell_notice_txt2);
		activity_route_bottom_normal = findViewById(R.id.activity_route_bottom_normal);
		activity_route_bottom_notice = findViewById(R.id.activity_route_bottom_notice);

		route_content = (LinearLayout) findViewById(R.id.route_content);
		route_content_tilemap_container = findViewById(R.id.route_content_tilemap_container);
		route_tilemap_fragment = (CMTileMapFragment) getFragmentManager().findFragmentById(R.id.route_tilemap_fragment);
		route_tilemap_fragment.setIsDoDjisktra(true);
		// The map is made a square as wide as the screen; updateNoticeUI later switches it between
		// this height and three quarters of it.
		route_tilemap_fragment.getView().getLayoutParams().height = CMApplication.screenWidth;
		route_tilemap_fragment.setCMTileMapListener(this);

		isFromHis = getIntent().getBooleanExtra(KEY_IS_COMING_FROM_HIS, false);

		cm_route_map_extend = route_content_tilemap_container.findViewById(R.id.cm_route_map_extend);
		cm_route_map_extend.setOnClickListener(this);
		route_info0 = route_content_tilemap_container.findViewById(R.id.route_info0);
		route_info1 = route_content_tilemap_container.findViewById(R.id.route_info1);
		route_earlest_time = route_content_tilemap_container.findViewById(R.id.route_earlest_time);
		route_latest_time = route_content_tilemap_container.findViewById(R.id.route_latest_time);
		route_taxi_info = route_content_tilemap_container.findViewById(R.id.route_taxi_info);
		route_start_name = route_content_tilemap_container.findViewById(R.id.route_start_name);
		route_end_name = route_content_tilemap_container.findViewById(R.id.route_end_name);
		route_scrollview = findViewById(R.id.route_scrollview);

		// The adapter is used only as a row factory by refreshUI; it is never attached to a list
		// view.
		routeAdapter = new RouteAdapter();

		// Registers the map container with the scroll view's self-touch handling, which the
		// controller below decides case by case.
		route_scrollview.addTCSelfTouchEventView(route_content_tilemap_container);
		route_scrollview.setTCSelfTouchEventController(new TCSelfTouchEventClass.TCSelfTouchEventController() {

			@Override
			public boolean isHandleTouchEvent(MotionEvent event) {
				// Touches not tied to a registered child are never claimed.
				return false;
			}

			@Override
			public boolean isHandleTouchEvent(View childView, MotionEvent event) {
				if (childView == route_content_tilemap_container) {
					int left = childView.getLeft();
					// The container top is made relative to the visible page by subtracting the
					// scroll offset: on a 1080-wide screen with the page scrolled 540 and the
					// container at top 0, the map spans y from -540 to 540, so only its visible
					// lower half takes touches.
					int top = childView.getTop() - route_scrollview.getScrollY();
					int width = CMApplication.screenWidth;
					int height = CMApplication.screenWidth;

					// The map area is treated as a screenWidth square from the container's
					// top-left corner as scrolled. Touches inside it go to the map and do not scroll the page.
					if (event.getX() >= left && event.getX() <= left + width && event.getY() >= top && event.getY() <= top + height) {
						return true;
					}
				}
				return false;
			}
		});
		route_scrollview.setTCScrollListener(new TCScrollView.TCScrollListener() {
			@Override
			public void onScroll2Bottom() {

			}

			@Override
			public void onScrollStop() {
				// Shows the retract image when the whole map is visible at scroll 0 and the extend
				// image otherwise, matching what a tap on the button will do.
				if (route_scrollview.getScrollY() == 0) {
					cm_route_map_extend.setImageResource(R.drawable.cm_route_map_retract_bg);
				} else {
					cm_route_map_extend.setImageResource(R.drawable.cm_route_map_extend_bg);
				}
			}
		});

		TCTrackAgent.onFlurryEvent("SearchResultSlide");

		gotoStationOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Object obj = v.getTag();
				if (obj != null) {
					// The route is cleared in the application object while the station page is
					// open; onResume writes it back when this page returns.
					cmApplication.setRouteEmpty();
					int stationId = ((Integer) obj).intValue();
					startActivity(new Intent(CMRouteActivity.this, CMStationActivity.class)
							.putExtra("KEY_STATION_ID", stationId));
					TCTrackAgent.onFlurryEvent("SearchResultTransferStation");
					TCTrackAgent.onFlurryEvent("StationDetailPage", "source", "RouteTimelineDetailPage");
				}
			}
		};

		gotoRouteNaviOnClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tag 0 navigates from the start place to the start station, tag 1 from the end
				// station to the end place, matching the tags set by showExtraStart and
				// showExtraEnd.
				if (((Integer) v.getTag()).intValue() == 0) {//start -> baiduRoute
					startActivity(new Intent(CMRouteActivity.this.getApplicationContext(), CMBaiduNaviMapActivity.class).putExtra("KEY_START_LATITUDE", cmApplication.startLatitude)
							.putExtra("KEY_START_LONGITUDE", cmApplication.startLongitude)
							.putExtra("KEY_END_LATITUDE", startStation.stationBaiduLat).putExtra("KEY_END_LONGITUDE", startStation.stationBaiduLong));
				} else if (((Integer) v.getTag()).intValue() == 1) {//end -> baiduRoute
					startActivity(new Intent(CMRouteActivity.this.getApplicationContext(), CMBaiduNaviMapActivity.class).putExtra("KEY_START_LATITUDE", endStation.stationBaiduLat)
							.putExtra("KEY_START_LONGITUDE", endStation.stationBaiduLong).putExtra("KEY_END_LATITUDE", endLatitude)
							.putExtra("KEY_END_LONGITUDE", endLongitude));
				}
			}
		};

		activity_route_fav = findViewById(R.id.activity_route_fav);
		findViewById(R.id.activity_route_fav_area).setOnClickListener(CMRouteActivity.this);
		findViewById(R.id.activity_route_report).setOnClickListener(this);
		findViewById(R.id.activity_route_notice).setOnClickListener(this);
		findViewById(R.id.activity_route_more).setOnClickListener(this);
		findViewById(R.id.activity_route_notice_back).setOnClickListener(this);
		findViewById(R.id.activity_route_notice_finish).setOnClickListener(this);

		// Binding uses the application context, and onDestroy unbinds with that same context.
		getApplicationContext().bindService(new Intent(this, CMService.class), tcServiceConnection, Context.BIND_AUTO_CREATE);
		TCTrackAgent.onFlurryEvent("SearchResultPage");
		TCTrackAgent.onGoogleAgentScreen("线路结果屏幕");

		bannerContainer = (FrameLayout)this.findViewById(R.id.activity_route_ad_container);
		// The banner is created and loaded only when the base class enables ads.
		if (GDT_ENABLE) {
			this.getBanner().loadAD();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The Sina share result arrives as a new intent; the handler reads it and calls back
		// onWbShareSuccess, onWbShareCancel or onWbShareFail.
		if (wbShareHandler != null) {
			wbShareHandler.doResultIntent(intent, this);
		}
	}

	private UnifiedBannerView getBanner() {
		// Any previous banner is removed from the container and destroyed before a new one is
		// made, so only one exists at a time.
		if (this.bv != null) {
			bannerContainer.removeView(this.bv);
			this.bv.destroy();
		}
		posId = "YOUR_GDT_POS_ID";
		this.bv = new UnifiedBannerView(this, "YOUR_GDT_APP_ID", posId, new UnifiedBannerADListener() {

			@Override
			public void onNoAD(AdError arg0) {
				Log.i("AD_CHINAMETRO", "onNoAD, error code: " + arg0.getErrorCode() + ", error msg: " + arg0.getErrorMsg());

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
		this.bv.setRefresh(30);
		bannerContainer.addView(this.bv, getUnifiedBannerLayoutParams());
		return this.bv;
	}

	private FrameLayout.LayoutParams getUnifiedBannerLayoutParams() {
		Point screenSize = new Point();
		getWindowManager().getDefaultDisplay().getSize(screenSize);
		// Full screen width at a 6.4 to 1 aspect: a 1080-pixel-wide screen gives a 1080 by 169
		// banner (1080 / 6.4 = 168.75, rounded).
		return new FrameLayout.LayoutParams(screenSize.x, Math.round(screenSize.x / 6.4f));
	}

	/**
	 * Takes the service once bound, subscribes to its notice events and then asks the map fragment
	 * to check its status; cmService is assigned before that call.
	 */
	private TCServiceConnection tcServiceConnection = new TCServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName arg0) {

		}

		@Override
		public void onServiceConnected(ComponentName arg0, TCService.TCServiceBinder tcServiceBinder) {
			cmService = (CMService) tcServiceBinder.getTCService();
			cmService.addCMCellNoticeListener(cellNoticeListener);
			route_tilemap_fragment.checkCurrentStatus();
		}
	};

	/**
	 * All three arrival events refresh the notice area the same way, from the message the service
	 * passes.
	 */
	private CMService.CMCellNoticeListener cellNoticeListener = new CMService.CMCellNoticeListener() {
		@Override
		public void onOvergoStation(int arriveStationId, String msg) {
			updateNoticeUI(msg);
		}

		@Override
		public void onNormalStationArraving(int arriveStationId, int arriveStationStatus, String msg) {
			updateNoticeUI(msg);
		}

		@Override
		public void onExchangeOrDestinationArraving(int arriveStationId, String msg) {
			updateNoticeUI(msg);
		}
	};

	/**
	 * Shows the notice board in place of the action bar only when the service's auto-notice route
	 * equals the route on the map; every other state restores the normal bar and bottom buttons.
	 */
	private void updateNoticeUI(String msg) {
		if (cmService != null && cmService.autoNoticeRoute != null && cmService.autoNoticeRoute.equals(route_tilemap_fragment.route)) {
			activity_route_actionbar.setVisibility(View.GONE);
			activity_route_notice_board.setVisibility(View.VISIBLE);
			activity_route_notice_board.setBackgroundColor(cmService.noticeBgColor);
			// The message is split on newlines into three HTML lines, one per board text view.
			String[] msgs = msg.split("\n");
			activity_route_notice_board_txt0.setText(Html.fromHtml(msgs[0]));
			activity_route_notice_board_txt1.setText(Html.fromHtml(msgs[1]));
			activity_route_notice_board_txt2.setText(Html.fromHtml(msgs[2]));
			activity_route_bottom_normal.setVisibility(View.GONE);
			activity_route_bottom_notice.setVisibility(View.VISIBLE);

			// In notice mode the map shrinks to three quarters of the screen width (1080 gives
			// 810); layout is requested only when the height actually changes, and the else branch
			// restores the full square the same way.
			if (route_tilemap_fragment.getView().getLayoutParams().height != CMApplication.screenWidth * 3 / 4) {
				route_tilemap_fragment.getView().getLayoutParams().height = CMApplication.screenWidth * 3 / 4;
				route_tilemap_fragment.getView().requestLayout();
			}
		} else {
			activity_route_actionbar.setVisibility(View.VISIBLE);
			activity_route_notice_board.setVisibility(View.GONE);
			activity_route_bottom_normal.setVisibility(View.VISIBLE);
			activity_route_bottom_notice.setVisibility(View.GONE);

			if (route_tilemap_fragment.getView().getLayoutParams().height != CMApplication.screenWidth) {
				route_tilemap_fragment.getView().getLayoutParams().height = CMApplication.screenWidth;
				route_tilemap_fragment.getView().requestLayout();
			}
		}
	}

	@Override
	public void onMapZoom(int action, int currentLevel) {

	}

	@Override
	public void onStationSelect() {

	}

	/**
	 * Closes this page when the base class reports a station selection.
	 */
	@Override
	protected void onStationSelected() {
		finish();
	}

	@Override
	protected void onDestroy() {
		// Unsubscribes from the service before unbinding, then releases the route search and the
		// banner.
		if (cmService != null) {
			cmService.removeCMCellNoticeListener(cellNoticeListener);
		}
		getApplicationContext().unbindService(tcServiceConnection);
		routePlanSearch.destroy();
		if (bv != null) {
			bv.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		// Refreshes the notice board in case the notice state changed while the page was hidden.
		if (cmService != null) {
			updateNoticeUI(cmService.noticeMsg);
		}

		// Writes this page's trip and current mode back into the application object, which the
		// station link and the back paths clear.
		cmApplication.setRoute(startStation, startName, startLatitude, startLongitude, endStation, endName, endLatitude, endLongitude, cmApplication.djisktraModeMoreEffectOrLessExchange);
		super.onResume();
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().setLeftJustBack();
	}

	/**
	 * Rebuilds everything from the route the map fragment currently holds: mode toggles, endpoint
	 * names, first and last times, taxi line, fare and summary lines, share text, favourite state
	 * and all rows. Called from onRouteComputed for each new route, so the rows always follow the
	 * fragment's latest route.
	 */
	private void refreshUI() {
		if (cmApplication.djisktraModeMoreEffectOrLessExchange) {
			route_title_more_effect.setSelected(true);
			route_title_less_exchange.setSelected(false);
		} else {
			route_title_more_effect.setSelected(false);
			route_title_less_exchange.setSelected(true);
		}

		// A free-form name takes priority over the station name in the header, on both sides.
		if (!TextUtils.isEmpty(startName)) {
			route_start_name.setText(startName);
		} else {
			route_start_name.setText(startStation.stationName);
		}

		if (!TextUtils.isEmpty(endName)) {
			route_end_name.setText(endName);
		} else {
			route_end_name.setText(endStation.stationName);
		}

		route_earlest_time.setText(route_tilemap_fragment.route.firstTime);
		route_latest_time.setText(route_tilemap_fragment.route.lastTime);
		Spanned taxiInfo = metro.getTaxiInfo(startStation.stationId, endStation.stationId);
		if (taxiInfo == null) {
			route_taxi_info.setVisibility(View.GONE);
		} else {
			route_taxi_info.setText(taxiInfo);
			route_taxi_info.setVisibility(View.VISIBLE);
		}

		shareContent = new StringBuilder();
		// Fare lookup has three cases: null shows no fare, one value gives a single fare, and two
		// or more show rates[0] with a card fare rates[1] on their own line. stationCount - 1 is
		// the number of stops ridden, so a 5-station route reports 4.
		float[] rates = metro.getRates(startStation.stationId, endStation.stationId);
		if (rates == null) {
			route_info0.setVisibility(View.GONE);
			route_info1.setText(Html.fromHtml(getString(R.string.cm_route_info_format1_0, route_tilemap_fragment.route.during, "暂无票价", "",
					route_tilemap_fragment.route.routeExchages.size(), route_tilemap_fragment.route.stationCount - 1)));
			shareContent.append(getString(R.string.cm_route_share_format, startStation.stationName, endStation.stationName,
					(route_tilemap_fragment.route.stationCount - 1), route_tilemap_fragment.route.routeExchages.size(), route_tilemap_fragment.route.during, "暂无票价"));
		} else if (rates.length == 1) {
			route_info0.setVisibility(View.GONE);
			route_info1.setText(Html.fromHtml(getString(R.string.cm_route_info_format1_0, route_tilemap_fragment.route.during, TCUtil.getDecimal(rates[0]), metro.currency,
					route_tilemap_fragment.route.routeExchages.size(), route_tilemap_fragment.route.stationCount - 1)));
			shareContent.append(getString(R.string.cm_route_share_format, startStation.stationName, endStation.stationName,
					route_tilemap_fragment.route.stationCount - 1, route_tilemap_fragment.route.routeExchages.size(), route_tilemap_fragment.route.during,
					TCUtil.getDecimal(rates[0]) + metro.currency));
		} else {
			route_info0.setText(Html.fromHtml(getString(R.string.cm_route_info_format0, TCUtil.getDecimal(rates[0]), metro.currency, metro.cardName, TCUtil.getDecimal(rates[1]),
					metro.currency)));
			route_info0.setVisibility(View.VISIBLE);
			route_info1.setText(Html.fromHtml(getString(R.string.cm_route_info_format1_1, route_tilemap_fragment.route.during, route_tilemap_fragment.route.routeExchages.size(),
					route_tilemap_fragment.route.stationCount - 1)));
			shareContent.append(getString(R.string.cm_route_share_format, startStation.stationName, endStation.stationName, (route_tilemap_fragment.route.stationCount - 1),
					route_tilemap_fragment.route.routeExchages.size(), route_tilemap_fragment.route.during, route_info0.getText()));
		}

		shareContent.append(CMApplication.cm_share_download + getString(R.string.cm_share_url));

		// A favourite id of 0 means this trip in this mode is not a favourite.
		activity_route_fav.setSelected(CMRightFragment.getRouteFavoriteId(getApplicationContext(), cmApplication.djisktraModeMoreEffectOrLessExchange, startStation.stationId,
				endStation.stationId, startName, endName) == 0 ? false : true);

		// Both bus legs and the search flag are reset before rebuilding so no answer from a
		// previous route is shown.
		isMKTransitRoutePlanForStartOrEnd = false;
		startTransitStep = null;
		endTransitStep = null;

		// Rows are added straight to the layout in position order after the map container; the
		// divider flag in the adapter depends on this order.
		route_content.removeAllViews();
		route_content.addView(route_content_tilemap_container);
		for (int i = 0; i < routeAdapter.getCount(); i++) {
			// With a start name, row 0 is the extra start leg and starts the start-side bus
			// search; with an end name, the last row is the extra end leg. The end search starts
			// here only if no start search is in flight, otherwise the start answer chains it.
			if (i == 0 && !TextUtils.isEmpty(startName)) {
				startExtraView = routeAdapter.getView(i, null, null);
				route_content.addView(startExtraView);
				getExtraStartRoute();
			} else if (i == routeAdapter.getCount() - 1 && !TextUtils.isEmpty(endName)) {
				endExtraView = routeAdapter.getView(i, null, null);
				route_content.addView(endExtraView);
				if (!isMKTransitRoutePlanForStartOrEnd) {
					getExtraEndRoute();
				}
			} else {
				route_content.addView(routeAdapter.getView(i, null, null));
			}
		}

		// Bottom padding of the bottom bar's height plus 10dp lets the last row scroll clear of
		// the bar.
		route_content.setPadding(0, 0, 0, activity_route_bottom_normal.getHeight() + dp2px(10));

		// Posted so the scroll runs after the new rows are laid out; it scrolls half the map out
		// of view, 540 on a 1080-wide screen.
		route_scrollview.post(new Runnable() {
			@Override
			public void run() {
				route_scrollview.smoothScrollTo(0, CMApplication.screenWidth / 2);
			}
		});

		if (cmService != null) {
			updateNoticeUI(cmService.noticeMsg);
		}

		sharePic = cmApplication.getAppCachePicByTime();
	}

	/**
	 * Starts a bus-only transit search from the start place to the start station when they are
	 * more than 1000 apart as TCUtil.getDistance measures; closer places keep the walking row and
	 * leave the flag as it was.
	 */
	private void getExtraStartRoute() {
		double distance = TCUtil.getDistance(startLatitude, startLongitude, startStation.stationBaiduLat, startStation.stationBaiduLong);
		startTransitStep = null;
		if (distance > 1000) {
			isMKTransitRoutePlanForStartOrEnd = true;
			routePlanSearch.transitSearch(new TransitRoutePlanOption().from(PlanNode.withLocation(new LatLng(startLatitude, startLongitude)))
					.to(PlanNode.withLocation(new LatLng(startStation.stationBaiduLat, startStation.stationBaiduLong))).city(CMData.getInstance().getMetro().cityName)
					.policy(TransitRoutePlanOption.TransitPolicy.EBUS_NO_SUBWAY));
		}
	}

	/**
	 * Same check for the end side, searching from the end station to the end place; it marks the
	 * pending search as end-side before sending it.
	 */
	private void getExtraEndRoute() {
		double distance = TCUtil.getDistance(endLatitude, endLongitude, endStation.stationBaiduLat, endStation.stationBaiduLong);
		endTransitStep = null;
		if (distance > 1000) {
			isMKTransitRoutePlanForStartOrEnd = false;
			routePlanSearch.transitSearch(new TransitRoutePlanOption().from(PlanNode.withLocation(new LatLng(endStation.stationBaiduLat, endStation.stationBaiduLong)))
					.to(PlanNode.withLocation(new LatLng(endLatitude, endLongitude))).city(CMData.getInstance().getMetro().cityName)
					.policy(TransitRoutePlanOption.TransitPolicy.EBUS_NO_SUBWAY));
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {
			case R.id.cm_route_map_extend:
				// At the top the tap scrolls the map half away; anywhere else it scrolls back to
				// show the whole map. The icon is swapped at once rather than waiting for
				// onScrollStop.
				if (route_scrollview.getScrollY() == 0) {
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
			case R.id.route_title_less_exchange:
				// Only a change of mode acts: the shared flag is flipped and the route is cleared
				// and recomputed, which ends in onRouteComputed and refreshUI.
				if (!route_title_less_exchange.isSelected()) {
					route_title_less_exchange.setSelected(true);
					route_title_more_effect.setSelected(false);
					cmApplication.djisktraModeMoreEffectOrLessExchange = false;
					route_tilemap_fragment.clearRoute();
					route_tilemap_fragment.checkCurrentStatus();
				}
				break;
			case R.id.route_title_more_effect:
				if (!route_title_more_effect.isSelected()) {
					route_title_more_effect.setSelected(true);
					route_title_less_exchange.setSelected(false);
					cmApplication.djisktraModeMoreEffectOrLessExchange = true;
					route_tilemap_fragment.clearRoute();
					route_tilemap_fragment.checkCurrentStatus();
				}
				break;
			case R.id.activity_route_fav_area:
				// Favourite state is keyed by mode, both station ids and both names, so the same
				// stations with other free places or in another mode are separate entries.
				if (activity_route_fav.isSelected()) {
					CMRightFragment.setNotFav(getApplicationContext(), cmApplication.djisktraModeMoreEffectOrLessExchange, startStation.stationId, endStation.stationId, startName, endName);
					activity_route_fav.setSelected(false);
					Toast.makeText(cmApplication, "取消收藏", Toast.LENGTH_SHORT).show();
				} else {
					CMRightFragment.setRouteFav(getApplicationContext(), cmApplication.djisktraModeMoreEffectOrLessExchange, startStation.stationId, endStation.stationId,
							startLatitude, startLongitude, endLatitude, endLongitude, startName, endName);
					activity_route_fav.setSelected(true);
					Toast.makeText(cmApplication, "成功收藏", Toast.LENGTH_SHORT).show();
					TCTrackAgent.onFlurryEvent("SearchResultBookmark");
				}
				break;
			case R.id.activity_route_report:
				// The report page gets the endpoint names as shown: the free-form name when set
				// and the station name otherwise.
				startActivity(new Intent(CMRouteActivity.this, CMRouteReportActivity.class).putExtra("KEY_START_STATION_NAME",
						TextUtils.isEmpty(startName) ? startStation.stationName : startName).putExtra("KEY_END_STATION_NAME",
						TextUtils.isEmpty(endName) ? endStation.stationName : endName));
				break;
			case R.id.activity_route_notice:
				// An existing auto-notice route must be replaced through a confirm dialog; with
				// none, the warning dialog is shown only in cities that support either cell
				// notice, and other cities get an information dialog instead.
				if (cmService.autoNoticeRoute != null) {
					getAlertDialogBuilder(false, null, true, Html.fromHtml(getString(R.string.cm_notice_replace_warnning, metro.stations.get(cmService.getAutoNoticeEndNode().stationId).stationName)))
							.setNegativeButton(android.R.string.cancel, null).setPositiveButton("替换", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									showWarnningDialog();
								}
							}).show();
				} else {
					if ((CMData.getInstance().getMetro().isCMCellNoticeSupport == true) ||
							(CMData.getInstance().getMetro().isUCCellNoticeSupport == true)) {
						showWarnningDialog();
					} else {
						getAlertDialogBuilder(true, Html.fromHtml("目前此功能只开放北京地铁测试使用，其他城市将在近期陆续上线"), true,
								Html.fromHtml("路线和提醒指示可能不准确，不完整，不能保证所有数据的准确性，请务必谨慎使用")).setPositiveButton("未开通城市含泪飘过", null).show();
					}
				}
				// Tracking is sent whichever dialog was shown.
				Map<String, String> map = new HashMap<String, String>();
				map.put("start", startStation.stationName);
				map.put("end", endStation.stationName);
				TCTrackAgent.onFlurryEvent("SearchResultPageAlarm", map);
				TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "到站提醒");
				break;
			case R.id.activity_route_more:
				showMoreDialog();
				break;
			case R.id.activity_route_notice_back:
				// Each exit path clears the route and calls the superclass back handler directly,
				// skipping this class's onBackPressed, which would lead back here while the board
				// is visible.
				if (isShowBackTip()) {
					// The negative button also stores that the tip is never shown again.
					new AlertDialog.Builder(this).setMessage("地铁通将在后台继续为您提醒").setNegativeButton("不再提示", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							setNeverShowBackTip();
							cmApplication.setRouteEmpty();
							CMRouteActivity.super.onBackPressed();
						}
					}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface arg0, int arg1) {
							cmApplication.setRouteEmpty();
							CMRouteActivity.super.onBackPressed();
						}
					}).show();
				} else {
					cmApplication.setRouteEmpty();
					CMRouteActivity.super.onBackPressed();
				}
				break;
			case R.id.activity_route_notice_finish:
				new AlertDialog.Builder(this).setTitle("现在结束提醒？").setNegativeButton(android.R.string.cancel, null).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						// After cancelling, the board is redrawn from the service's current
						// message and route.
						cmService.cancelAutoNotice();
						updateNoticeUI(cmService.noticeMsg);
					}
				}).show();
				break;
		}
	}

	/**
	 * While the notice board is up, back behaves like its back button; otherwise the route is
	 * cleared before leaving.
	 */
	@Override
	public void onBackPressed() {
		if (activity_route_notice_board.getVisibility() == View.VISIBLE) {
			onClick(findViewById(R.id.activity_route_notice_back));
		} else {
			cmApplication.setRouteEmpty();
			super.onBackPressed();
		}
	}

	/**
	 * When a bind page returns OK for one of the two share request codes, the share it interrupted
	 * is carried out; Sina first reloads its token.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if ((requestCode == CALL_BIND_SINA || requestCode == CALL_BIND_TENCENT) && resultCode == Activity.RESULT_OK) {
			if (requestCode == CALL_BIND_SINA) {
				cmApplication.getTCSinaWeibo().reloadToken(this);
			}
			doWeiboShare(requestCode);
		}
	}

	/**
	 * Confirming hands the whole trip, the current mode and the computed route to the service for
	 * automatic arrival notices, then switches this page into notice mode.
	 */
	private void showWarnningDialog() {
		getAlertDialogBuilder(true, null, true, Html.fromHtml("路线和提醒指示可能不准确，不完整，不能保证所有数据的准确性，请务必谨慎使用"))
				.setNegativeButton(android.R.string.cancel, null).setPositiveButton("接受", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						cmService.setAutoNoticeRoute(startStation, endStation, startName, endName, startLatitude, startLongitude, endLatitude, endLongitude,
								cmApplication.djisktraModeMoreEffectOrLessExchange, route_tilemap_fragment.route);
						updateNoticeUI(cmService.noticeMsg);

						TCTrackAgent.onFlurryEvent("AlarmSetSuecessfully");
						TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "提醒设置成功");
					}
				}).show();
	}

	/**
	 * Defaults to true, so the tip is shown until setNeverShowBackTip stores false.
	 */
	private boolean isShowBackTip() {
		return getSharedPreferences("CMBJ_SHARE_PREFERENCE", MODE_PRIVATE).getBoolean(IS_SHOW_BACK_TIP, true);
	}

	private void setNeverShowBackTip() {
		SharedPreferences sharedPref = getSharedPreferences("CMBJ_SHARE_PREFERENCE", MODE_PRIVATE);
		// commit writes synchronously, before the activity goes back.
		sharedPref.edit().putBoolean(IS_SHOW_BACK_TIP, false).commit();
	}

	/**
	 * Writes a screenshot of the whole row column, with an asset image joined on by
	 * TCUtil.add2Bitmap, as PNG to sharePic. Returns true once written and false when no
	 * screenshot was taken or the file cannot be opened; a missing asset only drops the joined
	 * image. The bitmap is recycled, so callers share the file path.
	 */
	private boolean getShareBitmap() {
		Bitmap bitmap = TCUtil.takeViewShot(route_content);
		if (bitmap != null) {
			FileOutputStream fos;
			try {
				try {
					InputStream addStream = getAssets().open("route_share_added_pic.png");
					Bitmap addBitmap;
					try {
						addBitmap = BitmapFactory.decodeStream(addStream);
					} finally {
						// The asset stream is closed even when decoding throws.
						addStream.close();
					}
					bitmap = TCUtil.add2Bitmap(bitmap, addBitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}
				fos = new FileOutputStream(sharePic);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				bitmap.recycle();
				return true;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Builds the bottom sheet with share, return trip and cancel rows on first call and reuses it
	 * afterwards.
	 */
	private void showMoreDialog() {
		if (moreDialog == null) {
			LinearLayout contentLayout = new LinearLayout(this);
			contentLayout.setBackgroundColor(Color.WHITE);
			contentLayout.setOrientation(LinearLayout.VERTICAL);

			LinearLayout shareLayout = new LinearLayout(this);
			shareLayout.setGravity(Gravity.CENTER);
			ImageView shareIcon = new ImageView(this);
			shareIcon.setImageResource(R.drawable.cm_route_share);
			TextView shareTitle = new TextView(this);
			shareTitle.setText("  分享");
			shareTitle.setTextSize(18);
			shareTitle.setTextColor(Color.BLACK);
			shareLayout.addView(shareIcon);
			shareLayout.addView(shareTitle);
			shareLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moreDialog.dismiss();
					// The share dialog is also built once; each callback writes the screenshot
					// only when it needs one.
					if (recommendDialog == null) {
						recommendDialog = getTCShareDialog(false, false, false, new TCActivity.TCShareListener() {
							@Override
							public void onWeixinTimeline() {
								// The screenshot is written only after the timeline check passes,
								// and text is shared only when both succeed.
								if (cmApplication.getTCWeiXin().isTimeLineSupport(cmApplication, true) && getShareBitmap()) {
									cmApplication.getTCWeiXin().shareText2WeiXin(shareContent.toString(), false);
								}
								TCTrackAgent.onGoogleAgentEvent("全局", "分享", "朋友圈");
							}

							@Override
							public void onQQ() {

							}

							@Override
							public void onWeixin() {
								if (cmApplication.getTCWeiXin().isWeiXinInstalledOrSupport(cmApplication, true)) {
									// Shares the image path, or null when the screenshot could not
									// be written.
									cmApplication.getTCWeiXin().shareImg2WeiXin(getShareBitmap() ? sharePic : null, true);
								}
								TCTrackAgent.onGoogleAgentEvent("全局", "分享", "微信");
							}

							@Override
							public void onTencentWeibo() {
								// An unauthorised account goes through the bind page first;
								// onActivityResult then calls doWeiboShare with the same request
								// code.
								if (cmApplication.getTCTencentWeibo().isAuthorised()) {
									doWeiboShare(CALL_BIND_TENCENT);
								} else {
									startActivityForResult(new Intent(cmApplication, CMBindActivity.class).putExtra("BIND_TYPE", "TENCENT"), CALL_BIND_TENCENT);
									overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
								}
								TCTrackAgent.onGoogleAgentEvent("全局", "分享", "腾讯微博");
							}

							@Override
							public void onSinaWeibo() {
								if (cmApplication.getTCSinaWeibo().isAuthorised()) {
									doWeiboShare(CALL_BIND_SINA);
								} else {
									startActivityForResult(new Intent(cmApplication, CMBindActivity.class).putExtra("BIND_TYPE", "SINA"), CALL_BIND_SINA);
									overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
								}
								TCTrackAgent.onGoogleAgentEvent("全局", "分享", "新浪微博");
							}

							@Override
							public void onSMS() {
								sendSMS(shareContent.toString(), null);
								TCTrackAgent.onGoogleAgentEvent("全局", "分享", "短信");
							}

							@Override
							public void onMail() {
								sendEmail(null, shareContent.toString(), getShareBitmap() ? sharePic : null, true, null);
								TCTrackAgent.onGoogleAgentEvent("全局", "分享", "邮件");
							}
						});
					}
					recommendDialog.show();
					TCTrackAgent.onFlurryEvent("SearchResultShare");
				}
			});

			LinearLayout reverseLayout = new LinearLayout(this);
			reverseLayout.setGravity(Gravity.CENTER);
			ImageView reverseIcon = new ImageView(this);
			reverseIcon.setImageResource(R.drawable.cm_route_back);
			TextView reverseTitle = new TextView(this);
			reverseTitle.setText("  返程");
			reverseTitle.setTextSize(18);
			reverseTitle.setTextColor(Color.BLACK);
			reverseLayout.addView(reverseIcon);
			reverseLayout.addView(reverseTitle);
			reverseLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moreDialog.dismiss();
					// Swaps every start and end field, writes them to the application object,
					// clears both history flags so the return trip is recorded, and recomputes the
					// route, which ends in onRouteComputed.
					CMData.Metro.Station startStationTemp = startStation;
					String startNameTemp = startName;
					double startLatitudeTemp = startLatitude;
					double startLongitudeTemp = startLongitude;

					startStation = endStation;
					startName = endName;
					startLatitude = endLatitude;
					startLongitude = endLongitude;
					endStation = startStationTemp;
					endName = startNameTemp;
					endLatitude = startLatitudeTemp;
					endLongitude = startLongitudeTemp;

					cmApplication.startStation = startStation;
					cmApplication.endStation = endStation;
					cmApplication.startName = startName;
					cmApplication.endName = endName;
					cmApplication.startLatitude = startLatitude;
					cmApplication.startLongitude = startLongitude;
					cmApplication.endLatitude = endLatitude;
					cmApplication.endLongitude = endLongitude;
					effectAddedInHis = exchangeAddedInHis = false;

					route_tilemap_fragment.clearRoute();
					route_tilemap_fragment.checkCurrentStatus();
					TCTrackAgent.onFlurryEvent("SearchResultReturnBtn");
				}
			});

			LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// 20dp margins above and below each of the three option rows, with 1dp dividers
			// between them.
			linearLayoutParams.setMargins(0, dp2px(20), 0, dp2px(20));

			contentLayout.addView(shareLayout, linearLayoutParams);
			View divider0 = new View(this);
			divider0.setBackgroundResource(R.color.cm_main_bottom_divider);
			contentLayout.addView(divider0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(1)));
			contentLayout.addView(reverseLayout, linearLayoutParams);
			View divider1 = new View(this);
			divider1.setBackgroundResource(R.color.cm_main_bottom_divider);
			contentLayout.addView(divider1, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp2px(1)));

			TextView btnCancel = new TextView(this);
			btnCancel.setGravity(Gravity.CENTER);
			btnCancel.setText("取消");
			btnCancel.setTextSize(18);
			btnCancel.setTextColor(Color.BLACK);
			contentLayout.addView(btnCancel, linearLayoutParams);
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					moreDialog.dismiss();
				}
			});

			moreDialog = getTCDialog(contentLayout, true, false, true, true);
			// Anchors the dialog window to the bottom of the screen.
			moreDialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
		}
		moreDialog.show();
	}

	// 新浪微博分享
	private static final int CALL_BIND_SINA = 0x7;
	// 腾讯微博分享
	private static final int CALL_BIND_TENCENT = 0x11;

	/**
	 * Shows a sending notification, then posts the share text plus an extra line to the service
	 * chosen by requestCode; any other code only shows the notification.
	 */
	private void doWeiboShare(int requestCode) {
		cmApplication.showSendingNotification();

		if (requestCode == CALL_BIND_SINA) {
			// 新浪微博分享
			if (wbShareHandler == null) {
				wbShareHandler = new WbShareHandler(this);
				wbShareHandler.registerApp();
			}

			WeiboMultiMessage weiboMessage = new WeiboMultiMessage();//初始化微博的分享消息
			TextObject textObject = new TextObject();
			textObject.text = shareContent.toString() + getString(R.string.cm_share_extra);
			textObject.title = CMApplication.appName;
			weiboMessage.textObject = textObject;

			// The image is attached only if the screenshot was written, and is read back from that
			// file.
			if (getShareBitmap()) {
				ImageObject imageObject = new ImageObject();
				imageObject.setImageObject(BitmapFactory.decodeFile(sharePic));
				weiboMessage.imageObject = imageObject;
			}
			wbShareHandler.shareMessage(weiboMessage, false);
		} else if (requestCode == CALL_BIND_TENCENT) {
			//腾讯微博分享
			cmApplication.getTCTencentWeibo().sendWeibo(shareContent.toString() + getString(R.string.cm_share_extra), false, 0, 0, getShareBitmap() ? sharePic : null,
					new TCStatusListener() {
						// The outcome of the CALL_BIND_TENCENT post maps to the success or failure
						// notification.
						@Override
						public void onTCStatus(boolean isOK, Object data) {
							if (isOK) {
								cmApplication.showSendSuccessNotification();
							} else {
								cmApplication.showSendFailedNotification(false);
							}
						}
					});
		}
	}

	/**
	 * A null route means the two stations are not connected: the route is cleared, a toast shown
	 * and the page closed.
	 */
	@Override
	public void onRouteComputed(CMTileMapFragment.Route route) {
		if (route == null) {
			cmApplication.setRouteEmpty();
			Toast.makeText(getApplicationContext(), "由于两条线路尚未连通，暂时无法给出乘坐线路...", Toast.LENGTH_SHORT).show();
			finish();
		} else {
			refreshUI();
			// Routes opened from history are not added again. Otherwise each mode is inserted at
			// most once per trip (the return trip resets the flags), since switching mode
			// recomputes the route and calls back here.
			if (!isFromHis) {
				if (cmApplication.djisktraModeMoreEffectOrLessExchange) {
					if (!effectAddedInHis) {
						CMRightFragment.insertRouteIntoHis(getApplicationContext(), cmApplication.djisktraModeMoreEffectOrLessExchange, startStation.stationId,
								endStation.stationId, startLatitude, startLongitude, endLatitude, endLongitude, startName, endName);
						effectAddedInHis = true;
					}
				} else {
					if (!exchangeAddedInHis) {
						CMRightFragment.insertRouteIntoHis(getApplicationContext(), cmApplication.djisktraModeMoreEffectOrLessExchange, startStation.stationId,
								endStation.stationId, startLatitude, startLongitude, endLatitude, endLongitude, startName, endName);
						exchangeAddedInHis = true;
					}
				}
			}
		}
	}

	/**
	 * Turns the route into rows in this order: optional extra start leg, start station, each
	 * passed or transfer station, end station, optional extra end leg. Its show methods share
	 * islastItemUseBottomDivider, so rows must be built in position order.
	 */
	private class RouteAdapter extends BaseAdapter {

		private static final String MINUTE = "分钟";

		/**
		 * True after a row that draws its own bottom divider (start and transfer rows); the next
		 * end or transfer row then hides its own divider to avoid a doubled line, and normal rows
		 * set it back to false.
		 */
		private boolean islastItemUseBottomDivider = false;

		@Override
		public int getCount() {
			// One row per station plus one for each non-empty endpoint name: 5 stations with both
			// names give 7 rows.
			int count = 0;
			if (!TextUtils.isEmpty(startName)) {
				count++;
			}
			if (!TextUtils.isEmpty(endName)) {
				count++;
			}
			return count + route_tilemap_fragment.route.stationCount;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A fresh row is inflated when none is passed; the ViewHolder constructor stores
			// itself in the row's tag.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.layout_route_activity_list_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The first two and last two positions need a case check; every other position is an
			// intermediate station.
			if (position == 0 || position == 1 || position == getCount() - 1 || position == getCount() - 2) {
				if (position == 0) {
					if (!TextUtils.isEmpty(startName)) {
						showExtraStart(viewHolder);
					} else {
						showStart(viewHolder, route_tilemap_fragment.route.routeLines.get(0), false);
					}
				} else if (position == 1) {
					if (!TextUtils.isEmpty(startName)) {
						showStart(viewHolder, route_tilemap_fragment.route.routeLines.get(0), true);
					} else {
						// Without a start name, position 1 is an intermediate station only when
						// there are more than 2 stations; with exactly 2 it is the end row,
						// handled below.
						if (route_tilemap_fragment.route.stationCount > 2) {
							showElement(viewHolder, position);
						}
					}
				}

				if (position == getCount() - 1) {
					if (!TextUtils.isEmpty(endName)) {
						showExtraEnd(viewHolder);
					} else {
						// The end row uses the last node of the last route line.
						showEnd(viewHolder, route_tilemap_fragment.route.routeLines.get(route_tilemap_fragment.route.routeLines.size() - 1), false);
					}
				} else if (position == getCount() - 2) {
					if (!TextUtils.isEmpty(endName)) {
						showEnd(viewHolder, route_tilemap_fragment.route.routeLines.get(route_tilemap_fragment.route.routeLines.size() - 1), true);
					} else {
						if (route_tilemap_fragment.route.stationCount > 2) {
							showElement(viewHolder, position);
						}
					}
				}
			} else {
				showElement(viewHolder, position);
			}

			return convertView;
		}

		private void showStart(ViewHolder viewHolder, CMTileMapFragment.Route.RouteLine routeLine, boolean showLine) {
			viewHolder.layout_route_activity_list_item_extra_start.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_normal.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_exchange.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_end.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_extra_end.setVisibility(View.GONE);

			viewHolder.layout_route_activity_list_item_start.setVisibility(View.VISIBLE);
			// The start station is the first node of the first route line.
			CMData.Metro.Station station = metro.stations.get(routeLine.routeLineNodes.get(0).stationId);
			viewHolder.start_route_item_dash_line.setVisibility(showLine ? View.VISIBLE : View.GONE);
			viewHolder.start_route_item_time.setText("0" + MINUTE);
			viewHolder.start_route_item_name.setText(station.stationName);
			metro.setLineSmallIconImageView(viewHolder.start_route_item_line_icon, routeLine.lineId);
			viewHolder.start_route_item_line_direction.setText(routeLine.direction);
			viewHolder.wraperView.setTag(station.stationId);
			viewHolder.wraperView.setOnClickListener(gotoStationOnClickListener);
			islastItemUseBottomDivider = true;
		}

		private void showEnd(ViewHolder viewHolder, CMTileMapFragment.Route.RouteLine routeLine, boolean showLine) {
			viewHolder.layout_route_activity_list_item_extra_start.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_start.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_normal.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_exchange.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_extra_end.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_end.setVisibility(View.VISIBLE);
			CMData.Metro.Station station = metro.stations.get(routeLine.routeLineNodes.get(routeLine.routeLineNodes.size() - 1).stationId);
			viewHolder.end_route_item_dash_line.setVisibility(showLine ? View.VISIBLE : View.GONE);
			viewHolder.end_route_item_time.setText(route_tilemap_fragment.route.during + MINUTE);
			viewHolder.end_route_item_name.setText(station.stationName);
			viewHolder.wraperView.setTag(station.stationId);
			viewHolder.wraperView.setOnClickListener(gotoStationOnClickListener);

			// The end divider is hidden when the row before drew its own bottom divider.
			viewHolder.route_item_end_divider.setVisibility(islastItemUseBottomDivider ? View.GONE : View.VISIBLE);
		}

		/**
		 * Maps a row position to its station by counting every node of every route line except
		 * each line's last node, which reappears as the first node of the next line. Count 0 is
		 * the start station, so the position is first shifted down by one when an extra start row
		 * precedes it. The first node of a later line is a transfer row; others are plain rows.
		 */
		private void showElement(ViewHolder viewHolder, int position) {
			viewHolder.layout_route_activity_list_item_extra_start.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_start.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_end.setVisibility(View.GONE);
			viewHolder.layout_route_activity_list_item_extra_end.setVisibility(View.GONE);

			position -= !TextUtils.isEmpty(startName) ? 1 : 0;

			int during = 0;
			int count = -1;
			// With lines A = [s0, s1, s2] and B = [s2, s3, s4], the counts are s0 = 0, s1 = 1, s2
			// = 2 (from B, so a transfer row) and s3 = 3; s4 only appears in the end row.
			for (int i = 0; i < route_tilemap_fragment.route.routeLines.size(); i++) {
				CMTileMapFragment.Route.RouteLine routeLine = route_tilemap_fragment.route.routeLines.get(i);
				for (int j = 0; j < routeLine.routeLineNodes.size(); j++) {
					if (j == routeLine.routeLineNodes.size() - 1) {// 每条线最后一个站
						continue;
					}
					count++;

					if (count == position) {
						if (j == 0) {
							viewHolder.layout_route_activity_list_item_normal.setVisibility(View.GONE);
							viewHolder.layout_route_activity_list_item_exchange.setVisibility(View.VISIBLE);

							CMData.Metro.Station station = metro.stations.get(routeLine.routeLineNodes.get(0).stationId);
							viewHolder.exchange_route_item_time.setText(during + MINUTE);
							viewHolder.exchange_route_item_name.setText(station.stationName);
							metro.setLineSmallIconImageView(viewHolder.exchange_route_item_line_icon, routeLine.lineId);
							viewHolder.exchange_route_item_line_direction.setText(routeLine.direction);
							viewHolder.wraperView.setTag(station.stationId);
							viewHolder.wraperView.setOnClickListener(gotoStationOnClickListener);

							viewHolder.route_item_exchange_top_divider.setVisibility(islastItemUseBottomDivider ? View.GONE : View.VISIBLE);

							islastItemUseBottomDivider = true;
						} else {
							viewHolder.layout_route_activity_list_item_exchange.setVisibility(View.GONE);
							viewHolder.layout_route_activity_list_item_normal.setVisibility(View.VISIBLE);
							viewHolder.normal_route_item_name.setText(metro.stations.get(routeLine.routeLineNodes.get(j).stationId).stationName);

							islastItemUseBottomDivider = false;
						}
					}
				}
				// during is the time elapsed before the next line: each finished line adds its
				// riding time and, if another line follows, the transfer time. With line times 12
				// and 8 and a transfer of 5, the second line's transfer row shows 17 with the
				// MINUTE suffix.
				during += routeLine.during;
				if (i < route_tilemap_fragment.route.routeLines.size() - 1) {
					during += route_tilemap_fragment.route.routeExchages.get(i).time;
				}
			}
		}

		/**
		 * Public so the transit answer can redraw the row in place. Tag 0 sends a click to
		 * navigation from the start place. Without a bus step the row shows the walking distance
		 * from the start place to the start station; with one it shows the vehicle title, exit
		 * title and stop count.
		 */
		public void showExtraStart(ViewHolder extraStartView) {
			extraStartView.layout_route_activity_list_item_normal.setVisibility(View.GONE);
			extraStartView.layout_route_activity_list_item_exchange.setVisibility(View.GONE);
			extraStartView.layout_route_activity_list_item_end.setVisibility(View.GONE);
			extraStartView.layout_route_activity_list_item_extra_end.setVisibility(View.GONE);
			extraStartView.layout_route_activity_list_item_start.setVisibility(View.GONE);
			extraStartView.layout_route_activity_list_item_extra_start.setVisibility(View.VISIBLE);

			extraStartView.extra_start_route_item_name.setText(startName);
			extraStartView.wraperView.setTag(0);
			extraStartView.wraperView.setOnClickListener(gotoRouteNaviOnClickListener);

			if (startTransitStep == null) {
				extraStartView.extra_start_route_item_dot.setImageResource(R.drawable.cm_route_item_time_walk);
				extraStartView.extra_start_route_item_line_bus_area.setVisibility(View.GONE);
				extraStartView.extra_start_route_item_line_walk_area.setVisibility(View.VISIBLE);

				double distance = TCUtil.getDistance(startLatitude, startLongitude, startStation.stationBaiduLat, startStation.stationBaiduLong);
				extraStartView.extra_start_route_item_line_walk_distance.setText(TCUtil.getDistance(distance));
			} else {
				extraStartView.extra_start_route_item_dot.setImageResource(R.drawable.cm_route_item_time_bus);
				extraStartView.extra_start_route_item_line_bus_area.setVisibility(View.VISIBLE);
				extraStartView.extra_start_route_item_line_walk_area.setVisibility(View.GONE);

				extraStartView.extra_start_route_item_line_bus_name.setText(startTransitStep.getVehicleInfo().getTitle());
				extraStartView.extra_start_route_item_line_bus_direction.setText(startTransitStep.getExit().getTitle());
				extraStartView.extra_start_route_item_line_bus_count.setText(String.valueOf(startTransitStep.getVehicleInfo().getPassStationNum()));
			}
		}

		/**
		 * Mirror of showExtraStart for the end side, with tag 1 and the distance between the end
		 * place and the end station.
		 */
		public void showExtraEnd(ViewHolder extraEndView) {
			extraEndView.layout_route_activity_list_item_normal.setVisibility(View.GONE);
			extraEndView.layout_route_activity_list_item_exchange.setVisibility(View.GONE);
			extraEndView.layout_route_activity_list_item_end.setVisibility(View.GONE);
			extraEndView.layout_route_activity_list_item_start.setVisibility(View.GONE);
			extraEndView.layout_route_activity_list_item_extra_start.setVisibility(View.GONE);
			extraEndView.layout_route_activity_list_item_extra_end.setVisibility(View.VISIBLE);

			extraEndView.extra_end_route_item_name.setText(endName);
			extraEndView.wraperView.setTag(1);
			extraEndView.wraperView.setOnClickListener(gotoRouteNaviOnClickListener);

			if (endTransitStep == null) {
				extraEndView.extra_end_route_item_dot.setImageResource(R.drawable.cm_route_item_time_walk);
				extraEndView.extra_end_route_item_line_bus_area.setVisibility(View.GONE);
				extraEndView.extra_end_route_item_line_walk_area.setVisibility(View.VISIBLE);

				double distance = TCUtil.getDistance(endLatitude, endLongitude, endStation.stationBaiduLat, endStation.stationBaiduLong);
				extraEndView.extra_end_route_item_line_walk_distance.setText(TCUtil.getDistance(distance));
			} else {
				extraEndView.extra_end_route_item_dot.setImageResource(R.drawable.cm_route_item_time_bus);
				extraEndView.extra_end_route_item_line_bus_area.setVisibility(View.VISIBLE);
				extraEndView.extra_end_route_item_line_walk_area.setVisibility(View.GONE);

				extraEndView.extra_end_route_item_line_bus_name.setText(endTransitStep.getVehicleInfo().getTitle());
				extraEndView.extra_end_route_item_line_bus_direction.setText(endTransitStep.getExit().getTitle());
				extraEndView.extra_end_route_item_line_bus_count.setText(String.valueOf(endTransitStep.getVehicleInfo().getPassStationNum()));
			}
		}

		/**
		 * Holds every sub-view of the six row sections; ids shared between sections are looked up
		 * through each section's own parent.
		 */
		private class ViewHolder {
			View wraperView;

			View layout_route_activity_list_item_extra_start;
			View layout_route_activity_list_item_start;
			View layout_route_activity_list_item_normal;
			View layout_route_activity_list_item_exchange;
			View layout_route_activity_list_item_end;
			View layout_route_activity_list_item_extra_end;

			ImageView extra_start_route_item_dot;
			TextView extra_start_route_item_name;
			View extra_start_route_item_walkroute_arrow;
			View extra_start_route_item_line_walk_area;
			View extra_start_route_item_line_bus_area;
			TextView extra_start_route_item_line_walk_distance;
			TextView extra_start_route_item_line_bus_name;
			TextView extra_start_route_item_line_bus_direction;
			TextView extra_start_route_item_line_bus_count;

			TextView start_route_item_time;
			TextView start_route_item_name;
			TCImageView start_route_item_line_icon;
			TextView start_route_item_line_direction;
			View start_route_item_dash_line;
			View route_item_start_goto_station;

			TextView normal_route_item_name;

			TextView exchange_route_item_time;
			TextView exchange_route_item_name;
			TCImageView exchange_route_item_line_icon;
			TextView exchange_route_item_line_direction;
			View route_item_exchange_goto_station;
			View route_item_exchange_top_divider;

			TextView end_route_item_time;
			TextView end_route_item_name;
			TextView end_route_item_line_direction;
			View end_route_item_dash_line;
			View route_item_end_goto_station;
			View route_item_end_divider;

			ImageView extra_end_route_item_dot;
			TextView extra_end_route_item_name;
			View extra_end_route_item_walkroute_arrow;
			View extra_end_route_item_line_walk_area;
			View extra_end_route_item_line_bus_area;
			TextView extra_end_route_item_line_walk_distance;
			TextView extra_end_route_item_line_bus_name;
			TextView extra_end_route_item_line_bus_direction;
			TextView extra_end_route_item_line_bus_count;

			public ViewHolder(View view) {
				this.wraperView = view.findViewById(R.id.layout_route_activity_wrapper);

				this.layout_route_activity_list_item_extra_start = view.findViewById(R.id.layout_route_activity_list_item_extra_start);
				this.layout_route_activity_list_item_start = view.findViewById(R.id.layout_route_activity_list_item_start);
				this.layout_route_activity_list_item_normal = view.findViewById(R.id.layout_route_activity_list_item_normal);
				this.layout_route_activity_list_item_exchange = view.findViewById(R.id.layout_route_activity_list_item_exchange);
				this.layout_route_activity_list_item_end = view.findViewById(R.id.layout_route_activity_list_item_end);
				this.layout_route_activity_list_item_extra_end = view.findViewById(R.id.layout_route_activity_list_item_extra_end);

				this.extra_start_route_item_dot = (ImageView) layout_route_activity_list_item_extra_start.findViewById(R.id.route_item_dot);
				this.extra_start_route_item_name = (TextView) layout_route_activity_list_item_extra_start.findViewById(R.id.route_item_name);
				this.extra_start_route_item_walkroute_arrow = layout_route_activity_list_item_extra_start.findViewById(R.id.route_item_walkroute_arrow);
				this.extra_start_route_item_line_walk_area = layout_route_activity_list_item_extra_start.findViewById(R.id.route_item_line_walk_area);
				this.extra_start_route_item_line_bus_area = layout_route_activity_list_item_extra_start.findViewById(R.id.route_item_line_bus_area);
				this.extra_start_route_item_line_walk_distance = (TextView) layout_route_activity_list_item_extra_start.findViewById(R.id.route_item_line_walk_distance);
				this.extra_start_route_item_line_bus_name = (TextView) layout_route_activity_list_item_extra_start.findViewById(R.id.route_item_line_bus_name);
				this.extra_start_route_item_line_bus_direction = (TextView) layout_route_activity_list_item_extra_start.findViewById(R.id.route_item_line_bus_direction);
				this.extra_start_route_item_line_bus_count = (TextView) layout_route_activity_list_item_extra_start.findViewById(R.id.route_item_line_bus_count);

				this.start_route_item_time = (TextView) layout_route_activity_list_item_start.findViewById(R.id.route_item_time);
				this.start_route_item_name = (TextView) layout_route_activity_list_item_start.findViewById(R.id.route_item_name);
				this.start_route_item_line_icon = (TCImageView) layout_route_activity_list_item_start.findViewById(R.id.route_item_line_icon);
				this.start_route_item_line_direction = (TextView) layout_route_activity_list_item_start.findViewById(R.id.route_item_line_direction);
				this.start_route_item_dash_line = layout_route_activity_list_item_start.findViewById(R.id.route_item_dash_line);
				this.route_item_start_goto_station = layout_route_activity_list_item_start.findViewById(R.id.route_item_start_goto_station);

				this.normal_route_item_name = (TextView) layout_route_activity_list_item_normal.findViewById(R.id.route_item_name);

				this.exchange_route_item_time = (TextView) layout_route_activity_list_item_exchange.findViewById(R.id.route_item_time);
				this.exchange_route_item_name = (TextView) layout_route_activity_list_item_exchange.findViewById(R.id.route_item_name);
				this.exchange_route_item_line_icon = (TCImageView) layout_route_activity_list_item_exchange.findViewById(R.id.route_item_line_icon);
				this.exchange_route_item_line_direction = (TextView) layout_route_activity_list_item_exchange.findViewById(R.id.route_item_line_direction);
				this.route_item_exchange_goto_station = layout_route_activity_list_item_exchange.findViewById(R.id.route_item_exchange_goto_station);
				this.route_item_exchange_top_divider = layout_route_activity_list_item_exchange.findViewById(R.id.route_item_exchange_top_divider);

				this.end_route_item_time = (TextView) layout_route_activity_list_item_end.findViewById(R.id.route_item_time);
				this.end_route_item_name = (TextView) layout_route_activity_list_item_end.findViewById(R.id.route_item_name);
				this.end_route_item_line_direction = (TextView) layout_route_activity_list_item_end.findViewById(R.id.route_item_line_direction);
				this.end_route_item_dash_line = layout_route_activity_list_item_end.findViewById(R.id.route_item_dash_line);
				this.route_item_end_goto_station = layout_route_activity_list_item_end.findViewById(R.id.route_item_end_goto_station);
				this.route_item_end_divider = layout_route_activity_list_item_end.findViewById(R.id.route_item_end_divider);

				this.extra_end_route_item_dot = (ImageView) layout_route_activity_list_item_extra_end.findViewById(R.id.route_item_dot);
				this.extra_end_route_item_name = (TextView) layout_route_activity_list_item_extra_end.findViewById(R.id.route_item_name);
				this.extra_end_route_item_walkroute_arrow = layout_route_activity_list_item_extra_end.findViewById(R.id.route_item_walkroute_arrow);
				this.extra_end_route_item_line_walk_area = layout_route_activity_list_item_extra_end.findViewById(R.id.route_item_line_walk_area);
				this.extra_end_route_item_line_bus_area = layout_route_activity_list_item_extra_end.findViewById(R.id.route_item_line_bus_area);
				this.extra_end_route_item_line_walk_distance = (TextView) layout_route_activity_list_item_extra_end.findViewById(R.id.route_item_line_walk_distance);
				this.extra_end_route_item_line_bus_name = (TextView) layout_route_activity_list_item_extra_end.findViewById(R.id.route_item_line_bus_name);
				this.extra_end_route_item_line_bus_direction = (TextView) layout_route_activity_list_item_extra_end.findViewById(R.id.route_item_line_bus_direction);
				this.extra_end_route_item_line_bus_count = (TextView) layout_route_activity_list_item_extra_end.findViewById(R.id.route_item_line_bus_count);

				// Tagging the root lets getView reuse rows and lets the transit answer reach the
				// holder of startExtraView or endExtraView.
				view.setTag(this);
			}
		}
	}

	/**
	 * Sina share outcomes arrive here through onNewIntent; a cancel shows nothing.
	 */
	@Override
	public void onWbShareSuccess() {
		cmApplication.showSendSuccessNotification();
	}

	@Override
	public void onWbShareCancel() {

	}

	@Override
	public void onWbShareFail() {
		cmApplication.showSendFailedNotification(false);
	}
}
