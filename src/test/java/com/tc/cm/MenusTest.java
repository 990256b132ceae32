/*
 * Exercises the left menu's pages and the right panel against the stub server: rating and the
 * row-5 pane, history and favourites migrated from an older user database and synced with the
 * server's product favourites, the settings page's toggles, home station, account binding, update
 * check and about screen, the suggestion form with a picked picture, phone login with a verify
 * code, and a newer app version offered at start. Pages are reached with page, which opens the
 * left menu and taps a row; ok confirms the latest dialog and is shared with CityDataTest.
 * Activities the app asks to start are read off the host's queue with AppRun.started and opened
 * with AppRun.open only where the screen itself is needed.
 */
package com.tc.cm;

import static com.tc.cm.MainScreenTest.mid;
import static com.tc.cm.MainScreenTest.openSide;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.cm.activity.CMAboutUsActivity;
import com.tc.cm.activity.CMBindActivity;
import com.tc.cm.activity.CMSingleStationSelectActivity;
import com.tc.cm.activity.CMStationActivity;
import com.tc.cm.activity.CMWebViewActivity;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.fragment.CMSettingFragment;
import com.tc.cm.fragment.CMSuggestionFragment;
import com.tc.cm.fragment.CMWeixinKFFragment;
import com.tc.view.TCToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MenusTest {
	/** Opens the left menu and taps a row; returns the middle page then shown. */
	static Fragment page(Activity main, int row) {
		// openSide asserts the menu is showing before the row is tapped.
		ListView menu = (ListView) openSide(main, 1).getView();
		menu.performItemClick(null, row, 0);
		// 600 ms of app time lets the slide close and the new page attach before mid reads it.
		AppRun.run(600);
		return mid(main);
	}

	static void ok() {
		// Taps the positive button of the latest alert dialog, then gives 300 ms of app time to
		// what the tap starts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.run(300);
	}

	static String text(Fragment f, int id) {
		return ((TextView) f.getView().findViewById(id)).getText().toString();
	}

	@Test
	public void leftMenuRatesAndShowsTheWeixinPane() {
		Activity main = AppRun.start();
		// Row 5 swaps in the CMWeixinKFFragment pane, checked by its action-bar title.
		Fragment kf = page(main, 5);
		assertTrue(kf instanceof CMWeixinKFFragment);
		assertEquals("微信客服", ((CMWeixinKFFragment) kf).getTCActionBar().tc_action_bar_title.getText().toString());

		page(main, 3);
		// Row 3 asks the system to view the app's store page; the intent is only read from the
		// started queue.
		Intent market = AppRun.started();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.tc.cm.bj", market.getDataString());
	}

	@Test
	public void rightPanelShowsMigratedHistoryAndFavouritesAndSyncsProductFavourites() {
		// the tables as an older version left them: no detail columns
		AppRun.prepare();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(CMData.CM_USER_DB_ROOT, null);
		for (String table : new String[] { "history", "favorite" }) {
			// The tables lack the detail columns, so opening the user database must migrate them.
			db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY AUTOINCREMENT, metroId INTEGER, isStationOrRoute INTEGER, isMoreEffectOrLessExchange INTEGER,"
					+ " station0Id INTEGER, station1Id INTEGER, station0Latitude REAL, station0Longitude REAL, station1Latitude REAL, station1Longitude REAL,"
					+ " station0Name TEXT DEFAULT '', station1Name TEXT DEFAULT '', station0Category INTEGER)");
		}
		// History gets a route from station 3 to 8 in metro 2, favourites get station 6; later
		// asserts show them by name.
		db.execSQL("INSERT INTO history (metroId, isStationOrRoute, isMoreEffectOrLessExchange, station0Id, station1Id) VALUES (2, 0, 1, 3, 8)");
		db.execSQL("INSERT INTO favorite (metroId, isStationOrRoute, station0Id) VALUES (2, 1, 6)");
		db.close();
		Activity main = AppRun.start();
		CMApplication app = (CMApplication) main.getApplication();
		// Phone login makes the uid the word phone plus the number, the key StubServer.favorites
		// is read with.
		CMUserInfo.loginByPhone(app, "13900000010");
		CMRightFragment.setDetailFav(app, "P77", "故宫一日游");
		// The product favourite is stored locally and pushed to the server; the wait proves the
		// sync.
		assertTrue(AppRun.until(() -> StubServer.favorites("phone13900000010").contains("P77"), 5000));
		CMRightFragment.insertStationIntoHis(app, 3);

		Fragment right = openSide(main, 2);
		ListView list = (ListView) right.getView().findViewById(R.id.cm_right_listview);
		// The panel opens on favourites: product P77 first, then station 6.
		assertEquals(2, list.getAdapter().getCount());
		View detail = list.getAdapter().getView(0, null, list);
		assertEquals("故宫一日游", ((TextView) detail.findViewById(R.id.right_item_station_layout_name)).getText().toString());
		assertEquals("王府井", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.right_item_station_layout_name)).getText().toString());
		list.performItemClick(detail, 0, 0);
		// A product row opens the web view at the product page carrying its id.
		assertTrue(AppRun.started().getStringExtra("WEBVIEW_URL").endsWith("product?id=P77&tourType=pengyou"));

		right.getView().findViewById(R.id.cm_right_history).performClick();
		AppRun.run(300);
		// History holds station 3, added above, at row 0 and the migrated route at row 1.
		assertEquals(2, list.getAdapter().getCount());
		View route = list.getAdapter().getView(1, null, list);
		assertEquals("西单", ((TextView) route.findViewById(R.id.right_item_route_layout_start)).getText().toString());
		assertEquals("建国门", ((TextView) route.findViewById(R.id.right_item_route_layout_end)).getText().toString());
		View station = list.getAdapter().getView(0, null, list);
		station.findViewById(R.id.right_item_fav_tag).performClick();
		assertTrue(station.findViewById(R.id.right_item_fav_tag).isSelected());
		// Starring the history station adds it to the favourite stations, making two.
		assertEquals(2, CMRightFragment.getFavStaion(app).size());
		list.performItemClick(station, 0, 0);
		Intent open = AppRun.started();
		assertEquals(CMStationActivity.class.getName(), open.getComponent().getClassName());
		// A station row opens CMStationActivity with the station's id.
		assertEquals(3, open.getIntExtra("KEY_STATION_ID", 0));

		// a history station that is also a favourite is starred when the panel loads again
		main.onBackPressed();
		AppRun.run(600);
		right = openSide(main, 2);
		list = (ListView) right.getView().findViewById(R.id.cm_right_listview);
		right.getView().findViewById(R.id.cm_right_history).performClick();
		AppRun.run(300);
		assertTrue(list.getAdapter().getView(0, null, list).findViewById(R.id.right_item_fav_tag).isSelected());

		// Long-press row 1, the route, and confirm its delete, leaving one entry.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		ok();
		assertEquals(1, list.getAdapter().getCount());
		right.getView().findViewById(R.id.cm_right_clear).performClick();
		ok();
		assertEquals(0, CMRightFragment.getHisStaion(app).size());
		// Clearing history empties it and shows the empty view.
		assertEquals(View.VISIBLE, right.getView().findViewById(R.id.cm_right_empty).getVisibility());

		right.getView().findViewById(R.id.cm_right_favorite).performClick();
		AppRun.run(300);
		// Favourites now hold three rows: the product and stations 6 and 3.
		assertEquals(3, list.getAdapter().getCount());
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
		ok();
		// The delete at row 1 must reach the server: the wait ends once P77 is gone from the
		// user's server favourites.
		assertTrue(AppRun.until(() -> !StubServer.favorites("phone13900000010").contains("P77"), 5000));
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void settingsSwitchesHomeAccountsUpdateCheckAndAbout() {
		Activity main = AppRun.start();
		CMApplication app = (CMApplication) main.getApplication();
		Fragment settings = page(main, 1);
		assertTrue(settings instanceof CMSettingFragment);
		View v = settings.getView();

		((TCToggleButton) v.findViewById(R.id.setting_push_toggle)).performClick();
		// Push starts enabled, so one tap turns it off; the voice notice toggle below works the
		// same way.
		assertFalse(app.isPushEnable());
		((TCToggleButton) v.findViewById(R.id.setting_notice_voice_toggle)).performClick();
		assertFalse(CMService.isCellNoticeWithVoice(app));

		// home: the station picker answers 西单
		v.findViewById(R.id.setting_home_area).performClick();
		Intent pick = AppRun.started();
		assertEquals(CMSingleStationSelectActivity.class.getName(), pick.getComponent().getClassName());
		// receiveResult hands the main activity the picker's answer, station 3, as if the picker
		// had returned.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("KEY_STATION_ID", 3));
		assertEquals("西单", text(settings, R.id.setting_home_name));
		assertEquals(3, CMSettingFragment.getHome(app).stationId);

		v.findViewById(R.id.setting_sina).performClick();
		Intent bind = AppRun.started();
		assertEquals(CMBindActivity.class.getName(), bind.getComponent().getClassName());
		// The bind screen learns which account to bind from the BIND_TYPE extra.
		assertEquals("SINA", bind.getStringExtra("BIND_TYPE"));

		// nothing newer on the server
		assertEquals("", text(settings, R.id.setting_check_update_newversion));
		v.findViewById(R.id.setting_check_update).performClick();
		// The server's version matches the app's own, so the check reports up to date in the label
		// and in a toast.
		assertTrue(AppRun.until(() -> "当前版本已为最新版本".equals(text(settings, R.id.setting_check_update_newversion)), 5000));
		assertEquals("当前版本已为最新版本！", ShadowToast.getTextOfLatestToast());

		((CMSettingFragment) settings).getTCActionBar().tc_action_bar_right_btn.performClick();
		Activity about = AppRun.open(AppRun.started());
		assertTrue(about instanceof CMAboutUsActivity);
		// The right action-bar button opens the about screen, whose info line is the app name
		// followed by its version.
		assertEquals(CMApplication.appName + "4.1.5", ((TextView) about.findViewById(R.id.cm_aboutus_app_info)).getText().toString());
		about.findViewById(R.id.cm_aboutus_copyright_html).performClick();
		Intent page = AppRun.started();
		assertEquals(CMWebViewActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://www.company.example/copyright.html", page.getStringExtra("WEBVIEW_URL"));
		about.findViewById(R.id.cm_aboutus_private_html).performClick();
		assertEquals("http://www.company.example/privatepolicy.html", AppRun.started().getStringExtra("WEBVIEW_URL"));
	}

	@Test
	public void suggestionIsSentWithItsScreenshotAndAnEmptyOneIsRefused() throws Exception {
		Activity main = AppRun.start();
		Fragment form = page(main, 2);
		assertTrue(form instanceof CMSuggestionFragment);
		View v = form.getView();
		View send = ((CMSuggestionFragment) form).getTCActionBar().tc_action_bar_right_btn;
		// Earlier advice posts are counted so the assert below can require exactly one more.
		int before = StubServer.posted("/commentsvcs/advice").size();
		((EditText) v.findViewById(R.id.sugesstion_advice)).setText("   ");
		send.performClick();
		// Content of only spaces is refused with a dialog instead of a post.
		assertEquals("内容为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		// a picture picked from the gallery
		File pic = new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(pic)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		v.findViewById(R.id.sugesstion_pic).performClick();
		Intent gallery = AppRun.started();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(main).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(pic)));
		// Delivering the pick result shows the picture's file name on the picture button.
		assertEquals("shot.png", text(form, R.id.sugesstion_pic));

		((EditText) v.findViewById(R.id.sugesstion_advice)).setText("换乘标识不清");
		((EditText) v.findViewById(R.id.sugesstion_contact)).setText("a@b.example");
		send.performClick();
		// The picture goes in its own post to advicepic; the wait polls the server's record for
		// it.
		assertTrue(AppRun.until(() -> StubServer.posted("/commentsvcs/advicepic").stream().anyMatch(m -> "shot.png".equals(m.get("picName"))), 5000));
		AppRun.run(300);
		List<Map<String, String>> posted = StubServer.posted("/commentsvcs/advice");
		assertEquals(before + 1, posted.size());
		Map<String, String> advice = posted.get(posted.size() - 1);
		assertEquals("换乘标识不清", advice.get("advice"));
		assertEquals("a@b.example", advice.get("contact"));
		assertEquals("true", advice.get("hasPic"));
		assertEquals("shot.png", advice.get("picName"));
		assertEquals("截图发送成功", ShadowToast.getTextOfLatestToast());
		// After sending, no PNG copy is left in the app's cache root.
		assertEquals(0, new File(CMApplication.appCacheRoot).listFiles((dir, name) -> name.endsWith(".png")).length);
		// A successful send slides to the left menu and clears the form.
		assertEquals(1, MainScreenTest.showing(main));
		assertEquals("", text(form, R.id.sugesstion_advice));
	}

	@Test
	public void phoneLoginWithVerifyCodeThenLogout() {
		Activity main = AppRun.start();
		CMApplication app = (CMApplication) main.getApplication();
		Fragment settings = page(main, 1);
		settings.getView().findViewById(R.id.setting_account).performClick();
		Activity login = AppRun.open(AppRun.started());
		TextView request = login.findViewById(R.id.login_request_code);
		// The request button stays disabled until a phone number is typed.
		assertFalse(request.isEnabled());
		((EditText) login.findViewById(R.id.login_phone_et)).setText("13900000020");
		assertTrue(request.isEnabled());
		request.performClick();
		// After the request the button counts down, disabled, its text ending in the seconds unit.
		assertTrue(AppRun.until(() -> !request.isEnabled() && request.getText().toString().endsWith("秒"), 5000));
		String code = StubServer.verifyCode("13900000020");

		((EditText) login.findViewById(R.id.login_code_et)).setText("000000".equals(code) ? "111111" : "000000");
		login.findViewById(R.id.login_login).performClick();
		assertEquals("验证码不正确，请重试", ShadowToast.getTextOfLatestToast());
		assertNull(CMUserInfo.getUID(app));

		((EditText) login.findViewById(R.id.login_code_et)).setText(code);
		login.findViewById(R.id.login_login).performClick();
		AppRun.run(300);
		assertTrue(login.isFinishing());
		// A successful login finishes with RESULT_OK and stores the uid, shown as the number in
		// settings.
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("phone13900000020", CMUserInfo.getUID(app));
		assertEquals("13900000020", text(settings, R.id.setting_user_name));

		settings.getView().findViewById(R.id.setting_account).performClick();
		// Tapping the account row while logged in asks to log out; confirming clears the uid.
		ok();
		assertNull(CMUserInfo.getUID(app));
		assertEquals("未登录", text(settings, R.id.setting_user_name));
	}

	@Test
	public void newerVersionIsOfferedOnTheMainScreenAndInSettings() {
		// The stub server announces a newer version with one release note.
		StubServer.setVersion("9.0.0", 2099010100, "http://www.company.example/download", "更快的换乘");
		try {
			Activity main = AppRun.start();
			// the city data update dialog may show after it
			AlertDialog[] shown = new AlertDialog[1];
			// Searches all shown dialogs by title, storing the match in a one-element array
			// because the lambda cannot assign a local.
			assertTrue(AppRun.until(() -> (shown[0] = (AlertDialog) ShadowDialog.getShownDialogs().stream()
					.filter(d -> d instanceof AlertDialog && "发现新版本程序".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))).findFirst().orElse(null)) != null, 10000));
			AlertDialog dialog = shown[0];
			assertTrue(shadowOf(dialog).getMessage().toString().contains("1、更快的换乘"));
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			AppRun.run(100);
			// The positive button asks the system to view the download address.
			assertEquals("http://www.company.example/download", AppRun.started().getDataString());

			Fragment settings = page(main, 1);
			// Settings shows the newer version and its check button goes straight to the same
			// address.
			assertEquals("存在新版本9.0.0", text(settings, R.id.setting_check_update_newversion));
			settings.getView().findViewById(R.id.setting_check_update).performClick();
			assertEquals("http://www.company.example/download", AppRun.started().getDataString());
		} finally {
			// Puts the server's version back to the app's own, so later tests find nothing newer.
			StubServer.setVersion("4.1.5", 2019070903, "http://www.company.example/download");
		}
	}
}
