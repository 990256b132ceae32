/*
 * Receives login callbacks from the SDK. Both onCreate and onNewIntent pass the current intent to
 * the application's getTCWeiXin() handler, which calls back onResp. onResp passes the response on
 * with a status listener and then closes the activity.
 */
package com.tc.cm.bj.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tc.cm.CMApplication;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TCApplication) getApplication()).getTCWeiXin().handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that the next getIntent() returns the new intent rather
		// than the one that first launched this activity.
		setIntent(intent);
		((TCApplication) getApplication()).getTCWeiXin().handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		((TCApplication) getApplication()).getTCWeiXin().handleWXEntryOnResp(getApplication(), resp, new TCStatusListener() {
			@Override
			public void onTCStatus(boolean loginSuccess, Object obj) {
				if (loginSuccess) {
					// On success, broadcasts event 27 under CMApplication.BROAD_CAST_FILTER and
					// updates push registration before the toast is shown.
					sendBroadcast(new Intent(CMApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 27));
					((CMApplication) getApplicationContext()).updateBaiduPush(null);
					Toast.makeText(getApplication(), "登录成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplication(), "登录失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		finish();
	}
}
