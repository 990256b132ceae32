/*
 * Wraps a custom action bar defined in a layout. One constructor finds its left, right and middle
 * child views in an activity, and the other finds them under a fragment's root view. Each
 * constructor also keeps its host, so later calls can reach the window, the fragment manager and
 * the dp conversion. Each side setter fills a slot with an image or text and a click listener,
 * hides the competing view, then calls makeMidviewMid so the middle content stays centred whatever
 * the side widths. The immersive-mode pair toggles translucent system bars on KitKat and above and
 * shows or hides a placeholder sized to the status bar.
 */
package com.tc;

import android.app.Activity;
import android.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class TCActionBar {
    //没有资源ID
    public static final int TC_NO_RES_ID = -7;

    /**
     * action_bar
     */
    public View tc_action_bar/**action_bar*/;
    /**
     * Parent containers of each side; makeMidviewMid measures them to size the middle padding.
     */
    private View tc_action_bar_statusbar_placeholder,
            //左边
            tc_action_bar_left;//左边家长View
    public View tc_action_bar_left_msg_tip; //左边消息数指示
    //左边按钮
    public ImageView tc_action_bar_left_btn,
            //第二个左边按钮
            tc_action_bar_left_second_btn;
    //左边文字
    public TextView tc_action_bar_left_text;

    //右边
    private View tc_action_bar_right;//右边家长View
    public View tc_action_bar_right_msg_tip; //右边消息数指示
    //右边按钮
    public ImageView tc_action_bar_right_btn,
            //第二个右边按钮
            tc_action_bar_right_second_btn;

    //右边进度条
    public ProgressBar tc_action_bar_right_progressbar;
    //右边文字
    public TextView tc_action_bar_right_text;

    /**中间固定*/
    public FrameLayout tc_action_bar_middle_container;
    /**中间固定的标题文字*/
    public TextView tc_action_bar_title;

    /**中间如果加的Fragment*/
    private Fragment tc_action_bar_middle_container_fragment;

    /**
     * Only one of tcActivity and tcFragment is set, depending on the constructor used. Host
     * lookups below prefer tcActivity and fall back to tcFragment.
     */
    private TCActivity tcActivity;

    private TCFragment tcFragment;

    /**
     * Looks the views up in the activity's content, so the activity's layout must already be set;
     * any id missing from the layout leaves its field null.
     */
    TCActionBar(TCActivity tcActivity) {
        this.tc_action_bar = tcActivity.findViewById(R.id.tc_action_bar);
        this.tc_action_bar_statusbar_placeholder = tcActivity.findViewById(R.id.tc_action_bar_statusbar_placeholder);

        this.tc_action_bar_left = tcActivity.findViewById(R.id.tc_action_bar_left);
        this.tc_action_bar_left_btn = (ImageView) tcActivity.findViewById(R.id.tc_action_bar_left_btn);
        this.tc_action_bar_left_second_btn = (ImageView) tcActivity.findViewById(R.id.tc_action_bar_left_second_btn);
        this.tc_action_bar_left_msg_tip = tcActivity.findViewById(R.id.tc_action_bar_left_msg_tip);
        this.tc_action_bar_left_text = (TextView) tcActivity.findViewById(R.id.tc_action_bar_left_text);

        this.tc_action_bar_right = tcActivity.findViewById(R.id.tc_action_bar_right);
        this.tc_action_bar_right_btn = (ImageView) tcActivity.findViewById(R.id.tc_action_bar_right_btn);
        this.tc_action_bar_right_second_btn = (ImageView) tcActivity.findViewById(R.id.tc_action_bar_right_second_btn);
        this.tc_action_bar_right_msg_tip = tcActivity.findViewById(R.id.tc_action_bar_right_msg_tip);
        this.tc_action_bar_right_progressbar = (ProgressBar) tcActivity.findViewById(R.id.tc_action_bar_right_progressbar);
        this.tc_action_bar_right_text = (TextView) tcActivity.findViewById(R.id.tc_action_bar_right_text);

        this.tc_action_bar_middle_container = (FrameLayout) tcActivity.findViewById(R.id.tc_action_bar_middle_container);
        this.tc_action_bar_title = (TextView) tcActivity.findViewById(R.id.tc_action_bar_title);

        this.tcActivity = tcActivity;
    }

    /**
     * When parent is null every view field stays null, and the setters that guard their main view
     * then do nothing.
     */
    TCActionBar(TCFragment tcFragment, View parent){
        if(null != parent) {
            this.tc_action_bar = parent.findViewById(R.id.tc_action_bar);
            this.tc_action_bar_statusbar_placeholder = parent.findViewById(R.id.tc_action_bar_statusbar_placeholder);

            this.tc_action_bar_left = parent.findViewById(R.id.tc_action_bar_left);
            this.tc_action_bar_left_btn = (ImageView) parent.findViewById(R.id.tc_action_bar_left_btn);
            this.tc_action_bar_left_second_btn = (ImageView) parent.findViewById(R.id.tc_action_bar_left_second_btn);
            this.tc_action_bar_left_msg_tip = parent.findViewById(R.id.tc_action_bar_left_msg_tip);
            this.tc_action_bar_left_text = (TextView) parent.findViewById(R.id.tc_action_bar_left_text);

            this.tc_action_bar_right = parent.findViewById(R.id.tc_action_bar_right);
            this.tc_action_bar_right_btn = (ImageView) parent.findViewById(R.id.tc_action_bar_right_btn);
            this.tc_action_bar_right_second_btn = (ImageView) parent.findViewById(R.id.tc_action_bar_right_second_btn);
            this.tc_action_bar_right_msg_tip = parent.findViewById(R.id.tc_action_bar_right_msg_tip);
            this.tc_action_bar_right_progressbar = (ProgressBar) parent.findViewById(R.id.tc_action_bar_right_progressbar);
            this.tc_action_bar_right_text = (TextView) parent.findViewById(R.id.tc_action_bar_right_text);

            this.tc_action_bar_middle_container = (FrameLayout) parent.findViewById(R.id.tc_action_bar_middle_container);
            this.tc_action_bar_title = (TextView) parent.findViewById(R.id.tc_action_bar_title);
        }
        this.tcFragment = tcFragment;
    }
    

    public void setTitle(String title) {
        if (this.tc_action_bar_title != null) {
            this.tc_action_bar_title.setText(title);
        }
    }

    /**
     * 设置按钮背景
     * @param bottn 按钮
     * @param r_id 资源id
     */
    public void setActionBarBtnBackground(ImageView bottn, int r_id){
        if(TC_NO_RES_ID == r_id){
            // A null drawable removes the background entirely.
            bottn.setBackgroundDrawable(null);
        }else{
            bottn.setBackgroundResource(r_id);
        }

        // Padding is applied after the background because changing a view's background can replace
        // its padding with the drawable's own. The result is a uniform 8dp on all four sides.
        TCActivity hostActivity = (tcActivity == null ? tcFragment.getHostActivity() : tcActivity);
        int padding = hostActivity.dp2px(8.0);
        bottn.setPadding(padding, padding, padding, padding);
    }

    /**
     * 计算左右两侧最大宽度，让中间的view一直保持中心，这样处理,在添加Action的时候调用
     */
    void makeMidviewMid() {
        // The side widths are re-measured on every call rather than cached, because each setter
        // may just have changed which children are visible.
        TCUtil.measureView(this.tc_action_bar_left);
        TCUtil.measureView(this.tc_action_bar_right);

        int tc_action_bar_left_width = this.tc_action_bar_left.getMeasuredWidth();
        int tc_action_bar_right_width = this.tc_action_bar_right.getMeasuredWidth();

        // Both paddings end up as the larger side width, since each branch picks that maximum. For
        // example, left 120px and right 48px give 120px on both sides, so the middle content is
        // inset equally and its centre stays at the bar's centre.
        int max_left_padding = tc_action_bar_left_width > tc_action_bar_right_width ? tc_action_bar_left_width : tc_action_bar_right_width;
        int max_right_padding = tc_action_bar_left_width > tc_action_bar_right_width ? max_left_padding : tc_action_bar_right_width;

        this.tc_action_bar_middle_container.setPadding(max_left_padding, 0, max_right_padding, 0);
    }

    /**
     * Shows the image button and hides the left text. The second left button is left as it was,
     * and the background changes only when a real resource id is given.
     */
    public void setLeftAction(int left_image_res_id, int left_image_bg_res_id, View.OnClickListener listener) {
        if (this.tc_action_bar_left_btn != null) {
            this.tc_action_bar_left_btn.setImageResource(left_image_res_id);
            this.tc_action_bar_left_btn.setOnClickListener(listener);
            if(TC_NO_RES_ID != left_image_bg_res_id){
                setActionBarBtnBackground(this.tc_action_bar_left_btn, left_image_bg_res_id);
            }
            this.tc_action_bar_left_btn.setVisibility(View.VISIBLE);
            this.tc_action_bar_left_text.setVisibility(View.GONE);

            //这里计算左右宽度，保持中间的view一直处于中间位置
            makeMidviewMid();
        }

    }

    public void setLeftSecondAction(int left_image_res_id, int left_image_bg_res_id, View.OnClickListener listener) {
        if (this.tc_action_bar_left_second_btn != null) {
            this.tc_action_bar_left_second_btn.setImageResource(left_image_res_id);
            this.tc_action_bar_left_second_btn.setOnClickListener(listener);
            if(TC_NO_RES_ID != left_image_bg_res_id){
                setActionBarBtnBackground(this.tc_action_bar_left_second_btn, left_image_bg_res_id);
            }
            this.tc_action_bar_left_second_btn.setVisibility(View.VISIBLE);
            this.tc_action_bar_left_text.setVisibility(View.GONE);

            //这里计算左右宽度，保持中间的view一直处于中间位置
            makeMidviewMid();
        }
    }

    /**
     * Text variant: the text, rather than an image, becomes the click target. Both left image
     * buttons are hidden, and TC_NO_RES_ID clears the text's background instead of keeping it.
     */
    public void setLeftAction(CharSequence left_text, int left_text_bg_res_id, View.OnClickListener listener) {
        if (this.tc_action_bar_left_text != null) {
            this.tc_action_bar_left_text.setText(left_text);
            this.tc_action_bar_left_text.setOnClickListener(listener);
            if(TC_NO_RES_ID == left_text_bg_res_id){
                this.tc_action_bar_left_text.setBackgroundDrawable(null);
            }else{
                this.tc_action_bar_left_text.setBackgroundResource(left_text_bg_res_id);
            }

            this.tc_action_bar_left_text.setVisibility(View.VISIBLE);
            this.tc_action_bar_left_btn.setVisibility(View.GONE);
            this.tc_action_bar_left_second_btn.setVisibility(View.GONE);

            //这里计算左右宽度，保持中间的view一直处于中间位置
            makeMidviewMid();
        }

    }

    /**
     * Unlike the left image setter, this leaves the right text's visibility as it is.
     */
    public void setRightAction(int right_image_res_id, int right_image_bkg_res_id, View.OnClickListener listener) {
        if (this.tc_action_bar_right_btn != null) {
            this.tc_action_bar_right_btn.setImageResource(right_image_res_id);
            this.tc_action_bar_right_btn.setOnClickListener(listener);
            if(TC_NO_RES_ID != right_image_bkg_res_id){
                setActionBarBtnBackground(this.tc_action_bar_right_btn, right_image_bkg_res_id);
            }
            this.tc_action_bar_right_btn.setVisibility(View.VISIBLE);

            //这里计算左右宽度，保持中间的view一直处于中间位置
            makeMidviewMid();
        }

    }

    public void setRightSecondAction(int right_image_res_id, int right_image_bg_res_id, View.OnClickListener listener) {
        if (this.tc_action_bar_right_second_btn != null) {
            this.tc_action_bar_right_second_btn.setImageResource(right_image_res_id);
            this.tc_action_bar_right_second_btn.setOnClickListener(listener);
            if(TC_NO_RES_ID != right_image_bg_res_id){
                setActionBarBtnBackground(this.tc_action_bar_right_second_btn, right_image_bg_res_id);
            }
            this.tc_action_bar_right_second_btn.setVisibility(View.VISIBLE);

            //这里计算左右宽度，保持中间的view一直处于中间位置
            makeMidviewMid();
        }

    }

    /**
     * Hides both right image buttons so only the text shows on that side. The progress bar is not
     * touched.
     */
    public void setRightAction(CharSequence right_text, int right_text_bg_res_id, View.OnClickListener listener) {
        if (this.tc_action_bar_right_text != null) {
            this.tc_action_bar_right_text.setText(right_text);
            this.tc_action_bar_right_text.setOnClickListener(listener);
            if(TC_NO_RES_ID == right_text_bg_res_id){
                this.tc_action_bar_right_text.setBackgroundDrawable(null);
            }else{
                this.tc_action_bar_right_text.setBackgroundResource(right_text_bg_res_id);
            }
            this.tc_action_bar_right_text.setVisibility(View.VISIBLE);
            this.tc_action_bar_right_btn.setVisibility(View.GONE);
            this.tc_action_bar_right_second_btn.setVisibility(View.GONE);

            //这里计算左右宽度，保持中间的view一直处于中间位置
            makeMidviewMid();
        }
    }

    //左侧是一个返回
    public void setLeftJustBack(){
        // Uses the back drawable and keeps whatever background the button already has.
        setLeftAction(R.drawable.tc_action_bar_back, TCActionBar.TC_NO_RES_ID, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back press is sent to the activity itself, or to the fragment's attached
                // activity via getActivity rather than getHostActivity.
                Activity hostActivity = (tcActivity == null ? tcFragment.getActivity() : tcActivity);
                hostActivity.onBackPressed();
            }
        });
    }

    //设置中间

    /**
     * 设置中间视图
     * @param view
     */
    public void setMidAction(View view) {
        if (this.tc_action_bar_middle_container != null) {
            // Clearing first keeps exactly one custom view in the middle, replacing any title or
            // earlier view.
            this.tc_action_bar_middle_container.removeAllViews();

            // The view fills the container and is centred, so the container's padding alone
            // decides the space it gets.
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            this.tc_action_bar_middle_container.addView(view, layoutParams);
            makeMidviewMid();
        }

    }

    /**
     * 用Fragment填充中间试图
     * @param fragment
     */
    protected void setMidAction(Fragment fragment) {
        if (this.tc_action_bar_middle_container != null) {
            this.tc_action_bar_middle_container.removeAllViews();
            // The fragment is kept in a field and put in the container with a replace transaction.
            // The fragment's own fragment manager is used when there is no activity host.
            this.tc_action_bar_middle_container_fragment = fragment;
            if(null == tcActivity){
                tcFragment.getFragmentManager().beginTransaction().replace(R.id.tc_action_bar_middle_container, this.tc_action_bar_middle_container_fragment).commit();
            }else{
                tcActivity.getFragmentManager().beginTransaction().replace(R.id.tc_action_bar_middle_container, this.tc_action_bar_middle_container_fragment).commit();
            }
            // Fragment transactions commit asynchronously, so the fragment's view may not be
            // attached yet. That is harmless here because the padding depends only on the side
            // widths.
            makeMidviewMid();
        }
    }

    //Util Method
    public int getTCActionbarHeight() {
        if (this.tc_action_bar != null) {
            // Runs TCUtil.measureView on the bar and returns its measured height. The result is 0
            // when the bar view was not found.
            TCUtil.measureView(this.tc_action_bar);
            return (this.tc_action_bar.getMeasuredHeight());
        }
        return 0;
    }

    //设置沉浸式,返回状态表示是否沉浸式成功，用于支持哪些不支持沉浸式的OS版本
    public boolean enableImmersiveMode(boolean translucentNavigation) {
        // Below KitKat nothing is changed and false is returned, so callers can fall back to a
        // non-translucent layout.
        if (TCUtil.isKitkatOrHigher()) {
            //透明状态栏
            TCActivity hostActivity = (tcActivity == null ? tcFragment.getHostActivity() : tcActivity);
            Window window = hostActivity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            //透明导航栏
            if(translucentNavigation) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
            //占位View跟着变
            if (this.tc_action_bar_statusbar_placeholder != null) {
                // The placeholder takes the status bar's height from
                // TCApplication.statusBarHeight, so with a translucent status bar the action bar
                // content starts below it instead of under it.
                this.tc_action_bar_statusbar_placeholder.getLayoutParams().height =TCApplication.statusBarHeight;
                this.tc_action_bar_statusbar_placeholder.setVisibility(View.VISIBLE);
            }
            return true;
        } else {
            return false;
        }
    }

    public void disableImmersiveMode() {
        // Clears both translucent flags, whether or not navigation was made translucent, and does
        // nothing below KitKat.
        if (TCUtil.isKitkatOrHigher()) {
            //透明状态栏
            TCActivity hostActivity = (tcActivity == null ? tcFragment.getHostActivity() : tcActivity);
            Window window = hostActivity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            //透明导航栏
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);

            if (this.tc_action_bar_statusbar_placeholder != null) {
                // Hiding with GONE frees the placeholder's space. Its height stays at the
                // status-bar value, ready for the next enable.
                this.tc_action_bar_statusbar_placeholder.setVisibility(View.GONE);
            }
        }
    }

}
