// Stand-in for the Alipay SDK: Alipay is not installed here, so a payment ends unpaid
// (resultStatus 4000, failed) in Alipay's result format.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		return "resultStatus={4000};memo={Alipay is not installed};result={}";
	}
}
