/*
 * Dialog-style reminder screen. It builds a white layout by hand with three text lines and a
 * button, and fills the lines from the KEY_CONTENT extra. It binds to CMService to stop the voice
 * and to cancel the automatic reminder once the current node is the reminder's end node. Because
 * binding is asynchronous, cmService stays null until onServiceConnected runs.
 */
package com.tc.cm.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tc.TCService;
import com.tc.TCServiceConnection;
import com.tc.TCTrackAgent;
import com.tc.cm.CMActivity;
import com.tc.cm.CMData;
import com.tc.cm.CMService;
import com.tc.cm.R;

/**
 * 铃声提醒提示框
 * 
 */
public class CMCellNoticeDialogActivity extends CMActivity {
	public static final String KEY_CONTENT = "KEY_CONTENT";

	private TextView layout_cell_notice_txt0;
	private TextView layout_cell_notice_txt1;
	private TextView layout_cell_notice_txt2;

	private CMService cmService;
	/**
	 * Holds the only reference to the bound service; a disconnection leaves cmService as it was.
	 */
	private TCServiceConnection tcServiceConnection = new TCServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
		}

		@Override
		public void onServiceConnected(ComponentName name, TCService.TCServiceBinder binder) {
			cmService = (CMService) binder.getTCService();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LinearLayout contentLayout = new LinearLayout(this);
		contentLayout.setBackgroundColor(Color.WHITE);
		contentLayout.setOrientation(LinearLayout.VERTICAL);
		contentLayout.setGravity(Gravity.CENTER);

		View layout_cell_notice = getLayoutInflater().inflate(R.layout.layout_cell_notice, null);

		layout_cell_notice_txt0 = (TextView) layout_cell_notice.findViewById(R.id.layout_cell_notice_txt0);
		layout_cell_notice_txt0.setTextColor(Color.BLACK);

		layout_cell_notice_txt1 = (TextView) layout_cell_notice.findViewById(R.id.layout_cell_notice_txt1);
		layout_cell_notice_txt1.setTextColor(Color.BLACK);

		layout_cell_notice_txt2 = (TextView) layout_cell_notice.findViewById(R.id.layout_cell_notice_txt2);
		layout_cell_notice_txt2.setTextColor(Color.BLACK);

		contentLayout.addView(layout_cell_notice);

		View splitLine = new View(this);
		splitLine.setBackgroundResource(R.color.tc_dialog_android_blue);
		contentLayout.addView(splitLine, LinearLayout.LayoutParams.MATCH_PARENT, dp2px(2));

		TextView buttonTxt = new TextView(CMCellNoticeDialogActivity.this);
		int buttonPadding = dp2px(16);
		buttonTxt.setText("知道了");
		buttonTxt.setTextSize(20);
		buttonTxt.setPadding(buttonPadding, buttonPadding, buttonPadding, buttonPadding);
		buttonTxt.setGravity(Gravity.CENTER);
		buttonTxt.setTextColor(getResources().getColor(R.color.tc_dialog_android_blue));
		buttonTxt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reaching the end node ends the automatic reminder; at earlier nodes it stays
				// active and only the voice stops.
				if (cmService.currentNodeId == cmService.getAutoNoticeEndNode().nodeId) {
					cmService.cancelAutoNotice();
				}
				cmService.stopVoice();
				finish();
			}
		});
		contentLayout.addView(buttonTxt);

		setContentView(contentLayout);

		// Binding and the later unbinding both go through the application context, so the two
		// calls use the same context.
		getApplicationContext().bindService(new Intent(this, CMService.class), tcServiceConnection, Context.BIND_AUTO_CREATE);

		updateTxt(getIntent());
	}

	@Override
	protected void onDestroy() {
		cmService.dismissNotification();
		getApplicationContext().unbindService(tcServiceConnection);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		updateTxt(intent);
	}

	private void updateTxt(Intent intent) {
		// The extra must hold at least three newline-separated parts, each rendered as HTML; for
		// example "a\nb\nc" fills the three lines in order.
		String[] content = intent.getStringExtra(KEY_CONTENT).split("\n");
		layout_cell_notice_txt0.setText(Html.fromHtml(content[0]));
		layout_cell_notice_txt1.setText(Html.fromHtml(content[1]));
		layout_cell_notice_txt2.setText(Html.fromHtml(content[2]));
		// On the call from onCreate, cmService is still null because binding has just begun. So
		// the events are logged only for intents that arrive through onNewIntent after the service
		// connects.
		if (cmService != null && cmService.currentNodeId == cmService.getAutoNoticeEndNode().nodeId) {
			TCTrackAgent.onFlurryEvent("AlarmAlerts");
			TCTrackAgent.onGoogleAgentEvent(CMData.getInstance().getMetro().cityName + "地铁查询页面", "提醒成功");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Any key press stops the voice before normal key handling, so pressing back also silences
		// it.
		cmService.stopVoice();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		if (cmService != null) {
			cmService.stopVoice();
			// Leaving the screen also stops the voice. It cancels the automatic reminder only when
			// a route is set and the current node is its end node.
			if (cmService.autoNoticeRoute != null && cmService.currentNodeId == cmService.getAutoNoticeEndNode().nodeId) {
				cmService.cancelAutoNotice();
			}
		}

		super.onPause();
	}

}
