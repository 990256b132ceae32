package com.tc.pay;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 解析支付宝 PayTask.pay() 的结果 "resultStatus={9000};memo={...};result={...}"
 */
public class TCAlipayResult {
	private static final Pattern RESULT_STATUS = Pattern.compile("resultStatus=\\{([^}]*)\\}");
	private String resultStatus;

	public TCAlipayResult(String rawResult) {
		Matcher matcher = RESULT_STATUS.matcher(rawResult);
		if (matcher.find()) {
			resultStatus = matcher.group(1);
		}
	}

	/**
	 * 9000成功，6001用户取消，其余为失败
	 */
	public TCPayStatus getResult() {
		if ("9000".equals(resultStatus)) {
			return TCPayStatus.Success;
		} else if ("6001".equals(resultStatus)) {
			return TCPayStatus.Cancel;
		}
		return TCPayStatus.Failed;
	}
}
