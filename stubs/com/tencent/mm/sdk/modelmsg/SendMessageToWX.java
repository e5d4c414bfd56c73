// 代替旧版微信SDK的 com.tencent.mm.sdk.modelmsg.SendMessageToWX：分享请求，发到会话或朋友圈。
package com.tencent.mm.sdk.modelmsg;

public class SendMessageToWX {
	/**
	 * Unlike the WeChat SDK's Req, this one extends no BaseReq and has no checkArgs.
	 */
	public static class Req {
		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;
		public String transaction;
		public WXMediaMessage message;
		public int scene;
	}
}
