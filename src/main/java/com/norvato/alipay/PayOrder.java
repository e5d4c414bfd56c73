/*
 * Builds the Alipay order string from the merchant constants held by RechargeActivity and signs
 * text with their RSA private key. getSignType gives the sign_type pair that matches that
 * signature scheme.
 */
package com.norvato.alipay;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.norvato.activities.RechargeActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

//支付宝订单：按支付宝参数规范拼订单信息，用 RechargeActivity 中的商户私钥签名
public class PayOrder {
	public static String getOrderInfo(String subject, String body, String price, String orderNo) {
		// Every value is wrapped in double quotes and pairs are joined by &; sign must be given
		// exactly this string for the signature to match it.
		return "partner=\"" + RechargeActivity.PARTNER + "\""
				+ "&seller_id=\"" + RechargeActivity.SELLER + "\""
				+ "&out_trade_no=\"" + orderNo + "\""
				+ "&subject=\"" + subject + "\""
				+ "&body=\"" + body + "\""
				+ "&total_fee=\"" + price + "\""
				+ "&service=\"mobile.securitypay.pay\""
				+ "&payment_type=\"1\""
				+ "&_input_charset=\"utf-8\""
				+ "&it_b_pay=\"30m\"";
	}

	//RSA签名（SHA1WithRSA，私钥为pkcs8格式）；没有私钥时返回空串
	public static String sign(String content) {
		if (TextUtils.isEmpty(RechargeActivity.RSA_PRIVATE)) {
			return "";
		}
		try {
			Signature signature = Signature.getInstance("SHA1WithRSA");
			// The key is Base64 text of a PKCS#8 private key; decoding, key or signing errors fall
			// to the catch and give an empty signature.
			signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
					Base64.decode(RechargeActivity.RSA_PRIVATE, Base64.DEFAULT))));
			signature.update(content.getBytes(StandardCharsets.UTF_8));
			// NO_WRAP keeps the Base64 signature on one line so it fits in a single parameter.
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			Log.e("sign", "==>" + e.getMessage());
			return "";
		}
	}

	public static String getSignType() {
		return "sign_type=\"RSA\"";
	}
}
