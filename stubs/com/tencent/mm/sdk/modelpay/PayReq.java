// 代替旧版微信SDK的 com.tencent.mm.sdk.modelpay.PayReq：支付请求的字段。
package com.tencent.mm.sdk.modelpay;

/**
 * Unlike the SDK's PayReq, this extends no BaseReq and has no checkArgs.
 */
public class PayReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;
}
