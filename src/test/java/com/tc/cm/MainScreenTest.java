/*
 * Checks the main activity's slide layout by driving the running app: the map page, the left menu
 * and right panel opened by the page's action-bar buttons, back navigation between them, the ad
 * path when the stub server turns ads on, and the exit dialog with what exit releases. The static
 * helpers read the slide fragment's two containers and its showing index; MenusTest reuses them,
 * opening menus through openSide.
 */
package com.tc.cm;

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
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.e.ads.banner2.UnifiedBannerView;
import com.tc.cm.activity.CMCoverActivity;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.fragment.CMBaseMainFragment;
import com.tc.cm.fragment.CMLeftFragment;
import com.tc.cm.fragment.CMMainFragment;
import com.tc.cm.fragment.CMRightFragment;
import com.tc.cm.fragment.CMSettingFragment;
import com.tc.tilemap.TCTileMapView;
import com.tc.view.TCSlideFragment;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * The page in the above container: the map page, or the page a left-menu row swapped in.
	 */
	static Fragment mid(Activity main) {
		return main.getFragmentManager().findFragmentById(R.id.tc_slide_fragment_above_container);
	}

	/**
	 * The fragment in the behind container, the menu or panel revealed when the page slides aside.
	 */
	static Fragment side(Activity main) {
		return main.getFragmentManager().findFragmentById(R.id.tc_slide_fragment_behind_container);
	}

	/**
	 * 0 is the page, 1 the left menu and 2 the right panel, as the asserts here use them.
	 */
	static int showing(Activity main) {
		return ((TCSlideFragment) main.getFragmentManager().findFragmentById(R.id.main_tcSlideFragment)).getCurrentShowingIndex();
	}

	/** Taps the middle page's left (1) or right (2) action-bar button and lets the slide run. */
	static Fragment openSide(Activity main, int side) {
		CMBaseMainFragment page = (CMBaseMainFragment) mid(main);
		(side == 1 ? page.getTCActionBar().tc_action_bar_left_btn : page.getTCActionBar().tc_action_bar_right_btn).performClick();
		AppRun.run(600);
		// Fails if the slide has not reached the requested side after 600 ms of app time.
		assertEquals(side, showing(main));
		return side(main);
	}

	@Test
	public void mainScreenShowsTheMapAndOpensTheSlideMenus() throws Exception {
		Activity main = AppRun.start();
		assertTrue(mid(main) instanceof CMMainFragment);
		TCTileMapView map = TripsTest.find(mid(main).getView(), TCTileMapView.class);
		// Shown with a positive map width means the tile map was laid out.
		assertTrue(map.isShown() && map.getMapWidth() > 0);

		ListView menu = (ListView) openSide(main, 1).getView();
		assertTrue(side(main) instanceof CMLeftFragment);
		assertEquals(6, menu.getCount());
		// Row 1 is the settings row; tapping it swaps the settings page into the middle and slides
		// back to index 0.
		View row = menu.getAdapter().getView(1, null, menu);
		assertEquals("设置", ((TextView) row.findViewById(R.id.left_item_txt)).getText().toString());
		AppRun.screenshot(main, "main-left-menu");
		menu.performItemClick(row, 1, 0);
		AppRun.run(600);
		assertEquals(0, showing(main));
		assertTrue(mid(main) instanceof CMSettingFragment);

		// back on another page opens the left menu, back there returns to the page; the main page's right button opens the panel
		main.onBackPressed();
		AppRun.run(600);
		assertEquals(1, showing(main));
		((ListView) side(main).getView()).performItemClick(null, 0, 0);
		AppRun.run(600);
		assertTrue(mid(main) instanceof CMMainFragment);
		assertTrue(openSide(main, 2) instanceof CMRightFragment);
		main.onBackPressed();
		AppRun.run(600);
		assertEquals(0, showing(main));
	}

	@Test
	public void adsOnAtTheServerTakeTheNextStartThroughTheSplashAndTheSearchBanner() {
		StubServer.setAdsEnabled(true);
		try {
			Activity first = AppRun.start();
			// The server's ad switch reaches the app as a shared preference flag, which only a
			// later start, through the cover activity, acts on.
			assertTrue(AppRun.until(() -> first.getSharedPreferences(CMActivity.SP_GDT_SETTING, 0).getBoolean(CMActivity.SP_GDT_SETTING_ENABLE, false), 10000));
			Activity cover = AppRun.open(new Intent(first, CMCoverActivity.class));
			assertEquals(View.VISIBLE, cover.findViewById(R.id.gdt_ad_skip_view).getVisibility());
			Activity main = AppRun.follow(cover, 5000); // the splash answers no ad
			assertTrue(main instanceof CMMainActivity);
			((View) main.findViewById(R.id.title_search_area).getParent()).performClick();
			ViewGroup ad = AppRun.follow(main, 500).findViewById(R.id.activity_select_station_ad_container);
			assertTrue(ad.getChildAt(0) instanceof UnifiedBannerView);
			// The banner view is placed but stays empty, as the server serves no ad.
			assertEquals(0, ((ViewGroup) ad.getChildAt(0)).getChildCount());
		} finally {
			StubServer.setAdsEnabled(false);
		}
	}

	@Test
	public void backOnTheMainPageAsksAndExitReleasesNoticesAndServices() {
		Activity main = AppRun.start();
		CMApplication app = (CMApplication) main.getApplication();
		// A start station is set so that the exit below can be seen to clear it.
		app.setStartStation(CMData.getInstance().getMetro().stations.get(3), null, 0, 0);
		main.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退出程序？", shadowOf(dialog).getMessage().toString());
		// The negative button dismisses the dialog and the activity keeps running.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppRun.run(100);
		assertFalse(main.isFinishing());

		main.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.run(100);
		assertTrue(main.isFinishing());
		Set<String> stopped = new HashSet<>();
		// Drains the host's stopped-service queue into a set, so stop order does not matter.
		for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null;) {
			stopped.add(i.getComponent().getClassName());
		}
		assertTrue(stopped.contains(CMService.class.getName()) && stopped.contains(CMDownloadService.class.getName()));
		// Exit also empties the operations notices and clears the start station.
		assertTrue(CMOperationsNotice.getInstance().operationsNoticeDatas.isEmpty());
		assertNull(app.startStation);
	}
}
