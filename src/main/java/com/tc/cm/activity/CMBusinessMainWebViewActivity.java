/*
 * Shows a recommendation web page for the current metro city inside CMWebviewFragment. Each load,
 * at creation or from the action bar refresh button, swaps in a fresh fragment. While it loads,
 * the refresh button is hidden behind a progress spinner, and the fragment's page-finished
 * callback swaps them back.
 */
package com.tc.cm.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.R;
import com.tc.cm.fragment.CMWebviewFragment;

public class CMBusinessMainWebViewActivity extends CMActivity {
	private static final String MAINPAGE_URL = "http://b2b.company.example/duoqu/v2/recommend?cityid=%1$d";
	private CMWebviewFragment webviewFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_simple_container_layout);

		reloadWebview();
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().enableImmersiveMode(false);
		getTCActionBar().setTitle("超值推荐");
		getTCActionBar().setLeftJustBack();
		getTCActionBar().setRightAction(R.drawable.tc_action_bar_refresh, -7,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						reloadWebview();
					}
				});
	}

	/**
	 * Without a network no fragment is created or replaced: the old page stays, the refresh button
	 * is restored and a toast is shown.
	 */
	private void reloadWebview() {
		if (TCUtil.isNetAvailable(cmApplication)) {
			getTCActionBar().tc_action_bar_right_btn.setVisibility(View.INVISIBLE);
			getTCActionBar().tc_action_bar_right_progressbar.setVisibility(View.VISIBLE);
			// The previous fragment's loading is stopped and the fragment removed before a new one
			// is built and put in the container.
			if (webviewFragment != null) {
				webviewFragment.stopLoading();
				getFragmentManager().beginTransaction().remove(webviewFragment).commitAllowingStateLoss();
			}
			webviewFragment = new CMWebviewFragment();
			webviewFragment.setCMWebEventListener(new CMWebviewFragment.CMWebEventListener() {

				@Override
				public void setTitle(String title) {
				}

				@Override
				public void onPageFinished() {
					getTCActionBar().tc_action_bar_right_btn.setVisibility(View.VISIBLE);
					getTCActionBar().tc_action_bar_right_progressbar.setVisibility(View.INVISIBLE);
				}

				@Override
				public void gotoMyOrder() {

				}

				@Override
				public void disableFav(boolean disable) {

				}

				@Override
				public void disableBack(boolean disable) {

				}

				@Override
				public void detailInfo(String info, String url) {

				}
			});
			// The URL is loaded only once the fragment reports it is initialised. The metro's
			// metroAppId fills the %1$d slot, so 12 gives cityid=12, and it must be an integer
			// type for the format to succeed.
			webviewFragment.setOnInitListener(new TCStatusListener() {

				@Override
				public void onTCStatus(boolean complete, Object obj) {
					webviewFragment.loadUrl(String.format(MAINPAGE_URL, CMData.getInstance().getMetro().metroAppId));
				}
			});		
			
			// commitAllowingStateLoss does not throw if the activity's state has already been
			// saved.
			getFragmentManager().beginTransaction().replace(R.id.tc_simple_container, webviewFragment)
					.commitAllowingStateLoss();
		} else {
			getTCActionBar().tc_action_bar_right_btn.setVisibility(View.VISIBLE);
			getTCActionBar().tc_action_bar_right_progressbar.setVisibility(View.INVISIBLE);
			Toast.makeText(cmApplication, "无网络连接，请稍后再试", Toast.LENGTH_SHORT).show();
		}
	}

}
