// 代替 com.yeyclude.tools.CheckValue（库不可得）：大陆手机号检查，11位，1[3-9]开头。
package com.yeyclude.tools;

public class CheckValue {
	public static boolean isMobileNO(String mobile) {
		return mobile != null && mobile.matches("1[3-9]\\d{9}");
	}
}
