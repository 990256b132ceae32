package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.TCService;
import com.tc.cm.activity.CMCellNoticeDialogActivity;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.activity.CMRouteActivity;
import com.tc.cm.fragment.CMTileMapFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Arrival alerts: the phone's SIM and cell changes are played through the telephony shadow, the voice through the media player shadow. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
	private Context app;
	private CMService service;
	private ShadowMediaPlayer player;
	private Activity main;
	private CMTileMapFragment map;

	@Before
	public void startApp() {
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = shadow);
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		main = AppRun.start();
		app = RuntimeEnvironment.getApplication();
		app.bindService(new Intent(app, CMService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName n, IBinder b) {
				service = (CMService) ((TCService.TCServiceBinder) b).getTCService();
			}

			public void onServiceDisconnected(ComponentName n) {
			}
		}, Context.BIND_AUTO_CREATE);
		map = (CMTileMapFragment) main.getFragmentManager().findFragmentById(R.id.mainmap_fragment_container);
		AppRun.run(10);
	}

	@Test
	public void alertOnRouteAnnouncesTransferAndDestinationByCell() throws Exception {
		Activity route = setAlert("46000");
		assertEquals("距离换乘车站|复兴门|还有1站，约3分钟", text(route));
		cell(20102);
		Activity dialog = AppRun.follow(route, 300);
		assertTrue(dialog instanceof CMCellNoticeDialogActivity);
		assertEquals("即将到达换乘车站|复兴门|请做好下车准备", text(dialog));
		assertEquals("exchange_arriving.mp3", voice());
		assertNotNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7));
		cell(20216);
		assertEquals("距离目的车站|长椿街|还有1站，约2分钟", text(route));
		cell(20215);
		assertEquals("即将到达目的车站|长椿街|请做好下车准备", text(AppRun.follow(dialog, 300)));
		assertEquals("即将到达目的车站|长椿街|请做好下车准备", text(route));
		assertEquals("destination_arriving.mp3", voice());
		((ViewGroup) dialog.findViewById(R.id.layout_cell_notice_txt0).getParent().getParent()).getChildAt(2).performClick();
		assertTrue(dialog.isFinishing());
		assertNull(service.autoNoticeRoute);
	}

	@Test
	public void missedStopTurnsRedAndMainButtonReopensRouteToEndIt() throws Exception {
		Activity route = setAlert("46000");
		cell(20101);
		Activity dialog = AppRun.follow(route, 300);
		assertEquals("您已错过换乘车站|复兴门|请在下一站下车换乘返回", text(dialog));
		assertEquals("exchange_midssed.mp3", voice());
		assertEquals(app.getResources().getColor(R.color.cm_notice_red), service.noticeBgColor);
		// the user taps the notification: the app opens on the main page with the red blinking button
		Intent tap = shadowOf(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7).contentIntent).getSavedIntent();
		Activity main2 = AppRun.follow(AppRun.open(tap), 3000); // through the cover's 2 s splash
		assertTrue(main2 instanceof CMMainActivity);
		ImageView button = main2.findViewById(R.id.mainmap_notice);
		assertEquals(View.VISIBLE, button.getVisibility());
		assertEquals(R.drawable.cm_mainmap_notice_red, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.performClick();
		route = AppRun.follow(main2, 1000);
		assertTrue(route instanceof CMRouteActivity);
		assertEquals(View.VISIBLE, route.findViewById(R.id.activity_route_notice_board).getVisibility());
		cell(20214);
		assertEquals("您已坐过目的车站|长椿街|请在下一站下车换乘返回", text(route));
		assertEquals("destination_missed.mp3", voice());
		route.findViewById(R.id.activity_route_notice_finish).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.run(50);
		assertNull(service.autoNoticeRoute);
		assertEquals(View.GONE, route.findViewById(R.id.activity_route_notice_board).getVisibility());
	}

	@Test
	public void carrierTimerAndOddRoutes() throws Exception {
		Activity route = setAlert("46001");
		cell(20102); // a China Mobile cell means nothing to a China Unicom SIM
		assertEquals("距离换乘车站|复兴门|还有1站，约3分钟", text(route));
		cell(30102);
		assertEquals("即将到达换乘车站|复兴门|请做好下车准备", text(route));
		cell(30216);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2)); // no cell: the ride time announces the destination
		assertEquals("即将到达目的车站|长椿街|请做好下车准备", text(route));
		service.cancelAutoNotice();
		CMData.Metro metro = CMData.getInstance().getMetro();
		// a route that starts with a transfer, and a one-node route
		CMTileMapFragment.Route r = map.new Route(new ArrayList<>(Arrays.asList(metro.nodes.get(216), metro.nodes.get(215))));
		r.routeNodes.add(0, metro.nodes.get(102));
		service.setAutoNoticeRoute(null, null, null, null, 0, 0, 0, 0, true, r);
		assertEquals("距离目的车站\n长椿街\n还有2站，约5分钟", service.noticeMsg);
		service.setAutoNoticeRoute(null, null, null, null, 0, 0, 0, 0, true, map.new Route(new ArrayList<>(Arrays.asList(metro.nodes.get(215)))));
		assertTrue(service.noticeMsg.startsWith("即将到达目的车站\n长椿街"));
	}

	/** Chooses 西单 → 长椿街 on the map, opens the route and sets the alert with a SIM of the given operator. */
	private Activity setAlert(String simOperator) {
		Activity route = TripsTest.pickOnMap(main, 3, 23);
		telephony().setSimOperator(simOperator);
		route.findViewById(R.id.activity_route_notice).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppRun.run(50);
		assertEquals(View.VISIBLE, route.findViewById(R.id.activity_route_notice_board).getVisibility());
		return route;
	}

	private org.robolectric.shadows.ShadowTelephonyManager telephony() {
		return shadowOf((TelephonyManager) service.getSystemService(Context.TELEPHONY_SERVICE));
	}

	private void cell(int cid) {
		GsmCellLocation location = new GsmCellLocation();
		location.setLacAndCid(1, cid);
		telephony().setCellLocation(location);
		AppRun.run(50);
	}

	private static String text(Activity a) {
		return ((TextView) a.findViewById(R.id.layout_cell_notice_txt0)).getText() + "|" + ((TextView) a.findViewById(R.id.layout_cell_notice_txt1)).getText() + "|"
				+ ((TextView) a.findViewById(R.id.layout_cell_notice_txt2)).getText();
	}

	/** The asset the voice player is playing. */
	private String voice() throws Exception {
		for (String name : app.getAssets().list("")) {
			if (name.endsWith(".mp3") && player.getState() == ShadowMediaPlayer.State.STARTED
					&& DataSource.toDataSource("asset@" + app.getAssets().openFd(name).getStartOffset()).equals(player.getDataSource())) {
				return name;
			}
		}
		return null;
	}
}
