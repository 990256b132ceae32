/*
 * Shows a non-cancelable progress dialog built in code: a centred vertical layout with an animated
 * image above bold white text. The animation runs only while the dialog is showing, started by the
 * show listener and stopped by the dismiss listener.
 */
package com.tc.cm;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tc.TCUtil;

public class CMProgressDialog extends Dialog {

	private LinearLayout linearLayout;

	private ImageView progress;

	private TextView textView;

	private AnimationDrawable cmProgressAnimation;

	public CMProgressDialog(Context context) {
		super(context, R.style.tc_bg_dim_disable_dialog);
		linearLayout = new LinearLayout(context);
		linearLayout.setBackgroundResource(R.drawable.cm_progress_dialog_bg);
		linearLayout.setGravity(Gravity.CENTER);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		progress = new ImageView(context);
		// The drawable resource must be an animation list, or the cast fails.
		cmProgressAnimation = (AnimationDrawable) context.getResources().getDrawable(R.drawable.cm_progress_animation);
		progress.setImageDrawable(cmProgressAnimation);
		linearLayout.addView(progress);
		textView = new TextView(context);
		textView.setGravity(Gravity.CENTER);
		textView.setTextColor(Color.WHITE);
		textView.getPaint().setFakeBoldText(true);
		linearLayout.addView(textView);
		((LinearLayout.LayoutParams) textView.getLayoutParams()).setMargins(0, TCUtil.dp2px(context, 10), 0, 0);
		setContentView(linearLayout);
		// Back press and outside taps do not close it, so the caller must dismiss it.
		setCancelable(false);
		setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				cmProgressAnimation.start();
			}
		});
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				cmProgressAnimation.stop();
			}
		});

	}

	public void setMessage(String message) {
		// Null or empty input shows blank text.
		textView.setText(TextUtils.isEmpty(message) ? "" : message);
	}

}
