/*
 * Decodes a picture from a Uri in two passes. The first pass reads only the bounds, to choose a
 * power-of-two sample size that brings the long side to at most 800 pixels; the second decodes the
 * reduced bitmap.
 */
package com.norvato.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

//图片压缩：按比例取样，长边不超过 MAX_SIZE
public class ImageCompress {
	private static final int MAX_SIZE = 800;

	public static class CompressOptions {
		/** 图片地址：文件或内容提供者 */
		public Uri uri;
	}

	//读取 uri 的图片，失败返回 null
	public Bitmap compressFromUri(Context context, CompressOptions options) {
		ContentResolver cr = context.getContentResolver();
		try {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The bounds-only pass allocates no pixels, so large images are measured cheaply.
			opts.inJustDecodeBounds = true;
			InputStream in = cr.openInputStream(options.uri);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();
			int size = Math.max(opts.outWidth, opts.outHeight);
			opts.inSampleSize = 1;
			// Example: a 3000-pixel long side tries 1 (3000), then 2 (1500), then 4 (750) and
			// stops at 4; a side of 800 or less keeps 1.
			while (size / opts.inSampleSize > MAX_SIZE) {
				opts.inSampleSize *= 2;
			}
			opts.inJustDecodeBounds = false;
			in = cr.openInputStream(options.uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, opts);
			in.close();
			// This is also null when the data can't be decoded, since decodeStream returns null
			// then.
			return bitmap;
		} catch (IOException e) {
			Log.e("compress", "==>" + e.getMessage());
			return null;
		}
	}
}
