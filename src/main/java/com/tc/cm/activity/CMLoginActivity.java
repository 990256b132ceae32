/*
 * Logs in by phone number with a verification code. A valid number enables the request button, and
 * tapping it posts the number on a background executor and stores the returned code in vcode. On
 * success the phone field and button are locked while timerHandler counts down one-second ticks
 * before re-enabling them. The login button compares the typed code with vcode, and on a match it
 * records the login and broadcasts event 27; onLoginFinished, when the base class calls it, sets
 * RESULT_OK and closes. A third button hands off to getTCWeiXin's auth when
 * isWeiXinInstalledOrSupport allows it.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCApplication;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMUserInfo;
import com.tc.cm.R;
import com.tc.net.TCNetUtil;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CMLoginActivity extends CMActivity {

	private EditText login_phone_et;
	private TextView login_request_code;

	private EditText login_code_et;

	/**
	 * Code returned by the server; cleared whenever the phone text changes or a new request
	 * starts, so login only matches a code fetched for the current number. While it is null no
	 * typed text can equal it.
	 */
	private String vcode;
	/**
	 * Seconds left in the countdown, decremented once per handler tick.
	 */
	private int secondCount;
	/**
	 * Width measured once in onCreate and reapplied on each tick.
	 */
	private int countBtnWidth;

	/**
	 * Each message decrements the count and, while it is still above 0, reschedules itself one
	 * second later; starting from 60 the button shows 59 down to 1, then at 0 the field and button
	 * are re-enabled.
	 */
	private Handler timerHandler = new Handler() {
		public void handleMessage(Message msg) {
			secondCount--;
			if (secondCount > 0) {
				login_request_code.setText(secondCount + " 秒");
				// 当秒数小于 10 的时候 由于字只有一个而按钮宽度是不变的因此需要修正宽度
				login_request_code.setWidth(countBtnWidth);
				sendEmptyMessageDelayed(0, 1000);
			} else {
				removeMessages(0);
				login_phone_et.setEnabled(true);
				login_request_code.setEnabled(true);
				login_request_code.setTextColor(getResources().getColor(R.color.cm_login_red));
				login_request_code.setText("获取验证码");
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		getTCActionBar().enableImmersiveMode(false);

		login_phone_et = (EditText) findViewById(R.id.login_phone_et);
		login_phone_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit to the number invalidates a code already fetched.
				vcode = null;
				if (TCUtil.isPhoneNumberAvailable(login_phone_et.getEditableText().toString())) {
					login_request_code.setEnabled(true);
					login_request_code.setTextColor(getResources().getColor(R.color.cm_login_red));
				} else {
					login_request_code.setEnabled(false);
					login_request_code.setTextColor(getResources().getColor(R.color.cm_login_red_disable));
				}
			}
		});

		login_request_code = (TextView) findViewById(R.id.login_request_code);
		login_request_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getCMProgressDialog().show();

				vcode = null;
				secondCount = 60 * 1;

				new AsyncTask<String, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(String... params) {
						// TreeMap iterates keys in sorted order, and sign is put only after
						// getSign has read the other three entries.
						Map<String, Object> param = new TreeMap<String, Object>();
						param.put("appid", "YOUR_APP_ID");
						param.put("noncestr", CMApplication.getNoncestr());
						param.put("phone", params[0]);
						param.put("sign", CMApplication.getSign(param));
						String result = TCNetUtil.httpPost2String("http://b2b.example/apis/duoqu/v2/getverifycode", param, false);
						// A null response, bad JSON or a missing vcode key (getString throws
						// JSONException) all end in false.
						if (result != null) {
							try {
								JSONObject jsonObject = new JSONObject(result);
								vcode = jsonObject.getString("vcode");
								return true;
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						return false;
					}

					protected void onPostExecute(Boolean result) {
						getCMProgressDialog().dismiss();
						// On success the countdown starts at once with sendEmptyMessage, so the
						// first text shown is 59 seconds.
						if (result) {
							login_request_code.setEnabled(false);
							login_request_code.setTextColor(getResources().getColor(R.color.cm_login_red_disable));
							login_phone_et.setEnabled(false);
							secondCount = 60 * 1;
							timerHandler.sendEmptyMessage(0);
						} else {
							Toast.makeText(tcApplication, "获取验证码失败，请重试", Toast.LENGTH_SHORT).show();
						}
					};
				}.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR, login_phone_et.getEditableText().toString());
			}
		});

		// Measured before any countdown text is set, so setWidth keeps the button at its initial
		// width even when the text shrinks to a single digit.
		TCUtil.measureView(login_request_code);
		countBtnWidth = login_request_code.getMeasuredWidth();

		login_code_et = (EditText) findViewById(R.id.login_code_et);

		findViewById(R.id.login_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// On a mismatch the toast tells an invalid phone number apart from a wrong code.
				if (login_code_et.getEditableText().toString().equals(vcode)) {
					CMUserInfo.loginByPhone(tcApplication, login_phone_et.getEditableText().toString());
					sendBroadcast(new Intent(CMApplication.BROAD_CAST_FILTER).putExtra("BROAD_CAST_EVENT_KEY", 27));
				} else {
					if (TCUtil.isPhoneNumberAvailable(login_phone_et.getEditableText().toString())) {
						Toast.makeText(tcApplication, "验证码不正确，请重试", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(tcApplication, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		findViewById(R.id.login_weixin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (tcApplication.getTCWeiXin().isWeiXinInstalledOrSupport(tcApplication, true)) {
					tcApplication.getTCWeiXin().callWeiXinAuth(tcApplication);
				}
			}
		});
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().setTitle("登录");
		getTCActionBar().setLeftAction(R.drawable.tc_action_bar_cross, -7, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * Every close path, including the action bar cross through onBackPressed and onLoginFinished,
	 * ends here and gets the down-up close animation.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.tc_activity_downup_close_enter, R.anim.tc_activity_downup_close_exit);
	}

	@Override
	protected void onLoginFinished() {
		setResult(RESULT_OK);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Drops pending ticks so the handler no longer updates views after the activity is
		// destroyed.
		timerHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

}
