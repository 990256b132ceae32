/*
 * Builds a main-tab screen that shows one static image under an action bar. The image is centered
 * horizontally on the common background color, and the bar's left button opens the host activity's
 * left panel. Each time the view is created it logs a screen view. It reports its action-bar
 * button widths to the base class by measuring the buttons.
 */
package com.tc.cm.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.cm.R;
import com.tc.cm.activity.CMMainActivity;

public class CMWeixinKFFragment extends CMBaseMainFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View rootView = inflater.inflate(R.layout.tc_simple_container_layout, null);
        initTCActionbarFromView(rootView);
        getTCActionBar().enableImmersiveMode(false);
        // The cast assumes the host is a CMMainActivity; hosting this fragment anywhere else makes
        // the tap throw ClassCastException.
        getTCActionBar().setLeftAction(R.drawable.cm_action_bar_my, -7, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CMMainActivity) getHostActivity()).showLeft();
            }
        });
        getTCActionBar().setTitle("微信客服");
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageResource(R.drawable.cm_weixin_kefu);
        imageView.setAdjustViewBounds(true);
        FrameLayout container = (FrameLayout) rootView.findViewById(R.id.tc_simple_container);
        container.setBackgroundResource(R.color.cm_common_bg);
        // WRAP_CONTENT plus setAdjustViewBounds keeps the image at its own aspect ratio, pinned to
        // the top center of the container.
        container.addView(imageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL));
        TCTrackAgent.onGoogleAgentScreen("联系客服屏幕");
        return rootView;
    }

    @Override
    public int getLeftBtnWidth() {
        // getMeasuredWidth only holds a value after a measure pass, so each button is measured
        // here first instead of relying on layout having already run.
        TCUtil.measureView(getTCActionBar().tc_action_bar_left_btn);
        return getTCActionBar().tc_action_bar_left_btn.getMeasuredWidth();
    }

    @Override
    public int getRightBtnWidth() {
        TCUtil.measureView(getTCActionBar().tc_action_bar_right_btn);
        return getTCActionBar().tc_action_bar_right_btn.getMeasuredWidth();
    }
}
