/*
 * Receives payment callbacks the same way as the login entry activity: each incoming intent goes
 * to getTCWeiXin().handleIntent, and onResp passes the result to handleWXPayEntryOnResp. A caller
 * registers a listener through the static setter before payment starts. The result is forwarded to
 * that listener once, and then a toast is shown.
 */
package com.tc.cm.bj.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.tc.TCApplication;
import com.tc.TCStatusListener;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Static so that a listener set before this activity exists can be read once it is created; it
	 * holds at most one pending listener.
	 */
	private static TCStatusListener payStatusListener;

	public static void setPayStatusListner(TCStatusListener tcStatusListener) {
		payStatusListener = tcStatusListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		((TCApplication) getApplication()).getTCWeiXin().handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		((TCApplication) getApplication()).getTCWeiXin().handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		((TCApplication) getApplication()).getTCWeiXin().handleWXPayEntryOnResp(resp, new TCStatusListener() {
			@Override
			public void onTCStatus(boolean paySuccess, Object obj) {
				if (payStatusListener != null) {
					payStatusListener.onTCStatus(paySuccess, obj);
					// Cleared after one use so that a later payment result does not reach the
					// listener of an earlier payment.
					payStatusListener = null;
				}
				if (paySuccess) {
					Toast.makeText(getApplication(), "支付成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplication(), "支付失败", Toast.LENGTH_SHORT).show();
				}
			}
		});
		finish();
	}
}
