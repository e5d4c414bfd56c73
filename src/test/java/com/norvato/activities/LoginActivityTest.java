package com.norvato.activities;

import static org.junit.Assert.assertEquals;

import com.norvato.AppCase;
import com.norvato.R;

import org.junit.Test;

import server.Shop;

public class LoginActivityTest extends AppCase {

	@Test
	public void loginOpensOrdersTab() {
		Shop s = shop("13800000001");
		LoginActivity a = start(LoginActivity.class);
		type(a, R.id.et_username, s.mobile);
		type(a, R.id.et_password, "123456");
		click(a, R.id.btn_login);
		waitFor("main", () -> a.isFinishing());
		assertEquals(MainActivity.class.getName(), next(a));
		assertEquals(s.userid, app().getSharedPreferences("norvato", 0).getString("userid", ""));
	}
}
