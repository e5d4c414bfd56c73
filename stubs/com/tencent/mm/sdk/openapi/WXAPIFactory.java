// 代替旧版微信SDK的 com.tencent.mm.sdk.openapi.WXAPIFactory（宿主微信，本机没有）：默认报告未安装，
// 支持的API版本为0；只有测试自己调用 setInstalled(true) 后才报告已安装（支持支付与朋友圈）。
// sendReq 记下最后一次请求（getLastReq），已安装时返回 true。
package com.tencent.mm.sdk.openapi;

import android.content.Context;

public class WXAPIFactory {
	private static volatile boolean installed = false;
	private static volatile Object lastReq;

	public static void setInstalled(boolean i) {
		installed = i;
	}

	public static Object getLastReq() {
		return lastReq;
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				return installed;
			}

			@Override
			public int getWXAppSupportAPI() {
				return installed ? 0x22000001 : 0;
			}

			@Override
			public boolean sendReq(Object req) {
				// Only records the request and opens nothing, unlike the SDK, which hands it to
				// WeChat.
				lastReq = req;
				return installed;
			}
		};
	}
}
