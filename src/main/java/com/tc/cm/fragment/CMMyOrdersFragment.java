/*
 * Shows the user's order list in an embedded CMWebviewFragment under an action bar with a menu
 * button and a refresh button. Once the web fragment reports that it is initialised, loadOrder
 * builds a signed URL and loads it. refresh reloads the page and swaps the button for a progress
 * bar until onPageFinished swaps it back. gotoMyOrder reloads the orders, deferring the load to
 * onResume through needrefreshOrder when the fragment has no activity.
 */
package com.tc.cm.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.CMUserInfo;
import com.tc.cm.R;
import com.tc.cm.activity.CMMainActivity;

import java.util.Map;
import java.util.TreeMap;

public class CMMyOrdersFragment extends CMBaseMainFragment {

	private CMWebviewFragment webviewFragment;

	/**
	 * refreshing blocks overlapping reloads and tells onPageFinished whether to show a toast;
	 * needrefreshOrder marks a load that is postponed until onResume.
	 */
	private boolean refreshing;
	private boolean needrefreshOrder;

	private static final String MY_ORDER_URL = "https://b2b.provider.example/duoqu/orders/my";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.tc_simple_container_layout, null);

		initTCActionbarFromView(rootView);
		getTCActionBar().enableImmersiveMode(false);
		getTCActionBar().setLeftAction(R.drawable.cm_action_bar_my, -7, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((CMMainActivity) getHostActivity()).showLeft();
			}
		});

		getTCActionBar().setRightAction(R.drawable.tc_action_bar_refresh, -7, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh();
			}
		});

		getTCActionBar().setTitle("我的订单");
		webviewFragment = new CMWebviewFragment();
		getFragmentManager().beginTransaction().replace(R.id.tc_simple_container, webviewFragment).commit();
		// The transaction commit runs later, so this listener is attached before the web fragment
		// can report its initialisation.
		webviewFragment.setOnInitListener(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean inited, Object obj) {
				loadOrder();
			}
		});

		webviewFragment.setCMWebEventListener(new CMWebviewFragment.CMWebEventListener() {

			@Override
			public void setTitle(String title) {
				getTCActionBar().setTitle(title);
			}

			@Override
			public void onPageFinished() {
				// Captured before the flag is cleared, so the toast only follows a page load
				// started by refresh and not the first load.
				boolean wasRefreshing = refreshing;
				refreshing = false;
				if (getTCActionBar().tc_action_bar_right_progressbar != null) {
					getTCActionBar().tc_action_bar_right_btn.setVisibility(View.VISIBLE);
					getTCActionBar().tc_action_bar_right_progressbar.setVisibility(View.INVISIBLE);
				}
				if (wasRefreshing && getActivity() != null) {
					Toast.makeText(getActivity(), TCUtil.isNetAvailable(getActivity()) ? "刷新成功" : "无网络链接，请稍后重试", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void gotoMyOrder() {
				if (getActivity() != null) {
					loadOrder();
				} else {
					needrefreshOrder = true;
				}
			}

			@Override
			public void detailInfo(String keepImageName, String type) {
			}

			@Override
			public void disableBack(boolean disableBack) {
			}

			@Override
			public void disableFav(boolean disableFouceRefresh) {
			}

		});
		rootView.findViewById(R.id.tc_simple_webview_layout).setBackgroundResource(R.color.cm_common_bg);

		TCTrackAgent.onGoogleAgentScreen("我的订单屏幕");
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (needrefreshOrder) {
			loadOrder();
			needrefreshOrder = false;
		}
	}

	/**
	 * Returns true when the web view went back a page, and false when there was no history and the
	 * caller should handle back itself.
	 */
	public boolean goBack() {
		if (webviewFragment.canGoBack()) {
			webviewFragment.goBack();
			return true;
		} else {
			return false;
		}
	}

	@Override
	public int getLeftBtnWidth() {
		TCUtil.measureView(getTCActionBar().tc_action_bar_left_btn);
		return getTCActionBar().tc_action_bar_left_btn.getMeasuredWidth();
	}

	@Override
	public int getRightBtnWidth() {
		TCUtil.measureView(getTCActionBar().tc_action_bar_right_btn);
		return getTCActionBar().tc_action_bar_right_btn.getMeasuredWidth();
	}

	private void refresh() {
		if (!refreshing) {
			refreshing = true;
			getTCActionBar().tc_action_bar_right_btn.setVisibility(View.INVISIBLE);
			getTCActionBar().tc_action_bar_right_progressbar.setVisibility(View.VISIBLE);
			webviewFragment.reload();
		}
	}

	private void loadOrder() {
		// A TreeMap keeps its keys sorted. The sign is therefore computed over appid, noncestr and
		// wxid, and the query lists appid, noncestr, sign and wxid in that order.
		Map<String, Object> reqmap = new TreeMap<String, Object>();
		reqmap.put("appid", "APP_ID_PLACEHOLDER");
		reqmap.put("wxid", CMUserInfo.getUID(getHostActivity().tcApplication));
		reqmap.put("noncestr", CMApplication.getNoncestr());
		reqmap.put("sign", CMApplication.getSign(reqmap));
		String orderUrl = MY_ORDER_URL + "?";
		for (Map.Entry<String, Object> row : reqmap.entrySet()) {
			orderUrl += (row.getKey() + "=" + row.getValue()) + "&";
		}
		// Drops the trailing ampersand; the map always holds four entries, so the last character
		// is always an ampersand.
		orderUrl = orderUrl.substring(0, orderUrl.length() - 1);
		webviewFragment.setNoCacheMode();
		webviewFragment.loadUrl(orderUrl);

	}
}
