// Stand-in for the Sina Weibo SDK (4.x): single sign-on through the Weibo app, which is not
// installed here, so authorisation fails (on the main thread).
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

public class SsoHandler {
	public SsoHandler(Activity activity) {
	}

	public void authorize(final WbAuthListener listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onFailure(new WbConnectErrorMessage("Weibo is not installed")));
	}

	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
