/*
 * Reads a whole stream into memory in 8 KB chunks and returns it as UTF-8 text. It closes the
 * stream when the read succeeds; a read error gives an empty string.
 */
package com.norvato.tools;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

//读取地区数据文件的全部文字（UTF-8）
public class RegionString {
	public static String getString(InputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		try {
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			Log.e("region", "==>" + e.getMessage());
			return "";
		}
	}
}
