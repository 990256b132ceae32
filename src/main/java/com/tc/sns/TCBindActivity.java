/*
 * Abstract activity that links an account with one of three providers, chosen by the BIND_TYPE
 * intent extra. "SINA" runs the Weibo SDK's SSO authorization. "TENCENT" loads an authorization
 * page in the inherited web view fragment and catches its redirect URL. "WEIXIN" swaps in a native
 * login layout that launches the WeiXin authorization. Results of the SINA and TENCENT flows go
 * through one shared TCStatusListener built in onCreate, so onCreate must run before
 * onTCWebViewFragmentInit. Subclasses supply the logo and the success handling, while
 * doNormalSuccess and doNormalFailed close the activity with a result code and a toast naming the
 * provider.
 */
package com.tc.sns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Toast;

import com.sina.weibo.sdk.auth.AccessTokenKeeper;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.tc.R;
import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.TCWebViewActivity;
import com.tc.TCWebViewFragment;

public abstract class TCBindActivity extends TCWebViewActivity {

    /*Intent 的 BIND_TYPE 参数，目前暂时支持新浪、腾讯、微信*/
    public static final String BIND_TYPE = "BIND_TYPE";

    /**
     * Shared by the Sina callbacks and the Tencent redirect step; true routes to onBindSuccess,
     * false to doNormalFailed.
     */
    private TCStatusListener tcStatusListener;

    /**
     * Set only when BIND_TYPE is "SINA" and null otherwise, which is why onActivityResult checks
     * it before forwarding.
     */
    private SsoHandler ssoHandler;

    /**
     * Provider name inserted into the bind toasts; it stays null for "WEIXIN" or any unrecognised
     * type.
     */
    private String weiboName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All web view cookies are cleared before any authorization page loads, so the Tencent
        // page starts without an earlier login; the sync manager is created before CookieManager
        // is used.
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().removeAllCookie();
        // Writing "SINA".equals(extra) lets a missing extra (null) simply match no branch.
        if ("SINA".equals(getIntent().getStringExtra(BIND_TYPE))) {
            // 初始化微博SDK
            weiboName = getString(R.string.tc_sina_weibo);
            // The handler is bound to this activity; its SSO result comes back through
            // onActivityResult.
            ssoHandler = new SsoHandler(this);
        } else if ("TENCENT".equals(getIntent().getStringExtra(BIND_TYPE))) {
            weiboName = getString(R.string.tc_tencent_weibo);
        }
        // 授权结果的状态监听
        tcStatusListener = new TCStatusListener() {
            @Override
            public void onTCStatus(boolean good, Object data) {
                // Only the flag is read; data is ignored by both branches.
                if (good) {
                    onBindSuccess();
                } else {
                    doNormalFailed();
                }
            }
        };
    }

    /**
     * Image shown on the WEIXIN login screen.
     */
    protected abstract int getAppLogoResId();

    /**
     * Returns true on every path. Without network, a dialog is shown whose OK button finishes the
     * activity, and no provider flow starts.
     */
    @Override
    protected boolean onTCWebViewFragmentInit() {
        if (TCUtil.isNetAvailable(getApplicationContext())) {
            tc_simple_webview_fragment.setTCWebViewClient(new TCWebViewFragment.TCWebViewClient(tc_simple_webview_fragment) {
                @Override
                public void onPageStarted(WebView webView, String s, Bitmap bitmap) {
                    super.onPageStarted(webView, s, bitmap);
                    // The client is installed for every bind type, but only TENCENT acts on page
                    // starts; the other types just get the base behaviour.
                    if (!"SINA".equals(getIntent().getStringExtra(BIND_TYPE))) {
                        if ("TENCENT".equals(getIntent().getStringExtra(BIND_TYPE))) {
                            // When a starting URL is the redirect, it is passed to
                            // setAuthorizeCode with the shared listener to obtain the code, and
                            // loading stops so the redirect page is not shown. The progress dialog
                            // stays up until doNormalFailed dismisses it, or doNormalSuccess if
                            // onBindSuccess calls it.
                            if (tcApplication.getTCTencentWeibo().isRedirectUrl(s)) {
                                // 获取code
                                setProgressDialog(true);
                                tcApplication.getTCTencentWeibo().setAuthorizeCode(TCBindActivity.this, s, tcStatusListener);
                                tc_simple_webview_fragment.stopLoading();
                            }
                        }
                    }
                }
            });
            // 目前暂时支持新浪、腾讯、微信
            if ("SINA".equals(getIntent().getStringExtra(BIND_TYPE))) {
                // The SDK reports through one of these three methods after authorizeCallBack runs
                // in onActivityResult. Each method posts to the UI thread before showing toasts or
                // finishing.
                ssoHandler.authorize(new WbAuthListener() {
                    @Override
                    public void onSuccess(final Oauth2AccessToken token) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 保存
                                AccessTokenKeeper.writeAccessToken(TCBindActivity.this, token);
                                tcStatusListener.onTCStatus(true, null);
                            }
                        });
                    }

                    @Override
                    public void cancel() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A cancelled authorization takes the same path as a failure:
                                // failed toast and RESULT_CANCELED.
                                tcStatusListener.onTCStatus(false, null);
                            }
                        });
                    }

                    @Override
                    public void onFailure(final WbConnectErrorMessage errorMessage) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The SDK's error text is shown on top of the generic failed
                                // toast.
                                Toast.makeText(TCBindActivity.this, errorMessage.getErrorMessage(), Toast.LENGTH_LONG).show();
                                tcStatusListener.onTCStatus(false, null);
                            }
                        });
                    }
                });
            } else if ("TENCENT".equals(getIntent().getStringExtra(BIND_TYPE))) {
                // Tencent's result arrives only through the onPageStarted redirect check above.
                tc_simple_webview_fragment.loadUrl(tcApplication.getTCTencentWeibo().getQuickAccessTokenUrl());
            } else if ("WEIXIN".equals(getIntent().getStringExtra(BIND_TYPE))) {
                // WEIXIN replaces the web view layout with a native login screen.
                initWXloginView();
            }
        } else {
            new AlertDialog.Builder(this).setMessage("当前网络不可用，请稍后再尝试绑定").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            }).show();
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the SINA flow has a handler; request results for other types are left to the base
        // class.
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Called on the UI thread after a successful Sina or Tencent bind; doNormalSuccess offers the
     * standard close.
     */
    protected abstract void onBindSuccess();

    private void initWXloginView() {
        setContentView(R.layout.tc_weixin_login_layout);
        // Immersive mode is turned off for the replacement layout.
        getTCActionBar().enableImmersiveMode(false);
        findViewById(R.id.tc_weixin_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        ((ImageView) findViewById(R.id.tc_weixin_app_logo)).setImageResource(getAppLogoResId());
        View loginBtn = findViewById(R.id.tc_weixin_login_btn);
        loginBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The button is dimmed to half opacity on press and restored on release. Returning
                // false leaves the event unconsumed, so the click listener still fires.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView) view).setAlpha(0.5f);
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    ((ImageView) view).setAlpha(1f);
                }
                return false;
            }
        });
        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Authorization starts only if this check passes. Its result is not handled in
                // this class; onWeixinBindClicked runs right after the request is issued.
                if (tcApplication.getTCWeiXin().isWeiXinInstalledOrSupport(tcApplication, true)) {
                    tcApplication.getTCWeiXin().callWeiXinAuth(tcApplication);
                    onWeixinBindClicked();
                }
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // The down-up close animation applies to every exit, including the back key, the close
        // button and the no-network dialog.
        overridePendingTransition(R.anim.tc_activity_downup_close_enter, R.anim.tc_activity_downup_close_exit);
    }

    /**
     * Empty hook that subclasses may override to react once WeiXin authorization has been
     * requested.
     */
    protected void onWeixinBindClicked() {
    }

    @Override
    public void onBackPressed() {
        // Back counts as a cancel, so the caller gets RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Shows or dismisses the progress dialog supplied by the base class.
     */
    protected void setProgressDialog(boolean show) {
        if (show) getProgressDialog().show();
        else getProgressDialog().dismiss();
    }

    private void showToast(boolean good) {
        if (good) {
            // weiboName is formatted into the string; for WEIXIN it is null.
            Toast.makeText(getApplicationContext(), getString(R.string.tc_bind_success, weiboName), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.tc_bind_failed, weiboName), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The result is set before finish() so the caller receives RESULT_OK.
     */
    protected void doNormalSuccess() {
        setProgressDialog(false);
        setResult(Activity.RESULT_OK);
        showToast(true);
        finish();
    }

    /**
     * Same order as doNormalSuccess, but with RESULT_CANCELED and the failed toast.
     */
    protected void doNormalFailed() {
        setProgressDialog(false);
        setResult(Activity.RESULT_CANCELED);
        showToast(false);
        finish();
    }

}
