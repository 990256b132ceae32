// Stand-in for the QQ SDK: why a share failed.
package com.tencent.tauth;

public class UiError {
	public String errorMessage;

	UiError(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
