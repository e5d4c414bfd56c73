/*
 * Covers LoginActivity's path from the guide, its field checks and server replies, and the
 * server's refusal of unsigned or wrongly signed requests. A successful login stores userid,
 * username and password in the "norvato" preferences and hands the stored "jiguang" id to the
 * server. It then opens MainActivity with "to" = 4, and the next start fills both fields in.
 * post() calls the login endpoint directly over HttpURLConnection with a chosen query.
 */
package com.norvato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import com.norvato.AppCase;
import com.norvato.R;
import com.norvato.tools.GetKey;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

import server.Shop;

public class LoginActivityTest extends AppCase {

	private String stored(String key) {
		return app().getSharedPreferences("norvato", 0).getString(key, "");
	}

	@Test
	public void loginFromGuideOpensOrdersTab() {
		Shop s = shop("13800000001");
		// A stored "1.0" makes the guide skip to login. "jiguang" is the id the login is expected
		// to pass on as the shop's regid.
		app().getSharedPreferences("norvato", 0).edit().putString("version", "1.0").putString("jiguang", "reg-1").commit();
		GuideActivity g = start(GuideActivity.class);
		Intent it = nextIntent(g);
		assertEquals(LoginActivity.class.getName(), it.getComponent().getClassName());
		LoginActivity a = start(LoginActivity.class, it);
		type(a, R.id.et_username, s.mobile);
		type(a, R.id.et_password, "123456");
		click(a, R.id.btn_login);
		// The login reply comes asynchronously, so the test waits for the screen to finish.
		waitFor("main", () -> a.isFinishing());
		it = nextIntent(a);
		assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(4, it.getIntExtra("to", 0));
		assertEquals(s.userid + " " + s.mobile + " 123456", stored("userid") + " " + stored("username") + " " + stored("password"));
		assertEquals("reg-1", s.regid);
		// the next start fills in what was stored
		LoginActivity again = start(LoginActivity.class);
		assertEquals(s.mobile + " 123456", text(again, R.id.et_username) + " " + text(again, R.id.et_password));
	}

	@Test
	public void fieldChecksAndReplies() {
		shop("13800000002");
		LoginActivity a = start(LoginActivity.class);
		click(a, R.id.btn_login);
		waitToast("请输入手机号码");
		// Ten digits fail the format check before the password is looked at.
		type(a, R.id.et_username, "1380000000");
		click(a, R.id.btn_login);
		waitToast("手机号码格式错误");
		type(a, R.id.et_username, "13800000002");
		click(a, R.id.btn_login);
		waitToast("请输入密码");
		// 12345678 is not the shop's 123456, so the server's wrong-password toast comes back.
		type(a, R.id.et_password, "12345678");
		click(a, R.id.btn_login);
		waitToast("登陆密码错误");
		type(a, R.id.et_username, "13800000003");
		click(a, R.id.btn_login);
		waitToast("手机号码还未注册过");
		// A blacklisted number with the right password gets a toast, no next screen and nothing
		// stored.
		server.blacklist.add("13800000002");
		type(a, R.id.et_username, "13800000002");
		type(a, R.id.et_password, "123456");
		click(a, R.id.btn_login);
		waitToast("您已加入黑名单");
		assertFalse(a.isFinishing());
		assertNull(next(a));
		assertEquals("", stored("userid"));
	}

	/**
	 * Returns the status code and the body joined by a space. The query is appended to the login
	 * URL after do=login, and the form goes in the request body.
	 */
	private String post(String query, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("https://www.app-server.example/?action=app&do=login" + query)
				.openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = c.getInputStream()) {
			return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void badSignIsRefused() throws Exception {
		Shop s = shop("13800000004");
		String form = "mobile=" + s.mobile + "&password=123456";
		// GetKey.getkey() supplies a valid posttime and sign, and the body is the shop's userid.
		assertEquals("200 " + s.userid, post(GetKey.getkey(), form));
		// A made-up sign, or the key with its sign cut off, still gets status 200 but the body
		// "null".
		assertEquals("200 null", post("&posttime=20240101120000&sign=0123456789abcdef0123456789abcdef", form));
		assertEquals("200 null", post(GetKey.getkey().replaceAll("&sign=.*", ""), form));
	}
}
