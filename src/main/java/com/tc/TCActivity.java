/*
 * Base Activity that other screens extend to get shared lifecycle hooks, dialog builders, share
 * and media intents, and a small draft store kept in SQLite. The lifecycle overrides forward to
 * TCTrackAgent and to the application's TCQQ object, so onCreate must run first to set
 * tcApplication before any later callback uses it. Each setContentView variant rebuilds the
 * TCActionBar from the launching intent's title extra and then calls the onInitActionBar hook. The
 * dialog helpers all route through getTCDialog. Each draft helper opens the database, runs the
 * caller's create statement, and closes the database within the same call.
 */
package com.tc;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * 框架的Activity的基类。
 */
public class TCActivity extends Activity {

	/** 跳转到下一个Activity时，传递TCActionBar中标题的key。*/
	public static final String KEY_TC_TITLE = "KEY_TC_TITLE";

	/**
	 * Replaced by a new instance on every setContentView call, so a reference taken earlier goes
	 * stale after the content changes.
	 */
	private TCActionBar tcActionbar;

	/**
	 * One shared instance, created on first request and reused by every later getProgressDialog
	 * call.
	 */
	private ProgressDialog progressDialog;

	/** 自定义的Application。*/
	public TCApplication tcApplication;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cast once here; onResume, onStart, onActivityResult and call all read this field, so a
		// subclass must call super.onCreate before using them.
		tcApplication = (TCApplication) getApplication();
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the pause call in onPause so the tracker sees each foreground period.
		TCTrackAgent.onTalkingDataResume(this);

		tcApplication.isStorageAvailable();

	}

	@Override
	protected void onPause() {
		super.onPause();
		TCTrackAgent.onTalkingDataPause(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The session starts only when an id is configured, while onStop ends it unconditionally.
		if (!TextUtils.isEmpty(tcApplication.getFlurryId()))
			TCTrackAgent.onFlurryStartSession(this, tcApplication.getFlurryId());
	}

	@Override
	protected void onStop() {
		super.onStop();
		TCTrackAgent.onFlurryEndSession(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results arrive here for every request code; the QQ object receives all of them and is
		// left to ignore codes it did not start.
		super.onActivityResult(requestCode, resultCode, data);
		// 把回调交给QQ处理。
		if (tcApplication.getTCQQ() != null)
			tcApplication.getTCQQ().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void setContentView(int layoutResID) {
		// The layout is set before the action bar is built, and onInitActionBar runs after the
		// intent title is applied, so a subclass can override that title.
		super.setContentView(layoutResID);
		iniActionBar();
		onInitActionBar();
	}

	@Override
	public void setContentView(View view) {
		// Same order as the layout-id variant: content first, then action bar, then the subclass
		// hook.
		super.setContentView(view);
		iniActionBar();
		onInitActionBar();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		// Same order as the other two variants, with the caller's layout params passed through to
		// the platform.
		super.setContentView(view, params);
		iniActionBar();
		onInitActionBar();
	}

	/** 初始化TCActionBar。 */
	private void iniActionBar() {
		// A fresh bar each time, so anything configured on a bar from getTCActionBar before
		// setContentView is discarded here.
		tcActionbar = new TCActionBar(this);
		String titleStr = getIntent().getStringExtra(KEY_TC_TITLE);
		// A missing or empty KEY_TC_TITLE extra leaves the bar's default title in place.
		if (!TCUtil.isStringEmpty(titleStr)) {
			tcActionbar.setTitle(titleStr);
		}
	}

	/** 初始化标题栏。 */
	protected void onInitActionBar() {
	}

	/**
	 * 返回TCActionBar对象。
	 * @return 返回TCActionBar对象。
	 */
	public TCActionBar getTCActionBar() {
		// Lazily created for callers that ask before any setContentView; the next setContentView
		// still swaps in a new bar.
		if (tcActionbar == null) {
			tcActionbar = new TCActionBar(this);
		}
		return tcActionbar;
	}

	/**
	 * 把dp类型的单位转换为px。
	 * @param dpValue 要转换的dp单位的值。
	 * @return 返回转换后的px值。
	 */
	public int dp2px(double dpValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 3 dp at density 1.5
		// gives 4.5 + 0.5 = 5.0, so 5 px rather than 4.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 把px类型的单位转换为dp。
	 * @param pxValue 要转换的px单位的值。
	 * @return 返回转换后的dp值。
	 */
	public float px2dp(int pxValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// No rounding here, so the result can be fractional, e.g. 15 px at density 2.0 gives 7.5
		// dp.
		return (pxValue / scale);
	}

	/**
	 * 设置整体内容的背景为某个图片。
	 * @param resId
	 */
	public void setSimpleListviewlayoutBackgroundResource(int resId) {
		// If the current content has no view with this id, findViewById returns null and this call
		// throws.
		findViewById(R.id.tc_simple_listview_layout).setBackgroundResource(resId);
	}

	/**
	 * 设置整体内容的背景为某个颜色。
	 * @param color
	 */
	public void setSimpleListviewlayoutBackgroundColor(int color) {
		findViewById(R.id.tc_simple_listview_layout).setBackgroundColor(color);
	}

	/**
	 * 返回ProgressDialog对象。
	 * @return 返回ProgressDialog对象。
	 */
	public ProgressDialog getProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
		}
		// Cancelable and message are reset on every call, so a caller must set its message after
		// fetching the dialog, not before.
		progressDialog.setCancelable(false);
		progressDialog.setMessage("");
		return progressDialog;
	}

	/**
	 * 返回自定义的样式的一个Dialog。可以填充整个屏幕，或去除屏幕的黑屏。
	 * @param view Dialog显示的内容。
	 * @param fullScreenWidth Dialog宽度是否填满整个屏幕。
	 * @param fullScreenHeight Dialog高度是否填满整个屏幕。
	 * @param cancelable 是否可以返回键取消Dialog。
	 * @param dimEnabled 是否使用背景变暗的样式。
	 * @return 返回自定义的样式的一个Dialog。
	 */
	public Dialog getTCDialog(View view, boolean fullScreenWidth, boolean fullScreenHeight, boolean cancelable, boolean dimEnabled) {
		// The dimEnabled flag only picks which of the two styles the Dialog is built with; the dim
		// itself comes from that style.
		Dialog dialog = new Dialog(this, dimEnabled ? R.style.tc_bg_dim_enable_dialog : R.style.tc_bg_dim_disable_dialog);
		dialog.setCancelable(cancelable);

		dialog.setContentView(view);
		// The width and height below are written to the window's own attributes object after the
		// content is set.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

		if (fullScreenWidth)
			lp.width = TCApplication.screenWidth;

		if (fullScreenHeight)
			lp.height = TCApplication.screenHeight - TCApplication.statusBarHeight;

		return dialog;
	}

	/**
	 * 返回自定义的样式的类似ios风格的菜单的Dialog。
	 * @param topHintStr 标题。为空时则不显示标题。
	 * @param buttonStr 显示的按钮的文字。最后一个按钮为取消按钮。
	 * @param listener 按钮的点击监听器。可在onClick中通过view的tag值（按钮的下标）知道哪个按钮被点击。
	 * @return 返回自定义的样式的类似ios风格的菜单的Dialog。
	 */
	public Dialog getIOSDialog(String topHintStr, String[] buttonStr, OnClickListener listener) {
		// Builds a bottom-anchored action sheet: an optional title row, then one row per string,
		// with the last row styled as cancel.
		LinearLayout layout = new LinearLayout(this);
		layout.setBackgroundResource(R.drawable.tc_ios_dialog_bg);
		layout.setOrientation(LinearLayout.VERTICAL);

		if (!TextUtils.isEmpty(topHintStr)) {
			TextView textView = new TextView(this);
			textView.setGravity(Gravity.CENTER);
			textView.setText(topHintStr);
			textView.setTextColor(Color.BLACK);
			textView.setTextSize(18f);
			// Width is the screen width minus 30, which matches the 15-pixel left and right
			// margins given to every button row.
			ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(TCApplication.screenWidth - 30, ViewGroup.LayoutParams.WRAP_CONTENT);
			layout.addView(textView, lp);
		}

		// An empty array yields a sheet with no buttons; each button's tag is its Integer index,
		// so the listener must read an Integer, not a String.
		for (int i = 0; i < buttonStr.length; i++) {
			TextView textView = new TextView(this);
			textView.setGravity(Gravity.CENTER);
			textView.setText(buttonStr[i]);
			textView.setTextSize(18f);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(TCApplication.screenWidth - 30, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Every row except the last gets the normal style and no bottom margin; the last gets
			// the cancel style and a 12-pixel bottom margin that closes off the sheet.
			if (i < buttonStr.length - 1) {
				textView.setTextColor(Color.BLACK);
				textView.setBackgroundResource(R.drawable.tc_ios_normal_btn);
				lp.setMargins(15, 12, 15, 0);
			} else {
				textView.setTextColor(Color.WHITE);
				textView.setBackgroundResource(R.drawable.tc_ios_cancel_btn);
				lp.setMargins(15, 12, 15, 12);
			}
			textView.setTag(i);
			textView.setOnClickListener(listener);
			layout.addView(textView, lp);
		}
		// Full screen width, natural height, cancelable by back, with dim; gravity is then moved
		// to the bottom edge.
		Dialog dialog = getTCDialog(layout, true, false, true, true);
		dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;
		return dialog;
	}

	/**
	 * 根据bitmap返回一个全屏显示的dialog，点击图片或返回键会取消该dialog。
	 * @param bitmap 要显示的bitmap。
	 * @return 返回一个全屏显示的dialog。
	 */
	public Dialog getFullScreenPicDialog(Bitmap bitmap) {
		ImageView imageView = new ImageView(this);
		imageView.setScaleType(ScaleType.FIT_CENTER);
		imageView.setImageBitmap(bitmap);

		LinearLayout layout = new LinearLayout(this);
		// The empty layout is handed to the dialog first, and the image is added to it afterwards,
		// which is fine because the layout is already the dialog's content.
		final Dialog dialog = getTCDialog(layout, true, true, true, true);
		dialog.setCanceledOnTouchOutside(true);
		// The layout fills the whole screen, so a tap anywhere on it, including on the image,
		// closes the dialog.
		layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		layout.setGravity(Gravity.CENTER);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		layout.addView(imageView, lp);

		return dialog;
	}

	/**
	 * 分享的回调接口。
	 */
	public interface TCShareListener {
		/** 点击发邮件。 */
		public void onMail();

		/** 点击QQ。 */
		public void onQQ();

		/** 点击发短信。 */
		public void onSMS();

		/** 点击新浪微博。 */
		public void onSinaWeibo();

		/** 点击腾讯微博。 */
		public void onTencentWeibo();

		/** 点击微信好友。 */
		public void onWeixin();

		/** 点击微信朋友圈。 */
		public void onWeixinTimeline();
	}

	/**
	 * 返回一个分享的Dialog，布局为R.layout.tc_share_dialog_6。
	 * @param isTencentWeiboShareSuccess 为true时隐藏腾讯微博。
	 * @param hideWeixin 为true时隐藏微信好友。
	 * @param hideWeixinTimeline 为true时隐藏微信朋友圈。
	 * @param shareListener 分享的回调接口。
	 * @return 返回一个分享的Dialog。
	 */
	public Dialog getTCShareDialog(final boolean isTencentWeiboShareSuccess, boolean hideWeixin, boolean hideWeixinTimeline, final TCShareListener shareListener) {
		// The layout inflated here holds six share buttons plus cancel; the touch listeners give
		// pressed feedback and the click listener maps each button's tag to a callback.
		View view = getLayoutInflater().inflate(R.layout.tc_share_dialog_6, null);
		final Dialog dialog = getTCDialog(view, true, false, true, true);
		dialog.getWindow().getAttributes().gravity = Gravity.BOTTOM;

		// Returning false leaves the event unconsumed, so the click listener still fires after the
		// alpha change.
		OnTouchListener buttonTouchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					((ImageView) v).setAlpha(0.5f);
				else if (event.getAction() == MotionEvent.ACTION_UP)
					((ImageView) v).setAlpha(1f);
				return false;
			}
		};
		// Dims the cancel button's background drawable instead of the view, so the cast to
		// ImageView used for the share buttons is not needed here.
		OnTouchListener cancelTouchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					v.getBackground().setAlpha(150);
				else if (event.getAction() == MotionEvent.ACTION_UP)
					v.getBackground().setAlpha(255);
				return false;
			}
		};

		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag must be a String holding an integer: 0 mail, 1 SMS, 2 Sina, 3 Tencent, 4
				// Weixin, 5 Weixin timeline; any other integer only dismisses the dialog.
				switch (Integer.parseInt((String) v.getTag())) {
				case 0:
					if (shareListener != null)
						shareListener.onMail();
					break;
				case 1:
					if (shareListener != null)
						shareListener.onSMS();
					break;
				case 2:
					if (shareListener != null)
						shareListener.onSinaWeibo();
					break;
				case 3:
					if (shareListener != null)
						shareListener.onTencentWeibo();
					break;
				case 4:
					if (shareListener != null)
						shareListener.onWeixin();
					break;
				case 5:
					if (shareListener != null)
						shareListener.onWeixinTimeline();
					break;
				}
				// Runs after every click, whether or not a listener is set, so the dialog always
				// closes after a choice.
				dialog.dismiss();
			}
		};

		view.findViewById(R.id.tc_share_dialog_mail).setOnTouchListener(buttonTouchListener);
		view.findViewById(R.id.tc_share_dialog_mail).setOnClickListener(clickListener);

		view.findViewById(R.id.tc_share_dialog_message).setOnTouchListener(buttonTouchListener);
		view.findViewById(R.id.tc_share_dialog_message).setOnClickListener(clickListener);

		view.findViewById(R.id.tc_share_dialog_sina).setOnTouchListener(buttonTouchListener);
		view.findViewById(R.id.tc_share_dialog_sina).setOnClickListener(clickListener);

		// A hidden cell also gets no listeners, so its callback can never be reached from this
		// dialog.
		if (isTencentWeiboShareSuccess)
			view.findViewById(R.id.tc_share_dialog_tencent_cell).setVisibility(View.GONE);
		else {
			view.findViewById(R.id.tc_share_dialog_tencent).setOnTouchListener(buttonTouchListener);
			view.findViewById(R.id.tc_share_dialog_tencent).setOnClickListener(clickListener);
		}

		if (hideWeixin)
			view.findViewById(R.id.tc_share_dialog_weixin_cell).setVisibility(View.GONE);
		else {
			view.findViewById(R.id.tc_share_dialog_weixin).setOnTouchListener(buttonTouchListener);
			view.findViewById(R.id.tc_share_dialog_weixin).setOnClickListener(clickListener);
		}

		if (hideWeixinTimeline)
			view.findViewById(R.id.tc_share_dialog_weixin_timeline_cell).setVisibility(View.GONE);
		else {
			view.findViewById(R.id.tc_share_dialog_weixin_timeline).setOnTouchListener(buttonTouchListener);
			view.findViewById(R.id.tc_share_dialog_weixin_timeline).setOnClickListener(clickListener);
		}

		// Cancel gets its own click listener and never reaches the tag switch, so it needs no
		// numeric tag.
		view.findViewById(R.id.tc_share_dialog_cancel).setOnTouchListener(cancelTouchListener);
		view.findViewById(R.id.tc_share_dialog_cancel).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		return dialog;
	}

	/**
	 * 返回一个分享的Dialog，布局为R.layout.tc_share_dialog_4。
	 * @param shareListener 分享的回调接口。
	 * @return 返回一个分享的Dialog。
	 */
	public Dialog getTCShareDialog(final TCShareListener shareListener) {
		// A smaller layout with four share buttons and cancel. Unlike the six-button variant, it
		// never calls onMail, onSMS or onTencentWeibo.
		View view = getLayoutInflater().inflate(R.layout.tc_share_dialog_4, null);

		// Measuring first makes getMeasuredHeight valid before the view has been laid out.
		TCUtil.measureView(view);
		final Dialog dialog = getTCDialog(view, false, false, true, true);
		// The measured height is used for both width and height, making the dialog square.
		int wh = view.getMeasuredHeight();
		// These params exist only after getTCDialog adds the view to the dialog, because a view
		// inflated with a null parent has no layout params yet; moving this above that call would
		// fail.
		view.getLayoutParams().width = wh;
		view.getLayoutParams().height = wh;

		OnTouchListener buttonTouchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					((ImageView) v).setAlpha(0.5f);
				else if (event.getAction() == MotionEvent.ACTION_UP)
					((ImageView) v).setAlpha(1f);
				return false;
			}
		};

		OnClickListener clickListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tags map 0 Weixin timeline, 1 Weixin, 2 Sina, 3 QQ. Cancel shares this listener,
				// so its tag must also parse as an integer, and a value outside 0 to 3 only
				// dismisses.
				switch (Integer.parseInt((String) v.getTag())) {
				case 0:
					if (shareListener != null)
						shareListener.onWeixinTimeline();
					break;
				case 1:
					if (shareListener != null)
						shareListener.onWeixin();
					break;
				case 2:
					if (shareListener != null)
						shareListener.onSinaWeibo();
					break;
				case 3:
					if (shareListener != null)
						shareListener.onQQ();
					break;
				}
				dialog.dismiss();
			}
		};

		view.findViewById(R.id.tc_share_dialog_cancel).setOnClickListener(clickListener);
		view.findViewById(R.id.tc_share_dialog_weixin_timeline).setOnTouchListener(buttonTouchListener);
		view.findViewById(R.id.tc_share_dialog_weixin_timeline).setOnClickListener(clickListener);
		view.findViewById(R.id.tc_share_dialog_weixin).setOnTouchListener(buttonTouchListener);
		view.findViewById(R.id.tc_share_dialog_weixin).setOnClickListener(clickListener);
		view.findViewById(R.id.tc_share_dialog_sina).setOnTouchListener(buttonTouchListener);
		view.findViewById(R.id.tc_share_dialog_sina).setOnClickListener(clickListener);
		view.findViewById(R.id.tc_share_dialog_qq).setOnTouchListener(buttonTouchListener);
		view.findViewById(R.id.tc_share_dialog_qq).setOnClickListener(clickListener);

		return dialog;
	}

	/**
	 * 显示系统的输入法。
	 * @param editText 要显示输入法的输入框。
	 */
	public void showSoftKeyBroad(EditText editText) {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * 隐藏系统的输入法。
	 * @param editText 要隐藏输入法的输入框。
	 */
	public void hideSoftKeyBroad(EditText editText) {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}

	/**
	 * 调用系统的分享。
	 * @param subject 主题。
	 * @param content 分享的主体内容。
	 * @param filePath  分享的附件的内容路径。
	 * @param isFilePicture 附件的内容是否为图片类型。
	 */
	public void sendBySystemShare(String subject, String content, String filePath, boolean isFilePicture) {
		// Sent as plain text unless an existing file is attached, in which case the type switches
		// to an image or generic application type.
		Intent i = new Intent(Intent.ACTION_SEND);
		i.putExtra(Intent.EXTRA_SUBJECT, subject);// 分享的主题
		i.putExtra(Intent.EXTRA_TEXT, content);// 分享的内容
		i.setType("text/plain");

		if (!TextUtils.isEmpty(filePath)) {
			File f = new File(filePath);
			// A missing file is ignored, and the share goes out as text only.
			if (f.exists()) {
				i.setType(isFilePicture ? "image/*" : "application/*");// 选择图片
				i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
			}
		}

		// A null chooser title lets the platform use its default heading.
		startActivity(Intent.createChooser(i, null));
	}

	/**
	 * 发送邮件
	 * @param subject 邮件主题。
	 * @param body 邮件的主体内容。
	 * @param filePath 邮件的附件路径。
	 * @param isFilePicture 附件的内容是否为图片类型。
	 * @param email 收件人的邮箱地址。
	 */
	public void sendEmail(String subject, String body, String filePath, boolean isFilePicture, String email) {
		String data = "mailto:";
		Intent intent = new Intent();
		// An empty email yields a bare "mailto:" URI, so the user chooses the recipient in the
		// mail app.
		intent.setData(Uri.parse(data + (TextUtils.isEmpty(email) ? "" : email)));
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);// 分享的主题
		intent.putExtra(Intent.EXTRA_TEXT, body);// 分享的内容
		// Without an attachment, ACTION_SENDTO with the mailto URI targets mail apps only; with
		// one, ACTION_SEND is needed to carry EXTRA_STREAM, so the recipient is repeated in
		// EXTRA_EMAIL.
		if (TextUtils.isEmpty(filePath))
			intent.setAction(android.content.Intent.ACTION_SENDTO);
		else {
			intent.setAction(Intent.ACTION_SEND);

			if (!TextUtils.isEmpty(email)) {
				intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
			}

			File f = new File(filePath);
			// If the attachment path does not exist, no type or stream is set and the intent goes
			// out with only the mailto data and text.
			if (f.exists()) {
				intent.setType(isFilePicture ? "image/*" : "application/*");// 选择图片
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
			}
		}
		startActivity(intent);
	}

	/**
	 * 发送短信
	 * @param content 短信的内容。
	 * @param mobile 发送短信的手机号码。当传null或者""时，由用户选择手机号码。
	 */
	public void sendSMS(String content, String mobile) {
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		// An empty number yields "smsto:", leaving the recipient to be picked in the messaging
		// app.
		intent.setData(Uri.parse("smsto:" + (TextUtils.isEmpty(mobile) ? "" : mobile)));
		intent.putExtra(Intent.EXTRA_TEXT, content);
		startActivity(intent);
	}

	/**
	 * 调用系统相机。
	 * @param picPath 调用系统相机存储图片的地址。
	 * @param requestCode 标识请求的标志。
	 */
	public void getPicFromCamera(String picPath, int requestCode) {
		// The parent folder is created first so the camera app can write the photo to picPath.
		TCUtil.mkDir(new File(picPath).getParent());
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picPath))),
				requestCode);
	}

	/**
	 * 调用系统图片库，选择图片后，则请在Activity.onActivityResult()中处理返回的图片地址。
	 * @param requestCode 标识请求的标志。
	 */
	public void getPicFromLib(int requestCode) {
		// The chosen image comes back through onActivityResult under requestCode, and
		// getPicFromIntent then turns it into a file path.
		startActivityForResult(new Intent(Intent.ACTION_PICK).setType("image/*"), requestCode);
	}

	/**
	 * 从选择的图片，获取图片的路径，并把图片拷贝到picPath。
	 * @param data 当前Activity.onActivityResult()返回的Intent。
	 * @param picPath 图片要拷贝到的路径。
	 * @return 返回图片未拷贝前的路径。
	 */
	public String getPicFromIntent(Intent data, String picPath) {
		if (data != null) {
			// The target folder is created even when the Uri check below returns null.
			TCUtil.mkDir(new File(picPath).getParent());
			Uri selectedImage = data.getData();
			if (selectedImage == null)
				return null;
			String[] filePathColumn = {MediaStore.Images.Media.DATA};

			// Asks the content provider for the file-path column; when the resolver returns no
			// cursor, the Uri's own path is used instead, as for file Uris.
			Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			String path = null;
			if (cursor != null) {
				int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
				cursor.moveToFirst();
				path = cursor.getString(columnIndex);
				cursor.close();
			} else
				path = selectedImage.getPath();

			// The copy goes to picPath, but the method returns the source path, not the copy's
			// path.
			TCUtil.cpFile(path, picPath);
			return path;
		}

		return null;
	}

	/**
	 * 把某个图片复制到系统相册的文件夹中。
	 * @param picPath 要复制的图片源路径。
	 * @param saveName 粘贴到相册目录时，图片的名字（可为空，为空时是时间戳作为名称）。
	 */
	public void savePic2DCIM(String picPath, String saveName) {
		// With no saveName, the file is named by the current time in milliseconds plus ".jpg", so
		// repeated saves do not collide.
		String savePath = TCUtil.getSDPath() + "DCIM/Camera/" + (TextUtils.isEmpty(saveName) ? System.currentTimeMillis() + ".jpg" : saveName);

		TCUtil.cpFile(picPath, savePath);
		// 通知图库更新
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		intent.setData(Uri.fromFile(new File(savePath)));
		sendBroadcast(intent);
	}

	/**
	 * 把一个draftData保存到草稿箱中。
	 * @param dbPath 草稿箱的数据库的路径。
	 * @param sqlCreateTable 创建草稿箱的sql语句。
	 * @param tableName 建草稿箱的表的名字。
	 * @param draftData 要保存的草稿。
	 */
	public void saveDraft2DB(String dbPath, String sqlCreateTable, String tableName, TCDraftData draftData) {
		// Every draft helper reopens the database and reruns sqlCreateTable, so that statement
		// must succeed when the table already exists.
		SQLiteDatabase db = openOrCreateDatabase(dbPath, MODE_PRIVATE, null);
		// 生成表
		db.execSQL(sqlCreateTable);

		ContentValues cv = new ContentValues();// 实例化一个ContentValues用来装载待插入的数据
		// getFields returns only public fields, inherited ones included; each field name must
		// match a column in tableName.
		Field[] field = draftData.getClass().getFields();// 获取实体类的所有属性，返回Field数组
		for (Field f : field) {// 遍历所有属性
			// This is an exact comparison, so fields that are public but also static or final are
			// skipped, not only non-public ones.
			if (f.getModifiers() == Modifier.PUBLIC) {// 获取属性的修饰符，且值为1，即public
				try {
					// The id field is left out so the database assigns the row id itself.
					if ("id".equals(f.getName()))
						continue;
					// Every value is stored as text through String.valueOf, so a null field is
					// stored as the string "null".
					cv.put(f.getName(), String.valueOf(f.get(draftData)));// 拼装待插入的数据到contentvalues中
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
		db.insert(tableName, null, cv);// 把数据插入到数据表中
		db.close();// 插入操作完毕后关闭数据库
	}

	/**
	 * 根据草稿箱id从数据库中删除草稿。
	 * @param dbPath 草稿箱的数据库的路径。
	 * @param sqlCreateTable 创建草稿箱的sql语句。
	 * @param tableName 建草稿箱的表的名字。
	 * @param draftId 草稿箱的id。
	 */
	public void deleteDraftById(String dbPath, String sqlCreateTable, String tableName, int draftId) {
		// 从数据库中获取数据
		SQLiteDatabase db = openOrCreateDatabase(dbPath, MODE_PRIVATE, null);
		// 生成表
		db.execSQL(sqlCreateTable);

		// The select text comes from a string resource formatted with the table name and id, so
		// the row is read before it is deleted.
		Cursor dbCursor = db.rawQuery(getString(R.string.tc_db_select_item_by_id, tableName, draftId), null);
		dbCursor.moveToFirst();
		// The break limits this loop to the first row; with no matching row it does not run and no
		// file is deleted.
		while (!dbCursor.isAfterLast()) {
			int picPathColumn = dbCursor.getColumnIndex("picPath");
			// The picture file is removed only when the table has a picPath column, so tables
			// without one skip straight to the row delete.
			if (picPathColumn != -1) {
				TCUtil.deleteFile(dbCursor.getString(picPathColumn));
			}
			break;
		}
		dbCursor.close();

		db.execSQL(getString(R.string.tc_db_delete_item_by_id, tableName, draftId));
		db.close();// 删除操作完毕后关闭数据库
	}

	/**
	 * 从数据库中获取草稿数据。
	 * @param dbPath 草稿箱的数据库的路径。
	 * @param sqlCreateTable 创建草稿箱的sql语句。
	 * @param tableName 建草稿箱的表的名字。
	 * @param draftId 草稿箱的id。
	 * @return 选择的草稿的Bean。
	 */
	public TCDraftData getDraftById(String dbPath, String sqlCreateTable, String tableName, int draftId) {
		SQLiteDatabase db = openOrCreateDatabase(dbPath, MODE_PRIVATE, null);
		// 生成表
		db.execSQL(sqlCreateTable);

		// Uses the same resource query as deleteDraftById to look up the single row for draftId.
		Cursor dbCursor = db.rawQuery(getString(R.string.tc_db_select_item_by_id, tableName, draftId), null);
		dbCursor.moveToFirst();
		TCDraftData draftData = null;
		// Reads at most the first row; when draftId matches nothing, the method returns null.
		while (!dbCursor.isAfterLast()) {
			draftData = readDraftCursor(dbCursor);
			break;
		}
		dbCursor.close();

		db.close();

		return draftData;
	}

	/**
	 * 从数据库中获取所有草稿的数据。
	 * @param dbPath 草稿箱的数据库的路径。
	 * @param sqlCreateTable 创建草稿箱的sql语句。
	 * @param tableName 建草稿箱的表的名字。
	 * @return 返回草稿箱的数据集合。
	 */
	public ArrayList<TCDraftData> getAllDrafts(String dbPath, String sqlCreateTable, String tableName) {
		SQLiteDatabase db = openOrCreateDatabase(dbPath, MODE_PRIVATE, null);
		// 生成表
		db.execSQL(sqlCreateTable);

		Cursor dbCursor = db.rawQuery(getString(R.string.tc_db_select_all, tableName), null);
		ArrayList<TCDraftData> draftList = new ArrayList<TCDraftData>();
		// moveToNext starts from before the first row, so an empty table yields an empty list,
		// never null.
		while (dbCursor.moveToNext()) {
			draftList.add(readDraftCursor(dbCursor));
		}
		dbCursor.close();
		db.close();
		return draftList;
	}

	/**
	 * 更新草稿箱中的草稿。
	 * @param dbPath 草稿箱的数据库的路径。
	 * @param sqlCreateTable 草稿箱的表结构。
	 * @param tableName 草稿箱的数据库的表名。
	 * @param draftId 要更新的草稿的id。
	 * @param cv 要更新的值对应的列表。
	 */
	public void updateDraftById(String dbPath, String sqlCreateTable, String tableName, int draftId, ContentValues cv) {
		SQLiteDatabase db = openOrCreateDatabase(dbPath, MODE_PRIVATE, null);
		// 生成表
		db.execSQL(sqlCreateTable);

		// The id is passed as a bound argument rather than joined into the SQL; a draftId with no
		// row updates nothing.
		String whereClause = "id=?";
		String[] whereArgs = {String.valueOf(draftId)};
		db.update(tableName, cv, whereClause, whereArgs);

		db.close();
	}

	/** 从cur中读取一条草稿的数据。 */
	public TCDraftData readDraftCursor(Cursor cur) {
		// Columns are read by position 0 to 9, so the select queries must return them in exactly
		// the order and types the TCDraftData constructor expects.
		return new TCDraftData(cur.getInt(0), cur.getInt(1), cur.getFloat(2), cur.getFloat(3), cur.getInt(4), cur.getInt(5), cur.getString(6), cur.getString(7),
				cur.getString(8), cur.getInt(9));
	}

	/**
	 * 返回AlertDialog.Builder对象，便于构建AlertDialog。
	 * @param isTitleCustom title是否使用自定义样式。<br>
	 * 自定义样式为20sp、居中、蓝色字体。
	 * @param title 标题。
	 * @param isMessageCustom message是否使用自定义样式。<br>
	 * 自定义样式为20sp、居中、黑色字体。
	 * @param message 内容。
	 * @return 返回AlertDialog.Builder对象。
	 */
	public Builder getAlertDialogBuilder(boolean isTitleCustom, Spanned title, boolean isMessageCustom, Spanned message) {
		Builder builder = new AlertDialog.Builder(this);
		// 16 dp at density 2.0 gives 32 px of padding on every side of each custom text view.
		final int padding = dp2px(16);

		if (title != null) {
			// The custom title replaces the builder's title area entirely; a null title leaves the
			// builder with no title at all.
			if (isTitleCustom) {
				TextView tv = new TextView(this);
				tv.setText(title);
				tv.setTextSize(20);
				tv.setPadding(padding, padding, padding, padding);
				tv.setTextColor(getResources().getColor(R.color.tc_dialog_android_blue));
				tv.setGravity(Gravity.CENTER);
				builder.setCustomTitle(tv);
			} else
				builder.setTitle(title);

		}

		if (message != null) {
			// The custom message is installed with setView, so a caller who also sets its own view
			// on this builder replaces it.
			if (isMessageCustom) {
				TextView tv = new TextView(this);
				tv.setText(message);
				tv.setTextSize(20);
				tv.setPadding(padding, padding, padding, padding);
				tv.setTextColor(Color.BLACK);
				tv.setGravity(Gravity.CENTER);
				builder.setView(tv);
			} else
				builder.setMessage(message);
		}

		return builder;
	}

	/**
	 * 实现打电话或进入拨打电话界面的功能。
	 * @param isCall true为直接打电话，false为跳转到拨打电话界面。
	 * @param phone 拨打的电话号码。
	 */
	public void call(boolean isCall, String phone) {
		// An empty number shows a toast instead of starting any intent.
		if (TextUtils.isEmpty(phone))
			Toast.makeText(tcApplication, "\u6b79\u52bf\uff0c\u53f7\u7801\u4e3a\u7a7a\uff01", Toast.LENGTH_SHORT).show();
		else {
			try {
				// ACTION_CALL dials at once, while ACTION_DIAL only opens the dialer with the
				// number filled in.
				startActivity(new Intent(isCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
			} catch (Exception e) {
				// Any exception from startActivity, such as no app able to handle the intent or a
				// refused call permission, is turned into a toast.
				Toast.makeText(tcApplication, "\u62b1\u6b49\uff0c\u60a8\u7684\u8bbe\u5907\u4e0d\u652f\u6301\u7535\u8bdd\u529f\u80fd", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * 设置该Activity，实现全屏模式，隐藏手机状态栏。
	 */
	public void setActivityFullScreen() {
		// Takes effect on this Activity's window only and does not carry over to other screens.
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * 返回手机主屏幕。
	 */
	public void back2Home() {
		// Passing true moves the whole task behind others without finishing it, whether or not
		// this Activity is the root.
		moveTaskToBack(true);
	}

	/**
	 * 判断正在运行的任务中是否有以该Activity为根的任务。
	 * @param cn ComponentName对象，例如new ComponentName(this, GPSActivity.class)。
	 * @return boolean 是否有以该Activity为根的任务。
	 */
	public boolean isTheActivity(ComponentName cn) {

		// Scans every task returned and matches each task's root activity against cn.
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		// Since Android 5.0 this call returns only the caller's own tasks, so other apps' tasks
		// are not seen.
		List<ActivityManager.RunningTaskInfo> taskInfo = am
				.getRunningTasks(Integer.MAX_VALUE);

		for (RunningTaskInfo rti : taskInfo) {
			if (rti.baseActivity.equals(cn)) {
				return true;
			}
		}

		// Reached when no running task has cn as its root activity.
		return false;
	}
}
