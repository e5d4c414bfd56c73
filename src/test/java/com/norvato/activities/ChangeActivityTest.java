/*
 * Exercises ChangeActivity's two entry points: from the login screen (from = "login") and from the
 * settings tab (from = "set"). Each goes through the code request, the field checks and the
 * server's replies. code() presses the code button and waits for the countdown; the code itself is
 * read back with server.lastCode(mobile, "getpwd"), and fill() submits it with both passwords. A
 * change from login only finishes the screen. A change from settings also empties the stored
 * password and opens MainActivity with "to" = 1. stored() reads the app's "norvato" preferences.
 */
package com.norvato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.norvato.AppCase;
import com.norvato.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.Shop;

public class ChangeActivityTest extends AppCase {

	private String stored(String key) {
		return app().getSharedPreferences("norvato", 0).getString(key, "");
	}

	/** Change password as the settings tab's row opens it. */
	private ChangeActivity fromSettings(Shop s) {
		login(s);
		// Tab 7 is the settings tab, whose ll_change row opens this screen. The intent is checked
		// and then started by hand.
		MainActivity m = start(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("to", 7));
		click(m, R.id.ll_change);
		Intent it = nextIntent(m);
		assertEquals(ChangeActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("set", it.getStringExtra("from"));
		return start(ChangeActivity.class, it);
	}

	/** Requests the code for the number in the field; the button counts down. */
	private void code(ChangeActivity a) {
		click(a, R.id.btn_code);
		// the first tick may come a few milliseconds after the start
		waitFor("countdown", () -> text(a, R.id.btn_code).matches("60秒|59秒"));
		// During the countdown the button takes no presses.
		assertFalse(a.findViewById(R.id.btn_code).isClickable());
	}

	private void fill(ChangeActivity a, String code, String password, String again) {
		type(a, R.id.et_code, code);
		type(a, R.id.et_password, password);
		type(a, R.id.et_again, again);
		click(a, R.id.btn_ok);
	}

	@Test
	public void resetFromLogin() {
		Shop s = shop("13700000001");
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.btn_forget);
		Intent it = nextIntent(login);
		assertEquals(ChangeActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("login", it.getStringExtra("from"));
		ChangeActivity a = start(ChangeActivity.class, it);
		type(a, R.id.et_username, s.mobile);
		code(a);
		// The code is the one the server last sent for this number and purpose.
		fill(a, server.lastCode(s.mobile, "getpwd"), "abcdef", "abcdef");
		waitToast("密码修改成功");
		assertTrue(a.isFinishing());
		// From login the screen only finishes and starts nothing after it.
		assertNull(next(a));
		assertEquals("abcdef", s.password);
	}

	@Test
	public void changeFromSettingsLogsOut() {
		Shop s = shop("13700000002");
		ChangeActivity a = fromSettings(s);
		assertEquals(s.mobile, text(a, R.id.et_username));
		// Opened from settings, the number comes from the login and is locked.
		assertFalse(a.findViewById(R.id.et_username).isEnabled());
		code(a);
		fill(a, server.lastCode(s.mobile, "getpwd"), "abcdef", "abcdef");
		waitToast("密码修改成功");
		assertTrue(a.isFinishing());
		assertEquals("abcdef", s.password);
		// The stored login password is emptied, and MainActivity gets "to" = 1, the value
		// MainActivityTest shows logging out.
		assertEquals("", stored("password"));
		Intent it = nextIntent(a);
		assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(1, it.getIntExtra("to", 0));
	}

	@Test
	public void fieldChecksAndReplies() {
		Shop s = shop("13700000003");
		ChangeActivity a = start(ChangeActivity.class, new Intent(app(), ChangeActivity.class).putExtra("from", "login"));
		click(a, R.id.btn_code);
		waitToast("请输入手机号码");
		// "137000000031" has twelve digits and fails the format check locally. The eleven-digit
		// unregistered number is refused by the server, which then records no code for it.
		type(a, R.id.et_username, "137000000031");
		click(a, R.id.btn_code);
		waitToast("手机号码格式错误");
		type(a, R.id.et_username, "13700000009");
		click(a, R.id.btn_code);
		waitToast("该手机号码尚未注册");
		assertNull(server.lastCode("13700000009", "getpwd"));

		type(a, R.id.et_username, "");
		// Submit checks, in order, the number, the code, the new password, its length of at least
		// six and the repeat, before asking the server.
		click(a, R.id.btn_ok);
		waitToast("请输入手机号码");
		type(a, R.id.et_username, s.mobile);
		click(a, R.id.btn_ok);
		waitToast("请输入验证码");
		fill(a, "111111", "", "");
		waitToast("请输入新密码");
		fill(a, "111111", "abcde", "abcde");
		waitToast("密码长度小于6");
		fill(a, "111111", "abcdef", "abcdeg");
		waitToast("新密码不一致");
		// no code requested yet, then a wrong one
		fill(a, "111111", "abcdef", "abcdef");
		waitToast("验证码错误");
		// On submit a ten-digit number gets a different message than on the code button.
		type(a, R.id.et_username, "1370000000");
		click(a, R.id.btn_ok);
		waitToast("请输入正确的手机号码");
		type(a, R.id.et_username, s.mobile);
		code(a);
		String code = server.lastCode(s.mobile, "getpwd");
		// Picks a six-digit code certain to differ from the one sent.
		fill(a, code.equals("111111") ? "222222" : "111111", "abcdef", "abcdef");
		waitToast("验证码错误");
		type(a, R.id.et_username, "13700000009");
		// The right code paired with another, unregistered number is refused, and the shop keeps
		// its starting password 123456.
		fill(a, code, "abcdef", "abcdef");
		waitToast("该手机号码尚未注册");
		assertEquals("123456", s.password);
		// the code button counts down again after its minute, but the server's minute has not passed
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("重新验证", text(a, R.id.btn_code));
		type(a, R.id.et_username, s.mobile);
		click(a, R.id.btn_code);
		// The server refuses a new code while its wait runs and keeps the first one.
		waitToast("请十分钟后再次获取验证码");
		assertEquals(code, server.lastCode(s.mobile, "getpwd"));
	}

	@Test
	public void blacklistedNumber() {
		Shop s = login(shop("13700000004"));
		// The code is sent before blacklisting, so submit gets past the code check to the server's
		// blacklist refusal.
		String code = server.sendCode(s.mobile, "getpwd");
		server.blacklist.add(s.mobile);
		ChangeActivity a = start(ChangeActivity.class, new Intent(app(), ChangeActivity.class).putExtra("from", "login"));
		type(a, R.id.et_username, s.mobile);
		fill(a, code, "abcdef", "abcdef");
		waitToast("该手机号码已加入黑名单");
		assertTrue(a.isFinishing());
		assertNull(next(a));
		assertEquals("123456", s.password);
		// from the settings tab the code request logs the shop out
		ShadowToast.reset();
		ChangeActivity b = start(ChangeActivity.class, new Intent(app(), ChangeActivity.class).putExtra("from", "set"));
		// No number is typed: from settings the number comes from the login. The code request
		// alone meets the blacklist, finishes the screen, empties the stored password and sends
		// "to" = 1.
		click(b, R.id.btn_code);
		waitToast("该手机号码已加入黑名单");
		assertTrue(b.isFinishing());
		assertEquals("", stored("password"));
		assertEquals(1, nextIntent(b).getIntExtra("to", 0));
	}
}
