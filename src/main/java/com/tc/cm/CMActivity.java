/*
 * A base activity that reads an ad-enable preference into a shared static flag and listens for the
 * application's broadcasts, dispatching each one by its integer event code. Most codes go to the
 * subclass hooks onStationSelected and onLoginFinished; the rest drive navigation in the main
 * activity. The receiver is registered in onCreate and unregistered in onDestroy, so subclasses
 * must call super in both. onResume starts push if it is not running, and exit stops services and
 * clears application state.
 */
package com.tc.cm;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tc.TCActivity;
import com.tc.cm.activity.CMCoverActivity;
import com.tc.cm.activity.CMMainActivity;

public class CMActivity extends TCActivity {

	protected static final String GDT_APP_ID = "YOUR_GDT_APP_ID";
	protected static final String GDT_SPLASH_AD_ID = "YOUR_GDT_SPLASH_AD_ID";
	protected static final String GDT_BANNER_AD_Search_ID = "YOUR_GDT_BANNER_AD_SEARCH_ID";
	protected static final String GDT_BANNER_AD_RouteResult_ID = "YOUR_GDT_BANNER_AD_ROUTE_RESULT_ID";

	protected static boolean GDT_ENABLE = false;
	public static final String SP_GDT_SETTING = "SP_GDT_SETTING";
	public static final String SP_GDT_SETTING_ENABLE = "SP_GDT_SETTING_ENABLE";

	public static final String KEY_IS_COME_FROM_PUSH = "KEY_IS_COME_FROM_PUSH";

	private CMProgressDialog cmProgressDialog;
	public CMApplication cmApplication;

	private BroadcastReceiver cmBroadcastReceiver;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// tcApplication comes from the superclass, so this cast only works after super.onCreate
		// has run.
		cmApplication = (CMApplication) tcApplication;

		// GDT_ENABLE is static, so the most recently created activity's read is what every
		// instance sees; it is false if the preference was never written.
		GDT_ENABLE = cmApplication.getSharedPreferences(SP_GDT_SETTING, MODE_PRIVATE).getBoolean(SP_GDT_SETTING_ENABLE,
				false);

		cmBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing extra gives 0, which falls through to default and is ignored.
				int event = intent.getIntExtra("BROAD_CAST_EVENT_KEY", 0);

				switch (event) {
				case 17:
					if (CMActivity.this instanceof CMMainActivity) {
						// The Handler uses this thread's looper and waits 500 ms, so showMid runs
						// after onReceive has returned.
						new Handler() {
							public void handleMessage(Message msg) {
								((CMMainActivity) CMActivity.this).showMid(6);
							}
						}.sendEmptyMessageDelayed(0, 500);
					} else {
						// On event 17, any activity other than the main one closes itself.
						finish();
					}
					break;
				case 7:
					onStationSelected();
					break;
				case 27:
					// -1 means no position is pending; the handler resets it to -1 after use, so a
					// position is shown only once.
					if (CMActivity.this instanceof CMMainActivity && ((CMMainActivity) CMActivity.this).getPositionAfterLogin() != -1) {
						new Handler() {
							public void handleMessage(Message msg) {
								((CMMainActivity) CMActivity.this).showMid(((CMMainActivity) CMActivity.this).getPositionAfterLogin());
								((CMMainActivity) CMActivity.this).setPositionAfterLogin(-1);
							}
						}.sendEmptyMessageDelayed(0, 500);
					}
					// Runs on every event 27, whether or not the main-activity branch ran.
					onLoginFinished();
					break;
				default:
					break;
				}
			}
		};
		registerReceiver(cmBroadcastReceiver, new IntentFilter(CMApplication.BROAD_CAST_FILTER));
	}

	public CMProgressDialog getCMProgressDialog() {
		if (cmProgressDialog == null) {
			cmProgressDialog = new CMProgressDialog(CMActivity.this);
		}

		// The dialog is reused, so its message is cleared each time to keep old text from showing.
		cmProgressDialog.setMessage(null);

		return cmProgressDialog;
	}

	protected void onLoginFinished() {
	}

	protected void onStationSelected() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();

		if (getIntent().getBooleanExtra(KEY_IS_COME_FROM_PUSH, false)) {
			boolean flag = false;
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			// If no running task has the main activity as its base, the app would close, so the
			// cover activity is launched instead.
			for (ActivityManager.RunningTaskInfo task : am.getRunningTasks(Integer.MAX_VALUE)) {
				if (task.baseActivity.equals(new ComponentName(getPackageName(), CMMainActivity.class.getName()))) {
					flag = true;
					break;
				}
			}
			if (!flag) {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setClass(cmApplication, CMCoverActivity.class);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onDestroy() {
		if (cmBroadcastReceiver != null) {
			unregisterReceiver(cmBroadcastReceiver);
			// Nulling the field keeps a second onDestroy from unregistering twice.
			cmBroadcastReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		if (!CMApplication.isBPushStartWork()) {
			CMApplication.startBPush(getApplicationContext());
		}
		super.onResume();
	}

	public void exit() {
		CMOperationsNotice.getInstance().release();
		stopService(new Intent(this, CMService.class));
		stopService(new Intent(this, CMDownloadService.class));

		cmApplication.setRouteEmpty();
		cmApplication.setMainActivity(null);

		finish();
	}

}
