/*
 * Checks that GetKey.getkey returns "&posttime=" with 14 digits and "&sign=" with the lowercase
 * hex MD5 of that posttime followed by a fixed salt.
 */
package com.norvato.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class GetKeyTest {

	@Test
	public void signIsMd5OfPosttimeAndSalt() throws Exception {
		String key = GetKey.getkey();
		Matcher m = Pattern.compile("^&posttime=(\\d{14})&sign=([0-9a-f]{32})$").matcher(key);
		assertTrue(key, m.matches());
		byte[] d = MessageDigest.getInstance("MD5").digest((m.group(1) + "YOUR_SIGN_SALT").getBytes(StandardCharsets.UTF_8));
		// %032x keeps the leading zeros that BigInteger's hex would drop.
		assertEquals(String.format("%032x", new BigInteger(1, d)), m.group(2));
	}
}
