/*
 * Holds one Tencent SDK instance created from the app id and sends QQ and QZone share requests
 * through it. Each share method fills a Bundle with QQShare or QzoneShare keys and passes it, with
 * the caller's IUiListener, to the SDK. The host activity must forward its onActivityResult here
 * so the SDK can deliver outcomes to that listener.
 */
package com.tc.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.connect.share.QQShare;
import com.tencent.connect.share.QzoneShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import java.util.ArrayList;

public class TCQQ {
    private String QQ_APP_ID;
    private String QQ_APP_SECRET;

    private Tencent tencent;

    public TCQQ(Context context, String appId, String appSecret) {
        QQ_APP_ID = appId;
        QQ_APP_SECRET = appSecret;
        // The instance is created once per TCQQ and reused by every share call.
        tencent = Tencent.createInstance(appId, context);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Call this from the host activity's onActivityResult, or the share listener is not
        // notified.
        tencent.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 分享链接到QQ
     */
    public void share2Friend(Activity activity, String title, String summary, String targetUrl, String imgUrl, IUiListener listener) {
        Bundle params = new Bundle();
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        params.putString(QQShare.SHARE_TO_QQ_TITLE, title);
        // An empty or null summary or image URL is left out rather than put as an empty value;
        // title and target URL are always put, even when null.
        if (!TextUtils.isEmpty(summary)) params.putString(QQShare.SHARE_TO_QQ_SUMMARY, summary);
        params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, targetUrl);
        if (!TextUtils.isEmpty(imgUrl)) params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imgUrl);
        tencent.shareToQQ(activity, params, listener);
    }

    /**
     * 分享本地图片到QQ
     */
    public void shareImg2Friend(Activity activity, String imgLocalUrl, IUiListener listener) {
        Bundle params = new Bundle();
        // The image type sends only a local file path, with no title or link.
        params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
        params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, imgLocalUrl);
        tencent.shareToQQ(activity, params, listener);
    }

    /**
     * 分享链接到QZone
     */
    public void share2QZone(Activity activity, String title, String summary, String targetUrl, ArrayList<String> arrayList, IUiListener listener) {
        Bundle params = new Bundle();
        // Image-text type for QZone; the keys come from QzoneShare, though their names say
        // SHARE_TO_QQ.
        params.putInt(QzoneShare.SHARE_TO_QZONE_KEY_TYPE, QzoneShare.SHARE_TO_QZONE_TYPE_IMAGE_TEXT);
        params.putString(QzoneShare.SHARE_TO_QQ_TITLE, title);
        if (!TextUtils.isEmpty(summary)) params.putString(QzoneShare.SHARE_TO_QQ_SUMMARY, summary);
        params.putString(QzoneShare.SHARE_TO_QQ_TARGET_URL, targetUrl);
        // The image list is added only when it is non-null and non-empty.
        if (arrayList != null && !arrayList.isEmpty())
            params.putStringArrayList(QzoneShare.SHARE_TO_QQ_IMAGE_URL, arrayList);
        tencent.shareToQzone(activity, params, listener);
    }

}
