/*
 * Shows one operations notice as a web page and lets the user share it or open a correction report
 * for it. onCreate finds the notice in one of two ways: a push launch builds a placeholder record
 * whose action is a URL made from the intent's id, and any other launch looks the id up in the
 * CMOperationsNotice singleton. It loads the notice's action URL and finishes when no record is
 * found. The share button's click handler fills the fields shareText and img, which the share
 * dialog's callbacks, onActivityResult and doWeiboShare read later, so every share path relies on
 * that handler having run first. Sina Weibo results come back through onNewIntent to the lazily
 * created WbShareHandler, which calls the WbShareCallback methods at the end of the class.
 */
package com.tc.cm.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.share.WbShareCallback;
import com.sina.weibo.sdk.share.WbShareHandler;
import com.tc.TCActivity;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.TCWebViewFragment;
import com.tc.cm.CMActivity;
import com.tc.cm.CMApplication;
import com.tc.cm.CMData;
import com.tc.cm.CMOperationsNotice;
import com.tc.cm.R;
import com.tc.net.httpclient.TCHttpCache;

import java.io.IOException;
import java.io.FileOutputStream;

/**
 * Implements WbShareCallback so that the Sina share handler can report success, cancel or failure
 * back to this activity through the three methods at the end of the class.
 */
public class CMOperationsNoticeItemActivity extends CMActivity implements WbShareCallback {

    /**
     * Intent extra key for the notice id. Both this activity and the report activity read it with
     * a default of 0, and the report button passes it on unchanged.
     */
    public static final String KEY_CM_BROADCAST_ID="KEY_CM_BROADCAST_ID";

    /**
     * Intent extra key for an optional thumbnail URL. It is only used as the WeChat share image,
     * which is read from TCHttpCache rather than fetched here.
     */
    public static final String KEY_CM_BROADCAST_THUMB_URL="KEY_CM_BROADCAST_THUMB_URL";

    /**
     * The notice being shown. action is both the URL loaded into the web view and the link that is
     * shared. title can be null, and it is then filled from the page title on the first share
     * click.
     */
    private CMOperationsNotice.OperationsNoticeData broadcastData;

    /**
     * Path of the PNG screenshot written on each share click. It is set to null when writing
     * fails. If getViewShot returns null it is left unchanged, so it keeps the value from an
     * earlier click.
     */
    private String img;
    /**
     * Share message built on each share click. The SMS, mail, WeChat and both weibo paths read it
     * later rather than building their own.
     */
    private String shareText;
    private TCWebViewFragment broadcast_item_webview;
    /**
     * Request codes for the bind screen. They are also passed as the type argument to doWeiboShare
     * to choose between Sina and Tencent, so the two values must stay distinct.
     */
    private static final int CALL_BIND_SINA = 7;
    private static final int CALL_BIND_TENCENT = 17;

    /**
     * Page template for notices opened from a push. %1$d takes the notice id in decimal, so id 42
     * puts 42 into the path segment.
     */
    private static final String PUSH_NEWS_URL="https://service.metro" +
            ".example/static/uploads/metro/infobox/%1$d/index.html";
    /**
     * Created on the first Sina share and kept so that onNewIntent can route the Sina result back.
     * It stays null if no Sina share has happened in this instance.
     */
    private WbShareHandler wbShareHandler;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The push flag is read with a literal key string, not a constant of this class, so
        // senders must use exactly that key.
        boolean isComeFromPush = getIntent().getBooleanExtra(
                "KEY_IS_COME_FROM_PUSH", false);
        if (isComeFromPush) {
            // Logs the push-open event prefixed with the current city name. The prefix is an empty
            // string when no metro is loaded yet.
            TCTrackAgent.onGoogleAgentEvent(
                    (CMData.getInstance().getMetro() == null ? "" : CMData
                            .getInstance()
                            .getMetro().cityName) + "广播+推送", "推送打开");
        }
        setContentView(R.layout.activity_operations_notice_item);
        getTCActionBar().enableImmersiveMode(false);
        // The web view fragment is declared in the layout, so it can only be found after
        // setContentView.
        broadcast_item_webview =
                (TCWebViewFragment) getFragmentManager().findFragmentById(R.id
                        .broadcast_item_webview);

        // The client's only override delegates to super, so URL handling is the same as the base
        // TCWebViewClient.
        broadcast_item_webview.setTCWebViewClient(
                new TCWebViewFragment.TCWebViewClient
                        (broadcast_item_webview)
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);

            }
        });


        // Falls back to 0 when the id extra is missing. That 0 is then used both for the URL
        // format and for the lookup.
        int id = getIntent().getIntExtra(KEY_CM_BROADCAST_ID, 0);
        if (isComeFromPush) {
            // A push launch skips the local lookup and builds a record with only the id and the
            // formatted action URL set, leaving title null. The share handler later fills that
            // title from the loaded page.
            broadcastData = new CMOperationsNotice.OperationsNoticeData(
                    id,0,null, null, 0, 0
                    , null,0, 0, 0,String.format(PUSH_NEWS_URL,id),null);
            TCTrackAgent.onFlurryEvent("OpenPushMessage");
        } else {
            broadcastData = CMOperationsNotice.getInstance()
                    .getOperationsNoticeDataById(id);
        }

        // finish() does not end onCreate, so when no record is found the listeners and the screen
        // tracking below are still set up.
        if (broadcastData != null) {
            broadcast_item_webview.loadUrl(broadcastData.action);
        } else {
            finish();
        }
        findViewById(R.id.broadcast_item_share).setOnClickListener(new
                                                                           View.OnClickListener() {
                                                                               @Override
                                                                               public void onClick(View v) {
                                                                                   // A missing title is written back into broadcastData
                                                                                   // from the web view's page title. Later callbacks
                                                                                   // such as WeChat and mail then see the same title.
                                                                                   if (broadcastData.title == null) {
                                                                                       broadcastData.title = broadcast_item_webview
                                                                                               .getTitle();
                                                                                   }
                                                                                   shareText = broadcastData.title;
                                                                                   // The share format resource receives three
                                                                                   // arguments: the title, an empty string and the
                                                                                   // action URL. The first assignment only supplies the
                                                                                   // title to this call.
                                                                                   shareText =
                                                                                           getString(R
                                                                                                           .string
                                                                                                           .cm_broadcast_share_format,
                                                                                                   shareText, "", broadcastData.action);


                                                                                   // Takes a bitmap snapshot of the web view. The
                                                                                   // screenshot is saved to disk because the mail and
                                                                                   // Sina paths use a file path, not the bitmap.
                                                                                   Bitmap bitmap = broadcast_item_webview
                                                                                           .getViewShot(true);
                                                                                   if (bitmap != null) {
                                                                                       try {
                                                                                           // Asks the application for a cache picture path each
                                                                                           // time, and the PNG is written there.
                                                                                           img = cmApplication.getAppCachePicByTime();
                                                                                           FileOutputStream out = new FileOutputStream(img);
                                                                                           // PNG is lossless, so the quality value 100 has no
                                                                                           // effect on the output.
                                                                                           bitmap.compress(Bitmap.CompressFormat
                                                                                                           .PNG, 100,
                                                                                                   out);
                                                                                           out.close();
                                                                                           // The in-memory bitmap is recycled once written.
                                                                                           // Later image use decodes the file at img again.
                                                                                           bitmap.recycle();
                                                                                       } catch
                                                                                               (IOException e) {
                                                                                           // When writing fails, img is cleared so that the
                                                                                           // Sina branch skips the image and mail is passed
                                                                                           // null.
                                                                                           e.printStackTrace();
                                                                                           img = null;
                                                                                       }
                                                                                   }
                                                                                   // show() does not block, so the Flurry event below
                                                                                   // is logged as soon as the dialog opens, before the
                                                                                   // user picks any option.
                                                                                   getTCShareDialog
                                                                                        (false,
                                                                                           false,
                                                                                           false, new
                                                                                           TCActivity.TCShareListener
                                                                                           () {
                                                                                               @Override
                                                                                               public void onWeixinTimeline() {
                                                                                                   // When timeline sharing is not supported nothing is
                                                                                                   // shared, but the tracking event below is still
                                                                                                   // logged.
                                                                                                   if (cmApplication
                                                                                                           .getTCWeiXin
                                                                                                                   ().isTimeLineSupport
                                                                                                           (cmApplication,
                                                                                                            true)) {
                                                                                                       // The thumbnail comes only from the intent extra and
                                                                                                       // the HTTP cache. If the URL is empty or decoding
                                                                                                       // gives null, the else branch uses the app icon
                                                                                                       // instead.
                                                                                                       String url=getIntent().getStringExtra(KEY_CM_BROADCAST_THUMB_URL);
                                                                                                       Bitmap bitmap=null;
                                                                                                       if(!TextUtils.isEmpty(url)){
                                                                                                           bitmap= BitmapFactory.decodeStream(TCHttpCache.sharedCache().get(url));
                                                                                                       }
                                                                                                       if(bitmap!=null){
                                                                                                           // The final argument is false here and true in
                                                                                                           // onWeixin. Apart from the support check, that flag
                                                                                                           // is the only difference between the two WeChat
                                                                                                           // share calls.
                                                                                                           cmApplication.getTCWeiXin().shareWebpage2WeiXin
                                                                                                                   (
                                                                                                                           broadcastData.title,

                                                                                                                           shareText,
                                                                                                                           TCUtil
                                                                                                                                   .bitmap2Bytes
                                                                                                                                           (bitmap),
                                                                                                                           TCUtil
                                                                                                                                   .getHttpUrl
                                                                                                                                           (broadcastData.action),
                                                                                                                           false
                                                                                                           );
                                                                                                       }else {
                                                                                                           // Fallback share image: the bundled cm_icon
                                                                                                           // drawable, converted to bytes in the same way as
                                                                                                           // the thumbnail.
                                                                                                           cmApplication
                                                                                                                   .getTCWeiXin().shareWebpage2WeiXin(
                                                                                                                   broadcastData.title,

                                                                                                                   shareText,
                                                                                                                   TCUtil
                                                                                                                           .bitmap2Bytes
                                                                                                                                   (BitmapFactory
                                                                                                                                            .decodeResource(getResources(),
                                                                                                                                                   R.drawable.cm_icon)),
                                                                                                                   TCUtil
                                                                                                                           .getHttpUrl
                                                                                                                                   (broadcastData.action),
                                                                                                                   false
                                                                                                           );
                                                                                                       }

                                                                                                   }
                                                                                                   // Logged whether or not the share call was made.
                                                                                                   TCTrackAgent
                                                                                                           .onGoogleAgentEvent("全局", "分享", "朋友圈");
                                                                                               }

                                                                                               @Override
                                                                                               public void onWeixin() {
                                                                                                   // Plain WeChat sharing uses an install-or-support
                                                                                                   // check instead of the timeline support check.
                                                                                                   if (cmApplication
                                                                                                           .getTCWeiXin
                                                                                                                   ().isWeiXinInstalledOrSupport
                                                                                                           (cmApplication,
                                                                                                            true)) {
                                                                                                       // Same thumbnail lookup as the timeline path: intent
                                                                                                       // extra, then HTTP cache, then the app icon as
                                                                                                       // fallback.
                                                                                                       String url=getIntent().getStringExtra(KEY_CM_BROADCAST_THUMB_URL);
                                                                                                       Bitmap bitmap=null;
                                                                                                       if(!TextUtils.isEmpty(url)){
                                                                                                           bitmap= BitmapFactory.decodeStream(TCHttpCache.sharedCache().get(url));
                                                                                                       }
                                                                                                       if(bitmap!=null){
                                                                                                           // Passes true as the final flag, in contrast to the
                                                                                                           // timeline path.
                                                                                                           cmApplication.getTCWeiXin().shareWebpage2WeiXin
                                                                                                                   (
                                                                                                                           broadcastData.title,
                                                                                                                           shareText,
                                                                                                                           TCUtil
                                                                                                                                   .bitmap2Bytes
                                                                                                                                           (bitmap),
                                                                                                                           TCUtil
                                                                                                                                   .getHttpUrl
                                                                                                                                           (broadcastData.action),
                                                                                                                           true
                                                                                                           );
                                                                                                       }else {
                                                                                                           cmApplication
                                                                                                                   .getTCWeiXin().shareWebpage2WeiXin(
                                                                                                                   broadcastData.title,
                                                                                                                   shareText,
                                                                                                                   TCUtil
                                                                                                                           .bitmap2Bytes
                                                                                                                                   (BitmapFactory
                                                                                                                                            .decodeResource(getResources(),
                                                                                                                                                   R.drawable.cm_icon)),
                                                                                                                   TCUtil
                                                                                                                           .getHttpUrl
                                                                                                                                   (broadcastData.action),
                                                                                                                   true
                                                                                                           );
                                                                                                       }
                                                                                                   }
                                                                                                   TCTrackAgent
                                                                                                           .onGoogleAgentEvent("全局", "分享", "微信");
                                                                                               }

                                                                                               @Override
                                                                                               public void onSinaWeibo() {
                                                                                                   // An authorised account shares at once. Otherwise
                                                                                                   // CMBindActivity is opened with BIND_TYPE SINA and
                                                                                                   // request code CALL_BIND_SINA, and onActivityResult
                                                                                                   // finishes the share after a successful bind.
                                                                                                   if (cmApplication
                                                                                                           .getTCSinaWeibo().isAuthorised()) {
                                                                                                       doWeiboShare(CALL_BIND_SINA);
                                                                                                   } else {
                                                                                                       startActivityForResult(new Intent
                                                                                                                       (cmApplication,
                                                                                                                        CMBindActivity
                                                                                                                                .class)
                                                                                                                       .putExtra
                                                                                                                               ("BIND_TYPE",
                                                                                                                                "SINA"),
                                                                                                               CALL_BIND_SINA);
                                                                                                       // Applies the down-up open animation to the bind
                                                                                                       // screen.
                                                                                                       overridePendingTransition
                                                                                                         (R.anim
                                                                                                                        .tc_activity_downup_open_enter,
                                                                                                                R.anim
                                                                                                                        .tc_activity_downup_open_exit);
                                                                                                   }
                                                                                                   // Logged immediately, even when the bind screen was
                                                                                                   // opened and the share has not happened yet.
                                                                                                   TCTrackAgent
                                                                                                           .onGoogleAgentEvent("全局", "分享", "新浪微博");
                                                                                               }

                                                                                               @Override
                                                                                               public void onTencentWeibo() {
                                                                                                   // Same flow as Sina but with BIND_TYPE TENCENT and
                                                                                                   // CALL_BIND_TENCENT, so onActivityResult resumes
                                                                                                   // through the Tencent branch.
                                                                                                   if (cmApplication
                                                                                                           .getTCTencentWeibo().isAuthorised()) {
                                                                                                       doWeiboShare(CALL_BIND_TENCENT);
                                                                                                   } else {
                                                                                                       startActivityForResult(new Intent
                                                                                                                       (cmApplication,
                                                                                                                        CMBindActivity
                                                                                                                                .class)
                                                                                                                       .putExtra
                                                                                                                               ("BIND_TYPE",
                                                                                                                                "TENCENT"),
                                                                                                               CALL_BIND_TENCENT);
                                                                                                       overridePendingTransition
                                                                                                         (R.anim
                                                                                                                        .tc_activity_downup_open_enter,
                                                                                                                R.anim
                                                                                                                        .tc_activity_downup_open_exit);
                                                                                                   }
                                                                                                   TCTrackAgent
                                                                                                           .onGoogleAgentEvent("全局", "分享", "腾讯微博");
                                                                                               }

                                                                                               @Override
                                                                                               public void onSMS() {
                                                                                                   // SMS sends only the formatted text, with no image.
                                                                                                   sendSMS(shareText, null);
                                                                                                   TCTrackAgent
                                                                                                           .onGoogleAgentEvent("全局", "分享", "短信");

                                                                                               }

                                                                                               @Override
                                                                                               public void onQQ() {

                                                                                               }

                                                                                               @Override
                                                                                               public void onMail() {
                                                                                                   // Mail sends the title, the share text and the
                                                                                                   // screenshot path. The path can be null or left from
                                                                                                   // an earlier click.
                                                                                                   sendEmail(broadcastData.title,
                                                                                                             shareText, img,
                                                                                                             true, null);
                                                                                                   TCTrackAgent
                                                                                                           .onGoogleAgentEvent("全局", "分享", "邮件");
                                                                                               }
                                                                                           }).show();
                                                                                   TCTrackAgent
                                                                                           .onFlurryEvent
                                                                                                   ("BroadcastShare");
                                                                               }
                                                                           });
        // The report screen receives only the id. It looks the notice up again in
        // CMOperationsNotice and finishes at once if the id is not found there.
        findViewById(R.id.broadcast_item_report).setOnClickListener(new
                                                                            View
                                                                                    .OnClickListener
                                                                            () {
                                                                                @Override
                                                                                public void onClick(View v) {
                                                                                    startActivity(new Intent
                                                                                                          (getApplicationContext(),
                                                                                                           CMOperationsNoticeItemReportActivity
                                                                                                                   .class)
                                                                                                          .putExtra
                                                                                                                  (CMOperationsNoticeItemActivity.KEY_CM_BROADCAST_ID,
                                                                                                                   broadcastData.id));
                                                                                }
                                                                            });
        // Records the notice-detail screen view once per onCreate.
        TCTrackAgent.onGoogleAgentScreen("广播详情屏幕");

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only bind results with RESULT_OK continue the share. A cancelled or failed bind leaves
        // nothing else to do.
        if ((requestCode == CALL_BIND_SINA || requestCode == CALL_BIND_TENCENT) &&
                resultCode == RESULT_OK) {
            if (requestCode == CALL_BIND_SINA) {
                // The Sina token is reloaded before sharing so that doWeiboShare uses the newly
                // bound account. The Tencent path does not reload here.
                cmApplication.getTCSinaWeibo().reloadToken(this);
            }
            doWeiboShare(requestCode);

        }
    }

    /**
     * The Sina SDK delivers its share result as a new intent to this activity, and doResultIntent
     * dispatches it to the onWbShare methods.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // If no Sina share was started in this instance, the handler is null and the intent is
        // ignored.
        if(wbShareHandler!=null){
            wbShareHandler.doResultIntent(intent,this);
        }


    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through the web view's history. It only falls through to the default
        // behaviour, closing the activity, when the view has no page to go back to.
        if (keyCode == KeyEvent.KEYCODE_BACK && broadcast_item_webview.canGoBack()) {
            broadcast_item_webview.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 微博分享方法
    private void doWeiboShare(int type) {
        // The sending notification is shown before either branch. Success or failure then comes
        // from the Sina callbacks or from the Tencent listener, and a type that is neither code
        // only shows this notification.
        cmApplication.showSendingNotification();
        if (type == CALL_BIND_SINA) {
            // The handler is created and registered once. It is then reused for later shares and
            // by onNewIntent.
            if(wbShareHandler==null){
               wbShareHandler=new WbShareHandler(this);
                wbShareHandler.registerApp();
            }
            WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
            TextObject textObject = new TextObject();
            // The weibo text is the share text plus an extra suffix string, and its title is the
            // application name.
            textObject.text = shareText+getString(R.string.cm_share_extra);
            textObject.title=CMApplication.appName;
            weiboMessage.textObject = textObject;
            // An image is attached only when a screenshot path exists. It is decoded again from
            // the saved PNG file.
            if(!TextUtils.isEmpty(img)){
                ImageObject imageObject=new ImageObject();
                imageObject.setImageObject(BitmapFactory.decodeFile(img));
                weiboMessage.imageObject=imageObject;
            }
            wbShareHandler.shareMessage(weiboMessage,false);
        } else if (type == CALL_BIND_TENCENT) {
            // The Tencent share gets the same text and suffix as Sina, with img passed as is, so
            // it may be null.
            cmApplication.getTCTencentWeibo().sendWeibo(
                    shareText + getString(R.string.cm_share_extra), false, 0.0, 0.0, img,
                    new TCStatusListener() {
                        @Override
                        public void onTCStatus(boolean state, Object object) {
                            // Maps the Tencent result flag to the application's success or failure
                            // notification.
                            if (state) {
                                cmApplication.showSendSuccessNotification();
                            } else {
                                cmApplication.showSendFailedNotification(false);
                            }
                        }
                    });
        }

    }

    @Override
    protected void onInitActionBar() {
        // The action bar only has a back button, and the page title is not shown there.
        getTCActionBar().setLeftJustBack();
    }

    /**
     * Called through wbShareHandler.doResultIntent after a successful Sina share.
     */
    @Override
    public void onWbShareSuccess() {
        cmApplication.showSendSuccessNotification();
    }

    /**
     * Cancelling a Sina share posts neither a success nor a failure notification.
     */
    @Override
    public void onWbShareCancel() {

    }

    /**
     * A failed Sina share shows the same failure notification as a failed Tencent share.
     */
    @Override
    public void onWbShareFail() {
        cmApplication.showSendFailedNotification(false);
    }
}
