// Stand-in for the old WeChat SDK: a shared web page.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public WXWebpageObject(String url) {
	}
}
