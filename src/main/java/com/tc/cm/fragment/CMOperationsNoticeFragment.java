/*
 * Shows operations notices in a list backed by the shared CMOperationsNotice singleton. update
 * asks the singleton to refresh, with this fragment as the listener, and shows the action bar
 * progress bar until onTCStatus restores the refresh button and redraws the list. Scrolling to the
 * end shows a loading footer and requests more items through getMoreListener. Tapping a row opens
 * the item screen with the notice id and thumbnail URL, and onDestroyView unregisters the refresh
 * listener.
 */
package com.tc.cm.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCFragment;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.CMOperationsNotice.OperationsNoticeData;
import com.tc.cm.R;
import com.tc.cm.activity.CMOperationsNoticeItemActivity;
import com.tc.cm.activity.CMOperationsNoticeReportActivity;
import com.tc.view.TCImageView;

import java.util.ArrayList;

public class CMOperationsNoticeFragment extends TCFragment implements TCStatusListener {

	private ListView cm_operations_notice_list;
	private CMOperationsNotice cmOperationsNotice;

	/**
	 * Footer view holding the loading indicator; it is shown while a getMore request is pending
	 * and hidden when that request answers.
	 */
	private View getMoreView;

	private TCStatusListener getMoreListener;

	private OperationsNoticeAdapter operationsNoticeAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_operations_notice, null);
		initTCActionbarFromView(v);
		getTCActionBar().enableImmersiveMode(false);
		getTCActionBar().setTitle("地铁广播");

		cmOperationsNotice = CMOperationsNotice.getInstance();
		cm_operations_notice_list = (ListView) v.findViewById(R.id.cm_operations_notice_list);
		operationsNoticeAdapter = new OperationsNoticeAdapter();
		cm_operations_notice_list.setAdapter(operationsNoticeAdapter);
		cm_operations_notice_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The footer is added as not selectable, so clicks come only from data rows and
				// the position indexes the data list directly.
				OperationsNoticeData data = operationsNoticeAdapter.broadcastDatas.get(position);
				startActivity(new Intent(getActivity(), CMOperationsNoticeItemActivity.class).putExtra("KEY_CM_BROADCAST_ID", data.id).putExtra(
						"KEY_CM_BROADCAST_THUMB_URL", data.thumbUrl));
				TCTrackAgent.onFlurryEvent("BroadcastList");
			}
		});

		getMoreView = inflater.inflate(R.layout.tc_loading_footer, null);
		cm_operations_notice_list.addFooterView(getMoreView, null, false);
		
		v.findViewById(R.id.operations_notice_report).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(), CMOperationsNoticeReportActivity.class));
			}
		});

		getTCActionBar().setLeftAction(R.drawable.tc_action_bar_back, -7, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();
			}
		});

		getTCActionBar().setRightAction(R.drawable.tc_action_bar_refresh, -7, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				update();
			}
		});

		update();

		// Assigned after the first update call but before the scroll listener is installed, so the
		// scroll listener never passes null.
		getMoreListener = new TCStatusListener() {
			@Override
			public void onTCStatus(boolean getMoreSuccess, Object obj) {
				getMoreView.setVisibility(View.GONE);
				if (getMoreSuccess) {
					operationsNoticeAdapter.notifyDataSetChanged();
				}
			}
		};

		cm_operations_notice_list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// totalItemCount includes the footer. With 10 notices the count is 11, so a load
				// starts once the first visible index plus the visible count reaches 11, which is
				// when the footer comes on screen.
				if (totalItemCount != 0 && firstVisibleItem + visibleItemCount == totalItemCount) {
					getMoreView.setVisibility(View.VISIBLE);
					cmOperationsNotice.getMore(getMoreListener);
				}
			}
		});

		return v;
	}

	private void update() {
		cmOperationsNotice.refresh(this);
		getTCActionBar().tc_action_bar_right_progressbar.setVisibility(View.VISIBLE);
		getTCActionBar().tc_action_bar_right_btn.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onDestroyView() {
		// Unregistered here because onTCStatus touches the action bar and the adapter, which
		// belong to the view being destroyed.
		cmOperationsNotice.unregistRefreshListener(this);
		super.onDestroyView();
	}

	@Override
	public void onTCStatus(boolean getDetailSuccess, Object obj) {
		// Restores the refresh button whether the refresh succeeded or failed.
		getTCActionBar().tc_action_bar_right_progressbar.setVisibility(View.GONE);
		getTCActionBar().tc_action_bar_right_btn.setVisibility(View.VISIBLE);
		if (getDetailSuccess) {
			operationsNoticeAdapter.notifyDataSetChanged();
		} else {
			// A failure may arrive after the fragment is detached, when getActivity() is null and
			// no toast can be built.
			if (getActivity() != null) {
				Toast.makeText(getActivity(), "获取最新 运营公告失败;)", Toast.LENGTH_SHORT).show();
			}
		}
	}

	private class OperationsNoticeAdapter extends BaseAdapter {
		private final int READ_COLOR = Color.parseColor("#80807D");

		private ArrayList<OperationsNoticeData> broadcastDatas;

		public OperationsNoticeAdapter() {
			// Keeps the singleton's list reference instead of copying it, so items the singleton
			// adds to that list appear once notifyDataSetChanged runs.
			broadcastDatas = cmOperationsNotice.operationsNoticeDatas;
		}

		@Override
		public int getCount() {
			return broadcastDatas.size();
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
		 * Holds the row's child views and stores itself as the tag, so recycled rows skip the
		 * lookups.
		 */
		private class ViewHolder {
			TCImageView cm_operations_notice_item_img;
			View cm_operations_notice_item_important;
			TextView cm_operations_notice_item_title;
			TextView cm_operations_notice_item_content;

			public ViewHolder(View baseView) {
				cm_operations_notice_item_img = (TCImageView) baseView.findViewById(R.id.cm_operations_notice_item_img);
				cm_operations_notice_item_important = baseView.findViewById(R.id.cm_operations_notice_item_important);
				cm_operations_notice_item_title = (TextView) baseView.findViewById(R.id.cm_operations_notice_item_title);
				cm_operations_notice_item_content = (TextView) baseView.findViewById(R.id.cm_operations_notice_item_content);
				baseView.setTag(ViewHolder.this);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_operations_notice_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			OperationsNoticeData dataItem = broadcastDatas.get(position);
			

			// Both branches set visibility because a recycled row may still show or hide the image
			// from its previous item; an empty or null thumbUrl hides the image.
			if (TextUtils.isEmpty(dataItem.thumbUrl)) {
				viewHolder.cm_operations_notice_item_img.setVisibility(View.GONE);
			} else {
				viewHolder.cm_operations_notice_item_img.setImageURL(dataItem.thumbUrl);
				viewHolder.cm_operations_notice_item_img.setVisibility(View.VISIBLE);
			}

			// The same reset applies to the important marker, which is shown only for notices
			// marked isImportant.
			viewHolder.cm_operations_notice_item_important.setVisibility(dataItem.isImportant ? View.VISIBLE : View.GONE);

			viewHolder.cm_operations_notice_item_title.setText(dataItem.title);
			viewHolder.cm_operations_notice_item_content.setText(dataItem.content);
			return convertView;
		}

	}

}
