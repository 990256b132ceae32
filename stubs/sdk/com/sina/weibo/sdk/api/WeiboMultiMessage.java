// Stand-in for the Sina Weibo SDK (4.x): a share of text and picture.
package com.sina.weibo.sdk.api;

public class WeiboMultiMessage {
	public TextObject textObject;
	public ImageObject imageObject;
}
