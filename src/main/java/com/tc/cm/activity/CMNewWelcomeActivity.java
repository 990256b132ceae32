package com.tc.cm.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.webkit.WebView;

import com.tc.TCUtil;
import com.tc.TCWebViewActivity;
import com.tc.TCWebViewFragment;
import com.tc.cm.CMApplication;
import com.tc.cm.R;

public class CMNewWelcomeActivity extends TCWebViewActivity{
	/**
	 * When this boolean intent extra is true, leaving the welcome page opens the download screen
	 * instead of the main screen.
	 */
	public static final String KEY_NEED_GOTO_DOWNLOAD_LIST = "KEY_NEED_GOTO_DOWNLOAD_LIST";
	@Override
	public void onBackPressed() {
	}
	
	@Override
	protected boolean onTCWebViewFragmentInit() {
		boolean b = getTCActionBar().enableImmersiveMode(false);
		if (!b) {
			// 手动隐藏状态栏
			setActivityFullScreen();
		}
		tc_simple_webview_fragment.clearCache();
		tc_simple_webview_fragment.loadUrl(TCUtil.assetsFile2WebView("welcome/index.html"));
		tc_simple_webview_fragment.setTCWebViewClient(new TCWebViewFragment.TCWebViewClient(tc_simple_webview_fragment){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url.startsWith("app://removeIntro/shareStatus/")){
					// The text after the prefix is the share state; any value other than "1" skips
					// sharing but still navigates.
					String shareState = url.split("app://removeIntro/shareStatus/")[1];
					if("1".equals(shareState)){
						//分享
						if(tcApplication.getTCWeiXin().isTimeLineSupport(getApplicationContext(), true)){
							tcApplication.getTCWeiXin().shareWebpage2WeiXin(CMApplication.cm_share_title, getString(R.string.cm_share_content),
									TCUtil.bitmap2Bytes(BitmapFactory.decodeResource(getResources(), R.drawable.cm_icon)),
									getString(R.string.cm_share_url),
									false);
						}
					}else if("0".equals(shareState)){
						//不分享
					}
					if(getIntent().getBooleanExtra(KEY_NEED_GOTO_DOWNLOAD_LIST, false)){
						startActivity(new Intent(getApplicationContext(),CMDownloadActivity.class));
						overridePendingTransition(R.anim.tc_activity_downup_open_enter, R.anim.tc_activity_downup_open_exit);
					}else{
						startActivity(new Intent(getApplicationContext(), CMMainActivity.class));
						overridePendingTransition(0, 0);
					}
					finish();
					return true;
				}else{
					return super.shouldOverrideUrlLoading(view, url);
				}
			}
		});
		return true;
	}
	
}
