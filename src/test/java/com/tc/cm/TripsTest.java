/*
 * Exercises trip planning on the bundled Beijing data: panning, zooming and locating on the main
 * map, picking a start and an end, the route screen with its two modes and return trip,
 * favourites, the error report, the select screen, walking legs and the route page's scrolling.
 * The static helpers at the end are shared with StationsTest and TokyoTest. fix feeds a location
 * through system properties, pickOnMap and routeFrom reach a ready route screen, texts flattens
 * visible text for whole-screen comparisons, and touch, tap and drag synthesise finger input.
 * saved reads stored routes straight from the user database in insertion order. StubServer records
 * posted reports and can be set to refuse them, which reset undoes after each test.
 */
package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.cm.activity.CMBaiduNaviMapActivity;
import com.tc.cm.activity.CMRouteActivity;
import com.tc.cm.fragment.CMSettingFragment;
import com.tc.tilemap.TCTileMapView;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Trips on the bundled Beijing: 南礼士路 (1, line 1) to 动物园 (26, line 4), faster across 复兴门 and 西直门, with fewer transfers across 西单. */
@RunWith(RobolectricTestRunner.class)
public class TripsTest {
	/**
	 * Runs after every test, passed or failed, so a report test that fails while reports are
	 * refused does not leave the server refusing them for later tests.
	 */
	@After
	public void reset() {
		StubServer.setReportsDown(false);
	}

	@Test
	public void mapPansZoomsAndLocatesTheNearestStation() throws Exception {
		Activity main = AppRun.start();
		TCTileMapView map = find(main.getWindow().getDecorView(), TCTileMapView.class);
		// A drag toward the bottom right cannot pull the map past its top-left corner, so map
		// point (0, 0) stays at screen (0, 0).
		drag(map, 10, 10, 300, 300, 1000);
		assertEquals(new Point(0, 0), map.map2Screen(0, 0));
		// Child 2 of the map holds the locate pin as its first child, hidden until a locate
		// succeeds.
		assertFalse("no locate pin before a locate", ((ViewGroup) map.getChildAt(2)).getChildAt(0).isShown());
		CMData.Metro.Station xd = CMData.getInstance().getMetro().stations.get(3);
		Point p0 = map.map2Screen((int) xd.dotX, (int) xd.dotY);
		// Panning follows the finger one to one: a drag by (-60, -40) moves the dot of station 3
		// by exactly that amount on screen.
		drag(map, 200, 200, -60, -40, 1000);
		assertEquals(new Point(p0.x - 60, p0.y - 40), map.map2Screen((int) xd.dotX, (int) xd.dotY));

		ImageView in = main.findViewById(R.id.mainmap_zoom_in), out = main.findViewById(R.id.mainmap_zoom_out);
		// Zoom in takes the level from the maximum of 1 down to 0. The button that has reached its
		// limit is dimmed to alpha 150, while the other stays at 255.
		assertEquals(1, map.getMaxZoomLevel());
		in.performClick();
		assertEquals(0, map.getCurrentZoomLevel());
		assertEquals(150, in.getImageAlpha());
		assertEquals(255, out.getImageAlpha());
		out.performClick();
		assertEquals(1, map.getCurrentZoomLevel());
		assertEquals(150, out.getImageAlpha());
		// Two taps at the same point 100 ms apart act as a double tap and zoom back in to level 0.
		tap(map, 100, 100);
		AppRun.run(100);
		tap(map, 100, 100);
		AppRun.run(500);
		assertEquals(0, map.getCurrentZoomLevel());

		CMData.Metro.Station first = CMData.getInstance().getMetro().stations.get(1);
		// A position exactly on 南礼士路 makes locate pick it as the nearest station and show it in
		// the popup.
		fix(first.stationBaiduLat, first.stationBaiduLong, null);
		main.findViewById(R.id.mainmap_locate).performClick();
		AppRun.run(500);
		assertEquals("南礼士路", ((TextView) main.findViewById(R.id.main_map_popview_station_name)).getText().toString());
		// With the latitude property cleared, locate fails; the longitude and any earlier city
		// stay set.
		System.clearProperty("baidu.location.latitude");
		main.findViewById(R.id.mainmap_locate).performClick();
		AppRun.run(500);
		assertEquals("定位失败，请重试", ShadowToast.getTextOfLatestToast());
		// A position in another city, named 上海市, brings up a dialog saying the user is outside
		// this city's area.
		fix(31.23, 121.47, "上海市");
		main.findViewById(R.id.mainmap_locate).performClick();
		AppRun.run(500);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("您当前位于上海市，不在本城市范围内"));
	}

	@Test
	public void mapPicksStartAndEndAndTheRouteListsLinesFaresAndTrains() throws Exception {
		Activity route = pickOnMap(AppRun.start(), 1, 26);
		assertTrue(route instanceof CMRouteActivity);
		// The flattened page reads the two ends, the fares, the total time with transfers and
		// stops, the first and last trains, and a taxi estimate. Each leg follows with its minutes
		// from departure and its stations, for example 5分钟 at 复兴门.
		assertEquals("南礼士路|动物园|单程票 3元　一卡通 3元|约20分钟 | 换乘2次 | 5站|最早班次：|05:33|最晚班次：|23:07|打车约5.17公里，约20元|"
				+ "0分钟|南礼士路|四惠东|5分钟|复兴门|阜成门|阜成门|车公庄|18分钟|西直门|安河桥北|20分钟|动物园|", texts(route.findViewById(R.id.route_content)));
		// The route map highlights the route's overlays.
		assertTrue(find(route.findViewById(R.id.route_content), TCTileMapView.class).isMapHighlightOverlays());
		// The plan is stored once in history, from 1 to 26 in the faster mode.
		assertEquals("1>26 1;", saved(route, "history"));
	}

	@Test
	public void routeReplansWithFewerTransfersAndPlansTheReturnTrip() throws Exception {
		Activity route = pickOnMap(AppRun.start(), 1, 26);
		View content = route.findViewById(R.id.route_content);
		route.findViewById(R.id.route_title_less_exchange).performClick();
		// Fewer transfers takes 22 minutes with one change at 西单 over 8 stops, against 20 minutes,
		// two changes and 5 stops for the faster plan.
		assertTrue(AppRun.until(() -> texts(content).contains("约22分钟 | 换乘1次 | 8站"), 5000));
		assertTrue(texts(content).contains("|9分钟|西单|安河桥北|"));
		route.findViewById(R.id.activity_route_more).performClick();
		// 返程 in the more dialog swaps the ends and plans again in the current mode, here still
		// fewer transfers.
		clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "返程");
		assertTrue(AppRun.until(() -> texts(content).startsWith("动物园|南礼士路|"), 5000));
		assertTrue(texts(content).contains("约22分钟 | 换乘1次"));
		route.findViewById(R.id.route_title_more_effect).performClick();
		assertTrue(AppRun.until(() -> texts(content).contains("约20分钟 | 换乘2次 | 5站"), 5000));
		assertTrue(texts(content).contains("|7分钟|西直门|车公庄|"));
		// Every plan appends one history row, in order: faster 1 to 26, fewer transfers 1 to 26,
		// the return 26 to 1 with fewer transfers, then 26 to 1 faster.
		assertEquals("1>26 1;1>26 0;26>1 0;26>1 1;", saved(route, "history"));
	}

	@Test
	public void favouriteRouteIsListedInTheRightMenuAndPlansAgain() throws Exception {
		Activity main = AppRun.start();
		Activity route = pickOnMap(main, 1, 26);
		// Favouring stores the route's ends and mode as one row in the favorite table.
		route.findViewById(R.id.activity_route_fav_area).performClick();
		assertEquals("成功收藏", ShadowToast.getTextOfLatestToast());
		assertEquals("1>26 1;", saved(route, "favorite"));
		route.onBackPressed();
		// Back on the main map, the action bar's right button opens the right menu, which lists
		// the favourite by its two station names.
		main.findViewById(R.id.tc_action_bar_right_btn).performClick();
		AppRun.run(1000);
		ListView list = main.findViewById(R.id.cm_right_listview);
		assertEquals("南礼士路|动物园|", texts(list));
		list.performItemClick(list.getChildAt(0), 0, 0);
		// Picking the favourite plans the route again and opens a route screen whose favourite
		// button is already selected.
		Activity again = routeFrom(main);
		assertTrue(texts(again.findViewById(R.id.route_content)).contains("约20分钟 | 换乘2次"));
		assertTrue(again.findViewById(R.id.activity_route_fav).isSelected());
		again.findViewById(R.id.activity_route_fav_area).performClick();
		assertEquals("取消收藏", ShadowToast.getTextOfLatestToast());
		// After the second toggle no route rows are left, so saved returns an empty string; it
		// only needs the first route screen as a context.
		assertEquals("", saved(route, "favorite"));
	}

	@Test
	public void routeReportReachesTheServer() throws Exception {
		Activity route = pickOnMap(AppRun.start(), 1, 26);
		route.findViewById(R.id.activity_route_report).performClick();
		Activity report = AppRun.follow(route, 500);
		// The report screen starts with 纠错 and the two ends of the route.
		assertTrue(texts(report.findViewById(android.R.id.content)).startsWith("纠错|南礼士路|动物园|"));
		View send = report.findViewById(R.id.tc_action_bar_right_btn);
		send.performClick();
		assertEquals("内容为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		((TextView) report.findViewById(R.id.route_report_content)).setText("少了一站");
		((TextView) report.findViewById(R.id.route_report_contact)).setText("13800000000");
		report.findViewById(R.id.route_report_radio2).performClick();
		// While reports are refused, the send fails with a network toast and the screen stays open
		// for a retry with the same fields.
		StubServer.setReportsDown(true);
		send.performClick();
		assertTrue(AppRun.until(() -> "网络不给力，发送失败。请稍后再试".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertFalse(report.isFinishing());
		StubServer.setReportsDown(false);
		send.performClick();
		assertTrue(AppRun.until(report::isFinishing, 5000));
		assertEquals("反馈已发送，感谢您的建议，我们会尽快核对纠正", ShadowToast.getTextOfLatestToast());
		List<Map<String, String>> posted = StubServer.posted("/commentsvcs/issue");
		// The last post is the one from this send, since earlier posts in the run may also be in
		// the list.
		Map<String, String> issue = posted.get(posted.size() - 1);
		assertEquals("线路纠错：南礼士路 到 动物园\n少了一站", issue.get("content"));
		assertEquals("1006", issue.get("reportType"));
		assertEquals("13800000000", issue.get("contact"));
	}

	@Test
	public void selectScreenPicksByFilterHomeAndHistory() throws Exception {
		Activity main = AppRun.start();
		Activity select = openSelect(main);
		EditText start = select.findViewById(R.id.activity_select_station_input_start);
		EditText end = select.findViewById(R.id.activity_select_station_input_end);
		ListView list = select.findViewById(R.id.activity_select_station_list);
		// Typing part of a name filters the stations; the filtered list reads 西直门 and 西直门交通枢纽, and
		// picking row 0 fills the start with 西直门.
		start.setText("交通枢纽");
		AppRun.run(200);
		assertEquals("西直门|西直门交通枢纽|", texts(list));
		list.performItemClick(null, 0, 0);
		assertEquals("西直门", start.getText().toString());

		end.requestFocus();
		// With the end focused, the home button opens a single-station picker whose choice fills
		// the end and becomes the saved home.
		select.findViewById(R.id.activity_select_station_home).performClick();
		Activity single = AppRun.follow(select, 500);
		((EditText) single.findViewById(R.id.single_select_station)).setText("dwy");
		((ListView) single.findViewById(R.id.single_select_list)).performItemClick(null, 0, 0);
		// The picker finishes with a result, which returnTo delivers to the select screen.
		returnTo(select, single);
		assertEquals("动物园", end.getText().toString());
		assertEquals(26, CMSettingFragment.getHome(select).stationId);

		select.findViewById(R.id.tc_action_bar_right_btn).performClick();
		Activity route = routeFrom(select);
		assertTrue(texts(route.findViewById(R.id.route_content)).startsWith("西直门|动物园|"));
		route.onBackPressed();
		// Opened again with empty fields, the select screen lists the stations of the trip just
		// planned, with 动物园 first.
		assertEquals("动物园|西直门|", texts(openSelect(main).findViewById(R.id.activity_select_station_list)));
	}

	@Test
	public void walkingDirectionsLeadFromMyPositionToItsStation() throws Exception {
		Activity main = AppRun.start();
		CMData.Metro.Station nlsl = CMData.getInstance().getMetro().stations.get(1);
		// 0.003 degrees of latitude is about 111 km × 0.003 ≈ 333 m, the walk the route shows from
		// the given address to 南礼士路.
		fix(nlsl.stationBaiduLat + 0.003, nlsl.stationBaiduLong, "北京市");
		System.setProperty("baidu.location.address", "复兴门外大街");
		Activity select = openSelect(main);
		// Locate fills the start from the position and the address properties.
		select.findViewById(R.id.activity_select_station_locate).performClick();
		AppRun.run(500);
		EditText end = select.findViewById(R.id.activity_select_station_input_end);
		end.requestFocus();
		end.setText("dwy");
		AppRun.run(200);
		((ListView) select.findViewById(R.id.activity_select_station_list)).performItemClick(null, 0, 0);
		select.findViewById(R.id.tc_action_bar_right_btn).performClick();
		Activity route = routeFrom(select);
		ViewGroup content = route.findViewById(R.id.route_content);
		assertTrue(texts(content).contains("|复兴门外大街|步行|333米|0分钟|南礼士路|"));
		// Child 1 of the route content is the walking leg; its wrapper opens the navigation map
		// with the position as the start and the station as the end.
		content.getChildAt(1).findViewById(R.id.layout_route_activity_wrapper).performClick();
		Activity navi = AppRun.follow(route, 1000);
		assertTrue(navi instanceof CMBaiduNaviMapActivity);
		Bundle legs = navi.getIntent().getExtras();
		// The coordinates must come through unchanged, within 1e-9.
		assertEquals(nlsl.stationBaiduLat + 0.003, legs.getDouble("KEY_START_LATITUDE"), 1e-9);
		assertEquals(nlsl.stationBaiduLat, legs.getDouble("KEY_END_LATITUDE"), 1e-9);
		assertEquals(nlsl.stationBaiduLong, legs.getDouble("KEY_END_LONGITUDE"), 1e-9);
	}

	@Test
	public void titleBarAndStationSearchShowTheStation() throws Exception {
		Activity main = AppRun.start();
		// Searching by initials and picking the result returns to the main map, whose popup then
		// shows 动物园; choosing it as start puts it in the title bar before the arrow.
		main.findViewById(R.id.mainmap_search).performClick();
		Activity search = AppRun.follow(main, 500);
		((EditText) search.findViewById(R.id.title_multisearch_et)).setText("dwy");
		ListView list = search.findViewById(R.id.multi_search_listview);
		AppRun.run(200);
		assertEquals("动物园|", texts(list));
		list.performItemClick(null, 0, 0);
		returnTo(main, search);
		assertEquals("动物园", ((TextView) main.findViewById(R.id.main_map_popview_station_name)).getText().toString());
		main.findViewById(R.id.main_map_popview_start).performClick();
		View title = main.findViewById(R.id.title_search_area);
		assertEquals("动物园|→|终点|", texts(title));
		SQLiteDatabase db = main.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		// Search history rows are keyed by metro and station id; the row is written straight into
		// the user database.
		db.execSQL("INSERT INTO multisearchStation (metroId, stationId, keyword) VALUES (2, 9999, '旧站')"); // a station the data no longer has
		db.close();
		main.findViewById(R.id.mainmap_search).performClick();
		// The list opened next still shows only 动物园, so history rows whose station the data lacks
		// are skipped.
		assertEquals("动物园|", texts(AppRun.follow(main, 500).findViewById(R.id.multi_search_listview)));
		// Clearing the start puts the 起点 placeholder back.
		main.findViewById(R.id.title_search_start_clear).performClick();
		assertEquals("起点|→|终点|", texts(title));
	}

	@Test
	public void routeScreenScrollsWhileTheMapKeepsItsTouches() throws Exception {
		Activity route = pickOnMap(AppRun.start(), 1, 26);
		View page = route.findViewById(R.id.route_scrollview);
		TCTileMapView map = find(page, TCTileMapView.class);
		ImageView extend = route.findViewById(R.id.cm_route_map_extend);
		Point p = map.map2Screen(0, 0);
		// A short drag near the top starts on the map, which takes the touches and pans, so the
		// page does not scroll.
		drag(page, 160, 60, 0, -50, 1000);
		assertEquals(0, page.getScrollY());
		assertTrue("the map pans", map.map2Screen(0, 0).y < p.y - 40);
		// A long drag lower on the page scrolls it by more than 200 px once 1.5 s have passed, and
		// the map button then shows the extend image.
		drag(page, 160, 370, 0, -250, 1000);
		AppRun.run(1500);
		assertTrue(page.getScrollY() > 200);
		assertEquals(R.drawable.cm_route_map_extend_bg, shadowOf(extend.getDrawable()).getCreatedFromResId());
		// Dragging down on the rows brings the page back to the top, and the button returns to the
		// retract image.
		drag(page, 160, 300, 0, 300, 1000);
		AppRun.run(1500);
		assertEquals("a drag on the rows scrolls the page back", 0, page.getScrollY());
		assertEquals(R.drawable.cm_route_map_retract_bg, shadowOf(extend.getDrawable()).getCreatedFromResId());
	}

	/**
	 * System properties stay set for the rest of the JVM until cleared, so a later test sees this
	 * position too; a null city leaves any earlier city in place.
	 */
	static void fix(double latitude, double longitude, String city) {
		System.setProperty("baidu.location.latitude", String.valueOf(latitude));
		System.setProperty("baidu.location.longitude", String.valueOf(longitude));
		if (city != null) {
			System.setProperty("baidu.location.city", city);
		}
	}

	/** Taps the two stations on the main map (dragging each into view) and picks them as start and end in the bubble; returns the route screen. */
	static Activity pickOnMap(Activity main, int startId, int endId) {
		TCTileMapView map = find(main.getWindow().getDecorView(), TCTileMapView.class);
		int[] ids = { startId, endId };
		for (int i = 0; i < 2; i++) {
			CMData.Metro.Station s = CMData.getInstance().getMetro().stations.get(ids[i]);
			Point p = map.map2Screen((int) s.dotX, (int) s.dotY);
			// A dot inside a 20 px margin is tapped where it is. Otherwise the map is dragged from
			// its centre by the centre minus the dot, which brings the dot to the centre because
			// panning is one to one. For example, on a 480 × 800 map a dot at (600, 100) gets a
			// drag of (-360, 300) and lands at (240, 400).
			if (p.x < 20 || p.y < 20 || p.x > map.getWidth() - 20 || p.y > map.getHeight() - 20) {
				drag(map, map.getWidth() / 2, map.getHeight() / 2, map.getWidth() / 2 - p.x, map.getHeight() / 2 - p.y, 1000);
				p = map.map2Screen((int) s.dotX, (int) s.dotY);
			}
			tap(map, p.x, p.y);
			AppRun.run(500);
			// Each tap opens the popup, where the first station is taken as the start and the
			// second as the end; the second pick opens the route screen that routeFrom follows.
			main.findViewById(i == 0 ? R.id.main_map_popview_start : R.id.main_map_popview_end).performClick();
		}
		return routeFrom(main);
	}

	/** Follows the route screen the app opens and waits for its route. */
	static Activity routeFrom(Activity from) {
		Activity route = AppRun.follow(from, 1000);
		ViewGroup content = route.findViewById(R.id.route_content);
		// The route counts as shown once the content has more than one child; if that has not
		// happened within 5 s, the test fails.
		assertTrue(AppRun.until(() -> content.getChildCount() > 1, 5000));
		return route;
	}

	/**
	 * Clicks the search bar, the parent of the title search area, and returns the select screen it
	 * opens.
	 */
	static Activity openSelect(Activity main) {
		((View) main.findViewById(R.id.title_search_area).getParent()).performClick();
		return AppRun.follow(main, 500);
	}

	/** The host's part when a screen started for a result finishes: its result goes back to the caller. */
	static void returnTo(Activity caller, Activity child) {
		assertTrue(child.isFinishing());
		// The child must already be finishing. Its own intent, its result code and its result data
		// go to the caller's shadow, and 200 ms then lets the caller handle them.
		shadowOf(caller).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		AppRun.run(200);
	}

	/** The routes stored in a table of the user database: "start>end mode;" with mode 1 for faster, 0 for fewer transfers. */
	static String saved(Context context, String table) {
		// Mode 0 opens the app-private database, creating it if it does not exist.
		SQLiteDatabase db = context.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, 0, null);
		StringBuilder sb = new StringBuilder();
		// Only route rows count, and ORDER BY id keeps insertion order. For example, one faster
		// plan from 1 to 26 reads 1>26 1;, and a table with no route rows gives an empty string.
		try (Cursor c = db.rawQuery("SELECT station0Id, station1Id, isMoreEffectOrLessExchange FROM " + table + " WHERE isStationOrRoute = 0 ORDER BY id", null)) {
			while (c.moveToNext()) {
				sb.append(c.getInt(0)).append('>').append(c.getInt(1)).append(' ').append(c.getInt(2)).append(';');
			}
		}
		// The cursor is already closed by the try block, so only the database is left to close
		// here.
		db.close();
		return sb.toString();
	}

	/** The visible texts under a view, in order, each followed by "|". */
	static String texts(View v) {
		// A view that is not VISIBLE contributes nothing, and neither does anything inside it.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Buttons and edit fields are TextViews too, so their text counts, each entry ending in |.
		if (v instanceof TextView) {
			return ((TextView) v).getText() + "|";
		}
		StringBuilder sb = new StringBuilder();
		// Children are walked depth first in child order, so the result follows the layout; the
		// empty title bar, for example, reads 起点|→|终点|.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(texts(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	/** Clicks the nearest clickable view around the text. */
	static void clickText(View v, String text) {
		// On a match, the walk goes up to the nearest view, starting with the match itself, that
		// has a click listener, and clicks it. The search then continues into children, so every
		// matching text leads to a click.
		if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) {
			View c = v;
			while (!c.hasOnClickListeners()) {
				c = (View) c.getParent();
			}
			c.performClick();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			clickText(((ViewGroup) v).getChildAt(i), text);
		}
	}

	/**
	 * Searches depth first, parent before children, and returns the first view that is an instance
	 * of c, or null when there is none.
	 */
	static <T> T find(View v, Class<T> c) {
		if (c.isInstance(v)) {
			return c.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	static void touch(View v, int action, float x, float y, long downTime) {
		// Each event gets the gesture's down time and the current uptime as its event time, with
		// meta state 0; it is recycled after dispatch because obtain takes it from a pool.
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	static void tap(View v, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// Down and up share one down time and come 30 ms apart, well under the platform's
		// long-press timeout, so the view sees a plain tap.
		touch(v, MotionEvent.ACTION_DOWN, x, y, t);
		AppRun.run(30);
		touch(v, MotionEvent.ACTION_UP, x, y, t);
	}

	/** Drags a finger from (x, y) by (dx, dy) in ten moves over stepMs, then lifts it. */
	static void drag(View v, int x, int y, int dx, int dy, long stepMs) {
		long t = SystemClock.uptimeMillis();
		touch(v, MotionEvent.ACTION_DOWN, x, y, t);
		// Ten moves follow, each stepMs / 10 after the last and each i tenths of the way; a dx of
		// -60, for example, moves 6 px per step. With the final wait the gesture spans 11 waits,
		// 1100 ms for a stepMs of 1000.
		for (int i = 1; i <= 10; i++) {
			AppRun.run(stepMs / 10);
			touch(v, MotionEvent.ACTION_MOVE, x + dx * i / 10f, y + dy * i / 10f, t);
		}
		AppRun.run(stepMs / 10);
		// The up lands on the same end point as the tenth move.
		touch(v, MotionEvent.ACTION_UP, x + dx, y + dy, t);
	}
}
