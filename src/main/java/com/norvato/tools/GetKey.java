/*
 * Builds a query-string suffix "&posttime=<time>&sign=<digest>". The time is now, formatted as
 * yyyyMMddHHmmss, and the digest is TOMD5.md5 of that time followed by MD5HEAD.
 */
package com.norvato.tools;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GetKey {
	public static String getkey() {
		String MD5HEAD = "YOUR_SIGN_SALT";
		String KEY = "&sign=";
		String TIME = "&posttime=";
		String mode = "yyyyMMddHHmmss";
		SimpleDateFormat matter = new SimpleDateFormat(mode);
		Date nowDate = new Date();
		String date = matter.format(nowDate);
		String md5 = TOMD5.md5(date + MD5HEAD);
		return TIME + date + KEY + md5;
	}
}
