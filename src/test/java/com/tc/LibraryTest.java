package com.tc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;
import com.tc.cm.AppRun;
import com.tc.cm.SharingTest;
import com.tc.net.TCCache;
import com.tc.sns.TCQQ;
import com.tc.sns.TCSinaWeibo;
import com.tc.sns.TCTencentWeibo;
import com.tc.sns.TCWeibo;
import com.tc.sns.TCWeiboFriends;
import com.tc.tilemap.RouteView;
import com.tc.view.MyViewGroup;
import com.tc.view.TCAutoNextLineLayout;
import com.tc.view.TCBookingDatePickerDialog;
import com.tc.view.TCCircleProgressbar;
import com.tc.view.TCCompass;
import com.tc.view.TCImageView;
import com.tc.view.TCProgressbarImageView;
import com.tc.view.TCSlideFragment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/** The com.tc library parts the app itself does not call, each called as the README shows. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	private Application app;
	private TCActivity activity;

	@Before
	public void host() {
		app = AppRun.prepare();
		activity = Robolectric.buildActivity(TCActivity.class).setup().get();
	}

	/** Calls a library method with a listener and waits for its answer: {ok, data}. */
	private static Object[] answer(Consumer<TCStatusListener> call) {
		Object[] r = new Object[2];
		call.accept((ok, data) -> {
			r[0] = ok;
			r[1] = data;
		});
		AppRun.until(() -> r[0] != null, 15000);
		return r;
	}

	@Test
	public void appUpdateOffersTheNewerVersion() {
		StubServer.setVersion("9.9", TCApplication.appVersionCode + 1, "https://service.metro.example/static/uploads/app.apk", "新线路");
		try {
			TCAppUpdate update = new TCAppUpdate("https://service.metro-updates.example/static/uploads/metro/versions", TCApplication.appCacheRoot + "versions");
			assertEquals(true, answer(update::update)[0]);
			AlertDialog dialog = (AlertDialog) update.getUpdateDialog(activity);
			dialog.show();
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			AppRun.run(50);
			assertEquals("https://service.metro.example/static/uploads/app.apk", shadowOf(activity).getNextStartedActivity().getDataString());
		} finally {
			StubServer.setVersion("current", TCApplication.appVersionCode, ""); // the last entry is what counts: no update again
		}
	}

	@Test
	public void cacheFetchesQueuedUrlAndBroadcasts() {
		String url = "https://service.metro.example/static/uploads/images/cached.png";
		Intent[] got = new Intent[1];
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got[0] = intent;
			}
		}, new IntentFilter(TCCache.ACTION_TC_CACHE));
		TCCache cache = activity.tcApplication.getTCCache();
		assertFalse(cache.isCacheExistWithAutoCache(url));
		assertTrue(AppRun.until(() -> got[0] != null, 15000));
		assertTrue(got[0].getBooleanExtra(TCCache.KEY_TC_CACHE_STATUS, false));
		assertEquals(url, got[0].getStringExtra(TCCache.KEY_TC_CACHE_URL));
		assertTrue(new File(cache.getCachePath(url)).length() > 0);
		cache.stop();
	}

	@Test
	public void draftsStoreSavesReadsUpdatesAndDeletes() {
		String table = "CREATE TABLE IF NOT EXISTS drafts (id INTEGER PRIMARY KEY AUTOINCREMENT, createTime INTEGER, la REAL, lo REAL, poiTypeId INTEGER, poiId INTEGER,"
				+ " content TEXT, picPath TEXT, shareTo TEXT, commentType INTEGER)";
		activity.saveDraft2DB("drafts.db", table, "drafts", new TCDraftData(0, 1700000000, 39.9f, 116.4f, 1, 12, "西单见", null, "SINA", TCDraftData.COMMENT_TYPE_SIGN));
		activity.saveDraft2DB("drafts.db", table, "drafts", new TCDraftData(0, 1700000100, 39.9f, 116.4f, 1, 13, "复兴门", null, "", TCDraftData.COMMENT_TYPE_SHARE));
		ContentValues cv = new ContentValues();
		cv.put("content", "西单见了");
		activity.updateDraftById("drafts.db", table, "drafts", 1, cv);
		TCDraftData first = activity.getDraftById("drafts.db", table, "drafts", 1);
		assertEquals("西单见了", first.content);
		assertEquals(12, first.poiId);
		assertEquals(TCDraftData.COMMENT_TYPE_SIGN, first.commentType);
		activity.deleteDraftById("drafts.db", table, "drafts", 1);
		ArrayList<TCDraftData> all = activity.getAllDrafts("drafts.db", table, "drafts");
		assertEquals(1, all.size());
		assertEquals("复兴门", all.get(0).content);
	}

	@Test
	public void iosMenuAndFullScreenPictureDialogs() {
		int[] tapped = { -1 };
		Dialog menu = activity.getIOSDialog("分享到", new String[] { "微信", "微博", "取消" }, v -> tapped[0] = (Integer) v.getTag());
		menu.show();
		ViewGroup rows = (ViewGroup) menu.getWindow().getDecorView().findViewById(android.R.id.content);
		ViewGroup layout = (ViewGroup) rows.getChildAt(0);
		assertEquals("分享到", ((TextView) layout.getChildAt(0)).getText().toString());
		layout.getChildAt(2).performClick();
		assertEquals(1, tapped[0]);
		Dialog picture = activity.getFullScreenPicDialog(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
		picture.show();
		((ViewGroup) picture.getWindow().getDecorView().findViewById(android.R.id.content)).getChildAt(0).performClick();
		assertFalse(picture.isShowing());
	}

	@Test
	public void pictureToGallerySystemShareAndGmtDate() throws Exception {
		File pic = new File(TCApplication.appCacheRoot, "pic.jpg");
		java.nio.file.Files.write(pic.toPath(), new byte[] { 1, 2, 3 });
		activity.savePic2DCIM(pic.getPath(), "metro.jpg");
		File saved = new File(TCUtil.getSDPath() + "DCIM/Camera/metro.jpg");
		assertEquals(3, saved.length());
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1).getAction());
		activity.sendBySystemShare("线路", "西单 → 长椿街", pic.getPath(), true);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals("西单 → 长椿街", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Thu, 1 Jan 1970 00:00:00 GMT", new TCDate(0).toGMTString());
		assertEquals("Sun, 9 Sep 2001 01:46:40 GMT", new TCDate(1000000000000L).toGMTString());
	}

	@Test
	public void webViewFragmentPostsForm() {
		TCWebViewActivity web = Robolectric.buildActivity(TCWebViewActivity.class).setup().get();
		TCWebViewFragment fragment = (TCWebViewFragment) web.getFragmentManager().findFragmentById(R.id.tc_simple_container);
		String[] posted = new String[2];
		WebView view = web.findViewById(R.id.tc_webview);
		// the page engine's part: what the WebView is asked to post
		ReflectionHelpers.setField(WebView.class, view, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(), new Class[] { WebViewProvider.class },
				(p, m, a) -> {
					if (m.getName().equals("postUrl")) {
						posted[0] = (String) a[0];
						posted[1] = new String((byte[]) a[1]);
					}
					return null;
				}));
		Map<String, Object> form = new LinkedHashMap<>();
		form.put("cityId", 2);
		form.put("name", "xidan");
		fragment.postUrl("https://service.metro.example/form", form);
		assertArrayEquals(new String[] { "https://service.metro.example/form", "cityId=2&name=xidan" }, posted);
	}

	@Test
	public void bookingDatePickerGivesStartDateAndNights() {
		TCBookingDatePickerDialog picker = new TCBookingDatePickerDialog(activity);
		boolean[] ok = { false };
		picker.setOnOKListener((sure, o) -> ok[0] = sure);
		picker.show();
		ListView dates = picker.findViewById(R.id.tc_date_picker_list_date);
		ListView nights = picker.findViewById(R.id.tc_date_picker_list_day_count);
		assertEquals(30, dates.getAdapter().getCount());
		dates.performItemClick(null, 2, 0);
		nights.performItemClick(null, 2, 0);
		assertEquals("后天", picker.getStartName());
		assertEquals("3", ((TextView) picker.findViewById(R.id.tc_date_picker_day_count)).getText().toString());
		picker.findViewById(R.id.tc_date_picker_sure).performClick();
		assertTrue(ok[0]);
		assertFalse(picker.isShowing());
		assertEquals(3, picker.getDayCount());
		assertEquals(2, Math.round((picker.getStartDate().getTime() - System.currentTimeMillis()) / (float) TCBookingDatePickerDialog.DAY_IN_MILLIS));
	}

	@Test
	public void compassTurnsAgainstTheHeading() {
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf(sensors).addSensor(orientation); // the device's orientation sensor
		TCCompass compass = new TCCompass(activity, Robolectric.buildAttributeSet().addAttribute(android.R.attr.layout_width, "48dp")
				.addAttribute(android.R.attr.layout_height, "48dp").build());
		activity.setContentView(compass);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] { 90, 0, 0 }).build());
		RotateAnimation turn = (RotateAnimation) compass.getChildAt(1).getAnimation();
		assertEquals(-90f, (float) ReflectionHelpers.getField(turn, "mToDegrees"), 0);
		activity.setContentView(new View(activity));
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		assertEquals(2, new TCCompass(activity).getChildCount()); // made in code, without a layout
	}

	@Test
	public void roundedImageKeepsTheWholeScaledBitmap() {
		Bitmap small = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		small.eraseColor(Color.BLUE);
		TCImageView image = new TCImageView(activity);
		image.setImageBitmap(small); // fit centre: scaled up to fill the view
		image.setCornerRadius(5);
		image.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		image.layout(0, 0, 100, 100);
		Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		image.draw(new Canvas(drawn));
		assertEquals(Color.BLUE, drawn.getPixel(50, 50));
	}

	@Test
	public void slideFragmentTellsAListenerSetBeforeItsView() {
		TCSlideFragment slide = new TCSlideFragment();
		List<String> heard = new ArrayList<>();
		slide.setTCSlideFragmentListener((TCSlideFragment.TCSlideFragmentListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { TCSlideFragment.TCSlideFragmentListener.class }, (proxy, method, args) -> heard.add(method.getName())));
		activity.getFragmentManager().beginTransaction().add(android.R.id.content, slide).commitNow();
		AppRun.run(100);
		slide.showLeftFragment(new android.app.Fragment(), 50);
		AppRun.run(600);
		assertTrue(heard.contains("onLeftShow"));
	}

	@Test
	public void circleProgressbarDrawsTheDoneShare() {
		TCCircleProgressbar progress = new TCCircleProgressbar(activity);
		progress.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		assertEquals(100, progress.getMeasuredHeight());
		progress.layout(0, 0, 100, 100);
		progress.setProgress(50);
		Bitmap drawn = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		progress.draw(new Canvas(drawn));
		assertEquals(Color.rgb(145, 226, 0), drawn.getPixel(95, 50)); // right: done
		assertEquals(Color.parseColor("#112500"), drawn.getPixel(5, 50)); // left: to do
	}

	@Test
	public void flowLayoutsWrapRowsWithoutOverlap() {
		FrameLayout root = new FrameLayout(activity);
		TCAutoNextLineLayout flow = new TCAutoNextLineLayout(activity);
		root.addView(flow, new FrameLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
		flow.addView(box(250, 30));
		flow.addView(box(100, 80)); // a taller child opens the next row
		MyViewGroup tags = new MyViewGroup(activity);
		tags.initViewSize(activity);
		tags.setMaxLine(1);
		ScrollView scroll = new ScrollView(activity);
		scroll.addView(tags);
		tags.setScrollView(scroll);
		root.addView(scroll, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		for (int i = 0; i < 3; i++) {
			tags.addView(box(200, 40));
		}
		activity.setContentView(root);
		AppRun.run(100);
		assertEquals(45, flow.getChildAt(1).getTop());
		assertEquals(125, flow.getHeight());
		assertEquals(120, tags.getChildAt(2).getTop());
		assertEquals(60, tags.getScrollViewHeight());
		assertEquals(60, scroll.getHeight());
	}

	private View box(int width, int height) {
		View v = new View(activity);
		v.setMinimumWidth(width);
		v.setMinimumHeight(height);
		return v;
	}

	@Test
	public void routeViewPansItsBitmapWithinBounds() {
		Bitmap map = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
		map.eraseColor(Color.BLUE);
		map.setPixel(0, 0, Color.RED);
		RouteView route = new RouteView(activity);
		route.layout(0, 0, 300, 300);
		drag(route, 200, 100); // nothing to pan yet
		route.setBitmap(map);
		drag(route, 200, 100);
		assertEquals(Color.BLUE, corner(route));
		drag(route, -400, -400); // past the left and top edges: held at the bitmap's corner
		assertEquals(Color.RED, corner(route));
	}

	private static void drag(View v, int dx, int dy) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 250, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, 250 - dx / 2, 250 - dy / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 250 - dx, 250 - dy, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 3000, MotionEvent.ACTION_UP, 250 - dx, 250 - dy, 0));
	}

	private static int corner(View v) {
		Bitmap drawn = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(drawn));
		return drawn.getPixel(0, 0);
	}

	@Test
	public void progressbarImageViewSpinsUntilLoaded() {
		TCProgressbarImageView image = new TCProgressbarImageView(activity);
		activity.setContentView(image);
		Object[] r = new Object[1];
		image.setImageURL("https://service.metro.example/static/uploads/images/station.png", (ok, o) -> r[0] = ok);
		assertEquals(View.VISIBLE, image.getChildAt(1).getVisibility());
		assertTrue(AppRun.until(() -> r[0] != null, 15000));
		assertEquals(View.GONE, image.getChildAt(1).getVisibility());
		assertNotNull(((android.widget.ImageView) image.getChildAt(0)).getDrawable());
	}

	@Test
	public void qqZoneAndPictureSharesAnswerThroughTheListener() {
		List<String> heard = new ArrayList<>();
		IUiListener listener = new IUiListener() {
			public void onComplete(Object response) {
				heard.add("complete");
			}

			public void onError(UiError error) {
				heard.add(error.errorMessage);
			}

			public void onCancel() {
				heard.add("cancel");
			}
		};
		TCQQ qq = activity.tcApplication.getTCQQ();
		qq.share2QZone(activity, "北京地铁", "新线路", "https://service.metro.example/", new ArrayList<>(List.of("https://service.metro.example/static/uploads/images/a.png")), listener);
		qq.shareImg2Friend(activity, TCApplication.appCacheRoot + "pic.jpg", listener);
		assertEquals(List.of("QQ is not installed", "QQ is not installed"), heard);
	}

	@Test
	public void repostAndUnzipFailedNotificationsShowTheirTextAndGoAfterTwoSeconds() {
		TCApplication tc = activity.tcApplication;
		Runnable[] shows = { tc::showRepostingNotification, tc::showRepostSuccessNotification, tc::showRepostFailedNotification, tc::showUnzipFailedNotification };
		String[] texts = { "正在转发…", "转发成功", "转发失败", "解压失败" };
		for (int i = 0; i < shows.length; i++) {
			shows[i].run();
			assertEquals(List.of(texts[i]), SharingTest.notifications());
			AppRun.run(2000);
			assertTrue(SharingTest.notifications().isEmpty());
		}
	}

	@Test
	public void sinaWeiboFollowFriendsRepostAndTimeline() {
		AccessTokenKeeper.writeAccessToken(app, new Oauth2AccessToken("sina-token", "1001", Long.MAX_VALUE));
		TCSinaWeibo sina = activity.tcApplication.getTCSinaWeibo();
		sina.reloadToken(app);
		assertEquals(true, answer(l -> sina.follow("2002", l))[0]);
		TCWeiboFriends friends = (TCWeiboFriends) answer(l -> sina.getFriends(50, 0, 1, l))[1];
		assertEquals("2002", friends.users.get(0).uid);
		String id = StubServer.addWeibo("2002", "复兴门站换乘通道今日开放");
		assertEquals(true, answer(l -> sina.repostWeibo(id, "转给大家", 0, l))[0]);
		@SuppressWarnings("unchecked")
		ArrayList<TCWeibo> mine = (ArrayList<TCWeibo>) answer(l -> sina.getUserWeibos("1001", "0", 20, l))[1];
		assertEquals("转给大家", mine.get(0).text);
	}

	@Test
	public void tencentWeiboFollowCheckAndIdols() {
		TCTencentWeibo tencent = activity.tcApplication.getTCTencentWeibo();
		tencent.access_token = "qq-token"; // as sign-in leaves them
		tencent.openid = "A1";
		assertEquals(true, answer(l -> tencent.follow(l, "B2", "C3"))[0]);
		assertArrayEquals(new String[] { "true_false" }, (String[]) answer(l -> tencent.checkRelation(l, "B2"))[1]);
		TCWeiboFriends idols = (TCWeiboFriends) answer(l -> tencent.getFriends(20, 0, l))[1];
		assertEquals(2, idols.users.size());
		assertEquals("B2", idols.users.get(0).uid);
	}
}
