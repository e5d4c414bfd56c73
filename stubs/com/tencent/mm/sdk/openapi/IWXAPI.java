// 代替旧版微信SDK的 com.tencent.mm.sdk.openapi.IWXAPI：应用调用的三个方法，实现见 WXAPIFactory。
// sendReq 收 PayReq 或 SendMessageToWX.Req。
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
	boolean registerApp(String appId);

	int getWXAppSupportAPI();

	boolean sendReq(Object req);
}
