/*
 * Checks every way of sharing the app, the Weibo bindings and the WeChat login answer under
 * Robolectric. No Weibo or WeChat app is installed there, so those paths end in toasts or failed
 * binds. recommendVia opens the recommend dialog from the side menu and taps one of its buttons.
 * The intent, bind screen or post that each button causes is then checked. notifications gives the
 * titles of the notifications shown, so tests can follow a send from "sending" to success or
 * failure.
 */
package com.tc.cm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.tc.cm.activity.CMLoginActivity;
import com.tc.cm.bj.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Share dialogs, mail and SMS, Weibo binding and posting, send notifications, WeChat entry. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {
	/**
	 * A redirect whose fragment carries the token T1, a 3600-second expiry, the open id O1 and a
	 * refresh token. Passing it to onPageStarted acts as the authorize answer.
	 */
	private static final String TENCENT_PAGE = "http://www.redirect.example/#access_token=T1&expires_in=3600&openid=O1&refresh_token=R1";

	/** Left menu, "recommend": taps the share dialog's button with that id. */
	static void recommendVia(Activity main, int id) {
		((ListView) MainScreenTest.openSide(main, 1).getView()).performItemClick(null, 4, 0);
		// The pause lets the share dialog open before getLatestDialog is read.
		AppRun.run(600);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(id).performClick();
		// Each share button must also close the dialog.
		assertFalse(dialog.isShowing());
	}

	/** The titles of the notifications shown. */
	public static List<String> notifications() {
		List<String> l = new ArrayList<>();
		for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications()) {
			// String.valueOf turns a missing title into "null" instead of throwing.
			l.add(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		}
		return l;
	}

	@Test
	public void recommendTheAppByMailSmsWeixinAndSina() {
		Activity main = AppRun.start();
		String text = CMApplication.cm_share_title + main.getString(R.string.cm_share_content) + CMApplication.cm_share_download
				+ main.getString(R.string.cm_share_url);
		recommendVia(main, R.id.tc_share_dialog_mail);
		Intent mail = AppRun.started();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(text, mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("image/*", mail.getType());
		// The mail attaches the share image, and the test checks that file is not empty.
		assertTrue(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).length() > 0);

		recommendVia(main, R.id.tc_share_dialog_message);
		Intent sms = AppRun.started();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals(text, sms.getStringExtra(Intent.EXTRA_TEXT));

		for (int id : new int[] { R.id.tc_share_dialog_weixin, R.id.tc_share_dialog_weixin_timeline }) {
			// Resetting first stops a toast left over from the last loop pass from satisfying the
			// check.
			ShadowToast.reset();
			recommendVia(main, id);
			assertEquals(main.getString(R.string.tc_weixin_not_support), ShadowToast.getTextOfLatestToast());
			assertNull(AppRun.started());
		}

		// Sina is not bound: the bind screen opens, and sign-in fails without the Weibo app
		recommendVia(main, R.id.tc_share_dialog_sina);
		Intent bind = AppRun.started();
		assertEquals("SINA", bind.getStringExtra("BIND_TYPE"));
		Activity bindScreen = AppRun.open(bind);
		AppRun.run(100);
		// Without the Weibo app, the bind screen finishes straight away with RESULT_CANCELED.
		assertTrue(bindScreen.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(bindScreen).getResultCode());
		assertEquals("新浪微博绑定失败", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tencentBindKeepsTheTokensAndPostsTheRecommendation() {
		Activity main = AppRun.start();
		CMApplication app = (CMApplication) main.getApplication();
		// The count before sharing is the index of this test's first post in the stub's list.
		int posts = StubServer.posted("/api/t/add_pic").size();
		recommendVia(main, R.id.tc_share_dialog_tencent);
		Intent bind = AppRun.started();
		Activity bindScreen = AppRun.open(bind);
		WebView web = bindScreen.findViewById(R.id.tc_webview);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://open.t.qq.com/cgi-bin/oauth2/authorize?client_id="));
		shadowOf(web).getWebViewClient().onPageStarted(web, TENCENT_PAGE, null);
		// Feeding the redirect to the page-start callback is enough to finish the bind with
		// RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(bindScreen).getResultCode());
		assertEquals("腾讯微博绑定成功", ShadowToast.getTextOfLatestToast());
		assertEquals("T1", app.getSharedPreferences("TENCENT_WEIBO_INFO", 0).getString("ACCESS_TOKEN", null));

		// Returning the bind result to main is what sends the post, with a "sending" notification
		// followed by a success one.
		shadowOf(main).receiveResult(bind, Activity.RESULT_OK, null);
		assertTrue(notifications().contains("正在发送…"));
		assertTrue(AppRun.until(() -> notifications().contains("发送成功"), 5000));
		Map<String, String> post = StubServer.posted("/api/t/add_pic").get(posts);
		assertEquals("T1", post.get("access_token"));
		assertEquals("O1", post.get("openid"));
		assertTrue(post.get("content").endsWith(main.getString(R.string.cm_share_url)));
		assertTrue(new File(post.get("pic")).length() > 0);
		// After about two seconds the success notification is removed.
		AppRun.run(2100);
		assertTrue(notifications().isEmpty());

		// bound: the next share posts at once
		recommendVia(main, R.id.tc_share_dialog_tencent);
		// Once bound, a second share posts at once without another bind screen.
		assertTrue(AppRun.until(() -> StubServer.posted("/api/t/add_pic").size() == posts + 2, 5000));
		assertNull(AppRun.started());
	}

	@Test
	public void sinaShareFailsWithoutWeiboAndAnExpiredTencentBindingAsksAgain() {
		Application host = AppRun.prepare();
		// A Sina token valid for one more day (86400000 ms) makes Sina count as bound.
		AccessTokenKeeper.writeAccessToken(host, new Oauth2AccessToken("S1", "1001", System.currentTimeMillis() + 86400000L));
		host.getSharedPreferences("TENCENT_WEIBO_INFO", 0).edit().putString("ACCESS_TOKEN", "T0").putString("OPEN_ID", "O0")
				.putString("EXPIRES_IN", "3600").putInt("AUTHORIZE_TIME", (int) (System.currentTimeMillis() / 1000 - 7200)).commit();
		Activity main = AppRun.start();
		CMApplication app = (CMApplication) main.getApplication();
		recommendVia(main, R.id.tc_share_dialog_sina);
		// The Sina share answers with an intent back to main, which is delivered by hand through
		// onNewIntent and then reports a failed send.
		Intent back = AppRun.started();
		assertEquals(main.getComponentName(), back.getComponent());
		InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, back);
		assertTrue(notifications().contains("发送失败"));

		// the Tencent token kept from two hours ago has expired: a new bind, which fails, and Sina stays bound
		recommendVia(main, R.id.tc_share_dialog_tencent);
		Activity bindScreen = AppRun.open(AppRun.started());
		WebView web = bindScreen.findViewById(R.id.tc_webview);
		// An error fragment in the redirect cancels the bind. The failed new bind leaves Tencent
		// unbound but does not touch the Sina binding.
		shadowOf(web).getWebViewClient().onPageStarted(web, "http://www.redirect.example/#error=access_denied", null);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(bindScreen).getResultCode());
		assertEquals("腾讯微博绑定失败", ShadowToast.getTextOfLatestToast());
		assertTrue(app.getTCSinaWeibo().isAuthorised());
		assertFalse(app.getTCTencentWeibo().isAuthorised());
	}

	@Test
	public void weixinLoginAnswersReachTheEntryAndEndTheLogin() {
		Activity main = AppRun.start();
		MainScreenTest.openSide(main, 1);
		((ListView) MainScreenTest.side(main).getView()).performItemClick(null, 1, 0);
		AppRun.run(600);
		MainScreenTest.mid(main).getView().findViewById(R.id.setting_account).performClick();
		Activity login = AppRun.follow(main, 200);
		assertTrue(login instanceof CMLoginActivity);
		login.findViewById(R.id.login_weixin).performClick();
		assertEquals(main.getString(R.string.tc_weixin_not_support), ShadowToast.getTextOfLatestToast());

		// WeChat answers at <application id>.wxapi.WXEntryActivity: first a cancel, then a sign-in code
		Intent answer = new Intent(main, WXEntryActivity.class).putExtra(WXAPIFactory.EXTRA_COMMAND, ConstantsAPI.COMMAND_SENDAUTH);
		// A copy is used so the error code does not stay on answer. The later putExtra then adds
		// only the code.
		Activity entry = AppRun.open(new Intent(answer).putExtra(WXAPIFactory.EXTRA_ERR_CODE, -2));
		assertTrue(entry.isFinishing());
		assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
		// A cancelled answer closes the entry screen but leaves the login screen open.
		assertFalse(login.isFinishing());

		AppRun.open(answer.putExtra(WXAPIFactory.EXTRA_CODE, "code1"));
		assertTrue(AppRun.until(login::isFinishing, 5000));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		// A successful code sign-in stores a user id beginning with "u".
		assertTrue(CMUserInfo.getUID((CMApplication) main.getApplication()).startsWith("u"));
	}
}
