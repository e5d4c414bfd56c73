// 代替旧版微信SDK的 com.tencent.mm.sdk.modelmsg.WXWebpageObject：分享的网页。
package com.tencent.mm.sdk.modelmsg;

/**
 * Unlike the SDK's class, no IMediaObject and no checkArgs.
 */
public class WXWebpageObject {
	public String webpageUrl;
}
