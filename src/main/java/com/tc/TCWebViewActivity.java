/*
 * Activity that hosts one TCWebViewFragment in the shared container. When the fragment first
 * starts, it loads the URL passed under INTENT_KEY_URL, unless a subclass's
 * onTCWebViewFragmentInit returns true to take over loading. The back key and the action bar's
 * back button first step back through web history, and leave the activity only when there is no
 * history left.
 */
package com.tc;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

public class TCWebViewActivity extends TCActivity {
	public static final String INTENT_KEY_URL = "WEBVIEW_URL";
	protected TCWebViewFragment tc_simple_webview_fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tc_simple_container_layout);
		tc_simple_webview_fragment = new TCWebViewFragment();
		getFragmentManager().beginTransaction().replace(R.id.tc_simple_container, tc_simple_webview_fragment).commit();
		// commit() runs asynchronously, so the listener is in place before the fragment reaches
		// onStart even though it is set after the commit.
		tc_simple_webview_fragment.setOnInitListener(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean inited, Object object) {
				if (!onTCWebViewFragmentInit()) {
					String url = getIntent().getStringExtra(INTENT_KEY_URL);
					tc_simple_webview_fragment.loadUrl(url);
				}
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (tc_simple_webview_fragment.handleKeyEvent(keyCode)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Hook for subclasses: return true after loading something yourself to skip the intent URL.
	 */
	protected boolean onTCWebViewFragmentInit() {
		return false;
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().setLeftAction(R.drawable.tc_action_bar_back, -7, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same rule as onKeyDown: web history first, then the normal back behaviour.
				if (!tc_simple_webview_fragment.handleKeyEvent(KeyEvent.KEYCODE_BACK)) {
					onBackPressed();
				}
			}
		});
	}

}
