// Stand-in for the Baidu push SDK: the login type and the broadcasts the push service sends to
// the app's PushMessageReceiver (ACTION_MESSAGE for a pushed message, ACTION_RECEIVE for the
// service's answers, told apart by EXTRA_METHOD).
package com.baidu.android.pushservice;

public class PushConstants {
	public static final int LOGIN_TYPE_API_KEY = 0;

	public static final String ACTION_MESSAGE = "com.baidu.android.pushservice.action.MESSAGE";
	public static final String EXTRA_MESSAGE = "message_string";
	public static final String EXTRA_CUSTOM_CONTENT = "custom_content";

	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";
	public static final String EXTRA_METHOD = "method";
	public static final String METHOD_BIND = "bind", METHOD_LIST_TAGS = "list_tags";
	public static final String EXTRA_APP_ID = "app_id", EXTRA_USER_ID = "user_id", EXTRA_CHANNEL_ID = "channel_id", EXTRA_TAGS = "tags";
}
