/*
 * Receives Baidu push callbacks, turns each JSON push message into an Android notification, and
 * keeps the push binding and tags in step with the app. onBind stores the user and channel ids,
 * and onListTags replaces the listed tags with the app's current ones. onMessage caches the
 * application and large icon, checks the push switch, then builds a notification whose tap target
 * depends on "open_type" and the URL prefix. Home-page slide and list links are resolved on a
 * background executor, and that notification is posted later from onPostExecute. A tracking event
 * follows every message that parses and is not dropped.
 */
package com.tc.cm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushMessageReceiver;
import com.tc.TCApplication;
import com.tc.TCTrackAgent;
import com.tc.cm.activity.CMCoverActivity;
import com.tc.cm.activity.CMOperationsNoticeItemActivity;
import com.tc.cm.activity.CMWebViewActivity;
import com.tc.cm.fragment.CMMainFragment;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Push消息处理receiver
 */
public class CMPushMessageReceiver extends PushMessageReceiver {
	/**
	 * Decoded on the first message and reused as the large icon for later notifications from this
	 * receiver instance.
	 */
	private Bitmap bigIcon;
	/**
	 * Filled on the first message by casting the application context, so the app's Application
	 * class must be CMApplication.
	 */
	private CMApplication cmApplication;
	/** TAG to Log */
	public static final String TAG = "CMPushMessageReceiver";
	/** 定义是否是测试版本 */
	public static final boolean IS_TEST = false;

	private static final String ACTION_OPEN_NEWS = "app://infobox/";
	private static final String ACTION_OPEN_MAINPAGE_SLIDE = "app://adSlide/";
	private static final String ACTION_OPEN_MAINPAGE_LIST = "app://promotion/";

	/**
	 * 绑定请求的结果通过onBind()返回，成功时保存user id和channel id。
	 * 
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param errorCode
	 *            绑定接口返回值，0 - 成功
	 * @param appid
	 *            应用id。errorCode非0时为null
	 * @param userId
	 *            应用user id。errorCode非0时为null
	 * @param channelId
	 *            应用channel id。errorCode非0时为null
	 * @param requestId
	 *            向服务端发起的请求id。在追查问题时有用；
	 */
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		// Ids are stored only on success; for a nonzero code they are null and nothing is saved.
		if (errorCode == 0) {
			// 成功
			CMApplication.saveBPushUIDandCID(userId, channelId);
		}
	}

	@Override
	public void onDelTags(Context arg0, int arg1, List<String> arg2,
			List<String> arg3, String arg4) {

	}

	/**
	 * errorCode is not checked: every listed tag is deleted and the app's current tags are set, so
	 * the server-side set is replaced.
	 */
	@Override
	public void onListTags(Context context, int errorCode, List tags,
			String requestId) {
		PushManager.delTags(context, tags);
		PushManager.setTags(context, CMApplication.getCurrentTags());
	}

	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		if (cmApplication == null) {
			cmApplication = (CMApplication) context.getApplicationContext();
		}
		if (bigIcon == null) {
			bigIcon = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.cm_icon);
		}
		// push 开关
		if (!cmApplication.isPushEnable()) {
			// When push is switched off the message is dropped before parsing, and no tracking
			// event is sent.
			return;
		}
		try {
			JSONObject jsonObject = new JSONObject(message);
			// Any message with a "test" key is dropped when IS_TEST is false, whatever the key's
			// value.
			if (jsonObject.has("test") && !IS_TEST) {
				return;
			}
			String title = jsonObject.optString("title");
			// A missing or empty title falls back to the app name followed by "推送".
			title = (TextUtils.isEmpty(title)) ? context
					.getString(R.string.cm_app_name) + "推送" : title;
			// getString throws JSONException when "content" is absent, so the message posts
			// nothing and is not tracked.
			String content = jsonObject.getString("content");
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context)
					.setContentTitle(title)
					.setContentText(content)
					.setSmallIcon(R.drawable.cm_icon)
					.setStyle(
							new NotificationCompat.BigTextStyle()
									.setBigContentTitle(title).bigText(content))
					.setLargeIcon(bigIcon).setAutoCancel(true)
					.setDefaults(Notification.DEFAULT_ALL);
			// Seconds since the epoch serve as both the notification id and the PendingIntent
			// request code; two messages in the same second share both.
			int notificationId = (int) (System.currentTimeMillis() / 1000);
			// A missing open_type counts as 0; unknown types fall to default, post nothing, but
			// are still tracked.
			int type = jsonObject.optInt("open_type", 0);
			switch (type) {
			case 0:
				// The content intent wraps an empty Intent that names no activity.
				builder.setContentIntent(PendingIntent.getActivity(context,
						notificationId, new Intent(), 0));
				cmApplication.showNotification(notificationId, builder.build());
				break;
			case 1:
				// A missing "url" throws JSONException, which skips the notification and the
				// tracking.
				String url = jsonObject.getString("url");
				if (url.startsWith(ACTION_OPEN_NEWS)) {
					try {
						// Splitting on the prefix leaves the id at index 1; a non-numeric id is
						// caught below and no notification is posted.
						int id = Integer.parseInt(url.split(ACTION_OPEN_NEWS)[1]);
						Intent intent = new Intent(context, CMOperationsNoticeItemActivity.class);
						intent.putExtra("KEY_CM_BROADCAST_ID", id);
						intent.putExtra("KEY_IS_COME_FROM_PUSH", true);
						// A data URI unique to this notification keeps its intent from matching
						// another notice's intent, so FLAG_UPDATE_CURRENT does not overwrite other
						// notices' extras.
						intent.setData(Uri.parse(ACTION_OPEN_NEWS + notificationId));
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						builder.setContentIntent(PendingIntent.getActivity(
								context, notificationId, intent,
								PendingIntent.FLAG_UPDATE_CURRENT));
						cmApplication.showNotification(notificationId,
								builder.build());
					} catch (NumberFormatException e) {
						e.printStackTrace();
					}
				}else if(url.startsWith(ACTION_OPEN_MAINPAGE_SLIDE)){
					url=url.split(ACTION_OPEN_MAINPAGE_SLIDE)[1];
					// Nothing is posted here; the notification appears only if the background
					// lookup succeeds.
					handeleMainPageActionById(true, url, notificationId, builder);
				}else if(url.startsWith(ACTION_OPEN_MAINPAGE_LIST)){
					url=url.split(ACTION_OPEN_MAINPAGE_LIST)[1];
					handeleMainPageActionById(false, url, notificationId, builder);
				}else {
					// Any other URL is opened in the web view activity, passed as "WEBVIEW_URL".
					Intent intent = new Intent(cmApplication,
							CMWebViewActivity.class);
					intent.putExtra("WEBVIEW_URL", url);
					builder.setContentIntent(PendingIntent.getActivity(context,
							notificationId, intent,
							PendingIntent.FLAG_UPDATE_CURRENT));
					cmApplication.showNotification(notificationId, builder.build());
				}
				break;
			case 2:
				// open_type 2 builds a launcher-style intent that opens CMCoverActivity.
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setClass(context, CMCoverActivity.class);
				builder.setContentIntent(PendingIntent.getActivity(context,
						notificationId, intent,
						PendingIntent.FLAG_UPDATE_CURRENT));
				cmApplication.showNotification(notificationId, builder.build());
				break;
			default:
				break;
			}
			TCTrackAgent.onFlurryEvent("GetPushMessage");
			// The event category is the current metro's city name, or empty when no metro is
			// loaded, followed by "广播+推送".
			TCTrackAgent.onGoogleAgentEvent(
					(CMData.getInstance().getMetro() == null ? "" : CMData
							.getInstance().getMetro().cityName)
							+ "广播+推送", "接收推送");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The id is parsed and the lookup is done on the app's executor. The notification is posted
	 * only if the id is numeric and the lookup returns an action that gives an intent.
	 */
	private void handeleMainPageActionById(final boolean isFromSlideOrList,
			String id, int notificationId, NotificationCompat.Builder builder) {
		// Arguments travel through the execute params and are copied into these fields in
		// doInBackground, so onPostExecute on the main thread can read them; the int field id
		// shadows the String parameter.
		new AsyncTask<Object, Void, String>() {
			boolean isFromSlideOrList;
			int id;
			int notificationId;
			NotificationCompat.Builder builder;

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if (result != null) {
					Intent intent = CMMainFragment.getMainPageActionIntent(
							cmApplication, id, result, isFromSlideOrList);
					// No notification is posted when the lookup result yields no intent.
					if (intent == null) {
						return;
					}
					intent.putExtra("KEY_IS_COME_FROM_PUSH", true);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					builder.setContentIntent(PendingIntent.getActivity(
							cmApplication, notificationId, intent,
							PendingIntent.FLAG_UPDATE_CURRENT));
					cmApplication
							.showNotification(notificationId, builder.build());
				}
			}

			@Override
			protected String doInBackground(Object... params) {
				try {
					isFromSlideOrList = (Boolean) params[0];
					// A non-numeric id returns null before notificationId and builder are set;
					// onPostExecute then does nothing.
					id = Integer.parseInt((String) params[1]);
					notificationId = (Integer) params[2];
					builder = (NotificationCompat.Builder) params[3];
					return CMMainFragment.getMainPageActionById(
							isFromSlideOrList, id);
				} catch (NumberFormatException e) {
					return null;
				}
			}
		}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR,
				isFromSlideOrList, id, notificationId, builder);
	}

	/**
	 * Arrival, click, set-tag, delete-tag and unbind callbacks are left empty.
	 */
	@Override
	public void onNotificationArrived(Context arg0, String arg1, String arg2,
			String arg3) {

	}

	@Override
	public void onNotificationClicked(Context arg0, String arg1, String arg2,
			String arg3) {

	}

	@Override
	public void onSetTags(Context arg0, int arg1, List<String> arg2,
			List<String> arg3, String arg4) {

	}

	@Override
	public void onUnbind(Context arg0, int arg1, String arg2) {

	}

}
