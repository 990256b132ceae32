/*
 * Runs a feedback form with two free-text fields, a contact field and an optional screenshot. The
 * send action checks the text and the network, then shows a progress dialog and calls
 * cmApplication.advice with the text. Only after that call succeeds is the screenshot uploaded by
 * a second advice call, and the form is cleared. picName and picPah hold the attached picture as
 * shared state. onActivityResult sets them after a picture is picked, and the delete option, reset
 * and view creation clear them.
 */
package com.tc.cm.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMProgressDialog;
import com.tc.cm.R;
import com.tc.cm.activity.CMMainActivity;

import java.io.File;

public class CMSuggestionFragment extends CMBaseMainFragment {

	/**
	 * Request code passed to getPicFromLib and matched again in onActivityResult.
	 */
	private final static int CALL_PIC = 7;
	private CMApplication cmApplication;
	private TextView sugesstion_pic;
	/** 建议 */
	private EditText sugesstion_proposal;
	private EditText sugesstion_advice;
	private EditText sugesstion_contact;
	/**
	 * picName is the shown file name and picPah the local cache path of the attached picture; both
	 * are null when nothing is attached and they change together.
	 */
	private String picName, picPah;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View ret = inflater.inflate(R.layout.fragment_sugesstion, null);
		initTCActionbarFromView(ret);
		getTCActionBar().disableImmersiveMode();
		getTCActionBar().setTitle("意见与建议");
		cmApplication = (CMApplication) getHostActivity().getApplication();
		getTCActionBar().setLeftAction(R.drawable.cm_action_bar_my, -7,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The keyboard is hidden before the side menu slides in.
						getHostActivity().hideSoftKeyBroad(sugesstion_advice);
						((CMMainActivity) getActivity()).showLeft();
					}
				});
		getTCActionBar().setRightAction(R.drawable.tc_action_bar_send,
				R.color.tc_action_bar_btn_bg_blue, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String proposal = sugesstion_proposal.getEditableText()
								.toString().trim();
						String advice = sugesstion_advice.getEditableText()
								.toString().trim();
						// The contact field is not checked; sending goes ahead if either text
						// field has non-blank text, e.g. proposal "  " with advice "x" passes.
						if (TextUtils.isEmpty(proposal)
								&& TextUtils.isEmpty(advice)) {
							new AlertDialog.Builder(getActivity())
									.setTitle("内容为空")
									.setMessage("你是不是忘记填写内容了？")
									.setPositiveButton(android.R.string.yes,
											null).show();
							return;
						}
						if (TCUtil.isNetAvailable(cmApplication)) {
							CMProgressDialog cmProgressDialog = ((CMActivity) getActivity())
									.getCMProgressDialog();
							cmProgressDialog.setMessage("发送中...");
							cmProgressDialog.show();
							// The boolean only tells the server whether a picture will follow; the
							// picture itself goes in a second call after this one succeeds.
							cmApplication.advice(
									picName, proposal, advice,
									sugesstion_contact.getEditableText()
											.toString(), picPah != null,
									new TCStatusListener() {

										@Override
										public void onTCStatus(
												final boolean success, Object msg) {
											// The callback can arrive after the fragment has left
											// its activity, so getActivity may be null and
											// dismissal, navigation and reset are guarded.
											CMActivity activity = (CMActivity) getActivity();
											if (activity != null) {
												activity.getCMProgressDialog()
														.dismiss();
											}
											if (success) {
												Toast.makeText(
														cmApplication,
														"反馈已发送，感谢您的建议，我们会尽快核对纠正",
														Toast.LENGTH_SHORT)
														.show();
												if (activity != null) {
													((CMMainActivity) activity)
															.showLeft();
												}
												// The screenshot upload starts only after the text
												// succeeded; its callback deletes the file at the
												// path passed back in msg whatever the outcome.
												if (picName != null) {
													cmApplication
															.advice(picName,
																	picPah,
																	new TCStatusListener() {

																		@Override
																		public void onTCStatus(
																				boolean success,
																				Object msg) {
																			TCUtil.deleteFile((String) msg);
																			Toast.makeText(
																					cmApplication,
																					"截图发送"
																							+ (success ? "成功"
																									: "失败"),
																					Toast.LENGTH_SHORT)
																					.show();
																		}
																	});
												}
												// reset nulls picName and picPah, but the upload
												// call above already received their values as
												// arguments, so it is not affected.
												if (activity != null) {
													reset();
												}
											} else {
												Toast.makeText(cmApplication,
														"网络不给力，发送失败。请稍后再试",
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									});
						} else {
							Toast.makeText(cmApplication, "没有检测到网络，请检查连接是否可用",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		// Each new view starts with no picture attached.
		picName = picPah = null;
		sugesstion_pic = (TextView) ret.findViewById(R.id.sugesstion_pic);
		sugesstion_pic.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a picture attached, a dialog offers re-pick (0), delete (1) or cancel (2);
				// index 2 matches no case and just closes.
				if (picName != null) {
					new AlertDialog.Builder(getActivity()).setItems(
							new String[] { "重新上传", "删除照片", "取消" },
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:
										getPicFromLib(CALL_PIC);
										break;
									case 1:
										// The file is deleted before the path field is cleared,
										// while the path is still known.
										TCUtil.deleteFile(picPah);
										picName = null;
										picPah = null;
										refreshPic();
										break;
									}
								}
							}).show();
				} else {
					getPicFromLib(CALL_PIC);
				}
			}
		});

		sugesstion_proposal = (EditText) ret
				.findViewById(R.id.sugesstion_proposal);
		sugesstion_advice = (EditText) ret.findViewById(R.id.sugesstion_advice);
		sugesstion_contact = (EditText) ret
				.findViewById(R.id.sugesstion_contact);
		// Touching the scroll area hides the keyboard; returning false lets the scroll view still
		// handle the touch.
		ret.findViewById(R.id.sugesstion_scroll).setOnTouchListener(
				new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						getHostActivity().hideSoftKeyBroad(sugesstion_advice);
						return false;
					}
				});
		return ret;
	}

	/**
	 * Shows the attached file name, or the default upload prompt when none is attached.
	 */
	private void refreshPic() {
		if (picName == null) {
			sugesstion_pic.setText(R.string.cm_upload_screenshot);
		} else {
			sugesstion_pic.setText(picName);
		}
	}

	/**
	 * Clears the picture fields and all three inputs after a successful send.
	 */
	private void reset() {
		picName = picPah = null;
		refreshPic();
		sugesstion_proposal.setText(null);
		sugesstion_advice.setText(null);
		sugesstion_contact.setText(null);
		getHostActivity().hideSoftKeyBroad(sugesstion_advice);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case CALL_PIC:
			if (resultCode == Activity.RESULT_OK) {
				// Each pick gets a fresh cache path from the current time, e.g. appCacheRoot
				// followed by 12345.png.
				String picPahTmp = CMApplication.appCacheRoot
						+ System.currentTimeMillis() + ".png";
				String name = getHostActivity().getPicFromIntent(data,
						picPahTmp);
				// A null name leaves the earlier attachment untouched; only a good pick deletes
				// the old file and replaces both fields.
				if (name != null) {
					TCUtil.deleteFile(picPah);
					picName = new File(name).getName();
					picPah = picPahTmp;
					TCUtil.compressPic2NetSize(picPah);
					refreshPic();
				}
			}
			return;
		}
	}

	@Override
	public int getLeftBtnWidth() {
		// The button is measured first so a width can be read even before it has been laid out.
		TCUtil.measureView(getTCActionBar().tc_action_bar_left_btn);
		return getTCActionBar().tc_action_bar_left_btn.getMeasuredWidth();
	}

	@Override
	public int getRightBtnWidth() {
		TCUtil.measureView(getTCActionBar().tc_action_bar_right_btn);
		return getTCActionBar().tc_action_bar_right_btn.getMeasuredWidth();
	}
}
