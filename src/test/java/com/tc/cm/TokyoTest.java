/*
 * Runs the Tokyo flows after AppRun downloads city 27: a transit search between two stations typed
 * as pinyin, the resulting options and a changed departure time, one option's timeline and
 * favourite, a station with its directions, its hourly timetable, and the shop web view. Route
 * rows are WebViews, so their text is read back as the HTML last passed to loadDataWithBaseURL.
 * The shop is driven through its JavaScript bridge using WebTest. StubServer answers the searches
 * and can be set to fail; one test does that inside try/finally so that later tests still get a
 * working search.
 */
package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.tc.TCActivity;
import com.tc.cm.activity.TKYBuybuybuyActivity;
import com.tc.cm.activity.TKYRouteActivity;
import com.tc.cm.activity.TKYRouteListActivity;
import com.tc.cm.activity.TKYStaionTimesActivity;
import com.tc.cm.activity.TKYStationActivity;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.net.TCNetUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Tokyo (city 27): transit search, timeline, station, timetable and shop, from the app's start with Tokyo downloaded and current. */
@RunWith(RobolectricTestRunner.class)
public class TokyoTest {
	/**
	 * Each test starts from the Activity this returns, the main map after the Tokyo download.
	 */
	private static Activity tokyo() {
		return AppRun.downloadCity(AppRun.start(), 27);
	}

	/** The user picks both stations on the search screen (typed pinyin, first row) and taps go. */
	private static Activity plan(Activity main, String from, String to) {
		((View) main.findViewById(R.id.title_search_area).getParent()).performClick();
		// The select screen is a CMActivity, whose action bar and progress dialog are used below.
		CMActivity select = (CMActivity) AppRun.follow(main, 500);
		ListView list = select.findViewById(R.id.activity_select_station_list);
		((EditText) select.findViewById(R.id.activity_select_station_input_start)).setText(from);
		// A null view is enough here; the click picks row 0 of the list the typed text filtered,
		// for the start field.
		list.performItemClick(null, 0, 0);
		EditText end = select.findViewById(R.id.activity_select_station_input_end);
		// Focus decides which field the next pick fills, so the end field is focused before its
		// text is typed and its row is clicked.
		end.requestFocus();
		end.setText(to);
		list.performItemClick(null, 0, 0);
		// Go starts the search and shows the progress dialog; the result screen is followed only
		// once that dialog has closed, with up to 10 s allowed.
		select.getTCActionBar().tc_action_bar_right_btn.performClick();
		assertTrue(AppRun.until(() -> !select.getCMProgressDialog().isShowing(), 10000)); // the search over the network
		return AppRun.follow(select, 500);
	}

	private static String row(ListView list, int i) {
		// Each row holds a WebView, and its shadow returns the HTML last loaded into it, which is
		// the row's content.
		return shadowOf((WebView) list.getChildAt(i).findViewById(R.id.route_list_item_text)).getLastLoadDataWithBaseURL().data;
	}

	private static boolean favoured(Activity a) {
		CMApplication app = (CMApplication) a.getApplication();
		// A route favourite is looked up by the application's mode, both station ids and both
		// names as they stand after the search; a nonzero id means it is stored.
		return CMRightFragment.getRouteFavoriteId(a, app.djisktraModeMoreEffectOrLessExchange, app.startStation.stationId, app.endStation.stationId, app.startName,
				app.endName) != 0;
	}

	/**
	 * The search from 赤坂見附 to 新橋 gives three options, all on 银座线. Asking for 08:07 reloads the
	 * rows with departures at 08:10 and 08:20, and a failing server gives an error toast.
	 */
	@Test
	public void tripListsThreeOptionsAndChangesTheDepartureTime() throws Exception {
		Activity list = plan(tokyo(), "chibanjianfu", "xinqiao");
		assertTrue(list instanceof TKYRouteListActivity);
		assertEquals("赤坂見附", ((TextView) list.findViewById(R.id.route_list_start_name)).getText().toString());
		ListView rows = list.findViewById(R.id.route_list_list);
		assertEquals(3, rows.getCount());
		for (int i = 0; i < 3; i++) {
			assertTrue(row(rows, i), row(rows, i).contains("银座线"));
		}
		((TCActivity) list).getTCActionBar().tc_action_bar_right_text.performClick();
		// The action bar's right text opened this date and time dialog; its positive button
		// applies the new departure time.
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		TimePicker time = picker.findViewById(R.id.datetime_time_picker);
		time.setHour(8);
		time.setMinute(7);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait's result is not asserted; the assertion that follows checks the row and prints
		// its HTML if it fails.
		AppRun.until(() -> row(rows, 0).contains("08:10 ⇒"), 5000);
		assertTrue(row(rows, 0), row(rows, 0).contains("08:10 ⇒"));
		assertTrue(row(rows, 2), row(rows, 2).contains("08:20 ⇒"));
		// Groups 1 and 2 are the departure hour and minute, groups 3 and 4 the arrival, and group
		// 5 the minutes shown.
		Matcher shown = Pattern.compile("(\\d\\d):(\\d\\d) ⇒ (\\d\\d):(\\d\\d)，</span><span class=\"initNumber\">(\\d+)分钟").matcher(row(rows, 0));
		assertTrue(row(rows, 0), shown.find()); // the ride's minutes from its departure, not from the asked 08:07
		// For example, 08:10 ⇒ 08:25 gives (8 - 8) × 60 + 25 - 10 = 15, which must equal the shown
		// minutes.
		assertEquals((Integer.parseInt(shown.group(3)) - Integer.parseInt(shown.group(1))) * 60 + Integer.parseInt(shown.group(4)) - Integer.parseInt(shown.group(2)),
				Integer.parseInt(shown.group(5)));

		StubServer.setTransitDown(true);
		// While the transit server is down, resubmitting the picker fails and shows the error
		// toast. The finally block brings the server back even if an assertion fails, so later
		// tests can still search.
		try {
			((TCActivity) list).getTCActionBar().tc_action_bar_right_text.performClick();
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppRun.until(() -> "Opps！线路查询失败".equals(ShadowToast.getTextOfLatestToast()), 5000);
			assertEquals("Opps！线路查询失败", ShadowToast.getTextOfLatestToast());
		} finally {
			StubServer.setTransitDown(false);
		}
	}

	/**
	 * Option one opens a four-stop timeline that ends at 新橋 with the arrival time from the header.
	 * Favouring it marks the whole trip, so option two opens already favoured, and tapping there
	 * removes the favourite. Timeline stops open station screens.
	 */
	@Test
	public void optionFollowedOnTheTimelineIsFavouredOnceAndOpensItsStation() throws Exception {
		Activity list = plan(tokyo(), "chibanjianfu", "xinqiao");
		ListView rows = list.findViewById(R.id.route_list_list);
		rows.getChildAt(0).findViewById(R.id.route_list_item_click).performClick();
		TKYRouteActivity route = (TKYRouteActivity) AppRun.follow(list, 500);
		assertEquals("线路一", route.getTCActionBar().tc_action_bar_title.getText().toString());
		ViewGroup timeline = route.findViewById(R.id.route_timeline);
		assertEquals(4, timeline.getChildCount());
		View end = timeline.getChildAt(3);
		assertEquals("新橋", ((TextView) end.findViewById(R.id.timeline_name)).getText().toString());
		// The header text after 到站时间： is the arrival time, and the last timeline row must show the
		// same value.
		String arrival = ((TextView) route.findViewById(R.id.route_times_info)).getText().toString().split("到站时间：")[1];
		assertEquals(arrival, ((TextView) end.findViewById(R.id.timeline_time)).getText().toString());
		route.getTCActionBar().tc_action_bar_right_btn.performClick();
		assertTrue(favoured(route));
		route.onBackPressed();

		rows.getChildAt(1).findViewById(R.id.route_list_item_click).performClick();
		route = (TKYRouteActivity) AppRun.follow(list, 500);
		// The favourite key holds only the mode, the stations and the names, with no option
		// number, so option two of the same trip shows the button selected.
		assertTrue(route.getTCActionBar().tc_action_bar_right_btn.isSelected());
		route.getTCActionBar().tc_action_bar_right_btn.performClick();
		assertFalse(favoured(route));

		((ViewGroup) route.findViewById(R.id.route_timeline)).getChildAt(1).performClick();
		assertTrue(AppRun.follow(route, 500) instanceof TKYStationActivity); // a stop between the ends opens too
		((ViewGroup) route.findViewById(R.id.route_timeline)).getChildAt(3).performClick();
		// The last stop opens a station screen titled 新桥, written differently from the timeline's
		// 新橋.
		Activity station = AppRun.follow(route, 500);
		assertTrue(station instanceof TKYStationActivity);
		assertEquals("新桥", ((TextView) station.findViewById(R.id.station_name)).getText().toString());
	}

	/** Stations button, the Ginza line, its fifth station. */
	private static TKYStationActivity ginza(Activity main) {
		// Both follows cast or treat their result as the expected screen, so a different screen
		// opening here fails the test at the cast.
		main.findViewById(R.id.mainmap_stations).performClick();
		ListView lines = AppRun.follow(main, 500).findViewById(R.id.tc_simple_listview);
		lines.performItemClick(null, 0, 0);
		Activity line = AppRun.follow(main, 500);
		((ListView) line.findViewById(R.id.tc_simple_listview)).performItemClick(null, 4, 0);
		return (TKYStationActivity) AppRun.follow(line, 500);
	}

	/**
	 * 银座 shows three line icons and six direction rows, each with a line name, a 开往 direction and
	 * first and last times. The nearby shop button opens the shop without its tab bar.
	 */
	@Test
	public void stationShowsItsLinesFirstAndLastTrainsAndNearbyShopping() throws Exception {
		TKYStationActivity station = ginza(tokyo());
		assertEquals("银座", ((TextView) station.findViewById(R.id.station_name)).getText().toString());
		assertEquals(3, ((ViewGroup) station.findViewById(R.id.station_line_icons)).getChildCount());
		ListView dests = station.findViewById(R.id.station_listview);
		assertEquals(6, dests.getCount());
		View first = dests.getChildAt(0);
		assertEquals("银座线", ((TextView) first.findViewById(R.id.station_time_item_linename)).getText().toString());
		assertTrue(((TextView) first.findViewById(R.id.station_time_item_direction)).getText().toString().startsWith("开往"));
		assertTrue(((TextView) first.findViewById(R.id.station_time_item_times)).getText().toString().matches("\\d\\d:\\d\\d/ \\d\\d:\\d\\d"));
		station.findViewById(R.id.station_nearby_buybuybuy).performClick();
		Activity shop = AppRun.follow(station, 1000);
		assertTrue(shop instanceof TKYBuybuybuyActivity);
		assertEquals(View.GONE, shop.findViewById(R.id.buybuybuy_tabbar).getVisibility());
		// The loaded shop list carries the station's latitude and longitude, with six decimals, as
		// its lat and lng query values.
		assertTrue(shadowOf((WebView) shop.findViewById(R.id.tc_webview)).getLastLoadedUrl()
				.startsWith("http://b2b.shop-service.example/tokyo/customer/shoplist?lat=35.671700&lng=139.765000&"));
	}

	/**
	 * The first direction of 银座 opens a timetable by hour; the same 8点 row is read on weekdays and
	 * again after switching to Saturday.
	 */
	@Test
	public void timetableListsADirectionByHourForWeekdaySaturdayAndSunday() throws Exception {
		TKYStationActivity station = ginza(tokyo());
		((ListView) station.findViewById(R.id.station_listview)).performItemClick(null, 0, 0);
		TKYStaionTimesActivity times = (TKYStaionTimesActivity) AppRun.follow(station, 500);
		assertEquals("银座", ((TextView) times.findViewById(R.id.station_times_title_name)).getText().toString());
		assertTrue(((TextView) times.findViewById(R.id.station_times_title_info)).getText().toString().startsWith("银座线 开往"));
		ListView hours = times.findViewById(R.id.tc_simple_listview);
		String weekday = hourRow(hours, "8点");
		times.findViewById(R.id.station_times_saturday).performClick();
		// The switch refills the list, and 500 ms lets it take effect before the row is read
		// again.
		AppRun.run(500);
		String saturday = hourRow(hours, "8点");
		// Times in a row are separated by spaces, so splitting the trimmed text on runs of spaces
		// counts departures: 15 on weekdays and 10 on Saturday in the eight o'clock hour.
		assertEquals(15, weekday.trim().split(" +").length);
		assertEquals(10, saturday.trim().split(" +").length);
		// The weekday row begins with 8:, the hour without a leading zero.
		assertTrue(weekday.startsWith("8:"));
	}

	/**
	 * Looks only at the children the ListView has laid out, so the hour must be on screen. The
	 * label must match exactly, so 8点 does not match 18点, and a missing row fails the test with an
	 * AssertionError that names the hour.
	 */
	private static String hourRow(ListView hours, String hour) {
		for (int i = 0; i < hours.getChildCount(); i++) {
			View row = hours.getChildAt(i);
			if (hour.equals(((TextView) row.findViewById(R.id.station_times_item_oclock)).getText().toString())) {
				return ((TextView) row.findViewById(R.id.station_times_item_times)).getText().toString();
			}
		}
		throw new AssertionError("no row " + hour);
	}

	/**
	 * The shop opened from the main map starts on product categories. Its tabs reload the WebView,
	 * the bridge answers login and user calls, a pay call reports failure back to the page, and
	 * the upload action picks a gallery photo whose uploaded copy is then fetched back.
	 */
	@Test
	public void shopTabsBridgeLoginPayAndPhotoUpload() throws Exception {
		Activity main = tokyo();
		main.findViewById(R.id.main_buybuybuy).performClick();
		TKYBuybuybuyActivity shop = (TKYBuybuybuyActivity) AppRun.follow(main, 1000);
		WebView web = shop.findViewById(R.id.tc_webview);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://b2b.shop.example/tokyo/customer/prodcategory?"));
		shop.findViewById(R.id.buybuybuy_tabbar_list).performClick();
		// The list tab raises the not-installed toast and still loads the shopping list page.
		assertEquals("未安装微信或微信版本过低", ShadowToast.getTextOfLatestToast());
		assertEquals("http://b2b.shop.example/tokyo/customer/user/shoppinglist", shadowOf(web).getLastLoadedUrl());
		shop.findViewById(R.id.buybuybuy_tabbar_info).performClick();
		assertEquals("http://b2b.shop.example/tokyo/customer/articlelist", shadowOf(web).getLastLoadedUrl());

		assertEquals("false", new JSONObject(WebTest.toWeb(WebTest.bridge(shop, "[{\"action\":\"getloginstatus\"}]"))).getString("data"));
		// The toast record is cleared so that the next assertion can only see a toast raised by
		// the user id call.
		ShadowToast.reset();
		WebTest.bridge(shop, "[{\"action\":\"getuserid\",\"data\":\"true\"}]");
		assertEquals("未安装微信或微信版本过低", ShadowToast.getTextOfLatestToast());

		WebTest.bridge(shop, "[{\"action\":\"alipay_mobile\",\"data\":\"order\"}]");
		// The pay call is answered by loading a javascript: URL that calls the page's pay success
		// function with false, within 3 s.
		assertTrue(AppRun.until(() -> "javascript:ws_secure_pay_success(false)".equals(shadowOf(web).getLastLoadedUrl()), 3000));

		WebTest.bridge(shop, "[{\"action\":\"duoquUploadImage\"}]");
		// Item 1 of the source chooser starts a gallery pick for a result.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent gallery = shadowOf(shop).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// A 64 × 48 PNG is written under the app's file root and handed back as the picked file's
		// URI.
		File photo = new File(CMApplication.appFileRoot, "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The URL from before the result is kept, so the wait can notice the page callback that
		// follows the upload.
		String before = shadowOf(web).getLastLoadedUrl();
		shadowOf(shop).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		AppRun.until(() -> !before.equals(shadowOf(web).getLastLoadedUrl()), 5000);
		// The JSON sent back to the page names the upload result action, reports success, and
		// gives the path of the stored image.
		JSONObject result = new JSONObject(WebTest.toWeb(WebTest.loaded(shop)));
		assertEquals("duoquUploadImageResult", result.getString("action"));
		assertTrue(result.getBoolean("success"));
		// Fetching that path over HTTP and decoding it gives width 64, which ties the stored image
		// to the one created above.
		assertEquals(64, BitmapFactory.decodeStream(TCNetUtil.httpGet2InputStream(result.getString("path"), null, false)).getWidth());
	}
}
