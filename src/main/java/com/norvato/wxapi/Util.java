/*
 * Converts a Bitmap to PNG bytes for sharing and can free the bitmap afterwards; PNG is lossless,
 * so the quality value 100 has no effect.
 */
package com.norvato.wxapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

//微信分享工具
public class Util {
	//图片转为PNG字节，needRecycle 为真时回收图片
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, output);
		if (needRecycle) {
			// Recycled only after compress has read the pixels; the bitmap can't be drawn after
			// this.
			bmp.recycle();
		}
		return output.toByteArray();
	}
}
