/*
 * Pulls the resultStatus and result values out of Alipay's raw reply by finding each key={ marker
 * and cutting up to the next }; or the last }.
 */
package com.norvato.alipay;

//支付宝返回结果，形如 resultStatus={9000};memo={...};result={...}
public class PayResult {
	private String resultStatus;
	private String result;

	public PayResult(String rawResult) {
		resultStatus = getValue(rawResult, "resultStatus");
		result = getValue(rawResult, "result");
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResult() {
		return result;
	}

	//取 key={...} 中的内容，没有时为空串
	private static String getValue(String raw, String key) {
		String prefix = key + "={";
		int start = raw == null ? -1 : raw.indexOf(prefix);
		if (start < 0) {
			return "";
		}
		start += prefix.length();
		// Example: for key resultStatus in resultStatus={9000};memo={x}, start lands just after
		// the {, and end stops at }; giving 9000. A last field has no }; after it, so lastIndexOf
		// closes it.
		int end = raw.indexOf("};", start);
		if (end < 0) {
			end = raw.lastIndexOf("}");
		}
		return end < start ? "" : raw.substring(start, end);
	}
}
