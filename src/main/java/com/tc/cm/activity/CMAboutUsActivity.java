/*
 * Shows the about screen: the app name and version in a text view, plus two tappable items that
 * each open CMWebViewActivity on a fixed page, passing the page title under KEY_TC_TITLE and the
 * address under WEBVIEW_URL. The action bar gets only a back button and a fixed title.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.R;

public class CMAboutUsActivity extends CMActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aboutus);
		getTCActionBar().enableImmersiveMode(false);
		((TextView)(findViewById(R.id.cm_aboutus_app_info))).setText(CMApplication.appName+CMApplication.appVersionName);
		
		findViewById(R.id.cm_aboutus_copyright_html).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), CMWebViewActivity.class);
				intent.putExtra("KEY_TC_TITLE", "版权信息");
				intent.putExtra("WEBVIEW_URL", "http://www.company.example/copyright.html");
				startActivity(intent);
			}
		});
		findViewById(R.id.cm_aboutus_private_html).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getApplicationContext(), CMWebViewActivity.class);
				intent.putExtra("KEY_TC_TITLE", "隐私信息");
				intent.putExtra("WEBVIEW_URL", "http://www.company.example/privatepolicy.html");
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().setLeftJustBack();
		getTCActionBar().setTitle("关于我们");
	}
	

}
