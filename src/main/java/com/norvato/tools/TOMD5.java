/*
 * Hashes the UTF-8 bytes of s with MD5 and writes each byte as two lowercase hex digits, so the
 * result has 32 characters.
 */
package com.norvato.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

//MD5加密，返回32位小写十六进制
public class TOMD5 {
	public static String md5(String s) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : md5) {
				// %02x keeps the leading zero, so byte 0x0a gives 0a, not a.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
	}
}
