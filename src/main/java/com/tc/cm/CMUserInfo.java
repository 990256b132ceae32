/*
 * Resolves the current user's id and display name from either a WeChat login or a phone number
 * kept in shared preferences, with WeChat taking precedence. logout clears both sources, and
 * loginByPhone only writes the phone entry.
 */
package com.tc.cm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.tc.TCApplication;
import com.tc.sns.TCWeiXin;

public class CMUserInfo {
	/**
	 * Key of the stored phone number inside the "CMBJ_SHARE_PREFERENCE" file.
	 */
	private static final String CM_CELLPHONE_UID = "CM_CELLPHONE_UID";

	public static String getUID(TCApplication app) {
		TCWeiXin.TCWeiXinUserInfo userInfo = app.getTCWeiXin().getUserInfo(app);
		if (userInfo != null) {
			return userInfo.unionid;
		}
		SharedPreferences preferences = app.getSharedPreferences(
				"CMBJ_SHARE_PREFERENCE", 0);
		String uid = preferences.getString(CM_CELLPHONE_UID, null);
		// A phone login is prefixed so it cannot clash with a WeChat union id, e.g. stored "123"
		// gives "phone123"; absent or empty gives null.
		return TextUtils.isEmpty(uid) ? null : "phone" + uid;
	}
	
	public static String getUName(TCApplication app) {
		TCWeiXin.TCWeiXinUserInfo userInfo = app.getTCWeiXin().getUserInfo(app);
		if (userInfo != null) {
			return userInfo.nickname;
		}
		SharedPreferences preferences = app.getSharedPreferences(
				"CMBJ_SHARE_PREFERENCE", 0);
		String uid = preferences.getString(CM_CELLPHONE_UID, null);
		// The display name for a phone login is the stored number itself.
		return TextUtils.isEmpty(uid) ? null : uid;
	}

	public static void logout(TCApplication app) {
		TCWeiXin.TCWeiXinUserInfo userInfo = app.getTCWeiXin().getUserInfo(app);
		if (userInfo != null) {
			userInfo.logout(app);
		}
		SharedPreferences.Editor editor = app.getSharedPreferences("CMBJ_SHARE_PREFERENCE",
				0).edit();
		editor.remove(CM_CELLPHONE_UID);
		editor.commit();
	}

	/**
	 * WeChat info is left untouched, so if a WeChat user is present, getUID still returns the
	 * union id.
	 */
	public static void loginByPhone(Context context,String cellPhone) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"CMBJ_SHARE_PREFERENCE", 0).edit();
		editor.putString(CM_CELLPHONE_UID, cellPhone);
		editor.commit();
	}

}
