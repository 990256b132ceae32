/*
 * Runs the app under Robolectric against the stub server to check city data: the download screen's
 * listing, a download with its progress row, cancel and retry, a failed download, an update
 * offered from the main screen or published mid-download, and entering then deleting a city. Each
 * test starts the app through AppRun and finds a city's row button with AppRun.cityButton; that
 * button's tag is the CMDownloadData whose flags the waits poll. Every test that holds, withholds
 * or revises a package on the stub server resets that switch in a finally block, so the next test
 * meets the default server.
 */
package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCUtil;
import com.tc.cm.activity.CMDownloadActivity;
import com.tc.view.TCProgressBar;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** City data: the server's city list, download, update, enter and delete of a city. */
@RunWith(RobolectricTestRunner.class)
public class CityDataTest {
	/**
	 * Package versions the stub server serves for cities 27 and 2; a downloaded city's timestamp
	 * file holds its version as text, which is how the tests tell which package landed.
	 */
	private static final int TOKYO = 1559347200, BEIJING = 1565222400;
	/**
	 * Byte length of the server's package for city 27, read when the class loads; the partial
	 * file's name and the expected percent and size labels are all derived from it.
	 */
	private static final long SIZE = new File("stubs/server/packages/27.zip").length();

	/** From the app's start to the download screen by the main screen's select-city menu. */
	private static Activity cities() {
		Activity main = AppRun.start();
		main.findViewById(R.id.mainmap_fragment_menu_selectcity).performClick();
		return AppRun.follow(main, 500);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Tokyo's partial download. */
	private static File part() {
		// The partial file is named with an underscore, the version and the full size, and its
		// length counts the bytes received so far.
		return new File(CMApplication.appFileRoot + "27/Cache/_" + TOKYO + "_" + SIZE);
	}

	/** Taps Tokyo's download while the server holds its bytes, and waits until the first 16 KB are in. */
	private static TextView downloadTokyoUntilHeld(Activity list) {
		TextView tokyo = AppRun.cityButton(list, 27);
		tokyo.performClick();
		// Equality, not at-least: while the hold lasts the length stays at 16384, and if it is
		// never seen the wait gives up after ten real seconds.
		assertTrue(AppRun.until(() -> part().length() == 16384, 10000));
		return tokyo;
	}

	private static String timestamp(int id) {
		return TCUtil.file2String(CMApplication.appFileRoot + id + "/timestamp");
	}

	@Test
	public void listsTheServersCities() {
		Activity list = cities();
		View tokyo = (View) AppRun.cityButton(list, 27).getParent();
		// Each tab lists a single city here, so the count is 1 both on the tab where Tokyo turned
		// up and, below, on the one where city 2 did.
		assertEquals(1, ((ListView) list.findViewById(R.id.tc_simple_listview)).getCount());
		assertEquals("东京 ", text(tokyo, R.id.cm_download_name));
		assertEquals("下载", text(tokyo, R.id.cm_download_right_text));
		assertEquals("2019-06-01", text(tokyo, R.id.cm_download_date));
		assertEquals("更新", AppRun.cityButton(list, 2).getText().toString());
		assertEquals(1, ((ListView) list.findViewById(R.id.tc_simple_listview)).getCount());
		// Listing the cities must leave no metrolist file behind in the app's file root.
		assertFalse(new File(CMApplication.appFileRoot + "metrolist_1562630400").exists());
	}

	@Test
	public void downloadsTokyoShowingItsProgress() throws Exception {
		TextView tokyo;
		StubServer.setPackageHeld(27, true);
		try {
			Activity list = cities();
			tokyo = downloadTokyoUntilHeld(list);
			// Gives the download's progress updates time to reach the main looper before the
			// labels are read.
			AppRun.run(600);
			View row = (View) tokyo.getParent();
			assertEquals("取消", tokyo.getText().toString());
			// Integer division of held bytes by SIZE; a 163840-byte package, for example, gives
			// 16384 * 100 / 163840 = 10, shown as 10%.
			assertEquals(16384 * 100 / SIZE + "%", text(row, R.id.cm_download_percent));
			assertEquals("16.0KB/" + TCUtil.getFileSize(SIZE), text(row, R.id.cm_download_percent_info));
			// The bar holds the same integer percent, compared as doubles with zero tolerance.
			assertEquals(16384 * 100 / SIZE, ((TCProgressBar) row.findViewById(R.id.cm_download_progressbar)).getProgress(), 0);
			AppRun.screenshot(list, "citydata-progress");
		} finally {
			StubServer.setPackageHeld(27, false);
		}
		// Released: the remaining bytes flow, and the task downloads and unpacks.
		CMDownloadData city = (CMDownloadData) tokyo.getTag();
		// Both flags must hold; until checks them every 50 ms of app time for at most thirty real
		// seconds.
		assertTrue(AppRun.until(() -> city.isDownloaded() && city.isPaused(), 30000));
		assertEquals(String.valueOf(TOKYO), timestamp(27));
		assertTrue(new File(CMApplication.appFileRoot + "27/Metro.sqlite").isFile());
		// Unpacking removes the Cache folder with the partial file and leaves the database in the
		// city folder.
		assertFalse(new File(CMApplication.appFileRoot + "27/Cache").exists());
		assertTrue(SharingTest.notifications().contains("解压完成"));
		AppRun.run(600);
		assertEquals("打开", tokyo.getText().toString());
	}

	@Test
	public void aDownloadCancelledOnASlowNetworkStartsOverAndOpens() {
		TextView tokyo;
		StubServer.setPackageHeld(27, true);
		try {
			tokyo = downloadTokyoUntilHeld(cities());
			// A tap on the running download asks for confirmation instead of cancelling at once.
			tokyo.performClick();
			assertEquals("确定要取消下载吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			MenusTest.ok();
			// Confirming removes the partial file at once, while the held read is still blocked.
			assertFalse(part().exists());
		} finally {
			StubServer.setPackageHeld(27, false);
		}
		AppRun.run(600); // the cancelled task's blocked read returns
		assertEquals("下载", tokyo.getText().toString());
		// With the hold released this second tap downloads from the start and runs through.
		tokyo.performClick();
		CMDownloadData city = (CMDownloadData) tokyo.getTag();
		assertTrue(AppRun.until(() -> city.isDownloaded() && city.isPaused(), 30000));
		assertEquals(String.valueOf(TOKYO), timestamp(27));
		assertTrue(new File(CMApplication.appFileRoot + "27/Metro.sqlite").isFile());
	}

	@Test
	public void updatesBeijingFromTheMainScreensDialog() {
		Activity main = AppRun.start();
		assertTrue(AppRun.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10000)); // once the list came
		// The select-city tip is visible together with the update dialog.
		assertEquals(View.VISIBLE, main.findViewById(R.id.mainmap_fragment_menu_selectcity_tip).getVisibility());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("2019-08-08更新内容：\n\n1、1号线新增国贸站\n\n2、国贸站出口及周边信息\n\n\n", shadowOf(dialog).getMessage().toString());
		MenusTest.ok();
		// Confirming leads to the download screen, where Beijing's update runs without another
		// tap; the wait ends when the loaded metro reports the new version.
		assertTrue(AppRun.follow(main, 500) instanceof CMDownloadActivity);
		assertTrue(AppRun.until(() -> CMData.getInstance().getMetro().packageVersion == BEIJING, 30000));
		assertEquals(String.valueOf(BEIJING), timestamp(2));
	}

	@Test
	public void entersTokyoAndDeletesIt() {
		// downloadCity downloads Tokyo and opens it, so it becomes the current metro.
		Activity main = AppRun.downloadCity(AppRun.start(), 27);
		assertEquals(27, CMData.getInstance().getCurrentMetroId());
		assertEquals("东京", text(main.getWindow().getDecorView(), R.id.mainmap_fragment_menu_name));
		main.findViewById(R.id.mainmap_fragment_menu_selectcity).performClick();
		Activity list = AppRun.follow(main, 500);
		TextView tokyo = AppRun.cityButton(list, 27);
		ListView rows = list.findViewById(R.id.tc_simple_listview);
		View row = (View) tokyo.getParent();
		// A long press is how the list starts a delete; the listener returns true when it handled
		// the press.
		assertTrue(rows.getOnItemLongClickListener().onItemLongClick(rows, row, rows.getPositionForView(row), 0));
		assertEquals("您正在使用东京，确定要删除吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		MenusTest.ok();
		// Deletion runs off the main thread, so the folder's removal is polled.
		assertTrue(AppRun.until(() -> !new File(CMApplication.appFileRoot + "27").exists(), 10000));
		// Deleting the city in use leaves no current metro, id 0.
		assertEquals(0, CMData.getInstance().getCurrentMetroId());
		AppRun.run(600);
		assertEquals("下载", tokyo.getText().toString());
		list.findViewById(R.id.tc_action_bar_left_btn).performClick();
		// With no city selected, back from the list does not finish it and shows a toast instead.
		assertFalse(list.isFinishing());
		assertEquals(list.getString(R.string.cm_no_city_selected), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPackageTheServerLacksEndsInTheFailureMessage() {
		TextView tokyo;
		StubServer.setPackageMissing(27, true);
		try {
			tokyo = AppRun.cityButton(cities(), 27);
			tokyo.performClick();
			CMDownloadData city = (CMDownloadData) tokyo.getTag();
			// A missing package leaves the task paused without the downloaded flag, so only
			// isPaused is awaited.
			assertTrue(AppRun.until(city::isPaused, 20000));
		} finally {
			StubServer.setPackageMissing(27, false);
		}
		assertTrue(SharingTest.notifications().contains(tokyo.getContext().getString(R.string.tc_notification_download_failed, tokyo.getContext().getString(R.string.cm_app_name), "东京")));
		AppRun.run(600);
		assertEquals("下载", tokyo.getText().toString());
		// No timestamp file was written for the city, so reading it yields null.
		assertNull(timestamp(27));
	}

	@Test
	public void aVersionPublishedDuringADownloadIsOfferedAfterIt() {
		StubServer.setPackageHeld(27, true);
		try {
			Activity list = cities();
			View check = list.findViewById(R.id.tc_action_bar_right_btn);
			TextView tokyo = downloadTokyoUntilHeld(list);
			CMDownloadData city = (CMDownloadData) tokyo.getTag();
			// A higher version is published while Tokyo's bytes are still held.
			StubServer.setPackageVersion(27, TOKYO + 86400);
			check.performClick();
			// The check is taken as done once the right action-bar button is visible again.
			assertTrue(AppRun.until(() -> check.getVisibility() == View.VISIBLE, 10000));
			StubServer.setPackageHeld(27, false);
			assertTrue(AppRun.until(city::isPaused, 30000));
			// The running download finishes with the version it started with, not the one
			// published meanwhile.
			assertEquals(String.valueOf(TOKYO), timestamp(27));
			check.performClick();
			// Only a check after the download turns the city's button into an update.
			assertTrue(AppRun.until(() -> check.getVisibility() == View.VISIBLE, 10000));
			AppRun.run(600);
			assertEquals("更新", tokyo.getText().toString());
			tokyo.performClick();
			assertEquals("东京有新的数据，是否更新？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			MenusTest.ok();
			// Accepting the update downloads the newer package, whose version then fills the
			// timestamp file.
			assertTrue(AppRun.until(() -> String.valueOf(TOKYO + 86400).equals(timestamp(27)), 30000));
		} finally {
			StubServer.setPackageHeld(27, false);
			StubServer.setPackageVersion(27, 0);
		}
	}
}
