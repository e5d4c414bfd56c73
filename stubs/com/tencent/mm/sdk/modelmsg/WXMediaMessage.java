// 代替旧版微信SDK的 com.tencent.mm.sdk.modelmsg.WXMediaMessage：分享的消息。
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
	public WXWebpageObject mediaObject;
	public String title;
	public String description;
	public byte[] thumbData;

	/**
	 * Takes only a webpage object, unlike the SDK's any media object.
	 */
	public WXMediaMessage(WXWebpageObject mediaObject) {
		this.mediaObject = mediaObject;
	}
}
