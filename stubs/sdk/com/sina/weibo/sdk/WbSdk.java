// Stand-in for the Sina Weibo SDK (4.x): registers the app's key.
package com.sina.weibo.sdk;

import android.content.Context;

import com.sina.weibo.sdk.auth.AuthInfo;

public class WbSdk {
	public static void install(Context context, AuthInfo info) {
	}
}
