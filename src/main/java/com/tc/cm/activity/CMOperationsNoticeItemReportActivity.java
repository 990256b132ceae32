/*
 * Lets the user send a correction for one notice. onCreate looks the notice up by the id extra
 * from CMOperationsNoticeItemActivity and finishes if none is found. The action bar's send button
 * checks the content field and the network, then posts the report through cmApplication.infoReport
 * and closes the screen on success.
 */
package com.tc.cm.activity;

import android.app.AlertDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.R;

public class CMOperationsNoticeItemReportActivity extends CMActivity {

	private CMOperationsNotice.OperationsNoticeData broadcastData;
	private EditText broadcast_item_report_contact,broadcast_item_report_content;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_operations_notice_item_report);

		// The id defaults to 0 when the extra is missing. Only notices held by the
		// CMOperationsNotice singleton can be reported.
		broadcastData = CMOperationsNotice.getInstance()
				.getOperationsNoticeDataById(
						getIntent().getIntExtra(
								CMOperationsNoticeItemActivity.KEY_CM_BROADCAST_ID,
								0));
		// The edit fields are only bound when a notice is found. Otherwise the screen is
		// finishing.
		if (broadcastData != null) {
			((TextView) findViewById(R.id.broadcast_item_report_title))
					.setText(String.format("原文标题：“%1$s”", broadcastData.title));
			broadcast_item_report_content = (EditText) findViewById(R.id.broadcast_item_report_content);
			broadcast_item_report_contact = (EditText) findViewById(R.id.broadcast_item_report_contact);
		} else {
			finish();
		}
		TCTrackAgent.onGoogleAgentScreen("广播纠错屏幕");
	}
	
	@Override
	protected void onInitActionBar() {
		getTCActionBar().setTitle("纠错");
		getTCActionBar().setLeftAction(R.drawable.tc_action_bar_cancel,
				R.color.tc_action_bar_btn_bg_red, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		getTCActionBar().setRightAction(R.drawable.tc_action_bar_send,
				R.color.tc_action_bar_btn_bg_blue, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The content is trimmed, so input made only of whitespace counts as
						// empty. The contact field is sent untrimmed and may be empty.
						String report_content=broadcast_item_report_content.getEditableText().toString().trim();
						if(TextUtils.isEmpty(report_content)){
							new AlertDialog.Builder(CMOperationsNoticeItemReportActivity.this)
							.setTitle("内容为空")
							.setMessage("你是不是忘记填写内容了？")
							.setPositiveButton(
									android.R.string.yes, null)
							.show();
						}else if(TCUtil.isNetAvailable(cmApplication)){
							// The progress dialog is shown before the report call and dismissed in
							// its callback, whichever way the call turns out.
							getCMProgressDialog().show();
							// The report text combines the notice title and the user's content
							// through a format resource.
							String reGexContent=getString(R.string.cm_broadcast_item_report_format, broadcastData.title,report_content);
							cmApplication.infoReport(null, false, broadcast_item_report_contact.getEditableText().toString(), reGexContent, 0, 0, 0, broadcastData.id, new TCStatusListener() {
								
								@Override
								public void onTCStatus(boolean status, Object objects) {
									getCMProgressDialog().dismiss();
									if(status){
										Toast.makeText(cmApplication, "反馈已发送，感谢您的建议，我们会尽快核对纠正", Toast.LENGTH_SHORT).show();
										// The screen closes only on success. On failure the typed
										// text stays, so the user can retry.
										CMOperationsNoticeItemReportActivity.this.finish();
									}else{
										Toast.makeText(cmApplication, "网络不给力，发送失败。请稍后再试", Toast.LENGTH_SHORT).show();
									}
								}
							});

						}else{
							Toast.makeText(cmApplication, "没有检测到网络，请检查连接是否可用", Toast.LENGTH_SHORT).show();
						}	
					}
				});
	}
}
