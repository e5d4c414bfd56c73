// 代替支付宝SDK的 com.alipay.sdk.app.PayTask（收款方，不能连）：pay 记下收到的订单信息
// （getLastOrder，其中有 out_trade_no），默认答复未支付（6001 用户取消）；只有测试自己调用
// setPaid(true) 后才答复支付成功（9000），result 中带着订单信息，服务器据此找到订单号。
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static volatile boolean paid = false;
	private static volatile String lastOrder;

	public PayTask(Activity activity) {
	}

	public static void setPaid(boolean p) {
		paid = p;
	}

	public static String getLastOrder() {
		return lastOrder;
	}

	/**
	 * Returns a fixed result at once and shows no payment screen, unlike the Alipay SDK's pay.
	 */
	public String pay(String orderInfo) {
		lastOrder = orderInfo;
		if (paid) {
			return "resultStatus={9000};memo={};result={" + orderInfo + "&success=\"true\"}";
		}
		return "resultStatus={6001};memo={用户取消};result={}";
	}
}
