// Stand-in for the Baidu push SDK: binds with ids made up once on this device and keeps the
// tags; the bind and the tag list go to the app's PushMessageReceiver as ACTION_RECEIVE broadcasts.
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import static com.baidu.android.pushservice.PushConstants.*;

public class PushManager {
	public static void startWork(Context context, int loginType, String apiKey) {
		SharedPreferences sp = prefs(context);
		if (!sp.contains(EXTRA_USER_ID)) {
			Random random = new Random();
			sp.edit().putString(EXTRA_USER_ID, String.valueOf(Math.abs(random.nextLong()))).putString(EXTRA_CHANNEL_ID, String.valueOf(Math.abs(random.nextLong()))).commit();
		}
		answer(context, METHOD_BIND, new Intent().putExtra(EXTRA_APP_ID, apiKey).putExtra(EXTRA_USER_ID, sp.getString(EXTRA_USER_ID, null))
				.putExtra(EXTRA_CHANNEL_ID, sp.getString(EXTRA_CHANNEL_ID, null)));
	}

	/**
	 * Only stores the tags: unlike the Baidu SDK, which reports the result through onSetTags, this
	 * stub broadcasts no answer.
	 */
	public static void setTags(Context context, List<String> tags) {
		keepTags(context, tags, true);
	}

	public static void delTags(Context context, List<String> tags) {
		keepTags(context, tags, false);
	}

	public static void listTags(Context context) {
		answer(context, METHOD_LIST_TAGS, new Intent().putStringArrayListExtra(EXTRA_TAGS, new ArrayList<>(prefs(context).getStringSet(EXTRA_TAGS, new HashSet<String>()))));
	}

	private static void keepTags(Context context, List<String> tags, boolean add) {
		Set<String> kept = new HashSet<>(prefs(context).getStringSet(EXTRA_TAGS, new HashSet<String>()));
		if (add) kept.addAll(tags);
		else kept.removeAll(tags);
		prefs(context).edit().putStringSet(EXTRA_TAGS, kept).commit();
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("baidu_push", Context.MODE_PRIVATE);
	}

	private static void answer(Context context, String method, Intent answer) {
		context.sendBroadcast(answer.setAction(ACTION_RECEIVE).setPackage(context.getPackageName()).putExtra(EXTRA_METHOD, method));
	}
}
