// Stand-in for the Sina Weibo SDK (4.x): shares through the Weibo app, which is not installed
// here. The result comes back to the sharing activity as a new intent (extra EXTRA_RESULT:
// RESULT_OK, RESULT_CANCEL or RESULT_FAIL) that doResultIntent hands to the callback.
package com.sina.weibo.sdk.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.api.WeiboMultiMessage;

public class WbShareHandler {
	public static final String EXTRA_RESULT = "weibo_share_result";
	public static final int RESULT_OK = 0, RESULT_CANCEL = 1, RESULT_FAIL = 2;
	private final Activity activity;

	public WbShareHandler(Activity activity) {
		this.activity = activity;
	}

	public boolean registerApp() {
		return true;
	}

	public void shareMessage(WeiboMultiMessage message, boolean clientOnly) {
		activity.startActivity(new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtra(EXTRA_RESULT, RESULT_FAIL));
	}

	public void doResultIntent(Intent intent, WbShareCallback callback) {
		switch (intent == null ? -1 : intent.getIntExtra(EXTRA_RESULT, -1)) {
		case RESULT_OK:
			callback.onWbShareSuccess();
			break;
		case RESULT_CANCEL:
			callback.onWbShareCancel();
			break;
		case RESULT_FAIL:
			callback.onWbShareFail();
			break;
		}
	}
}
