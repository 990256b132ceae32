/*
 * Shows a full-screen cover and then decides which screen follows it. Two separate phases must
 * both finish first: the ad phase sets isAdReady and the data phase sets isInitDataReady. Each
 * phase then calls checkNextStep, which acts only once both flags are set and routes on
 * nextStepCode. The data phase begins when the download service binding connects and
 * initDefaultMetro settles the current metro. If storage is unavailable, the data phase is marked
 * done at once with the finish code. The ad phase either shows a splash ad or waits a minimum
 * time.
 */
package com.tc.cm.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;
import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMDownloadService;
import com.tc.cm.CMProgressDialog;
import com.tc.cm.R;
import com.tc.cm.fragment.CMRightFragment;

public class CMCoverActivity extends CMActivity {
	/**
	 * Values for nextStepCode, which checkNextStep maps to closing the app, the download list or
	 * the main screen.
	 */
	private static final int NEXT_STEP_CODE_FINISH = 0;
	private static final int NEXT_STEP_CODE_DOWNLOAD = 1;
	private static final int NEXT_STEP_CODE_MAIN = 2;

	/**
	 * Readiness gates for the two phases; checkNextStep clears both once it acts.
	 */
	private boolean isAdReady = false;
	private boolean isInitDataReady = false;
	private int nextStepCode;
	/**
	 * Set only in the storage-available branch of onCreate, so it stays false without storage.
	 */
	private boolean isFristInstall;

	/**
	 * Metro used when no current metro is stored; its bundled archive name is built from it, e.g.
	 * "2.zip".
	 */
	private static final int initMetroId = 2;

	private TCServiceConnection tcServiceConnection = new TCServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName arg0, TCService.TCServiceBinder serviceBinder) {
			// initDefaultMetro reads this service's downloadDataHashMap, so the data phase can
			// only start after the binding connects.
			cmDownloadService = ((CMDownloadService) serviceBinder.getTCService());
			initDefaultMetro();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
		}
	};
	private CMDownloadService cmDownloadService;

	/**
	 * Milliseconds the cover stays up when no ad is shown.
	 */
	private int minSplashTimeWhenNoAD = 2000;
	private Handler handler;
	/**
	 * Start of the ad request, used by onNoAD to pad the remaining cover time.
	 */
	private long fetchSplashADTime = 0;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Delayed runnables run on the main thread, and onDestroy clears this queue.
		handler = new Handler(Looper.getMainLooper());
		
		CMApplication.startBPush(getApplicationContext());

		setActivityFullScreen();
		setContentView(R.layout.activity_cover);

		isAdReady = false;
		isInitDataReady = false;

		if (tcApplication.isStorageAvailable()) {
			// Bound through the application context; onServiceConnected drives the data phase from
			// here.
			getApplicationContext().bindService(new Intent(CMCoverActivity.this, CMDownloadService.class), tcServiceConnection, Context.BIND_AUTO_CREATE);

			TCUtil.deleteDir(CMApplication.appFileRoot + "myorders");

			// Only on a first install are the database refreshed and the icons copied, before the
			// data phase completes.
			isFristInstall = CMData.getInstance().isFristInstall(true);
			if (isFristInstall) {
				CMRightFragment.updateDB(tcApplication);
				cmApplication.cpIcon2SDCard();
			}
		} else {
			// No metro data can be read without storage, so the data phase ends with the finish
			// code and the activity closes once the ad phase is also done.
			isInitDataReady = true;
			nextStepCode = NEXT_STEP_CODE_FINISH;
			checkNextStep();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		if (GDT_ENABLE) {
			initAD();
		} else {
			// Without ads, the ad phase simply completes after minSplashTimeWhenNoAD.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					isAdReady = true;
					checkNextStep();
				}
			}, minSplashTimeWhenNoAD);
		}
	}
	
	private void initAD() {

		final TextView skipView = (TextView) findViewById(R.id.gdt_ad_skip_view);
		skipView.setVisibility(View.VISIBLE);
		// Tapping skip ends the ad phase early.
		skipView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isAdReady = true;
				checkNextStep();
			}
		});

		FrameLayout container = (FrameLayout) this.findViewById(R.id.cm_cover_ad_container);

		fetchSplashADTime = System.currentTimeMillis();
		final View defaultCover = findViewById(R.id.cm_cover_default);
		new SplashAD(CMCoverActivity.this, container, skipView, "YOUR_GDT_APP_ID", "YOUR_GDT_SPLASH_POS_ID", new SplashADListener() {
			@Override
			public void onADDismissed() {
				Log.i("AD_CHINAMETRO", "SplashADDismissed");
				isAdReady = true;
				checkNextStep();
			}

			@Override
			public void onNoAD(AdError arg0) {
				Log.i("AD_CHINAMETRO", String.format("LoadSplashADFail, eCode=%d, errorMsg=%s", arg0.getErrorCode(), arg0.getErrorMsg()));
				// Pads the cover to the minimum time: a failure after 500 ms waits 1500 ms more,
				// while a failure after 2500 ms gives a delay of 0.
				long spendTime = System.currentTimeMillis() - fetchSplashADTime;
				long delay = spendTime > minSplashTimeWhenNoAD ? 0 : minSplashTimeWhenNoAD - spendTime;
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						isAdReady = true;
						checkNextStep();
					}
				}, delay);
			}

			@Override
			public void onADPresent() {
				System.out.println("------------->onADPresent");
				// The default cover is hidden only once the ad actually shows.
				defaultCover.setVisibility(View.GONE);
			}

			@Override
			public void onADClicked() {
				System.out.println("------------->onADClicked");
				CMData.Metro curMetro = CMData.getInstance().getMetro();
				TCTrackAgent.onGoogleAgentEvent("开屏广告点击", curMetro != null ? curMetro.cityName : "");
			}

			@Override
			public void onADTick(long millisUntilFinished) {
				Log.i("AD_CHINAMETRO", "onADTick : " + millisUntilFinished);
				// Integer division shows whole seconds, e.g. 3900 ms left gives 3.
				int timeLeft = (int) (millisUntilFinished / 1000);
				skipView.setText(timeLeft + " 跳过");
			}

			@Override
			public void onADExposure() {
				Log.i("AD_CHINAMETRO", "SplashADExposure");
			}
		},0);
	}	

	@Override
	protected void onDestroy() {
		// cmDownloadService is set only in onServiceConnected, so unbinding happens only after a
		// connection.
		if (cmDownloadService != null) {
			getApplicationContext().unbindService(tcServiceConnection);
		}
		super.onDestroy();
		// Drops pending delayed runnables so they cannot call checkNextStep after destruction.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	public void onBackPressed() {
	}

	/**
	 * A stored id of 0 falls back to initMetroId. If that metro is already downloaded, the main
	 * screen follows. If it is known but not downloaded, its bundled archive is unzipped: success
	 * leads to the main screen, failure to the download list. An unknown metro goes to the
	 * download list. A nonzero stored id leads to the main screen only if its data is downloaded;
	 * otherwise it is reset to 0 and the download list follows.
	 */
	private void initDefaultMetro() {
		int curCityId = CMData.getInstance().getCurrentMetroId();
		if (curCityId == 0) {
			CMApplication.setBPushTag(getApplicationContext(), 0);
			if (cmDownloadService.downloadDataHashMap.containsKey(initMetroId)) {
				if (cmDownloadService.downloadDataHashMap.get(initMetroId).isDownloaded()) {
					CMData.getInstance().setCurrentMetroId(initMetroId);
					CMApplication.setBPushTag(getApplicationContext(), initMetroId);

					isInitDataReady = true;
					nextStepCode = NEXT_STEP_CODE_MAIN;
					checkNextStep();
				} else {
					CMProgressDialog cmProgressDialog = getCMProgressDialog();
					cmProgressDialog.setMessage("正在解压，请稍候...");
					cmProgressDialog.show();
					TCUtil.unzipAssertZip2sdcard(getAssets(), initMetroId + ".zip", CMApplication.appFileRoot,
							new TCStatusListener() {
								@Override
								public void onTCStatus(boolean result, Object responseData) {
									// The dialog is dismissed on both success and failure.
									getCMProgressDialog().dismiss();
									if (result) {
										CMData.getInstance().setCurrentMetroId(initMetroId);
										CMApplication.setBPushTag(getApplicationContext(), initMetroId);
										// The record for initMetroId is told to update from the
										// newly extracted files.
										cmDownloadService.downloadDataHashMap.get(initMetroId).updateLocalData();

										isInitDataReady = true;
										nextStepCode = NEXT_STEP_CODE_MAIN;
										checkNextStep();
									} else {
										isInitDataReady = true;
										nextStepCode = NEXT_STEP_CODE_DOWNLOAD;
										checkNextStep();
									}
								}
							});
				}
			} else {
				isInitDataReady = true;
				nextStepCode = NEXT_STEP_CODE_DOWNLOAD;
				checkNextStep();
			}
		} else {
			if (cmDownloadService.downloadDataHashMap.containsKey(curCityId) && cmDownloadService.downloadDataHashMap.get(curCityId).isDownloaded()) {
				CMApplication.setBPushTag(getApplicationContext(), CMData.getInstance().getCurrentMetroId());

				isInitDataReady = true;
				nextStepCode = NEXT_STEP_CODE_MAIN;
				checkNextStep();
			} else {
				// The stored metro's data is not available, so the current id is cleared.
				CMData.getInstance().setCurrentMetroId(0);

				isInitDataReady = true;
				nextStepCode = NEXT_STEP_CODE_DOWNLOAD;
				checkNextStep();
			}
		}
	}

	/**
	 * Any call before both flags are set does nothing. Clearing the flags makes repeat calls
	 * no-ops until both are set again.
	 */
	private synchronized void checkNextStep() {
		if (isAdReady && isInitDataReady) {
			isAdReady = false;
			isInitDataReady = false;
			if (isFristInstall) {
				// A first install always goes to the welcome screen, which is told whether the
				// download list is needed.
				startActivity(new Intent(getApplicationContext(), CMNewWelcomeActivity.class).putExtra(CMNewWelcomeActivity.KEY_NEED_GOTO_DOWNLOAD_LIST, nextStepCode == NEXT_STEP_CODE_DOWNLOAD));
				finish();
				return;
			}
			switch (nextStepCode) {
				case NEXT_STEP_CODE_DOWNLOAD:
					Intent intent = new Intent(getApplicationContext(), CMDownloadActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
					finish();
					break;
				case NEXT_STEP_CODE_FINISH:
					finish();
					break;
				case NEXT_STEP_CODE_MAIN:
					// The main screen opens after 500 ms and receives this activity's intent data.
					new Handler() {
						@Override
						public void handleMessage(Message msg) {
							startActivity(new Intent(getApplicationContext(), CMMainActivity.class).setData(getIntent().getData()));
							overridePendingTransition(0, 0);
							finish();
						}
					}.sendEmptyMessageDelayed(0, 500);
					break;
			}
		}
	}
}
