/*
 * Builds the left side menu as a ListView created in code, with six fixed rows drawn by an inner
 * adapter. A tap on any row passes its position to CMMainActivity.showMid, so the POSITION_
 * constants are the contract between this menu and the host activity. Rows carry no data: getView
 * picks the icon and label from the position alone.
 */
package com.tc.cm.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCFragment;
import com.tc.TCUtil;
import com.tc.cm.CMApplication;
import com.tc.cm.R;
import com.tc.cm.activity.CMMainActivity;

/**
 * 
 * @ClassName: CMLeftFragment
 * @Description: 主Activity左侧菜单
 */
public class CMLeftFragment extends TCFragment {

	private CMMainActivity cmMainActivity;

	private CMLeftAdapter leftAdapter;

	/**
	 * Row indexes 0 to 5. They must match both the case order in getView and the count returned by
	 * getCount.
	 */
	public final static int POSITION_MAINPAGE = 0;
	public final static int POSITION_SETTING = 1;
	public final static int POSITION_REPORT = 2;
	public final static int POSITION_RATE = 3;
	public final static int POSITION_RECOMMAND = 4;
	public final static int POSITION_WEIXIN = 5;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		cmMainActivity = (CMMainActivity) getHostActivity();
		ListView listView = new ListView(getActivity());

		// kitkat status bar
		if (TCUtil.isKitkatOrHigher()) {
			listView.setPadding(0, CMApplication.statusBarHeight, 0, 0);
			getTCActionBar().enableImmersiveMode(false);
		}

		listView.setBackgroundColor(Color.parseColor("#364048"));
		listView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
		listView.setSelector(android.R.color.transparent);
		listView.setVerticalScrollBarEnabled(false);
		listView.setDivider(new ColorDrawable(getResources().getColor(R.color.cm_divider_dark)));
		// The divider is 1 dp, converted to pixels by the host activity.
		listView.setDividerHeight(cmMainActivity.dp2px(1.0));

		leftAdapter = new CMLeftAdapter();
		listView.setAdapter(leftAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the six menu positions are forwarded; with getCount at 6, every row tap
				// matches one of them.
				if (position == POSITION_MAINPAGE || position == POSITION_SETTING || position == POSITION_REPORT || position == POSITION_RATE || position == POSITION_RECOMMAND || position == POSITION_WEIXIN) {
					cmMainActivity.showMid(position);
				}
			}
		});
		return listView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("CMLeftFragment onActivityResult", requestCode + ":" + resultCode);
	}

	private class CMLeftAdapter extends BaseAdapter {
		public CMLeftAdapter() {
		}

		@Override
		public int getCount() {
			// Fixed at six, one per POSITION_ constant; adding a row means raising this number and
			// adding a case below.
			return 6;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int positon) {
			return 0;
		}

		/**
		 * Caches the row's child views and stores itself as the view's tag, so a recycled row
		 * skips findViewById.
		 */
		private class ViewHolder {
			ImageView left_item_icon;
			View left_item_tip;
			TextView left_item_txt;

			public ViewHolder(View baseView) {
				left_item_icon = (ImageView) baseView.findViewById(R.id.left_item_icon);
				left_item_tip = baseView.findViewById(R.id.left_item_tip);
				left_item_txt = (TextView) baseView.findViewById(R.id.left_item_txt);
				baseView.setTag(ViewHolder.this);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_fragment_left_item_normal, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Reset on every bind because a recycled row may keep an earlier visibility; in this
			// adapter the tip marker is always hidden.
			viewHolder.left_item_tip.setVisibility(View.GONE);
			switch (position) {
			case POSITION_MAINPAGE:
				viewHolder.left_item_icon.setImageResource(R.drawable.left_item_mainpage);
				viewHolder.left_item_txt.setText("首页");
				break;
			case POSITION_SETTING:
				viewHolder.left_item_icon.setImageResource(R.drawable.left_item_setting);
				viewHolder.left_item_txt.setText("设置");
				break;
			case POSITION_REPORT:
				viewHolder.left_item_icon.setImageResource(R.drawable.left_item_report);
				viewHolder.left_item_txt.setText("意见与建议");
				break;
			case POSITION_RATE:
				viewHolder.left_item_icon.setImageResource(R.drawable.left_item_rate);
				viewHolder.left_item_txt.setText("求好评");
				break;
			case POSITION_RECOMMAND:
				viewHolder.left_item_icon.setImageResource(R.drawable.left_item_recommand);
				viewHolder.left_item_txt.setText("推荐给朋友");
				break;
			case POSITION_WEIXIN:
				viewHolder.left_item_icon.setImageResource(R.drawable.left_item_weixin);
				viewHolder.left_item_txt.setText("联系客服");
				break;
			// Positions outside 0 to 5 leave whatever icon and text the recycled view last had.
			default:
				break;
			}
			return convertView;
		}

	}

}
