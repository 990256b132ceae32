/*
 * Collects a route error report for the start and end station names passed in the launching
 * Intent, and sends it through the application object. onCreate shows both names and keeps the
 * selected issue type code in sync with the radio group. The action bar's send button checks that
 * the description is not empty, wraps it with the two stations using a string format resource, and
 * submits it with the contact text and type code. A progress dialog stays up until the status
 * callback, and the screen closes only when sending succeeds.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.cm.CMActivity;
import com.tc.cm.R;

public class CMRouteReportActivity extends CMActivity {

	public static final String KEY_START_STATION_NAME = "KEY_START_STATION_NAME";
	public static final String KEY_END_STATION_NAME = "KEY_END_STATION_NAME";

	private EditText route_report_content;
	private EditText route_report_contact;
	private String start, end;
	private int reportType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_report);

		start = getIntent().getStringExtra(KEY_START_STATION_NAME);
		end = getIntent().getStringExtra(KEY_END_STATION_NAME);

		TextView route_report_item1 = (TextView) findViewById(R.id.route_report_start);
		TextView route_report_item2 = (TextView) findViewById(R.id.route_report_end);
		RadioGroup radioGroup = (RadioGroup) findViewById(R.id.route_report_radio_group);
		route_report_content = (EditText) findViewById(R.id.route_report_content);
		route_report_contact = (EditText) findViewById(R.id.route_report_contact);

		route_report_item1.setText(start);
		route_report_item2.setText(end);

		// issue type codes sent with the report
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// A checked id that is not one of the five buttons leaves reportType as it was.
				switch (checkedId) {
					case R.id.route_report_radio0:
						reportType = 1004;
						break;
					case R.id.route_report_radio1:
						reportType = 1005;
						break;
					case R.id.route_report_radio2:
						reportType = 1006;
						break;
					case R.id.route_report_radio3:
						reportType = 1007;
						break;
					case R.id.route_report_radio4:
						reportType = 4000;
						break;
				}
			}
		});

		// 1004 is the code for the first radio option, so a report sent without touching the group
		// still carries a type.
		reportType = 1004;
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().setTitle("纠错");
		getTCActionBar().setLeftAction(R.drawable.tc_action_bar_cancel, R.color.tc_action_bar_btn_bg_red, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		getTCActionBar().setRightAction(R.drawable.tc_action_bar_send, R.color.tc_action_bar_btn_bg_blue, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes a description of only spaces count as empty; the contact text
				// passed below is sent untrimmed.
				String content = route_report_content.getEditableText().toString().trim();
				if (TextUtils.isEmpty(content)) {
					new AlertDialog.Builder(CMRouteReportActivity.this)
							.setTitle("内容为空")
							.setMessage("你是不是忘记填写内容了？")
							.setPositiveButton(android.R.string.yes, null)
							.show();
				} else {
					getCMProgressDialog().show();
					content = getString(R.string.cm_route_report_format,
							start, end, content);
					cmApplication.issue(
							route_report_contact.getEditableText().toString(),
							content,
							reportType,
							new TCStatusListener() {
								@Override
								public void onTCStatus(boolean b, Object o) {
									// The dialog is dismissed before branching, so it closes on
									// both outcomes; on failure the screen stays open with the
									// typed text kept for a retry.
									getCMProgressDialog().dismiss();
									if (b) {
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
}
