/*
 * Tests the withdrawal screen against the stub server: the bound account it shows, the code
 * request and its countdown, the local checks on amount and code, and the server's own refusals.
 * bound logs a shop in, credits its balance with one move and binds a payout account of type "1".
 * Tests that need a bank card overwrite those account fields before they open the screen. A
 * successful withdrawal moves money from the balance to pending, adds a negative history row and
 * finishes the screen, and the result handed back makes the finance tab reload its figures.
 */
package com.norvato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.norvato.AppCase;
import com.norvato.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import server.Shop;

public class WithdrawalActivityTest extends AppCase {

	private Shop bound(String mobile, double balance) {
		Shop s = login(shop(mobile));
		s.move("CZ1", balance);
		s.accType = "1";
		s.account = "shop@alipay.example";
		s.accName = "王五";
		return s;
	}

	private WithdrawalActivity open() {
		WithdrawalActivity a = start(WithdrawalActivity.class);
		// The wait for the latest toast to be cancelled is what open takes as the end of the
		// account load, before any field is read.
		waitFor("account", () -> shadowOf(ShadowToast.getLatestToast()).isCancelled());
		return a;
	}

	private void submit(WithdrawalActivity a, String money, String code) {
		type(a, R.id.et_money, money);
		type(a, R.id.et_code, code);
		click(a, R.id.btn_ok);
	}

	@Test
	public void withdrawFromTheTabMovesMoneyToPendingAndTabReloads() {
		Shop s = bound("13800000041", 500);
		// The "to" extra of 6 opens Main on the finance tab, the same value FinanceFragmentTest
		// uses.
		MainActivity main = start(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("to", 6));
		waitFor("balance", () -> text(main, R.id.tv_balance).equals("500.00"));
		click(main, R.id.btn_withdrawal);
		// The screen is started for a result, so it is built from that very intent; its result is
		// fed back to Main further down.
		Intent it = shadowOf(main).getNextStartedActivityForResult().intent;
		WithdrawalActivity a = Robolectric.buildActivity(WithdrawalActivity.class, it).setup().get();
		waitFor("account", () -> text(a, R.id.tv_ali).equals("shop@alipay.example"));
		assertEquals("王五", text(a, R.id.tv_ali_name));
		assertEquals(s.mobile, text(a, R.id.tv_phone));
		assertEquals("当前账户金额¥500.00", ((EditText) a.findViewById(R.id.et_money)).getHint().toString());

		click(a, R.id.btn_code);
		waitFor("countdown", () -> !a.findViewById(R.id.btn_code).isClickable());
		// The code is read back from the stub server, which keeps the last code sent for each
		// mobile and purpose.
		String code = server.lastCode(s.mobile, "withdrawal");
		submit(a, "120.5", code);
		waitToast("申请提交成功");
		assertTrue(a.isFinishing());
		// 500 - 120.5 leaves 379.5 in the balance and puts 120.5 in pending; history row 1 is the
		// withdrawal, following the credit at row 0.
		assertEquals(379.5, s.balance, 1e-9);
		assertEquals(120.5, s.pending, 1e-9);
		assertTrue(s.history.get(1).negative);

		ShadowActivity sa = shadowOf(a);
		// Handing Main the request intent together with this activity's result code and result
		// intent reproduces the return to the tab, which must then reload.
		shadowOf(main).receiveResult(it, sa.getResultCode(), sa.getResultIntent());
		waitFor("reload", () -> text(main, R.id.tv_balance).equals("379.50"));
		// tv_check shows the pending amount, 120.5 formatted to two decimals.
		assertEquals("120.50", text(main, R.id.tv_check));
	}

	@Test
	public void cardAccountIsShownAndEachCheckStopsTheRequest() {
		Shop s = bound("13800000042", 100);
		s.accType = "0";
		s.bank = "工商银行天河支行";
		s.accName = "李四";
		s.account = "6222000011112222";
		WithdrawalActivity a = open();
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll_bank).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.ll_ali).getVisibility());
		assertEquals("工商银行天河支行 6222000011112222 李四",
				text(a, R.id.tv_bank) + " " + text(a, R.id.tv_bank_account) + " " + text(a, R.id.tv_person));
		// Each submit trips one check, in this order: an empty amount, zero, more than the 100
		// held, then an empty code with a valid amount.
		submit(a, "", "123456");
		waitToast("请输入提现金额");
		submit(a, "0", "123456");
		waitToast("提现金额必须大于0");
		submit(a, "100.01", "123456");
		waitToast("账户金额不足");
		submit(a, "50", "");
		waitToast("验证码为空");
		settle();
		// None of the four refusals reaches a withdrawal, so the balance stays at 100 and the
		// screen stays open.
		assertEquals(100, s.balance, 1e-9);
		assertFalse(a.isFinishing());
	}

	@Test
	public void serverRefusesAWrongCodeAndAnOverdraft() {
		Shop s = bound("13800000043", 100);
		WithdrawalActivity a = open();
		click(a, R.id.btn_code);
		waitFor("code", () -> server.lastCode(s.mobile, "withdrawal") != null);
		// The only local check on the code is for emptiness, so a seven-digit code goes out and is
		// refused by the server.
		submit(a, "50", "1234567");
		waitToast("验证码错误");
		s.balance = 40; // spent meanwhile: the screen still holds 100
		// The screen still passes the amount against its own 100, so this refusal comes from the
		// server's 40, and pending stays at 0.
		submit(a, "50", server.lastCode(s.mobile, "withdrawal"));
		waitToast("账户金额不足");
		assertEquals(0, s.pending, 0);
		assertFalse(a.isFinishing());

		// reopened: a second code within the wait; then a mobile that is not the shop's
		WithdrawalActivity b = open();
		click(b, R.id.btn_code);
		// A second code request for the same mobile, made from a fresh screen, is refused while
		// the earlier code's wait is still running.
		waitToast("请十分钟后再次获取验证码");
		// Storing a different mobile as the username makes the code request carry a number that
		// the shop was not registered with.
		app().getSharedPreferences("norvato", 0).edit().putString("username", "13800000049").commit();
		WithdrawalActivity c = open();
		click(c, R.id.btn_code);
		waitToast("注册手机号码错误");
	}

	@Test
	public void withoutAnAccountItOffersTheBindingScreen() {
		login(shop("13800000044"));
		WithdrawalActivity a = open();
		assertEquals(View.VISIBLE, a.findViewById(R.id.rl_none).getVisibility());
		click(a, R.id.btn_none);
		// Without a bound account the empty state shows, and its button hands off to the binding
		// screen and also closes this one.
		assertEquals(BindingActivity.class.getName(), next(a));
		assertTrue(a.isFinishing());
	}
}
