/*
 * Shows the operations-notice screen and reports it as a tracked screen; leaving with back marks
 * every notice read before normal back handling.
 */
package com.tc.cm.activity;

import android.os.Bundle;

import com.tc.TCTrackAgent;
import com.tc.cm.CMActivity;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.R;

public class CMOperationsNoticeActivity extends CMActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_operations_notice);
		
		TCTrackAgent.onGoogleAgentScreen("广播屏幕");
	}

	@Override
	public void onBackPressed() {
		CMOperationsNotice.getInstance().setAllRead();
		super.onBackPressed();
	}
}
