/*
 * Handles WeChat payment responses in the same way as the login entry activity. A caller registers
 * a one-shot static listener through setPayStatusListner before a payment. When the response
 * arrives it is handed to the TCWeiXin handler. Its result goes to that listener, which is then
 * cleared, and a success or failure toast is shown before the activity finishes.
 */
package com.tc.cm.wxapi;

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
	 * Static so that a listener registered before the payment screen opens is still there when
	 * this activity is created for the response.
	 */
	private static TCStatusListener payStatusListener;
	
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
			public void onTCStatus(boolean ret, Object data) {
				// With no registered listener only the toast appears. Clearing after the call
				// means a later response cannot notify an earlier caller.
				if (payStatusListener != null) {
					payStatusListener.onTCStatus(ret, data);
					payStatusListener = null;
				}
				
				if (ret)
					Toast.makeText(getApplication(), "支付成功", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getApplication(), "支付失败", Toast.LENGTH_SHORT).show();
			}
		});
		
		finish();
	}
	
	/**
	 * Overwrites any earlier registration, so only the latest listener is notified.
	 */
	public static void setPayStatusListner(TCStatusListener listner) {
		payStatusListener = listner;
	}
}
