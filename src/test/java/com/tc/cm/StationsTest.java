package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.cm.activity.CMFavoriteListActivity;
import com.tc.cm.activity.CMLineActivity;
import com.tc.cm.activity.CMLinesActivity;
import com.tc.cm.activity.CMStationActivity;
import com.tc.cm.activity.CMStationExitActivity;
import com.tc.cm.activity.CMStationReportActivity;
import com.tc.cm.fragment.CMRightFragment;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Lines and stations: lines list and A-Z, a line, a station, exits, station report, favourites. */
@RunWith(RobolectricTestRunner.class)
public class StationsTest {
	/**
	 * Clicks the view with the given id and returns the Activity that AppRun.follow yields within
	 * 500 ms, which the tests treat as the screen the click opened. The id must exist on a;
	 * otherwise findViewById gives null and the click throws.
	 */
	private static Activity tap(Activity a, int id) {
		a.findViewById(id).performClick();
		return AppRun.follow(a, 500);
	}

	/**
	 * performItemClick is given the row's own View, but ListView children are only the rows on
	 * screen. The list position is therefore turned into a child index by subtracting the first
	 * visible position: position 15 with 15 on top is child 0. The row must be laid out for that
	 * child to exist.
	 */
	private static Activity row(Activity a, int listId, int position) {
		ListView list = a.findViewById(listId);
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		return AppRun.follow(a, 500);
	}

	/**
	 * Uses the same position-to-child mapping as row, so the row must be on screen, and id must
	 * name a TextView inside that row's layout.
	 */
	private static String text(Activity a, int listId, int position, int id) {
		ListView list = a.findViewById(listId);
		return ((TextView) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(id)).getText().toString();
	}

	/**
	 * The lines tab lists each line with its end stations as info, and the by-station tab turns
	 * the same list into stations by initial, with an index bar that jumps to an initial.
	 */
	@Test
	public void linesListAndStationsAZ() throws Exception {
		Activity lines = tap(AppRun.start(), R.id.mainmap_stations);
		assertTrue(lines instanceof CMLinesActivity);
		assertEquals("1号线", text(lines, R.id.tc_simple_listview, 0, R.id.lines_line_item_name));
		assertEquals("南礼士路 - 永安里", text(lines, R.id.tc_simple_listview, 0, R.id.lines_line_item_info));
		// Row 1 is a loop line, so its info reads 环线 instead of two end stations.
		assertEquals("环线", text(lines, R.id.tc_simple_listview, 1, R.id.lines_line_item_info));

		// The tab switch refills the same tc_simple_listview, so the list is looked up again only
		// after it.
		lines = tap(lines, R.id.lines_title_by_station);
		ListView list = lines.findViewById(R.id.tc_simple_listview);
		assertEquals("A", text(lines, R.id.tc_simple_listview, 0, R.id.lines_station_item_initial));
		// the index bar: 16 initials A..Y down the right edge; J is the 8th
		float d = lines.getResources().getDisplayMetrics().density, top = 4 * d, h = list.getHeight() - 8 * d;
		// The bar is taken to start 4 dp below the list's top and to span its height less 8 dp,
		// split into 16 equal slots. J sits in slot index 7, so y is that slot's middle at 7.5/16,
		// and x is 10 dp in from the right edge. For example, at density 1 and a list height of
		// 408, h is 400 and y is 4 + 187.5 = 191.5.
		TripsTest.touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - 10 * d, top + h * 7.5f / 16, SystemClock.uptimeMillis());
		// The screenshot is taken between the down and the up, while the finger still rests on the
		// bar.
		AppRun.screenshot(lines, "stations-az");
		TripsTest.touch(list, MotionEvent.ACTION_UP, list.getWidth() - 10 * d, top + h * 7.5f / 16, SystemClock.uptimeMillis());
		// The list gets 100 ms to settle after the up; the jump then puts the first J station, 建国门
		// at position 15, at the top.
		AppRun.run(100);
		assertEquals(15, list.getFirstVisiblePosition());
		assertEquals("建国门", text(lines, R.id.tc_simple_listview, 15, R.id.lines_station_item_name));

		// Opening that A-Z row leads straight to the station page of the same station.
		Activity station = row(lines, R.id.tc_simple_listview, 15);
		assertTrue(station instanceof CMStationActivity);
		assertEquals("建国门", ((TextView) station.findViewById(R.id.station_name)).getText());
	}

	@Test
	public void lineStationsReverseAndOpen() throws Exception {
		Activity line = row(tap(AppRun.start(), R.id.mainmap_stations), R.id.tc_simple_listview, 0);
		assertTrue(line instanceof CMLineActivity);
		assertEquals("1号线", ((TextView) line.findViewById(R.id.tc_action_bar_title)).getText());
		assertEquals("南礼士路", text(line, R.id.tc_simple_listview, 0, R.id.line_station_item_name));
		assertEquals("05:33 / 23:20", text(line, R.id.tc_simple_listview, 0, R.id.line_station_item_times));
		AppRun.screenshot(line, "stations-line");
		line = tap(line, R.id.tc_action_bar_right_btn);
		assertEquals("永安里", text(line, R.id.tc_simple_listview, 0, R.id.line_station_item_name));
		assertEquals("05:13 / 23:23", text(line, R.id.tc_simple_listview, 0, R.id.line_station_item_times));
		Activity station = row(line, R.id.tc_simple_listview, 1);
		assertEquals("建国门", ((TextView) station.findViewById(R.id.station_name)).getText());
	}

	/** Main map, stations button, line 1, 西单. */
	private static Activity xidan() {
		return row(row(tap(AppRun.start(), R.id.mainmap_stations), R.id.tc_simple_listview, 0), R.id.tc_simple_listview, 2);
	}

	/**
	 * One 西单 station screen is checked for its content, then its favourite toggle, the three share
	 * targets and the start button. The start button also closes the screens opened on the way.
	 */
	@Test
	public void stationPageFavouriteShareAndStart() throws Exception {
		Activity lines = tap(AppRun.start(), R.id.mainmap_stations);
		Activity line = row(lines, R.id.tc_simple_listview, 0);
		Activity station = row(line, R.id.tc_simple_listview, 2);
		// The application serves as the context for the favourite lookups and holds the start
		// station read at the end.
		CMApplication app = (CMApplication) RuntimeEnvironment.getApplication();
		assertEquals("西单", ((TextView) station.findViewById(R.id.station_name)).getText());
		// 西单 is a transfer station, so two line icons show.
		assertEquals(2, ((ViewGroup) station.findViewById(R.id.station_line_icons)).getChildCount());
		ViewGroup times = station.findViewById(R.id.content_time_layout);
		// The times block has five children; child 1 holds the 四惠东方向 direction with its first and
		// last trains.
		assertEquals(5, times.getChildCount());
		assertEquals("四惠东方向", ((TextView) times.getChildAt(1).findViewById(R.id.text)).getText());
		assertEquals("05:38/ 23:25", ((TextView) times.getChildAt(1).findViewById(R.id.time)).getText());
		// Child 1 of the toilet block is a row whose second child holds the location text.
		ViewGroup toilet = (ViewGroup) ((ViewGroup) station.findViewById(R.id.content_toilet_layout)).getChildAt(1);
		assertEquals("站厅层付费区内，1号线与4号线换乘通道旁", ((TextView) toilet.getChildAt(1)).getText());
		ViewGroup exits = station.findViewById(R.id.content_exits_layout);
		// Child 1 of the exits block is exit A, with the exit name first and its landmark second.
		assertEquals(5, exits.getChildCount());
		assertEquals("A出口", ((TextView) ((ViewGroup) exits.getChildAt(1)).getChildAt(0)).getText());
		assertEquals("君太百货", ((TextView) ((ViewGroup) exits.getChildAt(1)).getChildAt(1)).getText());
		AppRun.screenshot(station, "stations-station");

		// The first tap marks the favourite selected and stores a row for station 3, the same id
		// TripsTest uses for 西单, so a nonzero id means it is stored. The second tap removes the
		// row, the lookup gives 0, and a toast reports it.
		tap(station, R.id.activity_station_fav_area);
		assertTrue(station.findViewById(R.id.activity_station_fav).isSelected());
		assertTrue(CMRightFragment.getStationFavoriteId(app, 3) != 0);
		tap(station, R.id.activity_station_fav_area);
		assertEquals(0, CMRightFragment.getStationFavoriteId(app, 3));
		assertEquals("取消收藏", ShadowToast.getTextOfLatestToast());

		// Mail opens an ACTION_SEND with the station, marked as a transfer station, as its
		// subject, the first and last trains as its text, and an attached stream.
		tap(station, R.id.activity_station_share);
		Dialog share = ShadowDialog.getLatestDialog();
		assertTrue(share.isShowing());
		share.findViewById(R.id.tc_share_dialog_mail).performClick();
		Intent mail = AppRun.started();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("西单（换乘站）", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("西单站首末车：\n\n1号线-四惠东方向 05:38/23:25/苹果园方向"));
		assertNotNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
		tap(station, R.id.activity_station_share);
		share.findViewById(R.id.tc_share_dialog_message).performClick();
		// The message option opens an smsto: intent that carries the very same text as the mail
		// body.
		Intent sms = AppRun.started();
		assertEquals("smsto:", sms.getDataString());
		assertEquals(mail.getStringExtra(Intent.EXTRA_TEXT), sms.getStringExtra(Intent.EXTRA_TEXT));
		tap(station, R.id.activity_station_share);
		// The third option only raises the not-supported string from resources as a toast; no
		// intent is checked for it.
		share.findViewById(R.id.tc_share_dialog_weixin).performClick();
		assertEquals(app.getString(R.string.tc_weixin_not_support), ShadowToast.getTextOfLatestToast());

		// Choosing the station as start finishes the station, line and lines screens together and
		// records 西单 as the application's start station.
		tap(station, R.id.station_start);
		assertTrue(station.isFinishing() && line.isFinishing() && lines.isFinishing());
		assertEquals("西单", app.startStation.stationName);
	}

	/**
	 * A station without an exit map shows a coming-soon dialog. 西单 has a map, shown as a bitmap
	 * with four info rows, and its online map's locate button turns selected only once a position
	 * is available.
	 */
	@Test
	public void exitMapOfflinePictureOnlineMapAndLocate() throws Exception {
		Activity line = row(tap(AppRun.start(), R.id.mainmap_stations), R.id.tc_simple_listview, 0);
		Activity station = row(line, R.id.tc_simple_listview, 1);
		tap(station, R.id.station_exit_map);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("即将上线啦"));
		// The station screen is closed so that the line screen can open 西单 from row 2.
		station.finish();
		Activity exit = tap(row(line, R.id.tc_simple_listview, 2), R.id.station_exit_map);
		assertTrue(exit instanceof CMStationExitActivity);
		assertNotNull(((BitmapDrawable) ((ImageView) exit.findViewById(R.id.exit_img)).getDrawable()).getBitmap());
		assertEquals(4, ((ViewGroup) exit.findViewById(R.id.exit_info_layout)).getChildCount());
		AppRun.screenshot(exit, "stations-exit");

		tap(exit, R.id.tc_action_bar_right_btn);
		assertEquals(View.VISIBLE, exit.findViewById(R.id.exit_online_map).getVisibility());
		assertEquals("在线地图", ((TextView) exit.findViewById(R.id.layout_station_exit_title_info)).getText());
		// The first locate fails with a retry toast and leaves the button unselected; after fix
		// supplies a position, the same tap selects it.
		tap(exit, R.id.exit_locate);
		assertFalse(exit.findViewById(R.id.exit_locate).isSelected());
		assertEquals("定位失败，请重试", ShadowToast.getTextOfLatestToast());
		TripsTest.fix(39.914, 116.381, null);
		tap(exit, R.id.exit_locate);
		assertTrue(exit.findViewById(R.id.exit_locate).isSelected());
	}

	@Test
	public void stationReportGoesToTheServer() throws Exception {
		Activity report = tap(xidan(), R.id.activity_station_report);
		assertTrue(report instanceof CMStationReportActivity);
		// The count of earlier issue posts is kept so the new one is found at index sent, whatever
		// earlier tests posted.
		int sent = StubServer.posted("/commentsvcs/issue").size();
		tap(report, R.id.tc_action_bar_right_btn);
		// Sending with nothing filled in shows a dialog titled 内容为空 instead of posting.
		assertEquals("内容为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		// The picker replaces the first train time of the first direction with 05:30; the last
		// time keeps the station's 23:25, as the posted text shows.
		report.findViewById(R.id.station_report_time_item_first_time).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(5, 30);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Child 0 of the exits block is exit A, and its child 1 is the field for a changed
		// landmark.
		ViewGroup exitA = (ViewGroup) ((ViewGroup) report.findViewById(R.id.station_report_exits)).getChildAt(0);
		((EditText) exitA.getChildAt(1)).setText("新华书店");
		((EditText) report.findViewById(R.id.station_report_content)).setText("电梯停用");
		((EditText) report.findViewById(R.id.station_report_contact)).setText("13800000000");
		report.findViewById(R.id.tc_action_bar_right_btn).performClick();
		// The test waits up to 5 s for StubServer to record one more issue post than before.
		assertTrue(AppRun.until(() -> StubServer.posted("/commentsvcs/issue").size() > sent, 5000));
		Map<String, String> issue = StubServer.posted("/commentsvcs/issue").get(sent);
		// The content joins the station, the changed times, the exit and the free text with
		// newlines, one line per filled item.
		assertEquals("所在站点：西单\n四惠东方向首末车：05:30/23:25\nA：新华书店\n其他问题：电梯停用", issue.get("content"));
		assertEquals("2000", issue.get("reportType"));
		assertEquals("13800000000", issue.get("contact"));
		// After a successful post the report screen closes itself, here within 3 s.
		assertTrue(AppRun.until(report::isFinishing, 3000));
	}

	/**
	 * The start bookmark list is empty at first. After 西单 is favoured on its station page, the end
	 * bookmark list shows it, and picking it fills the select screen's end field.
	 */
	@Test
	public void favouriteStationAsRouteEnd() throws Exception {
		Activity main = AppRun.start();
		// The clickable search bar is the parent of the title search area, not the area itself.
		View searchBar = (View) main.findViewById(R.id.title_search_area).getParent();
		searchBar.performClick();
		Activity select = AppRun.follow(main, 500);
		Activity favs = tap(select, R.id.activity_select_station_input_start_bookmark);
		assertTrue(favs instanceof CMFavoriteListActivity);
		assertEquals(View.VISIBLE, favs.findViewById(R.id.favorite_listview_empty).getVisibility());
		favs.finish();
		select.finish();

		Activity line = row(tap(main, R.id.mainmap_stations), R.id.tc_simple_listview, 0);
		// Favours 西单 through the favourite area of its station page.
		tap(row(line, R.id.tc_simple_listview, 2), R.id.activity_station_fav_area);
		searchBar.performClick();
		select = AppRun.follow(main, 500);
		favs = tap(select, R.id.activity_select_station_input_end_bookmark);
		assertEquals("西单", text(favs, R.id.favorite_listview, 0, R.id.select_station_item_name));
		row(favs, R.id.favorite_listview, 0);
		// The favourites screen finishes with a result, which returnTo hands back to the select
		// screen the way the platform would.
		TripsTest.returnTo(select, favs);
		assertEquals("西单", ((TextView) select.findViewById(R.id.activity_select_station_input_end)).getText().toString());
	}
}
