/*
 * Draws the header search bar with a start and an end label. refreshTitle reads startName,
 * startStation, endName and endStation from CMApplication and sets each label's text, alignment,
 * clear button, colours and the bar background. Tapping the bar opens station selection and logs
 * an event. Each clear button empties its end, redraws the bar and tells onClearListener which end
 * was cleared. onCreateView must run before setHeight or refreshTitle, since they use the views it
 * stores; refreshTitle does nothing while cmApplication is null.
 */
package com.tc.cm.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.TCFragment;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.R;
import com.tc.cm.activity.CMSelectStationActivity;

/**
 * Deprecation warnings are suppressed for Resources.getColor(int), used in onCreateView.
 */
@SuppressWarnings("deprecation")
public class CMTileSearchFragment extends TCFragment implements
		View.OnClickListener {
	private View layout;
	private View title_search_area;
	private TextView title_search_middle;
	private ImageView title_search_start_search;
	private ImageView title_search_start_clear;
	private TextView title_search_start;
	private ImageView title_search_end_clear;
	private TextView title_search_end;
	private CMApplication cmApplication;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Both colours are read once here and reused by every refreshTitle call.
		txtPinkColor = getResources().getColor(R.color.cm_title_search_txt_pink);
		txtGreyColor = getResources().getColor(R.color.cm_title_search_txt_grey);
		layout = inflater.inflate(R.layout.layout_title_search, null);
		layout.setOnClickListener(this);
		title_search_area = layout.findViewById(R.id.title_search_area);
		title_search_middle = (TextView) layout
				.findViewById(R.id.title_search_middle);

		title_search_start_search = (ImageView) layout
				.findViewById(R.id.title_search_start_search);
		title_search_start_clear = (ImageView) layout
				.findViewById(R.id.title_search_start_clear);
		title_search_start_clear.setOnClickListener(this);
		title_search_start = (TextView) layout
				.findViewById(R.id.title_search_start);

		title_search_end_clear = (ImageView) layout
				.findViewById(R.id.title_search_end_clear);
		title_search_end_clear.setOnClickListener(this);
		title_search_end = (TextView) layout
				.findViewById(R.id.title_search_end);

		cmApplication = (CMApplication) getActivity().getApplication();
		return layout;
	}

	/**
	 * Only the existing LayoutParams height is changed, so the view must already have layout
	 * params.
	 */
	public void setHeight(int h) {
		layout.getLayoutParams().height = h;
	}
	
	private int txtPinkColor, txtGreyColor;
	
	/**
	 * For each end, a non-blank name wins, then the station's stationName, and only when both are
	 * absent is the placeholder shown and the end marked empty.
	 */
	public void refreshTitle() {
		if (cmApplication != null) {
			boolean isStartEmpty = false, isEndEmpty = false;
			if (!TextUtils.isEmpty(cmApplication.startName)) {
				title_search_start.setGravity(Gravity.LEFT);
				title_search_start.setText(cmApplication.startName);
				title_search_start_clear.setVisibility(View.VISIBLE);
			} else {
				if (cmApplication.startStation == null) { 
					isStartEmpty = true;
					// Placeholder start text is right-aligned and filled text left-aligned; the
					// end label's gravity is never changed here.
					title_search_start.setGravity(Gravity.RIGHT);
					title_search_start.setText("起点");
					title_search_start_clear.setVisibility(View.GONE);
				} else {
					title_search_start.setGravity(Gravity.LEFT);
					title_search_start.setText(cmApplication.startStation.stationName);
					title_search_start_clear.setVisibility(View.VISIBLE);
				}
			}

			if (!TextUtils.isEmpty(cmApplication.endName)) {
				title_search_end.setText(cmApplication.endName);
				title_search_end_clear.setVisibility(View.VISIBLE);
			} else {
				if (cmApplication.endStation == null) { 
					isEndEmpty = true;
					title_search_end.setText("终点");
					title_search_end_clear.setVisibility(View.GONE);
				} else {
					title_search_end.setText(cmApplication.endStation.stationName);
					title_search_end_clear.setVisibility(View.VISIBLE);
				}
			}
			

			// Both ends empty gives pink text, the search icon and the red background. Otherwise
			// each empty end is grey and each filled end black on the white background, e.g. start
			// set and end empty gives a black start, a grey end and no icon.
			if (isStartEmpty && isEndEmpty) {
				title_search_start.setTextColor(txtPinkColor);
				title_search_end.setTextColor(txtPinkColor);
				title_search_start_search.setVisibility(View.VISIBLE);
				title_search_middle.setTextColor(txtPinkColor);
				title_search_area
						.setBackgroundResource(R.drawable.cm_search_title_red_bg);
			} else {
				if (isStartEmpty) {
					title_search_start.setTextColor(txtGreyColor);
				} else {
					title_search_start.setTextColor(Color.BLACK);
				}
				if (isEndEmpty) {
					title_search_end.setTextColor(txtGreyColor);
				} else {
					title_search_end.setTextColor(Color.BLACK);
				}
				title_search_start_search.setVisibility(View.GONE);
				title_search_middle.setTextColor(txtGreyColor);
				title_search_area
						.setBackgroundResource(R.drawable.cm_search_title_white_bg);
			}
		}
	}

	@Override
	public void onClick(View view) {
		// A tap on the whole bar is checked by identity first, before child ids.
		if(view ==layout){
			startActivity(new Intent(getActivity(), CMSelectStationActivity.class));
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName
					+ "首页", "首页搜索框点击");
			return;
		}
		switch (view.getId()) {
		case R.id.title_search_start_clear:
			// The boolean tells the listener which end was cleared: true for start, false for end;
			// msg is always null.
			cmApplication.setStartEmpty();
			refreshTitle();
			if (onClearListener != null) {
				onClearListener.onTCStatus(true, null);
			}
			break;
		case R.id.title_search_end_clear:
			cmApplication.setEndEmpty();
			refreshTitle();
			if (onClearListener != null) {
				onClearListener.onTCStatus(false, null);
			}
			break;
		}
	}
	/**
	 * Optional; while it is null, clearing only redraws the bar.
	 */
	private TCStatusListener onClearListener;
	
	public void setOnClearListener(TCStatusListener onClearListener) {
		this.onClearListener = onClearListener;
	}
}
