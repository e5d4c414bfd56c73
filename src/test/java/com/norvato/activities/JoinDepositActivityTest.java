/*
 * Runs JoinDepositActivity's join flow, opened with a "from" extra. PayTask.setPaid sets the pay
 * outcome and WXAPIFactory.setInstalled sets whether WeChat counts as installed. result() waits
 * for the result AlertDialog and returns its message, and its positive button closes it before the
 * next attempt. A paid join sets the shop's deposit, orders 1000.00 and records a negative history
 * entry, after which the finance tab shows the deposit and the screen no longer takes payment.
 */
package com.norvato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.norvato.AppCase;
import com.norvato.R;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.Shop;

public class JoinDepositActivityTest extends AppCase {

	private JoinDepositActivity open(String from) {
		return start(JoinDepositActivity.class, new Intent(app(), JoinDepositActivity.class).putExtra("from", from));
	}

	private String result() {
		waitFor("result dialog", () -> dialog() instanceof AlertDialog && dialog().isShowing());
		return String.valueOf(shadowOf((AlertDialog) dialog()).getMessage());
	}

	@Test
	public void alipayJoinFailsUnpaidAndJoinsWhenPaid() {
		Shop s = login(shop("13800000061"));
		JoinDepositActivity a = open("0");
		// The account shown is the shop's mobile number.
		assertEquals(s.mobile, text(a, R.id.tv_account));
		click(a, R.id.btn_ok);
		assertEquals("支付失败", result());
		assertFalse(s.deposit);

		PayTask.setPaid(true);
		// The failure dialog is closed first, so result() reads the next attempt's dialog.
		click(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		click(a, R.id.btn_ok);
		assertEquals("支付成功", result());
		assertTrue(s.deposit);
		assertTrue(PayTask.getLastOrder().contains("total_fee=\"1000.00\""));
		// The balance stays 0, and the first history entry is negative.
		assertEquals(0, s.balance, 0);
		assertTrue(s.history.get(0).negative);

		// the tab shows the deposit, and its button now opens the screen with paying disabled
		click(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		// The success dialog's button leads to MainActivity, which is started here from that
		// intent.
		MainActivity main = start(MainActivity.class, nextIntent(a));
		waitFor("deposit", () -> text(main, R.id.tv_deposit).equals("1000.00"));
		click(main, R.id.btn_join);
		JoinDepositActivity b = start(JoinDepositActivity.class, nextIntent(main));
		// Opened again for a joined shop, the pay button takes no presses.
		assertFalse(b.findViewById(R.id.btn_ok).isClickable());
	}

	@Test
	public void termsWechatAndAJoinedShopAreHandled() {
		Shop s = login(shop("13800000062"));
		JoinDepositActivity a = open("0");
		click(a, R.id.tv_terms);
		Intent it = nextIntent(a);
		assertEquals(DeplanActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("plan", it.getStringExtra("from"));

		// ibtn_check toggles agreement; with it unticked, submit stops at the terms toast.
		click(a, R.id.ibtn_check);
		click(a, R.id.btn_ok);
		waitToast("请阅读并同意《示例网诚信保证计划》");
		click(a, R.id.ibtn_check);
		click(a, R.id.ibtn_wx);
		click(a, R.id.btn_ok);
		// With WeChat chosen and not installed, submit stops at this toast.
		waitToast("微信版本不支持或者未安装微信");

		// joined meanwhile (the screen was opened as not joined): both ways refuse
		s.deposit = true;
		WXAPIFactory.setInstalled(true);
		click(a, R.id.btn_ok);
		waitToast("此账号已加入保证金计划，无须再次加入");
		click(a, R.id.ibtn_ali);
		// Reset so the second, identical toast is a fresh one that waitToast can see.
		ShadowToast.reset();
		click(a, R.id.btn_ok);
		waitToast("此账号已加入保证金计划，无须再次加入");
	}
}
