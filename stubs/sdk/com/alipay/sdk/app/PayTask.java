// Stand-in for the Alipay SDK: Alipay is not installed here, so a payment ends unpaid
// (resultStatus 6001, cancelled) in Alipay's result format.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		return "resultStatus={6001};memo={Alipay is not installed};result={}";
	}
}
