// Stand-in for the Sina Weibo SDK (4.x): why an authorisation failed.
package com.sina.weibo.sdk.auth;

public class WbConnectErrorMessage {
	private final String errorMessage;

	public WbConnectErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
