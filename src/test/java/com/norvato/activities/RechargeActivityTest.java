/*
 * Drives the recharge screen through Robolectric against the test server's shop records, for both
 * payment routes. Each test logs a shop in and opens RechargeActivity with a "pay" extra that
 * prefills the amount. It then taps pay and checks the result dialog or toast, the order handed to
 * PayTask or the WeChat request, and the shop's balance and history. Static flags on PayTask and
 * WXAPIFactory decide whether payment succeeds and whether WeChat counts as installed.
 */
package com.norvato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.alipay.sdk.app.PayTask;
import com.norvato.AppCase;
import com.norvato.MyApp;
import com.norvato.R;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.Shop;

public class RechargeActivityTest extends AppCase {

	/**
	 * The "pay" extra is the amount to prefill: "30" needs no typing, while "" leaves the field
	 * for type().
	 */
	private RechargeActivity open(String pay) {
		return start(RechargeActivity.class, new Intent(app(), RechargeActivity.class).putExtra("pay", pay));
	}

	/** The message of the payment result dialog once it shows. */
	private String result() {
		// Polls until an AlertDialog is the shown dialog, so the message is read only after the
		// payment reply has come back.
		waitFor("result dialog", () -> dialog() instanceof AlertDialog && dialog().isShowing());
		return String.valueOf(shadowOf((AlertDialog) dialog()).getMessage());
	}

	@Test
	public void alipayUnpaidShowsFailureAndCreditsNothing() {
		Shop s = login(shop("13800000051"));
		RechargeActivity a = open("");
		assertEquals(s.mobile, text(a, R.id.tv_account));
		type(a, R.id.et_money, "88.5");
		click(a, R.id.btn_ok);
		assertEquals("支付失败", result());
		// The typed 88.5 is sent with two decimals, so the order carries total_fee="88.50".
		assertTrue(PayTask.getLastOrder().contains("total_fee=\"88.50\""));
		// An unpaid order must neither change the balance nor add a history entry.
		assertEquals(0, s.balance, 0);
		assertTrue(s.history.isEmpty());
	}

	@Test
	public void alipayPaidCreditsTheBalanceOnceAndOpensTheTab() {
		Shop s = login(shop("13800000052"));
		// Makes the next payment report success; without it the flow ends as in the unpaid test.
		PayTask.setPaid(true);
		RechargeActivity a = open("30"); // the shortfall the transfer tab hands over
		click(a, R.id.btn_ok);
		assertEquals("支付成功", result());
		// Credited once: exactly 30, one history entry, and that entry's order number is the
		// out_trade_no sent to PayTask.
		assertEquals(30, s.balance, 1e-9);
		assertEquals(1, s.history.size());
		assertTrue(PayTask.getLastOrder().contains("out_trade_no=\"" + s.history.get(0).order + "\""));

		// Confirming the success dialog returns to MainActivity on tab 6 and sets the app's
		// recharge flag, and the started Main then shows the balance as 30.00.
		click(((AlertDialog) dialog()).getButton(DialogInterface.BUTTON_POSITIVE));
		Intent it = nextIntent(a);
		assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(6, it.getIntExtra("to", 0));
		assertTrue(((MyApp) a.getApplication()).getRecharge());
		MainActivity main = start(MainActivity.class, it);
		waitFor("new balance", () -> text(main, R.id.tv_balance).equals("30.00"));
	}

	@Test
	public void wechatNeedsTheAppAndThenGetsPayParameters() {
		Shop s = login(shop("13800000053"));
		RechargeActivity a = open("20");
		// Switches to WeChat; while the app is not reported installed the request stops at a
		// toast.
		click(a, R.id.ibtn_wx);
		click(a, R.id.btn_ok);
		waitToast("微信版本不支持或者未安装微信");

		WXAPIFactory.setInstalled(true);
		Object before = WXAPIFactory.getLastReq();
		click(a, R.id.btn_ok);
		// Compares by identity with the request captured before, since a new PayReq object means
		// the server's prepay reply reached the SDK.
		waitFor("pay request", () -> WXAPIFactory.getLastReq() != before);
		PayReq req = (PayReq) WXAPIFactory.getLastReq();
		assertEquals("wx0000000000000000", req.appId);
		assertTrue(req.prepayId.startsWith("wxCZ"));
		assertEquals("Sign=WXPay", req.packageValue);
		// Sending the WeChat request credits nothing by itself.
		assertEquals(0, s.balance, 0);
	}

	@Test
	public void amountIsCheckedAndAnUnknownUserIsRefused() {
		Shop s = shop("13800000054");
		// A userid the server does not know passes the local amount checks but is refused by the
		// server.
		s.userid = "77";
		login(s);
		RechargeActivity a = open("");
		click(a, R.id.btn_ok);
		waitToast("请输入充值金额");
		// Clears the toast so the empty-amount message has to be shown again for "0".
		ShadowToast.reset();
		type(a, R.id.et_money, "0");
		click(a, R.id.btn_ok);
		waitToast("请输入充值金额");
		type(a, R.id.et_money, "10");
		click(a, R.id.btn_ok);
		waitToast("充值确认失败");
	}
}
