/*
 * Sign-in binding screen built on TCBindActivity. It supplies the app logo, reports the WeChat
 * button tap to analytics, and treats a bind success as a normal success. It also closes itself
 * with RESULT_OK when a matching app broadcast arrives while it is open.
 */
package com.tc.cm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.tc.TCTrackAgent;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.R;
import com.tc.sns.TCBindActivity;

public class CMBindActivity extends TCBindActivity {

	private BroadcastReceiver cmBroadcastReceiver;

	@Override
	protected int getAppLogoResId() {
		return R.drawable.cm_cover_app_logo;
	}

	@Override
	protected void onWeixinBindClicked() {
		// The category is the current city name, or empty when no metro is loaded, followed by the
		// "category" extra; a missing extra appends the text "null". The action falls back to a
		// default label when the "action" extra is absent.
		TCTrackAgent.onGoogleAgentEvent(
				(CMData.getInstance().getMetro() == null ? "" : CMData.getInstance().getMetro().cityName)
						+ getIntent().getStringExtra("category"),
				getIntent().getStringExtra("action") == null ? "微信登录按钮点击" : getIntent()
						.getStringExtra("action"),
				getIntent().getStringExtra("label"));
	}

	@Override
	protected void onBindSuccess() {
		doNormalSuccess();
	}
	
	// 新浪绑定失败处理，取消授权
	@Override
	protected void doNormalFailed() {
		if ("SINA".equals(getIntent().getStringExtra(BIND_TYPE)))
			tcApplication.getTCSinaWeibo().logOut(getApplicationContext());
		super.doNormalFailed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cmBroadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				int event = intent.getIntExtra("BROAD_CAST_EVENT_KEY", 0);
				// On event 27 the receiver unregisters itself and clears the field, so onDestroy
				// skips a second unregister, which Android rejects with an exception.
				if (event == 27) {
					unregisterReceiver(cmBroadcastReceiver);
					cmBroadcastReceiver = null;
					CMBindActivity.this.setResult(RESULT_OK);
					finish();
				}
			}
		};
		registerReceiver(cmBroadcastReceiver, new IntentFilter(CMApplication.BROAD_CAST_FILTER));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// the receiver may already have unregistered itself
		if (cmBroadcastReceiver != null) {
			unregisterReceiver(cmBroadcastReceiver);
		}
	}

}
