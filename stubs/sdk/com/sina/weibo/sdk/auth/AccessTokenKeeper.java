// Stand-in for the Sina Weibo SDK (4.x): keeps the access token in the app's preferences.
package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.content.SharedPreferences;

public class AccessTokenKeeper {
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("weibo_access_token", Context.MODE_PRIVATE);
	}

	public static Oauth2AccessToken readAccessToken(Context context) {
		SharedPreferences sp = prefs(context);
		return new Oauth2AccessToken(sp.getString("token", ""), sp.getString("uid", ""), sp.getLong("expires_time", 0));
	}

	public static void writeAccessToken(Context context, Oauth2AccessToken token) {
		prefs(context).edit().putString("token", token.getToken()).putString("uid", token.getUid()).putLong("expires_time", token.getExpiresTime()).commit();
	}

	public static void clear(Context context) {
		prefs(context).edit().clear().commit();
	}
}
