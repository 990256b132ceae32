// Stand-in for the Sina Weibo SDK (4.x): shares through the Weibo app, which is not installed
// here. The failure comes back to the sharing activity as a new intent (extra EXTRA_RESULT)
// that doResultIntent hands to the callback.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
	private static final String EXTRA_RESULT = "weibo_share_result";
	private final Activity activity;

	public WbShareHandler(Activity activity) {
		this.activity = activity;
	}

	public boolean registerApp() {
		return true;
	}

	public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
		activity.startActivity(new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(EXTRA_RESULT, "fail"));
	}

	public void doResultIntent(Intent intent, WbShareCallback callback) {
		if (intent.hasExtra(EXTRA_RESULT)) callback.onWbShareFail();
	}
}
