/*
 * Draws a metro tile map, lets the user tap a station to open a popup bubble, and stores the
 * chosen start or end station on the shared CMApplication. It then marks a route on the map from
 * one of three sources: a Route passed in by a caller, a Route found by a shortest-path search on
 * a background executor, or a transit search result matched to stations by their Japanese names.
 * checkStartAndEnd is the central redraw step: it rebuilds all markers and, when both ends are set
 * and no route exists, starts the search. When the search finishes, its callback calls
 * checkStartAndEnd again, which now finds the route and draws it. Results, zoom changes and
 * station picks are reported through CMTileMapFragmentListener. onCreateView must run first,
 * because every other method uses the map view, the metro data and the application it sets up.
 */
package com.tc.cm.fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tc.TCApplication;
import com.tc.TCFragment;
import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMData.Metro;
import com.tc.cm.CMData.Metro.Edge;
import com.tc.cm.CMData.Metro.EdgeKey;
import com.tc.cm.CMData.Metro.LineStationDest;
import com.tc.cm.CMData.Metro.Node;
import com.tc.cm.CMData.Metro.Station;
import com.tc.cm.CMService;
import com.tc.cm.R;
import com.tc.cm.YahooTransit;
import com.tc.cm.activity.CMStationActivity;
import com.tc.cm.activity.TKYStationActivity;
import com.tc.tilemap.TCTileMapBaseViewOverlay;
import com.tc.tilemap.TCTileMapItemizedOverlay;
import com.tc.tilemap.TCTileMapOverlayItem;
import com.tc.tilemap.TCTileMapPopViewOverlay;
import com.tc.tilemap.TCTileMapView;
import com.tc.tilemap.TCTileMapView.TCTileMapViewListener;
import com.tc.view.TCImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.PriorityQueue;

/**
 *
 * 功能说明：普通地铁线路图Fragment
 *
 */
public class CMTileMapFragment extends TCFragment implements OnClickListener {

	/**
	 * The map view is also the fragment's root view, since onCreateView returns it.
	 */
	private TCTileMapView main_map_tilemap;

	/**
	 * Built lazily on the first showPopView call. Its tag holds the Station currently shown, and
	 * onClick reads that tag back to know which station the user acted on.
	 */
	private TCTileMapPopViewOverlay popViewOverlay;
	private ImageView main_map_popview_station_type;
	private TextView main_map_popview_station_name;
	private TCImageView main_map_popview_line_icon;
	private TextView main_map_popview_start;
	private TextView main_map_popview_end;
	private View main_map_popview_station_info;

	/**
	 * Holds the start and end pins and the route markers. checkStartAndEnd, clearRoute and
	 * freshSearchResultRouteUI clear it before they add new items.
	 */
	private TCTileMapItemizedOverlay<CMMapOverlayItem> mapItemizedOverlay;

	private CMMapLocateOverlay locateOverlay;

	/**
	 * Created lazily by resetMarkedStation together with markStations.
	 */
	private TCTileMapItemizedOverlay<CMMapOverlayItem> markedStationItemizedOverlay;
	/**
	 * Stations of the service's current line, in the order set by cmService.direction.
	 */
	private ArrayList<CMData.Metro.Station> markStations;

	/**
	 * Null until onServiceConnected runs, because bindService completes asynchronously.
	 */
	private CMService cmService;
	private CMApplication cmApplication;
	/**
	 * Stores the service instance when the binding connects. A disconnect does not clear the
	 * stored reference.
	 */
	private TCServiceConnection tcServiceConnection = new TCServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name,
				TCService.TCServiceBinder binder) {
			cmService = (CMService) binder.getTCService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {

		}
	};

	/**
	 * May be null; every call site checks for null before using it.
	 */
	private CMTileMapFragmentListener tileMapFragmentListener;

	private CMData.Metro metro;

	/**
	 * The route now drawn or last computed. It is written by setRoute and by the background
	 * search, and cleared by onCreateView and clearRoute.
	 */
	public Route route;

	/**
	 * When true, checkStartAndEnd runs the local search once both ends are set and no route
	 * exists. It also chooses which pin drawables are used and how they are anchored.
	 */
	private boolean isDoDjisktra;

	/**
	 * Kept so that onMapLoaded can redraw the search result once the map has its size.
	 */
	private YahooTransit.SearchResult.SearchResultRoute searchResultRoute;

	@SuppressWarnings("deprecation")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		main_map_tilemap = new TCTileMapView(getActivity());
		// The metro data is read once here, and all later station, node and edge lookups go
		// through this reference.
		metro = CMData.getInstance().getMetro();
		cmApplication = (CMApplication) getActivity().getApplication();

		// Sets up the map from the metro's map size and tile location. The final argument is the
		// fill colour passed to the map view.
		main_map_tilemap.init(metro.mapWidth, metro.mapHeight,
				metro.getTilesPrefix(), metro.getTilesRoot(),
				metro.isTileJpgOrPng, false, Color.parseColor("#EFEFEF"));

		// A null argument is passed to the overlay constructor; items are added to it later with
		// explicit offsets.
		mapItemizedOverlay = new TCTileMapItemizedOverlay<CMTileMapFragment.CMMapOverlayItem>(
				null);
		main_map_tilemap.addTCTileMapOverlay(mapItemizedOverlay);

		main_map_tilemap
				.setTCTileMapViewListener(new TCTileMapViewListener() {

					@Override
					public void onSingleTouchDown(int x, int y) {
						// Touch feedback is skipped while the map is in highlight mode, which
						// checkStartAndEnd and freshSearchResultRouteUI turn on when they draw a
						// route.
						if (!main_map_tilemap.isMapHighlightOverlays()) {
							CMData.Metro.Station station = getClickStation(x, y);
							if (station != null) {
								// A touch inside the station's button rectangle gets a rectangle
								// highlight of the button size. Any other hit gets an oval of
								// radius 40 map units around the station dot.
								if (station.isPointWithinRectangle(x, y)) {
									main_map_tilemap
											.setTouchHighlightAreaBackground(R.drawable.cm_map_touch_down_rect);
									// The position is given in map units, but the width and height
									// are converted to screen pixels through mapDistance2Screen.
									main_map_tilemap.updateTouchAreaLayout(
											(int) station.btnOriginX,
											(int) station.btnOriginY,
											main_map_tilemap
													.mapDistance2Screen((int) station.btnWidth),
											main_map_tilemap
													.mapDistance2Screen((int) station.btnHeight));
								} else {
									main_map_tilemap
											.setTouchHighlightAreaBackground(R.drawable.cm_map_touch_down_oval);
									// r is the 40-map-unit radius in screen pixels. The top-left
									// corner stays in map units at the dot minus 40, and the size
									// is 2r on each side.
									int r = main_map_tilemap
											.mapDistance2Screen(40);
									main_map_tilemap.updateTouchAreaLayout(
											(int) (station.dotX - 40),
											(int) (station.dotY - 40), 2 * r,
											2 * r);
								}
								main_map_tilemap.showTouchHighlightAreaBackground();
							}
						}
					}

					@Override
					public void onMapMove() {

					}

					@Override
					public void onClick(int x, int y) {
						// Taps are ignored while a route is highlighted. A tap on a station opens
						// its bubble and is logged; a tap on empty map hides the bubble.
						if (!main_map_tilemap.isMapHighlightOverlays()) {
							CMData.Metro.Station station = getClickStation(x, y);
							if (station != null) {
								showPopView(station);
								TCTrackAgent.onGoogleAgentEvent(
										CMData.getInstance().getMetro().cityName
												+ "地铁查询页面", "地铁查询地图车站点击",
										station.stationName);
							} else {
								hidePopView();
								TCTrackAgent.onFlurryEvent("Map");
							}
						}
					}

					@Override
					public void onDoubleClick(int x, int y) {
						main_map_tilemap.zoomIn(x, y);
					}

					@Override
					public void onMapLoaded() {
						// The route and search-result framing is reapplied here because setSpan
						// needs the loaded map size.
						if (route != null) {
							zoom2RouteSpan();
						}
						if (searchResultRoute != null) {
							freshSearchResultRouteUI();
						}

						// With no markers there is nothing to frame, so the map is centred at half
						// its width and height.
						if (mapItemizedOverlay.isEmpty()) {
							main_map_tilemap.setCenter(
									main_map_tilemap.getMapWidth() / 2,
									main_map_tilemap.getMapHeight() / 2, false);
						}
					}

					@Override
					public void onZoom() {
						if (tileMapFragmentListener != null) {
							tileMapFragmentListener.onMapZoom(
									main_map_tilemap.getMaxZoomLevel(),
									main_map_tilemap.getCurrentZoomLevel());
						}
					}
				});

		// Binds through the application context, and onDestroyView unbinds through that same
		// context.
		getActivity().getApplicationContext().bindService(
				new Intent(getActivity(), CMService.class), tcServiceConnection,
				Context.BIND_AUTO_CREATE);

		// Drops any route left from an earlier view of this fragment.
		route = null;

		// 初始化定位图层
		locateOverlay = new CMMapLocateOverlay();
		main_map_tilemap.addTCTileMapOverlay(locateOverlay);

		return main_map_tilemap;
	}

	public int getMapWidth() {
		return main_map_tilemap.getMapWidth();
	}

	public int getMapHeight() {
		return main_map_tilemap.getMapHeight();
	}

	/**
	 * Only affects later checkStartAndEnd calls; it does not redraw by itself.
	 */
	public void setIsDoDjisktra(boolean is) {
		this.isDoDjisktra = is;
	}

	/**
	 * 刷新被标记的车站列表
	 */
	public void resetMarkedStation() {
		// The overlay and the station list are created together on the first call, so markStations
		// is non-null whenever the overlay exists.
		if (markedStationItemizedOverlay == null) {
			markedStationItemizedOverlay = new TCTileMapItemizedOverlay<CMTileMapFragment.CMMapOverlayItem>(
					null);
			main_map_tilemap.addTCTileMapOverlay(markedStationItemizedOverlay);
			markStations = new ArrayList<CMData.Metro.Station>();
		}

		markedStationItemizedOverlay.clear();
		markStations.clear();

		// Needs cmService to be connected. A line id of 0 or less leaves the list empty and opens
		// no bubble.
		if (cmService.currentLineId > 0) {

			// 初始化被标记点的列表
			ArrayList<CMData.Metro.Node> nodes = metro.lines
					.get(cmService.currentLineId).lineNodes;
			// direction true keeps the line's node order, and false reverses it. For nodes A, B, C
			// with direction false the list is C, B, A, and the bubble opens at C.
			if (cmService.direction) {
				for (int i = 0; i < nodes.size(); i++) {
					markStations.add(metro.stations.get(
							nodes.get(i).stationId));
				}
			} else {
				for (int i = nodes.size() - 1; i >= 0; i--) {
					markStations.add(metro.stations.get(
							nodes.get(i).stationId));
				}
			}

			showPopView(markStations.get(0));
		}
	}

	@Override
	public void onDestroyView() {
		// The map is released before the service is unbound and before the superclass tears down
		// the view.
		main_map_tilemap.release();

		getActivity().getApplicationContext().unbindService(tcServiceConnection);

		super.onDestroyView();
	}

	public void showLocate(int stationId) {
		// The overlay is normally created in onCreateView; this recreates it if the field is null.
		if (locateOverlay == null) {
			locateOverlay = new CMMapLocateOverlay();
			main_map_tilemap.addTCTileMapOverlay(locateOverlay);
		}

		// Zooms to level 1 first, then centres on the station dot and starts the pulsing locate
		// marker there.
		main_map_tilemap.zoomTo(1);
		CMData.Metro.Station station = metro.stations.get(stationId);
		locateOverlay.updateLocate(main_map_tilemap, (int) station.dotX,
				(int) station.dotY);
	}

	/**
	 * 放大
	 * 
	 */
	public void zoomIn() {
		main_map_tilemap.zoomIn();
	}

	/**
	 * 缩小
	 * 
	 */
	public void zoomOut() {
		main_map_tilemap.zoomOut();
	}

	/**
	 * 检查站点信息，比如起点、路径等
	 * 
	 */
	public void checkCurrentStatus() {
		// Rebuilds the markers first. It then centres on whichever single end is set; when both or
		// neither are set, the map is not moved.
		checkStartAndEnd();

		if (cmApplication.startStation != null
				&& cmApplication.endStation == null) {
			main_map_tilemap.setCenter((int) cmApplication.startStation.dotX,
					(int) cmApplication.startStation.dotY, true);
		} else if (cmApplication.startStation == null
				&& cmApplication.endStation != null) {
			main_map_tilemap.setCenter((int) cmApplication.endStation.dotX,
					(int) cmApplication.endStation.dotY, true);
		}
	}

	/**
	 * 设置路线
	 * 
	 * @param route
	 */
	public void setRoute(Route route) {
		// The new route is drawn only if both start and end stations are set, because
		// checkStartAndEnd draws routes only in that case.
		this.route = route;
		checkStartAndEnd();
	}

	public void setRoute(YahooTransit.SearchResult.SearchResultRoute route) {
		this.searchResultRoute = route;
		// Draws at once. onMapLoaded draws the result again once the map is ready.
		freshSearchResultRouteUI();
	}

	private void freshSearchResultRouteUI() {

		// Clears markers and the stored Route and leaves highlight mode, then turns highlight mode
		// back on for the search-result display.
		clearRoute();
		main_map_tilemap.highlightOverlays();

		CMMapOverlayItem overlayItem;
		// Bounding-box sentinels. If no station name matches, these extreme values reach setSpan
		// unchanged.
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		for (int i = 0; i < searchResultRoute.routeElements.size(); i++) {
			Object routeElement = searchResultRoute.routeElements.get(i);
			if (routeElement instanceof YahooTransit.SearchResult.SearchResultRoute.SearchResultLine) {
				YahooTransit.SearchResult.SearchResultRoute.SearchResultLine resultLine = (YahooTransit.SearchResult.SearchResultRoute.SearchResultLine) routeElement;
				for (int j = 0; j < resultLine.stations.size(); j++) {
					YahooTransit.SearchResult.SearchResultRoute.SearchResultStation resultStation = resultLine.stations
							.get(j);
					overlayItem = null;
					CMData.Metro.Station station = null;
					// Linear scan for the first station whose Japanese name equals the result's
					// name. station stays null when none matches.
					for (Entry<Integer, CMData.Metro.Station> entry : metro.stations
							.entrySet()) {
						if (entry.getValue().stationNameJP
								.equals(resultStation.stationName)) {
							station = entry.getValue();
							break;
						}
					}

					// The overall first and last stops fall back to the application's start and
					// end coordinates. A matched station below replaces the first stop's marker,
					// and replaces the last stop's marker only when that stop is not also the
					// first stop of its line.
					if (i == 0 && j == 0) {
						overlayItem = new CMMapOverlayItem(new Point(
								(int) cmApplication.startStation.dotX,
								(int) cmApplication.startStation.dotY),
								"res:2131034263");
					} else if (i == searchResultRoute.routeElements.size() - 1
							&& j == resultLine.stations.size() - 1) {
						overlayItem = new CMMapOverlayItem(new Point(
								(int) cmApplication.endStation.dotX,
								(int) cmApplication.endStation.dotY),
								"res:2131034262");
					}

					// Unmatched stations are left out of the bounding box, and apart from the
					// fallbacks above they get no marker.
					if (station != null) {
						if (minX > station.dotX) {
							minX = (int) station.dotX;
						}
						if (minY > station.dotY) {
							minY = (int) station.dotY;
						}
						if (maxX < station.dotX) {
							maxX = (int) station.dotX;
						}
						if (maxY < station.dotY) {
							maxY = (int) station.dotY;
						}

						// The first stop of the first element uses the same key as the fallback
						// start marker. The first stop of a later line uses the key that
						// checkStartAndEnd puts at segment ends.
						if (j == 0) {
							if (i == 0) {
								overlayItem = new CMMapOverlayItem(new Point(
										(int) station.dotX,
										(int) station.dotY), "res:2131034263");
							} else {
								overlayItem = new CMMapOverlayItem(new Point(
										(int) station.dotX,
										(int) station.dotY), "res:2131034261");
							}
						} else if (j == resultLine.stations.size() - 1) {
							if (i == searchResultRoute.routeElements.size() - 1) {
								overlayItem = new CMMapOverlayItem(new Point(
										(int) station.dotX,
										(int) station.dotY), "res:2131034262");
							}
						} else {
							overlayItem = new CMMapOverlayItem(new Point(
									(int) station.dotX, (int) station.dotY),
									"res:2131034260");
						}
					}

					if (overlayItem != null) {
						// Offsets centre the bitmap on the point. For example, a bitmap 20 wide
						// and 30 high gets offsets of -10 and -15.
						overlayItem.setOffsetX(-overlayItem.getWidth() / 2);
						overlayItem.setOffsetY(-overlayItem.getHeight() / 2);
						mapItemizedOverlay.addTCTileMapOverlayItem(overlayItem);
					}
				}
			} else if (routeElement instanceof YahooTransit.SearchResult.SearchResultRoute.SearchResultWalk) {
				YahooTransit.SearchResult.SearchResultRoute.SearchResultWalk resultWalk = (YahooTransit.SearchResult.SearchResultRoute.SearchResultWalk) routeElement;
				overlayItem = null;
				CMData.Metro.Station station;
				// A walk at the start first gets the application's start point. If station0
				// matches by name, that point is replaced by the matched station's marker.
				if (i == 0) {
					overlayItem = new CMMapOverlayItem(new Point(
							(int) cmApplication.startStation.dotX,
							(int) cmApplication.startStation.dotY),
							"res:2131034263");
					for (Entry<Integer, CMData.Metro.Station> entry : metro.stations
							.entrySet()) {
						station = entry.getValue();
						if (station.stationNameJP
								.equals(resultWalk.station0.stationName)) {
							if (minX > station.dotX) {
								minX = (int) station.dotX;
							}
							if (minY > station.dotY) {
								minY = (int) station.dotY;
							}
							if (maxX < station.dotX) {
								maxX = (int) station.dotX;
							}
							if (maxY < station.dotY) {
								maxY = (int) station.dotY;
							}

							overlayItem = new CMMapOverlayItem(new Point(
									(int) station.dotX, (int) station.dotY),
									"res:2131034263");
							break;
						}
					}
				} else {
					for (Entry<Integer, CMData.Metro.Station> entry : metro.stations
							.entrySet()) {
						station = entry.getValue();
						if (station.stationNameJP
								.equals(resultWalk.station0.stationName)) {
							if (minX > station.dotX) {
								minX = (int) station.dotX;
							}
							if (minY > station.dotY) {
								minY = (int) station.dotY;
							}
							if (maxX < station.dotX) {
								maxX = (int) station.dotX;
							}
							if (maxY < station.dotY) {
								maxY = (int) station.dotY;
							}

							overlayItem = new CMMapOverlayItem(new Point(
									(int) station.dotX, (int) station.dotY),
									"res:2131034261");
							break;
						}
					}
				}

				if (overlayItem != null) {
					overlayItem.setOffsetX(-overlayItem.getWidth() / 2);
					overlayItem.setOffsetY(-overlayItem.getHeight() / 2);
					mapItemizedOverlay.addTCTileMapOverlayItem(overlayItem);
				}

				// Reset so the walk-start marker already added is not added a second time below.
				overlayItem = null;
				// Only a final walk places an end marker: at station1 if it matches a name,
				// otherwise at the application's end station.
				if (i == searchResultRoute.routeElements.size() - 1) {
					overlayItem = new CMMapOverlayItem(new Point(
							(int) cmApplication.endStation.dotX,
							(int) cmApplication.endStation.dotY),
							"res:2131034262");
					for (Entry<Integer, CMData.Metro.Station> entry : metro.stations
							.entrySet()) {
						station = entry.getValue();
						if (station.stationNameJP
								.equals(resultWalk.station1.stationName)) {

							if (minX > station.dotX) {
								minX = (int) station.dotX;
							}
							if (minY > station.dotY) {
								minY = (int) station.dotY;
							}
							if (maxX < station.dotX) {
								maxX = (int) station.dotX;
							}
							if (maxY < station.dotY) {
								maxY = (int) station.dotY;
							}

							overlayItem = new CMMapOverlayItem(new Point(
									(int) station.dotX, (int) station.dotY),
									"res:2131034262");
							break;
						}
					}
				}

				if (overlayItem != null) {
					overlayItem.setOffsetX(-overlayItem.getWidth() / 2);
					overlayItem.setOffsetY(-overlayItem.getHeight() / 2);
					mapItemizedOverlay.addTCTileMapOverlayItem(overlayItem);
				}
			}
		}

		main_map_tilemap.setSpan(minX, minY, maxX, maxY);

		// Moves the item at index 0, the first marker added, to the end of the overlay's item
		// list.
		CMMapOverlayItem itemizedOverlayItem = mapItemizedOverlay
				.getTCTileMapOverlayItem(0);
		mapItemizedOverlay.removeTCTileMapOverlayItem(0);
		mapItemizedOverlay.addTCTileMapOverlayItem(itemizedOverlayItem);

	}

	public void setCMTileMapListener(CMTileMapFragmentListener listener) {
		this.tileMapFragmentListener = listener;
	}

	private Metro.Station getClickStation(int x, int y) {
		// Returns the first station, in the map's iteration order, whose isPointWithin accepts the
		// point, or null when none does. Overlapping hit areas are settled by that iteration
		// order.
		Iterator<?> iterator = this.metro.stations.entrySet().iterator();
		while (iterator.hasNext()) {
			@SuppressWarnings("unchecked")
			Entry<Integer, Metro.Station> entry = (Entry<Integer, Metro.Station>) iterator
					.next();
			if (entry.getValue().isPointWithin(x, y)) {
				System.out.println("YES!!you clicked "
						+ entry.getValue().stationName);

				return entry.getValue();
			}
		}
		return null;
	}

	public void showPopView(final Metro.Station station) {

		// Posted to the UI thread because the bubble's views are created and changed here.
		getActivity().runOnUiThread(new Runnable() {

			@SuppressWarnings("deprecation")
			@Override
			public void run() {
				if (popViewOverlay == null) {
					// The bubble is inflated only once. Its four clickable parts all send clicks
					// to this fragment's onClick, which tells them apart by view id.
					View parentView = getActivity().getLayoutInflater()
							.inflate(R.layout.layout_tile_map_popview, null);
					parentView.findViewById(R.id.main_map_popview_tile)
							.setOnClickListener(CMTileMapFragment.this);
					parentView.findViewById(R.id.main_map_popview_tile)
							.setOnTouchListener(new OnTouchListener() {

								@Override
								public boolean onTouch(View v, MotionEvent arg1) {
									// Touch listeners only change colours for pressed feedback.
									// They return false so the click is still delivered to
									// onClick.
									if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
										v.setBackgroundResource(R.color.cm_booking_blue);
									} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
										v.setBackgroundResource(android.R.color.transparent);
									}
									return false;
								}
							});
					main_map_popview_line_icon = (TCImageView) parentView
							.findViewById(R.id.main_map_popview_line_icon);
					main_map_popview_station_name = (TextView) parentView
							.findViewById(R.id.main_map_popview_station_name);
					main_map_popview_station_type = (ImageView) parentView
							.findViewById(R.id.main_map_popview_station_type);
					main_map_popview_start = (TextView) parentView
							.findViewById(R.id.main_map_popview_start);
					main_map_popview_start
							.setOnClickListener(CMTileMapFragment.this);
					main_map_popview_start
							.setOnTouchListener(new OnTouchListener() {

								@SuppressWarnings("deprecation")
								@Override
								public boolean onTouch(View arg0,
										MotionEvent arg1) {
									if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
										main_map_popview_start
												.setTextColor(Color.WHITE);
										main_map_popview_start
												.setBackgroundResource(R.color.cm_pop_start_txt);
									} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
										main_map_popview_start
												.setTextColor(getResources()
														.getColor(
																R.color.cm_pop_start_txt));
										main_map_popview_start
												.setBackgroundResource(android.R.color.transparent);
									}
									return false;
								}
							});
					main_map_popview_end = (TextView) parentView
							.findViewById(R.id.main_map_popview_end);
					main_map_popview_end
							.setOnClickListener(CMTileMapFragment.this);
					main_map_popview_end
							.setOnTouchListener(new OnTouchListener() {

								@SuppressWarnings("deprecation")
								@Override
								public boolean onTouch(View arg0,
										MotionEvent arg1) {
									if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
										main_map_popview_end
												.setTextColor(Color.WHITE);
										main_map_popview_end
												.setBackgroundResource(R.color.cm_pop_end_txt);
									} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
										main_map_popview_end
												.setTextColor(getResources()
														.getColor(
																R.color.cm_pop_end_txt));
										main_map_popview_end
												.setBackgroundResource(android.R.color.transparent);
									}
									return false;
								}
							});
					main_map_popview_station_info = parentView
							.findViewById(R.id.main_map_popview_station_info);
					main_map_popview_station_info
							.setOnClickListener(CMTileMapFragment.this);
					main_map_popview_station_info
							.setOnTouchListener(new OnTouchListener() {

								@Override
								public boolean onTouch(View v, MotionEvent arg1) {
									if (arg1.getAction() == MotionEvent.ACTION_DOWN) {
										v.setBackgroundResource(R.color.cm_booking_blue);
									} else if (arg1.getAction() == MotionEvent.ACTION_UP) {
										v.setBackgroundResource(android.R.color.transparent);
									}
									return false;
								}
							});

					// The bubble is given two thirds of the map view's width. initOffset anchors
					// it bottom-centre on the target point.
					popViewOverlay = new TCTileMapPopViewOverlay(parentView,
							main_map_tilemap.getWidth() * 2 / 3, 0) {

						@Override
						protected void initOffset() {
							popViewOverlay.setOffset(-popViewOverlay.getWidth()
									/ 2, -popViewOverlay.getHeight());
						}
					};

					main_map_tilemap.addTCTileMapOverlay(popViewOverlay);
				}

				// Records which station the bubble belongs to; onClick and checkStartAndEnd read
				// this tag.
				popViewOverlay.setTag(station);

				ArrayList<Node> nodes = station.getAllNodes();
				// Transfer stations show the generic transfer icon. Other stations show their
				// first node's line icon with a 5 dp right margin.
				if (station.isTransfer()) {
					main_map_popview_line_icon.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
					main_map_popview_line_icon.setImageResource(R.drawable.cm_popview_transfer);
				} else {
					((RelativeLayout.LayoutParams) main_map_popview_line_icon
							.getLayoutParams()).setMargins(0,
							0,
							getHostActivity().dp2px(5.0), 0);
					metro.setLineIconImageView(main_map_popview_line_icon,
							nodes.get(0).lineId);
				}
				// The icon is measured again after its image and layout parameters change.
				TCUtil.measureView(main_map_popview_line_icon);

				main_map_popview_station_name.setText(station.stationName);
				if (station.hasToilet()) {
					main_map_popview_station_type
							.setImageResource(R.drawable.cm_toilet);
				} else {
					main_map_popview_station_type.setImageDrawable(null);
				}
				// The offset is recomputed for each station because the bubble's size depends on
				// the station name and icon.
				popViewOverlay.setOffset(-popViewOverlay.getWidth() / 2,
						-popViewOverlay.getHeight());

				popViewOverlay.showPopView(main_map_tilemap,
						(int) station.dotX, (int) station.dotY);

				TCTrackAgent.onFlurryEvent("MapBubbleMore");
			}
		});
	}

	public void hidePopView() {
		// Does nothing when the bubble was never built or is already hidden.
		if (popViewOverlay != null
				&& popViewOverlay.getVisibility() == View.VISIBLE) {
			popViewOverlay.hidePopView();
		}
	}

	private void zoom2RouteSpan() {
		// Frames all route nodes. For example, stations at (100,200) and (300,50) give a span from
		// (100,50) to (300,200).
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;

		for (int i = 0; i < route.routeNodes.size(); i++) {
			Metro.Node node = route.routeNodes.get(i);
			Metro.Station station = metro.stations.get(node.stationId);

			if (minX > station.dotX) {
				minX = (int) station.dotX;
			}
			if (minY > station.dotY) {
				minY = (int) station.dotY;
			}
			if (maxX < station.dotX) {
				maxX = (int) station.dotX;
			}
			if (maxY < station.dotY) {
				maxY = (int) station.dotY;
			}
		}

		main_map_tilemap.setSpan(minX, minY, maxX, maxY);
	}

	private void checkStartAndEnd() {
		// Every marker is rebuilt from scratch. Items are added in this order: start pin, route
		// markers, end pin.
		mapItemizedOverlay.clear();
		if (cmApplication.startStation != null) {
			// In search mode the pin is centred on the point. Otherwise it is anchored by its
			// bottom edge; for a pin 40 high, offsetY is -20 in the first case and -40 in the
			// second.
			CMMapOverlayItem overlayItem = new CMMapOverlayItem(new Point(
					(int) cmApplication.startStation.dotX,
					(int) cmApplication.startStation.dotY), "res:"
					+ (isDoDjisktra ? R.drawable.cm_route_map_pin_start
							: R.drawable.cm_main_map_pin_start));
			overlayItem.setOffsetX(-overlayItem.getWidth() / 2);
			overlayItem.setOffsetY(isDoDjisktra ? -overlayItem.getHeight() / 2
					: -overlayItem.getHeight());
			mapItemizedOverlay.addTCTileMapOverlayItem(overlayItem);

			// Compares by reference, so the bubble is hidden only if it shows the exact Station
			// object just chosen.
			if (popViewOverlay != null
					&& (Metro.Station) (popViewOverlay.getTag()) == cmApplication.startStation) {
				hidePopView();
			}
		}
		if (cmApplication.startStation != null
				&& cmApplication.endStation != null) {
			if (route != null) {
				main_map_tilemap.highlightOverlays();

				int minX = Integer.MAX_VALUE;
				int minY = Integer.MAX_VALUE;
				int maxX = Integer.MIN_VALUE;
				int maxY = Integer.MIN_VALUE;
				// In each segment the first node gets no marker. The last node of a non-final
				// segment gets the segment-end key, and the final node gets none because the end
				// pin is added below. Middle nodes get a line-dot marker keyed by their lineId.
				for (int i = 0; i < route.routeLines.size(); i++) {
					Route.RouteLine line = route.routeLines.get(i);
					for (int j = 0; j < line.routeLineNodes.size(); j++) {
						Metro.Node node = line.routeLineNodes.get(j);
						Metro.Station station = metro.stations
								.get(node.stationId);

						if (minX > station.dotX) {
							minX = (int) station.dotX;
						}
						if (minY > station.dotY) {
							minY = (int) station.dotY;
						}
						if (maxX < station.dotX) {
							maxX = (int) station.dotX;
						}
						if (maxY < station.dotY) {
							maxY = (int) station.dotY;
						}

						if (j == 0) {
							System.out.println(station.stationName);
						} else if (j == line.routeLineNodes.size() - 1) {
							if (i != route.routeLines.size() - 1) {
								CMMapOverlayItem tempOverlayItem2 = new CMMapOverlayItem(
										new Point((int) station.dotX,
												(int) station.dotY),
										"res:2131034261");
								tempOverlayItem2
										.setOffsetX(-tempOverlayItem2
												.getWidth() / 2);
								tempOverlayItem2
										.setOffsetY(-tempOverlayItem2
												.getHeight() / 2);
								mapItemizedOverlay
										.addTCTileMapOverlayItem(tempOverlayItem2);
							} else {
								System.out.println(station.stationName);
							}
						} else {
							// The "line:" key makes getDrawer fetch the dot bitmap from
							// metro.getLineDot for that line.
							CMMapOverlayItem tempOverlayItem3 = new CMMapOverlayItem(
									new Point((int) station.dotX,
											(int) station.dotY), "line:"
											+ node.lineId);
							tempOverlayItem3.setOffsetX(-tempOverlayItem3
									.getWidth() / 2);
							tempOverlayItem3.setOffsetY(-tempOverlayItem3
									.getHeight() / 2);
							mapItemizedOverlay
									.addTCTileMapOverlayItem(tempOverlayItem3);
							System.out.println(station.stationName);
						}
					}
				}

				main_map_tilemap.setSpan(minX, minY, maxX, maxY);

				// Moves the first item, the start pin when a start is set, to the end of the item
				// list.
				CMMapOverlayItem itemizedOverlayItem = mapItemizedOverlay
						.getTCTileMapOverlayItem(0);
				mapItemizedOverlay.removeTCTileMapOverlayItem(0);
				mapItemizedOverlay.addTCTileMapOverlayItem(itemizedOverlayItem);

				if (tileMapFragmentListener != null) {
					tileMapFragmentListener.onRouteComputed(route);
				}
			} else if (isDoDjisktra) {
				doDjisktra();
			} else {
				// With search turned off and no route given, the listener is told there is no
				// route.
				if (tileMapFragmentListener != null) {
					tileMapFragmentListener.onRouteComputed(null);
				}
			}
		}
		// Added after the route markers, so the end pin comes after them in the item list.
		if (cmApplication.endStation != null) {
			CMMapOverlayItem temOverlayItem4 = new CMMapOverlayItem(new Point(
					(int) cmApplication.endStation.dotX,
					(int) cmApplication.endStation.dotY), "res:"
					+ (isDoDjisktra ? R.drawable.cm_route_map_pin_end
							: R.drawable.cm_main_map_pin_end));
			temOverlayItem4.setOffsetX(-temOverlayItem4.getWidth() / 2);
			temOverlayItem4.setOffsetY(isDoDjisktra ? -temOverlayItem4
					.getHeight() / 2 : -temOverlayItem4.getHeight());
			mapItemizedOverlay.addTCTileMapOverlayItem(temOverlayItem4);

			if (popViewOverlay != null
					&& (Metro.Station) (popViewOverlay.getTag()) == cmApplication.endStation) {
				hidePopView();
			}
		}
	}

	private void doDjisktra() {
		// A Dijkstra-style search over metro.nodes and metro.edges, run on the app's shared
		// executor behind a progress dialog. It changes the shared metro graph while running: it
		// adds temporary edges and sets value and preNode on nodes. Both are undone before
		// doInBackground returns.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				((CMActivity) getActivity()).getCMProgressDialog().show();
			};

			@Override
			protected Void doInBackground(Void... arg0) {
				ArrayList<Node> nextEndRouteNodes = new ArrayList<Metro.Node>();
				long beginComputeTime = System.currentTimeMillis();

				// Starts with every metro node in the queue, ordered by Node's natural ordering.
				PriorityQueue<Node> queue = new PriorityQueue<Metro.Node>(
						metro.nodes.values());

				Node startNode;
				ArrayList<Edge> addStartEdges = null;
				ArrayList<Node> startNodes = cmApplication.startStation
						.getAllNodes();
				// A station with one node starts from that node. A station with several gets a
				// virtual node with id -7, joined to each of its nodes by zero-time edges, so the
				// search leaves from all of them at once.
				if (startNodes.size() == 1) {
					startNode = startNodes.get(0);
				} else {
					startNode = metro.new Node(-7, -7, -7,
							cmApplication.startStation.stationId, -7, -7);
					queue.add(startNode);

					addStartEdges = new ArrayList<Metro.Edge>();
					for (int j = 0; j < startNodes.size(); j++) {
						Edge tempEdge = metro.new Edge(startNode.nodeId,
								startNodes.get(j).nodeId, 0, false, false, null);
						addStartEdges.add(tempEdge);
						metro.edges.put(tempEdge.getEdgeKey(), tempEdge);
					}
				}

				Node endNode;
				ArrayList<Node> endNodes = cmApplication.endStation
						.getAllNodes();
				if (endNodes.size() == 1) {
					endNode = endNodes.get(0);
				} else {
					// The end works the same way with a virtual node of id -77 and zero-time edges
					// from each end node. Whichever end node is reached cheapest decides the
					// route.
					endNode = metro.new Node(-77, -77, -77,
							cmApplication.endStation.stationId, -77, -77);
					queue.add(endNode);

					// Start and end temporary edges share this list so they can all be removed
					// after the search.
					if (addStartEdges == null) {
						addStartEdges = new ArrayList<Metro.Edge>();
					}
					for (int j = 0; j < endNodes.size(); j++) {
						Edge tempEdge = metro.new Edge(endNodes.get(j).nodeId,
								endNode.nodeId, 0, false, false, null);
						addStartEdges.add(tempEdge);
						metro.edges.put(tempEdge.getEdgeKey(), tempEdge);
					}
				}
				// The node is removed and added again after its value changes, because a
				// PriorityQueue does not reorder an element whose key changes while it is inside.
				queue.remove(startNode);
				startNode.value = 0;
				queue.add(startNode);

				boolean isUseRealTime = true;
				// Real-time edge costs are used only when at least one end station is an
				// airport-only station; otherwise edge.time is used.
				if (!cmApplication.startStation.isJustAirport()
						&& !cmApplication.endStation.isJustAirport()) {
					isUseRealTime = false;
				}
				while (!queue.isEmpty()) {

					Node node = queue.poll();
					Node n;
					EdgeKey key;
					Edge edge;

					// Each round rebuilds the queue from the remaining nodes. Relaxation changes
					// the values of nodes already queued, and rebuilding restores the ordering.
					// When the last node is polled, tempQueue stays null and the loop ends.
					PriorityQueue<Node> tempQueue = null;
					if (!queue.isEmpty()) {
						tempQueue = new PriorityQueue<Metro.Node>(queue.size());
					}
					for (Iterator<Node> iterator = queue.iterator(); iterator
							.hasNext();) {
						n = iterator.next();

						// Looks up the edge from the polled node to each remaining node; no edge
						// means they are not adjacent.
						key = metro.new EdgeKey(node.nodeId, n.nodeId);
						edge = metro.edges.get(key);

						if (edge != null) {
							int tempValue = (node.value)
									+ (isUseRealTime ? edge.getRealTime()
											: edge.time);

							// When the mode flag is false, each transfer edge costs 65535 extra,
							// so routes with fewer transfers win. For example, a transfer edge of
							// time 3 costs 65538.
							if (!cmApplication.djisktraModeMoreEffectOrLessExchange
									&& edge.isTransfer) {
								tempValue += 65535;
							}

							// Ties also replace the predecessor because the test is >=.
							if (n.value >= tempValue) {
								boolean isAdd = true;
								// For metro app id 1, the listed (previous, current, next) node-id
								// triples may not be used as a path step. A match only skips this
								// one relaxation.
								if (metro.metroAppId == 1) {
									// 特定的三站组合不允许作为路径
									if ((node.preNode != null)
											&& ((node.preNode.nodeId == 32
													&& node.nodeId == 33 && n.nodeId == 31)
													|| (node.preNode.nodeId == 33
															&& node.nodeId == 32 && n.nodeId == 30)
													|| (node.preNode.nodeId == 31
															&& node.nodeId == 33 && n.nodeId == 32)

													|| (node.preNode.nodeId == 30
															&& node.nodeId == 32 && n.nodeId == 30)
													|| (node.preNode.nodeId == 30
															&& node.nodeId == 31 && n.nodeId == 33)
													|| (node.preNode.nodeId == 31
															&& node.nodeId == 30 && n.nodeId == 28)
													|| (node.preNode.nodeId == 28
															&& node.nodeId == 30 && n.nodeId == 31)

													|| (node.preNode.nodeId == 33
															&& node.nodeId == 31 && n.nodeId == 30)

													|| (node.preNode.nodeId == 45
															&& node.nodeId == 46 && n.nodeId == 48)
													|| (node.preNode.nodeId == 46
															&& node.nodeId == 45 && n.nodeId == 47)
													|| (node.preNode.nodeId == 47
															&& node.nodeId == 45 && n.nodeId == 46)

													|| (node.preNode.nodeId == 48
															&& node.nodeId == 46 && n.nodeId == 45)
													|| (node.preNode.nodeId == 47
															&& node.nodeId == 48 && n.nodeId == 46)
													|| (node.preNode.nodeId == 46
															&& node.nodeId == 48 && n.nodeId == 47)

													|| (node.preNode.nodeId == 13
															&& node.nodeId == 12 && n.nodeId == 10)
													|| (node.preNode.nodeId == 12
															&& node.nodeId == 13 && n.nodeId == 11)
													|| (node.preNode.nodeId == 11
															&& node.nodeId == 13 && n.nodeId == 12)

													|| (node.preNode.nodeId == 10
															&& node.nodeId == 12 && n.nodeId == 13)
													|| (node.preNode.nodeId == 11
															&& node.nodeId == 10 && n.nodeId == 12)
													|| (node.preNode.nodeId == 12
															&& node.nodeId == 10 && n.nodeId == 11)

													|| (node.preNode.nodeId == 5
															&& node.nodeId == 4 && n.nodeId == 2)
													|| (node.preNode.nodeId == 4
															&& node.nodeId == 5 && n.nodeId == 3)
													|| (node.preNode.nodeId == 3
															&& node.nodeId == 5 && n.nodeId == 4)

													|| (node.preNode.nodeId == 2
															&& node.nodeId == 4 && n.nodeId == 5)
													|| (node.preNode.nodeId == 4
															&& node.nodeId == 2 && n.nodeId == 3))) {
										isAdd = false;
									}
								}

								if (isAdd) {
									n.value = tempValue;
									n.preNode = node;
								}
							}
						}

						if (tempQueue != null) {
							tempQueue.add(n);
						}
					}

					queue.clear();
					if (tempQueue != null) {
						queue = tempQueue;
					}
				}

				// A null preNode means the end was never reached from the start, so no route is
				// built.
				if (endNode.preNode != null) {
					Node node = endNode;
					while (node != null) {
						nextEndRouteNodes.add(node);
						node = node.preNode;
					}
					// The path is collected by following preNode back from the end, then reversed
					// so it runs from start to end.
					Collections.reverse(nextEndRouteNodes);

					// 把虚拟出来的点去掉
					Iterator<Node> iteratorNode = nextEndRouteNodes.iterator();
					while (iteratorNode.hasNext()) {
						Node tempNode = iteratorNode.next();
						// Removes the virtual start and end nodes so only real nodes remain.
						if (tempNode.nodeId == -7 || tempNode.nodeId == -77) {
							iteratorNode.remove();
						}
					}

					// The path is dropped unless its first node belongs to the start station and
					// its last node belongs to the end station.
					if (metro.nodes
							.get(nextEndRouteNodes.get(0).nodeId).stationId != cmApplication.startStation.stationId
							|| metro.nodes
									.get(nextEndRouteNodes
											.get(nextEndRouteNodes.size() - 1).nodeId).stationId != cmApplication.endStation.stationId) {
						nextEndRouteNodes.clear();
					}
				}

				for (Iterator<Entry<Integer, Node>> iterator = metro.nodes
						.entrySet().iterator(); iterator.hasNext();) {
					// Each node's search state is reset on the shared graph so the next search
					// starts fresh.
					iterator.next().getValue().resetDjisktra();
				}

				// Removes the temporary zero-time edges, returning metro.edges to its earlier
				// contents.
				if (addStartEdges != null) {
					for (Edge edge : addStartEdges) {
						metro.edges.remove(edge.getEdgeKey());
					}
				}

				// begin minus now is negative, so the printed value negates it to get elapsed
				// milliseconds.
				long computeTime = beginComputeTime - System.currentTimeMillis();
				System.out
						.println(String.format("计算出线路耗时 %1$d 毫秒！", -computeTime));

				long beginUiComputeTime = System.currentTimeMillis();
				// The result is written to the fragment field from the background thread and read
				// in onPostExecute.
				route = null;
				if (!nextEndRouteNodes.isEmpty()) {
					route = new Route(nextEndRouteNodes);
					computeTime = beginUiComputeTime
							- System.currentTimeMillis();
					System.out.println(String.format("计算出线路UI结构耗时 %1$d 毫秒！",
							-computeTime));
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				((CMActivity) getActivity()).getCMProgressDialog().dismiss();

				// When no route was found, the application's route state is cleared and the
				// listener is told null. If a route was found, checkStartAndEnd draws it and
				// notifies the listener itself.
				if (route == null) {
					cmApplication.setRouteEmpty();
					if (tileMapFragmentListener != null) {
						tileMapFragmentListener.onRouteComputed(null);
					}
				}

				checkStartAndEnd();
			};

		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}

	public void clearRoute() {
		// Removes every marker, including the start and end pins, and leaves highlight mode.
		mapItemizedOverlay.clear();
		route = null;
		main_map_tilemap.disHighlightOverlays();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_map_popview_end:
			// The old end is cleared, the bubble's station becomes the new end, and it is added to
			// the history list.
			cmApplication.setEndEmpty();

			cmApplication.endStation = (Station) popViewOverlay.getTag();
			CMRightFragment.insertStationIntoHis(this.getActivity(),
					cmApplication.endStation.stationId);
			hidePopView();

			// If the same station is already the start, the start is cleared, so start and end
			// never end up as the same station.
			if (cmApplication.endStation == cmApplication.startStation) {
				cmApplication.setStartEmpty();
			}

			Map<String, String> endInputBoxFlurryParams = new HashMap<String, String>();
			endInputBoxFlurryParams.put("source", "map");
			endInputBoxFlurryParams.put("stationName",
					cmApplication.endStation.stationName);
			TCTrackAgent.onFlurryEvent("EndInputBox",
					endInputBoxFlurryParams);

			// Redraws the pins and, if search is on and both ends are now set, starts a route
			// computation.
			checkStartAndEnd();

			if (tileMapFragmentListener != null) {
				tileMapFragmentListener.onStationSelect();
			}
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName
					+ "地铁查询页面","车站气泡内终点点击");
			break;
		case R.id.main_map_popview_start:
			// Mirrors the end-station case with the roles of start and end swapped.
			cmApplication.setStartEmpty();

			cmApplication.startStation = (Station) popViewOverlay.getTag();
			CMRightFragment.insertStationIntoHis(this.getActivity(),
					cmApplication.startStation.stationId);
			hidePopView();

			if (cmApplication.startStation == cmApplication.endStation) {
				cmApplication.setEndEmpty();
			}

			Map<String, String> startInputBoxFlurryParams = new HashMap<String, String>();
			startInputBoxFlurryParams.put("source", "map");
			startInputBoxFlurryParams.put("stationName",
					cmApplication.startStation.stationName);
			TCTrackAgent.onFlurryEvent("StartInputBox",
					startInputBoxFlurryParams);

			checkStartAndEnd();

			if (tileMapFragmentListener != null) {
				tileMapFragmentListener.onStationSelect();
			}
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName
					+ "地铁查询页面","车站气泡内起点点击");
			break;
		case R.id.main_map_popview_station_info:
			Metro.Station station = (Metro.Station) popViewOverlay.getTag();

			// The Tokyo metro uses its own detail activity. Both activities receive the station id
			// under "KEY_STATION_ID".
			if(metro.metroAppId == CMData.METRO_TOKYO_ID){
				startActivity(new Intent(getActivity(),
						TKYStationActivity.class).putExtra(
								"KEY_STATION_ID",
								station.stationId));
			}else{
			startActivity(new Intent(getActivity(),
					CMStationActivity.class).putExtra(
					"KEY_STATION_ID",
					station.stationId));
			}
			TCTrackAgent.onFlurryEvent("StationDetailPage",
					"source", "MapBubble");
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName
					+ "地铁查询页面","车站气泡内首末车点击");

			break;
		case R.id.main_map_popview_tile:
			// A tap on the bubble's tile area opens the same detail screen but logs no events.
			Metro.Station stationTile = (Metro.Station) popViewOverlay.getTag();
			if(metro.metroAppId == CMData.METRO_TOKYO_ID){
				startActivity(new Intent(getActivity(),
						TKYStationActivity.class).putExtra(
								"KEY_STATION_ID",
								stationTile.stationId));
			}else{
			startActivity(new Intent(getActivity(),
					CMStationActivity.class).putExtra(
					"KEY_STATION_ID",
					stationTile.stationId));
			}

			break;

		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Map marker whose bitmap is resolved lazily from a key. A "res:<id>" key decodes that
	 * resource and caches the bitmap in the application under the key. A "line:<id>" key takes the
	 * dot from metro.getLineDot and is looked up in the cache but never stored there.
	 */
	private class CMMapOverlayItem extends TCTileMapOverlayItem {

		private String drawerKey;

		private final static String KEY_PREFIX_RES = "res:";
		private final static String KEY_PREFIX_LINE = "line:";

		public CMMapOverlayItem(Point point, String drawerKey) {
			super(point);
			this.drawerKey = drawerKey;
		}

		@Override
		protected void initOffset() {
		}

		@Override
		protected Bitmap getDrawer() {
			// The application cache is checked first, so each resource is decoded once and shared
			// by all items that use the same key.
			Bitmap drawer = cmApplication.getTCBitmap(drawerKey);
			if (drawer == null && drawerKey != null) {
				// The text after the prefix is parsed as an int; a non-numeric suffix makes
				// Integer.parseInt throw NumberFormatException.
				if (drawerKey.startsWith(KEY_PREFIX_RES)) {
					drawer = BitmapFactory.decodeResource(getResources(),
							Integer.parseInt(drawerKey.substring(KEY_PREFIX_RES
									.length())));
					if (drawer != null) {
						cmApplication.putTCBitmap(drawerKey, drawer);
					}
				} else if (drawerKey.startsWith(KEY_PREFIX_LINE)) {
					drawer = metro.getLineDot(Integer.parseInt(drawerKey
							.substring(KEY_PREFIX_LINE.length())));
				}
			}
			return drawer;
		}
	}

	/**
	 *
	 * 功能说明：搜索结果Route
	 *
	 */
	public class Route {

		/**
		 * 总停靠车站数
		 */
		public int stationCount;

		/**
		 * The whole ordered node path from start to end, transfer nodes included.
		 */
		public ArrayList<Metro.Node> routeNodes;

		/**
		 * The path split into consecutive segments, one per line.
		 */
		public ArrayList<RouteLine> routeLines;

		/**
		 * One exchange between each pair of consecutive segments, built in the constructor.
		 */
		public ArrayList<RouteExchage> routeExchages;

		/**
		 * 线路总耗时
		 */
		public int during;

		/**
		 * 首班车时间
		 */
		public String firstTime;

		/**
		 * 末班车时间
		 */
		public String lastTime;

		@Override
		public boolean equals(Object o) {
			boolean rt = false;
			if (o instanceof Route
					&& ((Route) o).routeNodes.size() == this.routeNodes.size()) {
				rt = true;
				Route r = (Route) o;
				for (int i = 0; i < r.routeNodes.size(); i++) {
					rt &= r.routeNodes.get(i).nodeId == this.routeNodes.get(i).nodeId;
					if (!rt) {
						break;
					}
				}
			}
			return rt || super.equals(o);
		}

		/**
		 * Splits the nodes into segments at each lineId change. A segment of one node is removed
		 * and merged back. For example, with A1, B1, C2, D3 the segment [C] is dropped when D is
		 * reached, and the loop steps back so D is processed again after B, giving segments [A, B]
		 * and [D] joined by the exchange (B, D).
		 */
		public Route(ArrayList<Metro.Node> routeNodes) {
			this.routeNodes = routeNodes;
			routeLines = new ArrayList<RouteLine>();
			routeExchages = new ArrayList<Route.RouteExchage>();

			Metro.Node lastNode = null;
			RouteLine tempRouteLine = null;
			stationCount = 0;
			for (int i = 0; i < routeNodes.size(); i++) {
				Metro.Node curNode = routeNodes.get(i);
				if (lastNode == null) {
					tempRouteLine = new RouteLine(curNode.lineId);
					routeLines.add(tempRouteLine);

					tempRouteLine.routeLineNodes.add(curNode);
				} else if (lastNode.lineId == curNode.lineId) {
					tempRouteLine.routeLineNodes.add(curNode);
				} else {
					// computeRouteLineInfo returns false only for a segment with fewer than two
					// nodes, which triggers the merge-back branch.
					if (tempRouteLine.computeRouteLineInfo(curNode.lineId)) {
						RouteExchage tempExchage = new RouteExchage(
								lastNode.nodeId, curNode.nodeId);
						routeExchages.add(tempExchage);

						tempRouteLine = new RouteLine(curNode.lineId);
						routeLines.add(tempRouteLine);

						tempRouteLine.routeLineNodes.add(curNode);
					} else {
						routeLines.remove(tempRouteLine);
						routeExchages.remove(routeExchages.size() - 1);
						RouteLine preRouteLine = routeLines.get(routeLines
								.size() - 1);
						// Rewinds to the node two back so that, after i++, the current node is
						// processed again with lastNode set to the earlier segment's last node.
						curNode = routeNodes.get(i - 2);
						i--;

						tempRouteLine = preRouteLine;
					}
					// Together with the increment below, a line-change step adds nothing to
					// stationCount, so only steps that stay on the same line add to it.
					stationCount--;
				}
				lastNode = curNode;
				stationCount++;
			}

			// The last segment is given its own lineId, so its nextLineId equals lineId.
			tempRouteLine.computeRouteLineInfo(lastNode.lineId);

			during = 0;
			int firstTimeInt = Integer.MAX_VALUE;
			for (int i = 0; i < this.routeLines.size(); i++) {
				if (i > 0) {
					// Each segment's last-train time is shifted back by the segment times and
					// exchange times before it, giving the latest departure from the route start
					// that still catches that train. For example, seg0 last 1400 with during 20,
					// exchange 5, and seg1 last 1410 gives seg1 1385, so the minimum is 1385.
					for (int j = 0; j < i; j++) {
						this.routeLines.get(i).lastTimeInt -= this.routeExchages
								.get(j).getDuring()
								+ this.routeLines.get(j).during;
					}
				}

				if (firstTimeInt > this.routeLines.get(i).lastTimeInt) {
					firstTimeInt = this.routeLines.get(i).lastTimeInt;
				}

				during += this.routeLines.get(i).during;

				if (i < this.routeLines.size() - 1) {
					during += this.routeExchages.get(i).getDuring();
				}
			}

			// The smallest shifted value becomes the first segment's last time; setLastTimeInt
			// also updates the text form.
			this.routeLines.get(0).setLastTimeInt(firstTimeInt);

			// The forward pass rebuilds each later segment's time from the first. Continuing the
			// example, seg1 becomes 1385 + 20 + 5 = 1410.
			for (int i = 1; i < this.routeLines.size(); i++) {
				this.routeLines.get(i - 1).nextdirection = this.routeLines
						.get(i).direction;
				this.routeLines.get(i).setLastTimeInt(
						this.routeLines.get(i - 1).lastTimeInt
								+ this.routeLines.get(i - 1).during
								+ this.routeExchages.get(i - 1).getDuring());
			}

			// The route reports the first segment's first and last train times.
			firstTime = this.routeLines.get(0).fisrtTime;
			lastTime = this.routeLines.get(0).lastTime;
		}

		public class RouteLine {
			/**
			 * 该线路段开往方向车站名
			 */
			public String direction;
			/**
			 * 下一段线路开往方向车站名
			 */
			public String nextdirection;
			/**
			 * 下一段线路id
			 */
			public int nextLineId;
			/**
			 * 该路线段经过的全部点
			 */
			public ArrayList<Metro.Node> routeLineNodes;

			/**
			 * 该线路段的首班车
			 */
			public String fisrtTime;
			/**
			 * 该线路段的末班车
			 */
			public String lastTime;
			/**
			 * 该线路段的首班车
			 */
			public int fisrtTimeInt;
			/**
			 * 该线路段的末班车
			 */
			public int lastTimeInt;

			/**
			 * 该线路id
			 */
			public final int lineId;

			/**
			 * 该线路段线路耗时
			 */
			public int during;

			public RouteLine(int lineId) {
				this.lineId = lineId;
				this.routeLineNodes = new ArrayList<Metro.Node>();
			}

			/**
			 * Needs at least two nodes and returns false otherwise. It keeps services listed at
			 * the start station for the first hop that also list the same destId at the
			 * second-to-last station for the last hop, meaning services that run the whole
			 * segment. It then sums the edge times and picks the direction and train times.
			 */
			public boolean computeRouteLineInfo(int preLineId) {
				boolean rt = true;
				if (this.routeLineNodes.size() > 1) {

					// Despite the parameter name, the id passed in is stored as this segment's
					// nextLineId.
					this.nextLineId = preLineId;

					int startNodeId = this.routeLineNodes.get(0).nodeId;
					int nextNodeId = this.routeLineNodes.get(1).nodeId;
					Station startStation = metro.stations.get(metro.nodes
							.get(startNodeId).stationId);
					int endPreNodeId = this.routeLineNodes.get(
							this.routeLineNodes.size() - 2).nodeId;
					Station endPreStation = metro.stations.get(metro.nodes
							.get(endPreNodeId).stationId);
					int endNodeId = this.routeLineNodes.get(this.routeLineNodes
							.size() - 1).nodeId;

					ArrayList<LineStationDest> tempLineStationDests = new ArrayList<Metro.LineStationDest>();
					for (Iterator<LineStationDest> iterator = startStation.stationLineStationDests
							.iterator(); iterator.hasNext();) {
						LineStationDest temLineStationDest = iterator.next();
						if (temLineStationDest.nodeId == startNodeId
								&& temLineStationDest.nextNodeId == nextNodeId) {
							for (Iterator<LineStationDest> iterator2 = endPreStation.stationLineStationDests
									.iterator(); iterator2.hasNext();) {
								LineStationDest temLineStationDest2 = iterator2
										.next();
								if (temLineStationDest2.nodeId == endPreNodeId
										&& temLineStationDest2.nextNodeId == endNodeId
										&& temLineStationDest.destId == temLineStationDest2.destId) {
									tempLineStationDests.add(temLineStationDest);
								}
							}

						}
					}

					// Sorted ascending by last-train time, so the last entry, the service with the
					// latest last train, is the one used below.
					Collections.sort(tempLineStationDests,
							new Comparator<LineStationDest>() {

								@Override
								public int compare(LineStationDest lhs,
										LineStationDest rhs) {
									if (lhs.lastMetroTimeInt > rhs.lastMetroTimeInt) {
										return 1;
									} else if (lhs.lastMetroTimeInt < rhs.lastMetroTimeInt) {
										return -1;
									}
									return 0;
								}
							});

					during = 0;
					// Adds the real time of each consecutive node pair's edge; a segment of n
					// nodes adds n-1 edges.
					for (int i = 0; i < this.routeLineNodes.size() - 1; i++) {
						Edge edge = metro.edges.get(metro.new EdgeKey(
								this.routeLineNodes.get(i).nodeId,
								this.routeLineNodes.get(i + 1).nodeId));
						during += edge.getRealTime();
					}

					// With no matching service, the direction is the name of the segment's last
					// station and the train times are left unset.
					if (tempLineStationDests.isEmpty()) {
						this.direction = metro.stations.get(this.routeLineNodes
								.get(this.routeLineNodes.size() - 1).stationId).stationName;
					} else {
						LineStationDest tempLineStationDest = tempLineStationDests
								.get(tempLineStationDests.size() - 1);

						// A loop line shows the segment's second station as its direction; other
						// lines show the service's destination name.
						if (metro.lines.get(lineId).isLoop) {
							this.direction = metro.stations
									.get(this.routeLineNodes.get(1).stationId).stationName;
						} else {
							this.direction = metro.destinations
									.get(tempLineStationDest.destId);
						}
						this.fisrtTime = tempLineStationDest.firstMetroTime;
						fisrtTimeInt = tempLineStationDest.firstMetroTimeInt;
						lastTimeInt = tempLineStationDest.lastMetroTimeInt;
					}
				} else {
					rt = false;
				}
				return rt;
			}

			/**
			 * Keeps the text and int forms of the last-train time in step by parsing the text.
			 */
			public void setLastTime(String lastTime) {
				this.lastTime = lastTime;
				lastTimeInt = metro.new LineStationDest().timeString2Int(
						lastTime, true);
			}

			/**
			 * The reverse of setLastTime: it stores the int and rebuilds the text from it.
			 */
			public void setLastTimeInt(int lastTimeInt) {
				this.lastTimeInt = lastTimeInt;
				lastTime = metro.new LineStationDest()
						.timeInt2String(lastTimeInt);
			}
		}

		public class RouteExchage {

			/**
			 * 该线路段出发点
			 */
			public final int startNodeId;
			/**
			 * 该线路段到达点
			 */
			public final int endNodeId;

			/**
			 * 该线路段步行距离
			 */
			public int walk;
			/**
			 * 该线路段步行提醒
			 */
			public String walkNote;

			/**
			 * 耗时
			 */
			public final int time;

			public RouteExchage(int startNodeId, int endNodeId) {
				this.startNodeId = startNodeId;
				this.endNodeId = endNodeId;

				// The exchange time is the real time of the edge between the last node of one
				// segment and the first node of the next.
				time = metro.edges
						.get(metro.new EdgeKey(startNodeId, endNodeId))
						.getRealTime();
			}

			public int getDuring() {
				return time;
			}
		}

	}

	/**
	 *
	 * 功能说明：地铁线路查询地图Fragment监听器
	 *
	 */
	public interface CMTileMapFragmentListener {

		/**
		 * route is null when no route exists or the search found none.
		 */
		public void onRouteComputed(Route route);

		/**
		 * Receives the map's maximum zoom level and its current level.
		 */
		public void onMapZoom(int max, int current);

		public void onStationSelect();
	}

	/**
	 * A pulsing image kept centred on a map coordinate. Its alpha fades between 1 and 0.6 every
	 * 400 ms, reversing without end.
	 */
	private class CMMapLocateOverlay extends TCTileMapBaseViewOverlay {

		private ImageView imageView;
		private Animation locateAnimation;

		private int x;
		private int y;

		public CMMapLocateOverlay() {
			imageView = new ImageView(getActivity());
			imageView.setImageResource(R.drawable.cm_poi_map_locate);
			imageView.setVisibility(View.GONE);

			locateAnimation = new AlphaAnimation(1, 0.6f);
			locateAnimation.setDuration(400);
			locateAnimation.setRepeatMode(Animation.REVERSE);
			locateAnimation.setRepeatCount(Animation.INFINITE);
		}

		/**
		 * Stores the map coordinate so refresh can move the image as the map pans and zooms.
		 */
		public void updateLocate(TCTileMapView mapView, int x, int y) {
			this.x = x;
			this.y = y;

			mapView.setCenter(x, y, true);

			imageView.startAnimation(locateAnimation);
			imageView.setVisibility(View.VISIBLE);
		}

		public void dismiss() {
			// Clears the animation and hides the image; refresh skips hidden images.
			imageView.setAnimation(null);
			imageView.setVisibility(View.GONE);
		}

		@Override
		protected void onAdd2TCTileMapView(TCTileMapView tileMapView) {
			tileMapView.addView(imageView);
		}

		@Override
		protected void refresh(TCTileMapView mapView) {
			// Only a visible image is repositioned. The map point is converted to screen
			// coordinates each refresh and the image is centred on it, so an image 30 wide sits 15
			// pixels left of the point.
			if (imageView.getVisibility() != View.GONE) {
				Point point = mapView.map2Screen(x, y);

				TCUtil.measureView(imageView);

				AbsoluteLayout.LayoutParams param = (AbsoluteLayout.LayoutParams) imageView
						.getLayoutParams();
				param.x = point.x - imageView.getMeasuredWidth() / 2;
				param.y = point.y - imageView.getMeasuredHeight() / 2;

				imageView.requestLayout();
			}
		}

		@Override
		protected void onRemoveFromTCTileMapView(TCTileMapView tileMapView) {
			tileMapView.removeView(imageView);
			// After removal the image reference is null, so this overlay instance cannot be shown
			// again.
			imageView = null;
			System.gc();
			System.runFinalization();
		}

	}
}
