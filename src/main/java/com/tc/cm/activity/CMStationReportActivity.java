/*
 * Builds a correction form for one station and sends the user's changes as feedback text. onCreate
 * fills three sections from the station data: first and last train times for each line-destination
 * (tapping a time opens a time picker), editable station-guide texts, and an empty field per exit
 * for adding places. It also finds the free-text and contact fields. getIssueContent reads these
 * views back by the same indices as the station lists and keeps only changed or non-empty entries.
 * The send button prefixes the station name and passes the text to cmApplication.issue, finishing
 * on success. The view arrays must therefore be built from the same lists getIssueContent later
 * walks.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.R;
import com.tc.view.TCImageView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class CMStationReportActivity extends CMActivity {

	private CMData.Metro metro;
	private CMData.Metro.Station station;

	/**
	 * Holds two views per line-destination: index 2i is its first train and 2i+1 its last, so
	 * destination 1 uses indices 2 and 3.
	 */
	private TextView[] timeTextViews;
	private EditText[] toiletEditTexts;
	private EditText[] exitEditTexts;
	private EditText station_report_content;
	private EditText station_report_contact;

	private LinearLayout station_report_times;
	private View.OnClickListener timePickClickListener;
	/**
	 * The same "HH:mm" format parses the shown text and formats the picked time. Text that does
	 * not parse throws ParseException, which is only printed, and no picker opens.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("HH:mm");
	/**
	 * Holds the time parsed on the latest tap; the picker callback changes and reformats it.
	 */
	private Date date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		metro = CMData.getInstance().getMetro();
		station = metro.stations.get(this.getIntent().getIntExtra("KEY_STATION_ID", 0));

		setContentView(R.layout.activity_station_report);

		station_report_times = (LinearLayout) findViewById(R.id.station_report_times);
		if (!station.stationLineStationDests.isEmpty()) {
			timeTextViews = new TextView[station.stationLineStationDests.size() * 2];
			// One listener serves every time view and works on whichever TextView was clicked.
			timePickClickListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						final TextView tv = (TextView) v;
						// The parsed value seeds a 24-hour picker. For example, "05:30" opens at
						// 5:30, and picking 6:05 writes "06:05" back into the same view.
						date = dateFormat.parse(tv.getText().toString());
						new TimePickerDialog(CMStationReportActivity.this, new TimePickerDialog.OnTimeSetListener() {

							@Override
							public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
								date.setHours(hourOfDay);
								date.setMinutes(minute);
								tv.setText(dateFormat.format(date));
							}
						}, date.getHours(), date.getMinutes(), true).show();
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
			};

			for (int i = 0; i < station.stationLineStationDests.size(); i++) {
				CMData.Metro.LineStationDest dest = station.stationLineStationDests.get(i);
				View timeItem = getLayoutInflater().inflate(R.layout.layout_station_report_time_item, null);
				TCImageView icon = (TCImageView) timeItem.findViewById(R.id.station_report_time_item_icon);
				metro.setLineSmallIconImageView(icon, dest.lineId);

				timeTextViews[i * 2] = (TextView) timeItem.findViewById(R.id.station_report_time_item_first_time);
				timeTextViews[i * 2].setText(dest.firstMetroTime);
				timeTextViews[i * 2].setOnClickListener(timePickClickListener);

				timeTextViews[i * 2 + 1] = (TextView) timeItem.findViewById(R.id.station_report_time_item_last_time);
				timeTextViews[i * 2 + 1].setText(dest.lastMetroTime);
				timeTextViews[i * 2 + 1].setOnClickListener(timePickClickListener);

				((TextView) timeItem.findViewById(R.id.station_report_time_item_name)).setText(metro.destinations.get(dest.destId));

				station_report_times.addView(timeItem);

				// Dividers go only between items, so n destinations get n-1 one-dp lines.
				if (i != station.stationLineStationDests.size() - 1) {
					View divider = new View(this);
					divider.setBackgroundColor(Color.parseColor("#C3C3C3"));
					station_report_times.addView(divider, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(1)));
				}
			}

		}

		ArrayList<CMData.Metro.Station.StationGuide> stationGuides = station.getStationGuides();
		// When there are no guides, the whole area is hidden and toiletEditTexts stays null;
		// getIssueContent reads it only when the list is non-empty.
		if (!stationGuides.isEmpty()) {
			LinearLayout station_report_toilet = (LinearLayout) findViewById(R.id.station_report_toilet);
			toiletEditTexts = new EditText[stationGuides.size()];

			for (int i = 0; i < stationGuides.size(); i++) {
				CMData.Metro.Station.StationGuide guide = stationGuides.get(i);

				toiletEditTexts[i] = new EditText(this);
				toiletEditTexts[i].setText(guide.info);
				toiletEditTexts[i].setTextColor(Color.BLACK);
				toiletEditTexts[i].setHintTextColor(getResources().getColor(R.color.cm_title_search_txt_grey));
				toiletEditTexts[i].setPadding(dp2px(10), dp2px(15), dp2px(10), dp2px(15));
				toiletEditTexts[i].setTextSize(16);
				// Fields are prefilled with the current guide text and have no background, so they
				// look like plain text but can be edited.
				toiletEditTexts[i].setBackgroundDrawable(null);

				station_report_toilet.addView(toiletEditTexts[i]);

				if (i != stationGuides.size() - 1) {
					View divider = new View(this);
					divider.setBackgroundColor(Color.parseColor("#C3C3C3"));
					station_report_toilet.addView(divider, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(1)));
				}

			}
		} else {
			findViewById(R.id.station_report_toilet_area).setVisibility(View.GONE);
		}

		LinearLayout station_report_exits = (LinearLayout) findViewById(R.id.station_report_exits);
		// Exit fields start empty with a hint, so any text typed there is reported as a place
		// added to that exit.
		exitEditTexts = new EditText[station.exits.size()];
		for (int i = 0; i < station.exits.size(); i++) {
			CMData.Metro.Station.Exit exit = station.exits.get(i);
			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			TextView exitName = new TextView(this);
			exitName.getPaint().setFakeBoldText(true);
			exitName.setTextSize(16);
			exitName.setText(exit.exitName);
			exitName.setPadding(dp2px(10), 0, 0, dp2px(10));
			layout.addView(exitName);

			exitEditTexts[i] = new EditText(this);
			exitEditTexts[i].setTextColor(Color.BLACK);
			exitEditTexts[i].setHintTextColor(getResources().getColor(R.color.cm_title_search_txt_grey));
			exitEditTexts[i].setTextSize(16);
			exitEditTexts[i].setHint("增加地点");
			exitEditTexts[i].setPadding(dp2px(10), dp2px(15), dp2px(10), dp2px(15));
			exitEditTexts[i].setBackgroundResource(R.drawable.tc_round_rectangle);
			layout.addView(exitEditTexts[i]);

			layout.setPadding(0, 0, 0, dp2px(10));
			station_report_exits.addView(layout);
		}

		station_report_content = (EditText) findViewById(R.id.station_report_content);
		station_report_contact = (EditText) findViewById(R.id.station_report_contact);

		TCTrackAgent.onGoogleAgentScreen("报错屏幕");
	}

	@Override
	protected void onInitActionBar() {
		View title = getLayoutInflater().inflate(R.layout.layout_station_report_title, null);
		((TextView) title.findViewById(R.id.layout_station_report_title_name)).setText(station.stationName);
		getTCActionBar().setMidAction(title);

		getTCActionBar().setLeftAction(R.drawable.tc_action_bar_cancel, R.color.tc_action_bar_btn_bg_red, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		getTCActionBar().setRightAction(R.drawable.tc_action_bar_send, R.color.tc_action_bar_btn_bg_blue, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String issue = getIssueContent();
				// An empty result means nothing changed or was typed, so a dialog is shown and
				// nothing is sent.
				if (TextUtils.isEmpty(issue)) {
					new AlertDialog.Builder(CMStationReportActivity.this).setTitle("内容为空").setMessage("你是不是忘记填写内容了？").setPositiveButton(android.R.string.yes, null).show();
				} else {
					getCMProgressDialog().show();
					// The station name line is prepended so the feedback says where the problem
					// is.
					final String fullIssueContent = "所在站点：" + station.stationName + "\n" + issue;
					cmApplication.issue(station_report_contact.getEditableText().toString(), fullIssueContent, 2000, new TCStatusListener() {

						@Override
						public void onTCStatus(boolean success, Object obj) {
							// The progress dialog is dismissed either way. On failure the activity
							// stays open so the user can send again.
							getCMProgressDialog().dismiss();
							if (success) {
								Toast.makeText(cmApplication, "反馈已发送，感谢您的建议，我们会尽快核对纠正", Toast.LENGTH_SHORT).show();
								finish();
							} else {
								Toast.makeText(cmApplication, "网络不给力，发送失败。请稍后再试", Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			}
		});
	}

	/**
	 * Assembles the report in a fixed order: times, guide texts, exit additions, then the free
	 * text. It returns an empty string when no section contributes.
	 */
	private String getIssueContent() {
		StringBuilder sb = new StringBuilder();

		if (!station.stationLineStationDests.isEmpty()) {
			for (int i = 0; i < station.stationLineStationDests.size(); i++) {
				CMData.Metro.LineStationDest dest = station.stationLineStationDests.get(i);
				String first = timeTextViews[i * 2].getText().toString();
				String last = timeTextViews[i * 2 + 1].getText().toString();

				// A destination is reported when either time differs from the data. Both current
				// times are then written through the format string.
				if (!dest.firstMetroTime.equals(first) || !dest.lastMetroTime.equals(last)) {
					sb.append(getString(R.string.cm_station_report_time_format, metro.destinations.get(dest.destId), first, last));
				}
			}
		}

		ArrayList<CMData.Metro.Station.StationGuide> stationGuides = station.getStationGuides();
		if (!stationGuides.isEmpty()) {
			for (int i = 0; i < stationGuides.size(); i++) {
				CMData.Metro.Station.StationGuide guide = stationGuides.get(i);
				String newToiletGuide = toiletEditTexts[i].getText().toString().trim();
				// A guide entry counts only if its trimmed text is non-empty and differs from the
				// stored info, so clearing a field is not reported.
				if (!TextUtils.isEmpty(newToiletGuide) && !guide.info.equals(newToiletGuide)) {
					sb.append("洗手间：" + newToiletGuide + "\n");
				}
			}
		}

		for (int i = 0; i < station.exits.size(); i++) {
			String exitInfo = exitEditTexts[i].getEditableText().toString().trim();
			if (!TextUtils.isEmpty(exitInfo)) {
				// Each entry reads "exit name：text" followed by a newline.
				sb.append(station.exits.get(i).exitName + "：" + exitInfo + "\n");
			}
		}

		String other = station_report_content.getEditableText().toString().trim();
		if (!TextUtils.isEmpty(other)) {
			// The free text comes last and gets no trailing newline.
			sb.append("其他问题：" + other);
		}

		return sb.toString();
	}
}
