// Stand-in for the Sina Weibo SDK (4.x): receives the result of a share.
package com.sina.weibo.sdk.share;

public interface WbShareCallback {
	void onWbShareSuccess();

	void onWbShareCancel();

	void onWbShareFail();
}
