// Stand-in for the Baidu push SDK: turns the push service's broadcasts (see PushConstants)
// into calls of the app's receiver.
package com.baidu.android.pushservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.List;

import static com.baidu.android.pushservice.PushConstants.*;

public abstract class PushMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_MESSAGE.equals(intent.getAction())) {
			onMessage(context, intent.getStringExtra(EXTRA_MESSAGE), intent.getStringExtra(EXTRA_CUSTOM_CONTENT));
			return;
		}
		if (!ACTION_RECEIVE.equals(intent.getAction()) || intent.getStringExtra(EXTRA_METHOD) == null) return;
		int error = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
		String requestId = intent.getStringExtra(EXTRA_REQUEST_ID);
		List<String> tags = intent.getStringArrayListExtra(EXTRA_TAGS), failTags = intent.getStringArrayListExtra(EXTRA_FAIL_TAGS);
		String title = intent.getStringExtra(EXTRA_TITLE), description = intent.getStringExtra(EXTRA_DESCRIPTION), custom = intent.getStringExtra(EXTRA_CUSTOM_CONTENT);
		switch (intent.getStringExtra(EXTRA_METHOD)) {
		case METHOD_BIND:
			onBind(context, error, intent.getStringExtra(EXTRA_APP_ID), intent.getStringExtra(EXTRA_USER_ID), intent.getStringExtra(EXTRA_CHANNEL_ID), requestId);
			break;
		case METHOD_UNBIND:
			onUnbind(context, error, requestId);
			break;
		case METHOD_SET_TAGS:
			onSetTags(context, error, tags, failTags, requestId);
			break;
		case METHOD_DEL_TAGS:
			onDelTags(context, error, tags, failTags, requestId);
			break;
		case METHOD_LIST_TAGS:
			onListTags(context, error, tags, requestId);
			break;
		case METHOD_NOTIFICATION_ARRIVED:
			onNotificationArrived(context, title, description, custom);
			break;
		case METHOD_NOTIFICATION_CLICKED:
			onNotificationClicked(context, title, description, custom);
			break;
		}
	}

	public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId);

	public abstract void onUnbind(Context context, int errorCode, String requestId);

	public abstract void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

	public abstract void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

	public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

	public abstract void onMessage(Context context, String message, String customContentString);

	public abstract void onNotificationArrived(Context context, String title, String description, String customContentString);

	public abstract void onNotificationClicked(Context context, String title, String description, String customContentString);
}
