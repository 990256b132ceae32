package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.TCActionBar;
import com.tc.TCActivity;
import com.tc.cm.activity.CMBusinessMainWebViewActivity;
import com.tc.cm.activity.CMDownloadActivity;
import com.tc.cm.activity.CMLoginActivity;
import com.tc.cm.activity.CMMainActivity;
import com.tc.cm.activity.CMNewWelcomeActivity;
import com.tc.cm.activity.CMPoiImagesActivity;
import com.tc.cm.activity.CMWebViewActivity;
import com.tc.cm.bj.wxapi.WXEntryActivity;
import com.tc.cm.bj.wxapi.WXPayEntryActivity;
import com.tc.cm.fragment.CMMyOrdersFragment;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** In-app pages and their bridge, payments, business page, my orders, order link, first-run intro, POI photos. */
@RunWith(RobolectricTestRunner.class)
public class WebTest {
	/**
	 * open_new_window=true makes the app open this link in a further page; the same host with
	 * open_new_window=false is left to the current WebView.
	 */
	private static final String PRODUCT = "http://b2b.company.example/duoqu/v2/product?id=7&open_new_window=true";

	static WebView web(Activity a) {
		return a.findViewById(R.id.tc_webview);
	}

	/**
	 * Robolectric records every loadUrl, javascript: URLs included, so the app's answers over the
	 * bridge are read from here.
	 */
	static String loaded(Activity a) {
		return shadowOf(web(a)).getLastLoadedUrl();
	}

	/**
	 * Throws ClassCastException for an activity that is not a TCActivity.
	 */
	static TCActionBar bar(Activity a) {
		return ((TCActivity) a).getTCActionBar();
	}

	/** The main page's business button, then a product link there that opens a new window. */
	static Activity productPage(Activity main) {
		main.findViewById(R.id.mainmap_fragment_menu_business).performClick();
		Activity business = AppRun.follow(main, 300);
		assertTrue(AppRun.link(business, PRODUCT));
		return AppRun.follow(business, 300);
	}

	/** The page sends a message over the tcapp:// bridge; returns the javascript: URL the app loads in answer. */
	static String bridge(Activity page, String json) throws Exception {
		// First step of the bridge: the app is told a message waits and answers by loading
		// fetchMessages, which this asserts.
		assertTrue(AppRun.link(page, "tcapp://message.for.app"));
		assertEquals("javascript:TCJsBridge.fetchMessages();", loaded(page));
		// Second step: the messages come back as base64 of the URL-encoded JSON, so "[]" becomes
		// "%5B%5D" and then "JTVCJTVE".
		assertTrue(AppRun.link(page, "tcapp://result.to.app/r&" + Base64.getEncoder().encodeToString(URLEncoder.encode(json, "UTF-8").getBytes())));
		// If the app loads nothing in answer, this is still the fetchMessages URL.
		return loaded(page);
	}

	/** The message in the app's javascript:TCJsBridge.sendToWeb('<base64>') (the shop's in the standard alphabet, the others' URL-safe). */
	static String toWeb(String js) {
		assertTrue(js.startsWith("javascript:TCJsBridge.sendToWeb('"));
		// The prefix "javascript:TCJsBridge.sendToWeb('" is 33 characters and "');" is 3, which
		// leaves the base64 text; '+' and '/' become '-' and '_' so the one URL-safe decoder reads
		// both alphabets.
		return new String(Base64.getUrlDecoder().decode(js.substring(33, js.length() - 3).replace('+', '-').replace('/', '_')), StandardCharsets.UTF_8);
	}

	/** WeChat answers the sign-in with a code; returns the user id once the login has ended. */
	static String login(Context c) {
		// The code c7 stands in for the one WeChat gives after a successful sign-in.
		AppRun.open(new Intent(c, WXEntryActivity.class).putExtra(WXAPIFactory.EXTRA_COMMAND, ConstantsAPI.COMMAND_SENDAUTH).putExtra(WXAPIFactory.EXTRA_CODE, "c7"));
		CMApplication app = (CMApplication) c.getApplicationContext();
		// Polls for up to 5000 until the login has stored a user id.
		assertTrue(AppRun.until(() -> CMUserInfo.getUID(app) != null, 5000));
		AppRun.run(100);
		return CMUserInfo.getUID(app);
	}

	/** An order link opened in the browser, with the app installed and run before. */
	static Activity orderPage(String orderNo) {
		Application app = AppRun.start().getApplication();
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tcapp://order/" + orderNo)).addCategory(Intent.CATEGORY_BROWSABLE);
		link.setClassName(app, app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
		return AppRun.follow(AppRun.open(link), 3000);
	}

	@Test
	public void businessPageOpensFromTheMainButtonAndRefreshes() {
		Activity main = AppRun.start();
		main.findViewById(R.id.mainmap_fragment_menu_business).performClick();
		Activity page = AppRun.follow(main, 300);
		assertTrue(page instanceof CMBusinessMainWebViewActivity);
		assertEquals("超值推荐", bar(page).tc_action_bar_title.getText().toString());
		// The city id in the query comes from the app's city; the tests expect 2.
		assertEquals("http://b2b.company.example/duoqu/v2/recommend?cityid=2", loaded(page));

		// The right button reloads the same URL and swaps itself for a progress bar until the page
		// reports it has finished.
		bar(page).tc_action_bar_right_btn.performClick();
		AppRun.run(100);
		assertEquals(View.VISIBLE, bar(page).tc_action_bar_right_progressbar.getVisibility());
		assertEquals("http://b2b.company.example/duoqu/v2/recommend?cityid=2", loaded(page));
		// Finishing the load by hand brings the refresh button back.
		shadowOf(web(page)).getWebViewClient().onPageFinished(web(page), loaded(page));
		assertEquals(View.VISIBLE, bar(page).tc_action_bar_right_btn.getVisibility());
	}

	@Test
	public void inAppPageTitleLinksHistoryAndOfflineView() throws Exception {
		Activity main = AppRun.start();
		Activity page = productPage(main);
		assertTrue(page instanceof CMWebViewActivity);
		assertEquals(PRODUCT, loaded(page));
		assertTrue(AppRun.link(page, "app://setTopBarText/" + URLEncoder.encode("颐和园", "UTF-8")));
		assertEquals("颐和园", bar(page).tc_action_bar_title.getText().toString());
		// false means the app lets the WebView load the link itself instead of opening a new page.
		assertFalse(AppRun.link(page, "http://b2b.company.example/duoqu/v2/list?open_new_window=false"));

		// A tel: link asks for confirmation before the call intent is sent.
		assertTrue(AppRun.link(page, "tel:4006001234"));
		AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("呼叫4006001234吗？", shadowOf(call).getMessage().toString());
		call.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.run(50);
		Intent dial = AppRun.started();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:4006001234", dial.getDataString());
		assertTrue(AppRun.link(page, "app://openUrl/" + URLEncoder.encode("http://b2b.company.example/a?b=1", "UTF-8")));
		// openUrl decodes its path and hands it to the next page under the WEBVIEW_URL extra.
		assertEquals("http://b2b.company.example/a?b=1", AppRun.started().getStringExtra("WEBVIEW_URL"));

		// offline: the page opens on the bad-network view; its refresh works once the network is back
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// A null active network reads as offline; the old info is kept so it can be put back.
		shadowOf(cm).setActiveNetworkInfo(null);
		assertTrue(AppRun.link(page, PRODUCT));
		Activity offline = AppRun.follow(page, 300);
		View badNet = offline.findViewById(R.id.tc_webview_bad_net);
		assertEquals(View.VISIBLE, badNet.getVisibility());
		assertEquals(View.GONE, web(offline).getVisibility());
		shadowOf(cm).setActiveNetworkInfo(network);
		offline.findViewById(R.id.tc_webview_bad_net_refresh).performClick();
		assertEquals(PRODUCT, loaded(offline));
		// With the network back, the refresh reloads PRODUCT, and the finished load hides the
		// bad-network view again.
		shadowOf(web(offline)).getWebViewClient().onPageStarted(web(offline), PRODUCT, null);
		shadowOf(web(offline)).getWebViewClient().onPageFinished(web(offline), PRODUCT);
		assertEquals(View.GONE, badNet.getVisibility());
		assertEquals(View.VISIBLE, web(offline).getVisibility());

		// back walks the page's history first, then closes the page
		shadowOf(web(page)).pushEntryToHistory(PRODUCT);
		shadowOf(web(page)).pushEntryToHistory("http://b2b.company.example/duoqu/v2/product/photos");
		bar(page).tc_action_bar_left_btn.performClick();
		assertEquals(1, shadowOf(web(page)).getGoBackInvocations());
		assertFalse(page.isFinishing());
		bar(page).tc_action_bar_left_btn.performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void pageBridgeAnswersUserAndLoginAndDrivesTheScreen() throws Exception {
		Activity page = productPage(AppRun.start());
		// A getuserid with data "false" answers setuserid with no data while nobody is signed in;
		// with "true" the login screen opens instead.
		assertEquals("{\"action\":\"setuserid\"}", toWeb(bridge(page, "[{\"action\":\"getuserid\",\"data\":\"false\"}]")));
		assertEquals("{\"action\":\"setloginstatus\", \"data\": \"false\"}", toWeb(bridge(page, "[{\"action\":\"getloginstatus\"}]")));
		bridge(page, "[{\"action\":\"getuserid\",\"data\":\"true\"}]");
		assertEquals(CMLoginActivity.class.getName(), AppRun.started().getComponent().getClassName());
		String uid = login(page);
		// After the login the app sends the user id to the page on its own, without a further
		// bridge call.
		assertEquals("{\"action\":\"setuserid\", \"data\": \"" + uid + "\"}", toWeb(loaded(page)));

		// Both messages in one batch are handled.
		bridge(page, "[{\"action\":\"setTopBarText\",\"data\":\"订单确认\"},{\"action\":\"duoquShowAlert\",\"title\":\"提示\",\"cancel\":\"知道了\",\"content\":\"库存不足\"}]");
		assertEquals("订单确认", bar(page).tc_action_bar_title.getText().toString());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("提示", shadowOf(alert).getTitle().toString());
		assertEquals("库存不足", shadowOf(alert).getMessage().toString());
		assertEquals("知道了", alert.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// The gaTrack data is a JSON string nested in the JSON, hence the escaped quotes; the app
		// answers with the callback name as the action.
		String ga = "{\\\"messages\\\":[{\\\"category\\\":\\\"c\\\",\\\"action\\\":\\\"a\\\",\\\"label\\\":\\\"l\\\"},{\\\"pageview\\\":\\\"p\\\"}],\\\"callback\\\":\\\"gaDone\\\"}";
		assertEquals("{\"action\":\"gaDone\"}", toWeb(bridge(page, "[{\"action\":\"gaTrack\",\"data\":\"" + ga + "\"}]")));

		// back control: hidden back button and back key, a check the page makes, then a confirmation on an order page
		bridge(page, "[{\"action\":\"disableBack\",\"data\":\"YES\"}]");
		assertEquals(View.GONE, bar(page).tc_action_bar_left_btn.getVisibility());
		// While back is disabled the key press is consumed, so onKeyDown returns true.
		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		bridge(page, "[{\"action\":\"disableBack\",\"data\":\"NO\"},{\"action\":\"needCheckIsEmpty\",\"data\":\"YES\"}]");
		assertEquals(View.VISIBLE, bar(page).tc_action_bar_left_btn.getVisibility());
		page.onBackPressed();
		// With needCheckIsEmpty on, back asks the page through checkIsEmpty() and leaves it open.
		assertEquals("javascript:checkIsEmpty()", loaded(page));
		assertFalse(page.isFinishing());
		bridge(page, "[{\"action\":\"setOrderNo\",\"data\":\"A1\"}]");
		// With an order number set, back asks for confirmation, and the positive button closes the
		// page.
		page.onBackPressed();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.run(100);
		assertTrue(page.isFinishing());
	}

	@Test
	public void productPageFavouriteAfterLoginAndShare() throws Exception {
		Activity page = productPage(AppRun.start());
		// Naming a product turns the right button into its favourite toggle.
		bridge(page, "[{\"action\":\"duoquNotifyProductId\",\"id\":\"7\",\"name\":\"颐和园一日游\"}]");
		View fav = bar(page).tc_action_bar_right_btn;
		assertFalse(fav.isSelected());
		fav.performClick();
		Intent toLogin = AppRun.started();
		assertEquals(CMLoginActivity.class.getName(), toLogin.getComponent().getClassName());
		String uid = login(page);
		// The login result reaches the page as RESULT_OK, after which it stores the favourite and
		// marks the button.
		shadowOf(page).receiveResult(toLogin, Activity.RESULT_OK, null);
		assertTrue(fav.isSelected());
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// The favourite is written to the server asynchronously, so the test polls for it.
		assertTrue(AppRun.until(() -> StubServer.favorites(uid).contains("7"), 5000));

		bar(page).tc_action_bar_right_second_btn.performClick();
		Dialog share = ShadowDialog.getLatestDialog();
		share.findViewById(R.id.tc_share_dialog_qq).performClick();
		assertEquals("QQ is not installed", ShadowToast.getTextOfLatestToast());
		// The share dialog closes after a choice, so each further share opens it again.
		assertFalse(share.isShowing());
		bar(page).tc_action_bar_right_second_btn.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tc_share_dialog_weixin).performClick();
		assertEquals(page.getString(R.string.tc_weixin_not_support), ShadowToast.getTextOfLatestToast());
		bar(page).tc_action_bar_right_second_btn.performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.tc_share_dialog_sina).performClick();
		// Sina sharing opens a binding screen with BIND_TYPE SINA.
		assertEquals("SINA", AppRun.started().getStringExtra("BIND_TYPE"));
	}

	@Test
	public void payFromAPageWithoutWeixinOrAlipay() throws Exception {
		Activity page = orderPage("20190801");
		shadowOf(web(page)).pushEntryToHistory(loaded(page));
		shadowOf(web(page)).pushEntryToHistory("http://b2b.metro-orders.example/duoqu/orders/pay");
		// Alipay answers unpaid (failed): the page is told so
		bridge(page, "[{\"action\":\"alipay_mobile\",\"data\":\"partner=1&out_trade_no=20190801\"}]");
		// The Alipay stub gives resultStatus 4000, and the page is told the payment failed; the
		// answer is polled because it does not come at once.
		assertTrue(AppRun.until(() -> "javascript:ws_secure_pay_success(false)".equals(loaded(page)), 5000));

		bridge(page, "[{\"action\":\"wxpay\",\"data\":{\"appid\":\"wx1\",\"noncestr\":\"n\",\"package\":\"Sign=WXPay\",\"partnerid\":\"p\",\"prepayid\":\"pp\",\"sign\":\"s\",\"timestamp\":\"1\"}}]");
		// Without WeChat installed, wxpay asks to install it, and yes opens its store page.
		AlertDialog install = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("当前手机未安装微信，是否前去安装", shadowOf(install).getMessage().toString());
		install.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRun.run(50);
		assertEquals("market://details?id=com.tencent.mm", AppRun.started().getDataString());

		// a WeChat pay answer arrives at <application id>.wxapi.WXPayEntryActivity
		Activity entry = AppRun.open(new Intent(page, WXPayEntryActivity.class).putExtra(WXAPIFactory.EXTRA_COMMAND, ConstantsAPI.COMMAND_PAY_BY_WX)
				.putExtra(WXAPIFactory.EXTRA_ERR_CODE, -1));
		assertTrue(entry.isFinishing());
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myOrdersActionShowsTheOrdersPaneOnTheMainScreen() throws Exception {
		Activity main = AppRun.start();
		String uid = login(main);
		Activity page = productPage(main);
		// myorders closes the product page and opens the orders pane on the main screen, whose URL
		// is signed and carries the user's id as wxid.
		bridge(page, "[{\"action\":\"myorders\"}]");
		AppRun.run(1200);
		assertTrue(page.isFinishing());
		assertTrue(MainScreenTest.mid(main) instanceof CMMyOrdersFragment);
		assertEquals("我的订单", ((CMMyOrdersFragment) MainScreenTest.mid(main)).getTCActionBar().tc_action_bar_title.getText().toString());
		assertTrue(loaded(main).matches("https://b2b\\.provider\\.example/duoqu/orders/my\\?appid=\\w+&noncestr=\\w+&sign=\\w+&wxid=" + uid));
		main.onBackPressed();
		AppRun.run(600);
		assertEquals(1, MainScreenTest.showing(main));
	}

	@Test
	public void orderLinkOpensTheOrderDetail() {
		Activity page = orderPage("20190801");
		assertTrue(page instanceof CMWebViewActivity);
		// The order number from the link path is passed on as orderno in a signed query.
		assertTrue(loaded(page).matches("http://b2b\\.metro-orders\\.example/duoqu/orders/detail\\?appid=YOUR_APP_ID&noncestr=\\w+&orderno=20190801&sign=\\w+"));
	}

	@Test
	public void firstRunShowsTheIntroThenTheMainScreen() throws Exception {
		Application app = AppRun.prepare();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		AppRun.open(launch);
		Intent[] next = new Intent[1];
		// On a first run the launch activity hands over to the intro, polled for up to 10000.
		assertTrue(AppRun.until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
		assertEquals(CMNewWelcomeActivity.class.getName(), next[0].getComponent().getClassName());
		// getBooleanExtra defaults to true here, so this passes only when the extra is present and
		// false.
		assertFalse(next[0].getBooleanExtra(CMNewWelcomeActivity.KEY_NEED_GOTO_DOWNLOAD_LIST, true));
		Activity intro = AppRun.open(next[0]);
		assertEquals("file:///android_asset/welcome/index.html", loaded(intro));
		try (InputStream in = app.getAssets().open("welcome/index.html")) {
			String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			// The asset must contain both removeIntro links, the only way out of the intro, since
			// back is ignored.
			assertTrue(html.contains("app://removeIntro/shareStatus/1") && html.contains("app://removeIntro/shareStatus/0"));
		}
		intro.onBackPressed();
		assertFalse(intro.isFinishing());
		// shareStatus/1 first tries a WeChat share, which is not supported here, then closes the
		// intro and opens the main screen.
		assertTrue(AppRun.link(intro, "app://removeIntro/shareStatus/1"));
		assertEquals(app.getString(R.string.tc_weixin_not_support), ShadowToast.getTextOfLatestToast());
		assertTrue(intro.isFinishing());
		assertEquals(CMMainActivity.class.getName(), AppRun.started().getComponent().getClassName());

		intro = AppRun.open(new Intent(app, CMNewWelcomeActivity.class).putExtra(CMNewWelcomeActivity.KEY_NEED_GOTO_DOWNLOAD_LIST, true));
		// With KEY_NEED_GOTO_DOWNLOAD_LIST true the intro hands over to the download list instead.
		AppRun.link(intro, "app://removeIntro/shareStatus/0");
		assertEquals(CMDownloadActivity.class.getName(), AppRun.started().getComponent().getClassName());

		// the next start goes straight to the main screen
		AppRun.open(launch);
		assertTrue(AppRun.until(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null, 10000));
		assertEquals(CMMainActivity.class.getName(), next[0].getComponent().getClassName());
	}

	@Test
	public void poiPhotosPageThroughImagesFromTheServer() {
		Application app = AppRun.prepare();
		// Each entry is a [description, image URL] pair; the pager shows one image per pair in
		// order.
		String images = "[[\"东南口\",\"http://service.metro.example/static/uploads/images/poi1.png\"],[\"站厅\",\"http://service.metro.example/static/uploads/images/poi2.jpg\"]]";
		Activity photos = AppRun.open(new Intent(app, CMPoiImagesActivity.class).putExtra("poiImages", images));
		ViewPager pager = photos.findViewById(R.id.viewpager);
		// The images are fetched from the server asynchronously, so the test polls until both have
		// drawables.
		assertTrue(AppRun.until(() -> pager.getChildCount() == 2 && ((ImageView) pager.getChildAt(0)).getDrawable() != null
				&& ((ImageView) pager.getChildAt(1)).getDrawable() != null, 10000));
		// The counter is 1-based: item 0 of 2 reads "1/2".
		assertEquals("1/2", ((TextView) photos.findViewById(R.id.page_textView)).getText().toString());
		assertEquals("东南口", ((TextView) photos.findViewById(R.id.desc_textView)).getText().toString());
		pager.setCurrentItem(1, false);
		AppRun.run(100);
		assertEquals("2/2", ((TextView) photos.findViewById(R.id.page_textView)).getText().toString());
		pager.getChildAt(0).performClick();
		AppRun.run(400);
		// A tap on an image fades the footer bar out to alpha 0.
		assertEquals(0f, photos.findViewById(R.id.poi_images_footer_bar).getAlpha(), 0.01f);
	}
}
