/*
 * Runs the app under Robolectric against a stub server to check operations notices and push
 * messages from start to finish. Each test seeds notices with StubServer.addNotice, starts the app
 * through AppRun, then reaches the list, a notice page or a report screen by clicking and
 * following each started activity. openList is the common way into the list. loadedUrl finds the
 * URL a page's WebView last loaded, and lastPost reads the newest form the stub server recorded
 * for a path. Push tests send the push broadcast through push and open the resulting notification
 * with tap.
 */
package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.android.pushservice.PushConstants;
import com.tc.TCActivity;
import com.tc.cm.activity.CMCoverActivity;
import com.tc.cm.activity.CMOperationsNoticeActivity;
import com.tc.cm.activity.CMOperationsNoticeItemActivity;
import com.tc.cm.activity.CMOperationsNoticeItemReportActivity;
import com.tc.cm.activity.CMOperationsNoticeReportActivity;
import com.tc.cm.activity.CMWebViewActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Operations notices (list, page, reports) and push messages. */
@RunWith(RobolectricTestRunner.class)
public class NoticesTest {
	/**
	 * Captured once, in whole seconds, to match the unit of the window bounds passed to addNotice.
	 * NOW - 60 to NOW + 3600 gives a window that started a minute ago and lasts an hour. NOW -
	 * 7200 to NOW - 3600 gives one that ended an hour ago.
	 */
	private static final long NOW = System.currentTimeMillis() / 1000;

	/** From the app's start, the main map's notice button opens the list; returns the list's ListView once it has rows. */
	private static ListView openList() {
		Activity main = AppRun.start();
		// The wait needs more than one notice loaded into the singleton, so every caller must seed
		// at least two. The tip and list-head views then show that unread notices exist.
		assertTrue(AppRun.until(() -> notices().size() > 1, 5000));
		assertEquals(View.VISIBLE, main.findViewById(R.id.mainmap_fragment_menu_broadcast_tip).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.main_list_head_notification).getVisibility());
		main.findViewById(R.id.mainmap_fragment_menu_broadcast).performClick();
		// follow returns the activity that the broadcast button started from main.
		Activity list = AppRun.follow(main, 500);
		assertTrue(list instanceof CMOperationsNoticeActivity);
		ListView lv = list.findViewById(R.id.cm_operations_notice_list);
		// Waiting for more than one adapter row means the rows exist before callers read
		// lv.getChildAt(0).
		assertTrue(AppRun.until(() -> lv.getAdapter().getCount() > 1, 5000));
		return lv;
	}

	/**
	 * Returns the singleton's live list, not a copy, so later reads see rows added by loading more
	 * or removed when a notice expires.
	 */
	private static List<CMOperationsNotice.OperationsNoticeData> notices() {
		return CMOperationsNotice.getInstance().operationsNoticeDatas;
	}

	/**
	 * Depth-first search of the view tree that returns the first WebView's last loaded URL. It
	 * returns null when no WebView is found or none has loaded a page. Because the loop condition
	 * repeats the instanceof check, views that are not groups skip the loop.
	 */
	private static String loadedUrl(View v) {
		if (v instanceof WebView) {
			return shadowOf((WebView) v).getLastLoadedUrl();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			String url = loadedUrl(((ViewGroup) v).getChildAt(i));
			if (url != null) {
				return url;
			}
		}
		return null;
	}

	private static Map<String, String> lastPost(String path) {
		List<Map<String, String>> posts = StubServer.posted(path);
		// A null return when nothing has been posted yet lets until-conditions poll this without
		// throwing.
		return posts.isEmpty() ? null : posts.get(posts.size() - 1);
	}

	@Test
	public void noticeListRefreshesSortsLoadsMoreAndMarksRead() throws Exception {
		// Thirteen notices are seeded in all (3 plain, the important one, the expired one and 8 in
		// the loop). That is more than the first page, so reaching the oldest one needs a
		// load-more.
		int oldest = StubServer.addNotice(2, "旧通知", "内容");
		StubServer.addNotice(2, "旧通知1", "内容");
		StubServer.addNotice(2, "旧通知2", "内容");
		int important = StubServer.addNotice(2, "重要通知", "今天", 0, 1, 0, NOW - 60, NOW + 3600, null, "");
		int over = StubServer.addNotice(2, "过期的重要通知", "昨天", 1, 0, 0, NOW - 7200, NOW - 3600, null, "");
		for (int i = 0; i < 8; i++) {
			StubServer.addNotice(2, "通知" + i, "内容" + i);
		}
		ListView lv = openList();
		Activity list = (Activity) lv.getContext();
		// important inside its window first; one marked important whose window is over sorts by id
		assertEquals(important, notices().get(0).id);
		assertTrue(notices().get(0).isImportant);
		assertFalse(CMOperationsNotice.getInstance().getOperationsNoticeDataById(over).isImportant);
		assertEquals("重要通知", ((TextView) lv.getChildAt(0).findViewById(R.id.cm_operations_notice_item_title)).getText().toString());

		AppRun.screenshot(list, "notices");
		// Scrolling to the last row is what asks for the next page. The wait ends once the oldest
		// notice, missing from the first page, reaches the singleton.
		lv.setSelection(lv.getCount() - 1);
		assertTrue(AppRun.until(() -> CMOperationsNotice.getInstance().getOperationsNoticeDataById(oldest) != null, 5000));
		AppRun.run(300);
		assertTrue(lv.getCount() > 13);
		assertTrue(CMOperationsNotice.getInstance().unReadCount >= 13);

		list.onBackPressed();
		// Leaving the list marks everything read.
		assertEquals(0, CMOperationsNotice.getInstance().unReadCount);
		SQLiteDatabase db = list.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, Context.MODE_PRIVATE, null);
		Cursor c = db.rawQuery("SELECT lastReadId FROM operationsNoticeInfo WHERE metroId = ?", new String[] { "2" });
		assertTrue(c.moveToFirst());
		// over + 8 is the id of the last loop notice when the stub numbers notices one after
		// another. So lastReadId stores the newest seeded notice.
		assertEquals(over + 8, c.getInt(0));
		c.close();
		db.close();
	}

	@Test
	public void anImportantNoticeThatRunsOutIsDroppedWhenTheListOpens() {
		StubServer.addNotice(2, "通知", "内容");
		// The end time is two seconds ahead, so the notice is still present when the app first
		// loads it.
		long end = System.currentTimeMillis() / 1000 + 2;
		int ending = StubServer.addNotice(2, "限时重要通知", "两秒内有效", 1, 0, end, 0, 0, null, "");
		Activity main = AppRun.start();
		assertTrue(AppRun.until(() -> notices().size() == 2, 5000));
		// Whole seconds are compared with >, so this waits until end has fully passed before the
		// list is opened. The expiry check on opening then removes the notice.
		assertTrue(AppRun.until(() -> System.currentTimeMillis() / 1000 > end, 5000));
		main.findViewById(R.id.mainmap_fragment_menu_broadcast).performClick();
		AppRun.follow(main, 500);
		assertNull(CMOperationsNotice.getInstance().getOperationsNoticeDataById(ending));
		assertEquals(1, notices().size());
	}

	@Test
	public void noticePageSharesAndReportsAnError() {
		StubServer.addNotice(2, "早一点的通知", "内容");
		int id = StubServer.addNotice(2, "一号线停运", "复兴门站临时封闭");
		ListView lv = openList();
		// The row is looked up by id because the list's sort order, not the seeding order, decides
		// where the notice sits.
		int row = notices().indexOf(CMOperationsNotice.getInstance().getOperationsNoticeDataById(id));
		lv.performItemClick(null, row, row);
		Activity page = AppRun.follow((Activity) lv.getContext(), 500);
		assertTrue(page instanceof CMOperationsNoticeItemActivity);
		// The page URL is built from the notice id. The push test below expects the same form.
		String url = "https://service.metro.example/static/uploads/metro/infobox/" + id + "/index.html";
		assertEquals(url, loadedUrl(page.getWindow().getDecorView()));

		page.findViewById(R.id.broadcast_item_share).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tc_share_dialog_message).performClick();
		Intent sms = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		String text = sms.getStringExtra(Intent.EXTRA_TEXT);
		// The SMS text must carry both the notice title and its page URL. Passing text as the
		// message shows the actual body if the check fails.
		assertTrue(text, text.contains("一号线停运") && text.contains(url));

		page.findViewById(R.id.broadcast_item_report).performClick();
		Activity report = AppRun.follow(page, 500);
		assertTrue(report instanceof CMOperationsNoticeItemReportActivity);
		// The report screen quotes the notice's title back to the user.
		assertEquals("原文标题：“一号线停运”", ((TextView) report.findViewById(R.id.broadcast_item_report_title)).getText().toString());
		((EditText) report.findViewById(R.id.broadcast_item_report_content)).setText("已经恢复运营");
		((EditText) report.findViewById(R.id.broadcast_item_report_contact)).setText("13800000000");
		((TCActivity) report).getTCActionBar().tc_action_bar_right_btn.performClick();
		// The report activity finishing is the sign that the submission completed.
		assertTrue(AppRun.until(report::isFinishing, 5000));
		Map<String, String> post = lastPost("/commentsvcs/inforeport");
		assertEquals(String.valueOf(id), post.get("noticeId"));
		assertEquals("13800000000", post.get("contact"));
		// The posted content joins the quoted title with the user's text, so both parts are
		// checked.
		assertTrue(post.get("content"), post.get("content").contains("一号线停运") && post.get("content").contains("已经恢复运营"));
	}

	@Test
	public void incidentReportSendsLineStationTypeAndPhoto() throws Exception {
		StubServer.addNotice(2, "通知甲", "内容");
		StubServer.addNotice(2, "通知乙", "内容");
		ListView lv = openList();
		Activity list = (Activity) lv.getContext();
		list.findViewById(R.id.operations_notice_report).performClick();
		Activity report = AppRun.follow(list, 500);
		assertTrue(report instanceof CMOperationsNoticeReportActivity);
		Spinner line = report.findViewById(R.id.broadcast_report_spinner_line);
		line.setSelection(1);
		// The pause gives the station spinner time to refill for the chosen line before a station
		// is picked.
		AppRun.run(200);
		CMData.Metro.Line selected = (CMData.Metro.Line) line.getSelectedItem();
		Spinner station = report.findViewById(R.id.broadcast_report_spinner_station);
		station.setSelection(2);
		AppRun.run(200);
		// The expected stationId comes from the third node of the selected line, matching index 2
		// in the station spinner.
		int stationId = selected.lineNodes.get(2).stationId;
		((RadioButton) report.findViewById(R.id.broadcast_report_radio2)).setChecked(true);
		((EditText) report.findViewById(R.id.broadcast_report_content)).setText("站台积水");

		report.findViewById(R.id.broadcast_report_pic).performClick();
		// Dialog item 1 is the choice that opens the gallery picker, as the ACTION_PICK check
		// confirms.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(report).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File photo = new File(report.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			// Writes a real 200x100 PNG so the report screen has an image file to read and upload.
			Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		shadowOf(report).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// Once a picture is attached, the button's label changes to the upload-screenshot string.
		assertEquals(report.getString(R.string.cm_manage_upload_screenshot), ((TextView) report.findViewById(R.id.broadcast_report_pic)).getText().toString());

		((TCActivity) report).getTCActionBar().tc_action_bar_right_btn.performClick();
		// Matching the content makes sure the post read here is this report's and not an earlier
		// one on the same path. The content is the user's text with the incident-report prefix.
		assertTrue(AppRun.until(() -> lastPost("/commentsvcs/inforeport") != null && "事件报告：站台积水".equals(lastPost("/commentsvcs/inforeport").get("content")), 5000));
		Map<String, String> post = lastPost("/commentsvcs/inforeport");
		String picName = post.get("picName");
		// The picture upload must carry the same picName as the report, and the app's temporary
		// copy under appCacheRoot must be deleted by the end of the wait.
		assertTrue(AppRun.until(() -> lastPost("/commentsvcs/inforeportpic") != null && picName.equals(lastPost("/commentsvcs/inforeportpic").get("picName"))
				&& !new File(CMApplication.appCacheRoot + picName).exists(), 5000));
		assertEquals(String.valueOf(selected.lineId), post.get("lineId"));
		assertEquals(String.valueOf(stationId), post.get("stationId"));
		assertEquals("6003", post.get("reportType"));
		assertEquals("true", post.get("hasPic"));
		assertTrue(new File(lastPost("/commentsvcs/inforeportpic").get("pic")).length() > 0);
		assertTrue(report.isFinishing());
	}

	/** Sends the push broadcast as the push service does; returns the notification it made, or null. */
	private static Notification push(String message) {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clearing earlier notifications means the first one found afterwards belongs to this
		// message. A null result therefore means the app showed nothing for it.
		nm.cancelAll();
		// setPackage limits the broadcast to this app's own receivers.
		app.sendBroadcast(new Intent(PushConstants.ACTION_MESSAGE).setPackage(app.getPackageName()).putExtra(PushConstants.EXTRA_MESSAGE, message));
		AppRun.until(() -> !shadowOf(nm).getAllNotifications().isEmpty(), 2000);
		List<Notification> all = shadowOf(nm).getAllNotifications();
		return all.isEmpty() ? null : all.get(0);
	}

	private static Activity tap(Notification n) {
		// Opens the intent saved inside the notification's PendingIntent, as a tap on the
		// notification would.
		return AppRun.open(shadowOf(n.contentIntent).getSavedIntent());
	}

	@Test
	public void pushBindsSetsCityTagAndOpensTheNotice() {
		Application app = RuntimeEnvironment.getApplication();
		// A stale tag set is stored before start. The app must replace it with just the tag for
		// metro 2, the city the notices use.
		app.getSharedPreferences("baidu_push", Context.MODE_PRIVATE).edit().putStringSet("tags", Set.of("27")).commit();
		AppRun.start();
		assertEquals(Set.of("2"), app.getSharedPreferences("baidu_push", Context.MODE_PRIVATE).getStringSet("tags", null));
		assertNotNull(app.getSharedPreferences(CMData.CM_SHARE_PREFERENCE, Context.MODE_PRIVATE).getString("KEY_BPUSH_USER_ID", null));

		int id = StubServer.addNotice(2, "推送的通知", "内容");
		Notification n = push("{\"title\":\"地铁广播\",\"content\":\"一号线停运\",\"open_type\":1,\"url\":\"app://infobox/" + id + "\"}");
		assertEquals("地铁广播", shadowOf(n).getContentTitle().toString());
		assertEquals("一号线停运", shadowOf(n).getContentText().toString());
		Activity page = tap(n);
		assertTrue(page instanceof CMOperationsNoticeItemActivity);
		assertEquals("https://service.metro.example/static/uploads/metro/infobox/" + id + "/index.html", loadedUrl(page.getWindow().getDecorView()));
	}

	@Test
	public void pushOpensPromotionWebPageOrAppAndSkipsWhatItShould() throws Exception {
		// prepare gives the application without opening the main screen, which is enough to
		// receive pushes.
		CMApplication app = (CMApplication) AppRun.prepare();
		assertNotNull(app.getPackageManager().getPermissionInfo(Manifest.permission.cm, 0));

		StubServer.setBusinessAction(true, 71, "https://service.metro.example/static/uploads/images/slide.png");
		Activity web = tap(push("{\"content\":\"新活动\",\"open_type\":1,\"url\":\"app://adSlide/71\"}"));
		assertTrue(web instanceof CMWebViewActivity);
		AppRun.run(500);
		assertEquals("https://service.metro.example/static/uploads/images/slide.png", loadedUrl(web.getWindow().getDecorView()));

		StubServer.setBusinessAction(false, 72, "app://openUrl/https%3A%2F%2Fservice.metro.example%2Fpromo%3Fa%3D1");
		web = tap(push("{\"content\":\"促销\",\"open_type\":1,\"url\":\"app://promotion/72\"}"));
		AppRun.run(500);
		assertEquals("https://service.metro.example/promo?a=1", loadedUrl(web.getWindow().getDecorView()));

		StubServer.setBusinessAction(false, 73, "app://unknown/73");
		// An action the app does not recognise, and a promotion id the stub does not know, both
		// lead to no notification at all.
		assertNull(push("{\"content\":\"未知\",\"open_type\":1,\"url\":\"app://promotion/73\"}"));
		assertNull(push("{\"content\":\"无此\",\"open_type\":1,\"url\":\"app://promotion/74\"}"));

		Notification n = push("{\"content\":\"网页\",\"open_type\":1,\"url\":\"https://service.metro.example/page.html\"}");
		// A push with no title falls back to the app name followed by the push suffix.
		assertEquals(app.getString(R.string.cm_app_name) + "推送", shadowOf(n).getContentTitle().toString());
		web = tap(n);
		AppRun.run(500);
		assertEquals("https://service.metro.example/page.html", loadedUrl(web.getWindow().getDecorView()));

		// open_type 2 with no URL leads to the cover screen.
		Intent cover = shadowOf(push("{\"content\":\"打开\",\"open_type\":2}").contentIntent).getSavedIntent();
		assertEquals(CMCoverActivity.class.getName(), cover.getComponent().getClassName());

		// Messages flagged as test are dropped. After setPushEnable(false), every push is dropped.
		assertNull(push("{\"content\":\"测试\",\"test\":1}"));
		app.setPushEnable(false);
		assertNull(push("{\"content\":\"关闭后\",\"open_type\":2}"));
	}
}
