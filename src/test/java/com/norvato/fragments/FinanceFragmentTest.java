/*
 * Tests the finance tab of MainActivity, opened with "to" 6, and the screens its buttons lead to.
 * The figures come from the stub server's shop record and its order list. order fills that list
 * with bare orders of a given owner, taker and state, and figures joins the eight figure texts so
 * they can be checked in one comparison. The buttons are checked by the intent each one starts,
 * both while logged in and after the stored user id is cleared. The blacklist reply is checked on
 * the tab itself and on five finance screens.
 */
package com.norvato.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import com.norvato.AppCase;
import com.norvato.R;
import com.norvato.activities.BindingActivity;
import com.norvato.activities.DeplanActivity;
import com.norvato.activities.JoinDepositActivity;
import com.norvato.activities.MainActivity;
import com.norvato.activities.RechargeActivity;
import com.norvato.activities.TransactioninquiryActivity;
import com.norvato.activities.WithdrawalActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.Order;
import server.Shop;

public class FinanceFragmentTest extends AppCase {

	private MainActivity tab() {
		return start(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("to", 6));
	}

	private void order(String owner, String taker, int state) {
		Order o = new Order();
		// Pre-incrementing the server's counter gives each added order an id that no earlier order
		// used.
		o.id = String.valueOf(++server.nextOrder);
		o.owner = owner;
		o.taker = taker;
		o.state = state;
		server.orders.add(o);
	}

	private String figures(MainActivity a) {
		return String.join(" ", text(a, R.id.tv_balance), text(a, R.id.tv_check), text(a, R.id.tv_in),
				text(a, R.id.tv_out), text(a, R.id.tv_profit), text(a, R.id.tv_innumber), text(a, R.id.tv_outnumber),
				text(a, R.id.tv_deposit));
	}

	@Test
	public void replyAfterLeavingTheTabReachesNothing() throws Exception {
		Shop s = login(shop("13800000022"));
		server.blacklist.add(s.mobile);
		// The tab is left before its "myacc" reply arrives, so the blacklist reply must not raise
		// any toast.
		leaveBeforeReply("myacc", MainActivity.class, new Intent(app(), MainActivity.class).putExtra("to", 6));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tabShowsFiguresAndOpensItsScreens() {
		Shop s = login(shop("13800000021"));
		s.move("CZ1", 300);
		// A credit of 300 and a payment of 100 leave a balance of 200, with 300 in, 100 out and
		// 200 profit.
		s.move("TX1", -100);
		s.pending = 100;
		order(s.userid, "", Order.OPEN);
		order(s.userid, "", Order.WITHDRAWN);
		order("99", s.userid, Order.DONE);
		order("99", "", Order.OPEN);
		MainActivity a = tab();
		waitFor("figures", () -> text(a, R.id.tv_balance).equals("200.00"));
		// Both order counts read 1 from the four orders added above, and no deposit is shown, as
		// 0.00.
		assertEquals("200.00 100.00 300.00 100.00 200.00 1 1 0.00", figures(a));
		assertEquals(View.VISIBLE, a.findViewById(R.id.sv).getVisibility());

		click(a, R.id.btn_withdrawal);
		assertEquals(WithdrawalActivity.class.getName(), next(a));
		click(a, R.id.btn_recharge);
		Intent it = nextIntent(a);
		assertEquals(RechargeActivity.class.getName(), it.getComponent().getClassName());
		// Recharge is opened with an empty "pay" extra, and JoinDeposit is opened with "from" set
		// to "0".
		assertEquals("", it.getStringExtra("pay"));
		click(a, R.id.btn_water);
		assertEquals(TransactioninquiryActivity.class.getName(), next(a));
		click(a, R.id.btn_join);
		it = nextIntent(a);
		assertEquals(JoinDepositActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("0", it.getStringExtra("from"));

		// logged out meanwhile: the four buttons open nothing
		app().getSharedPreferences("norvato", 0).edit().putString("userid", "").commit();
		for (int id : new int[] { R.id.btn_withdrawal, R.id.btn_recharge, R.id.btn_water, R.id.btn_join })
			click(a, id);
		assertNull(next(a));
	}

	@Test
	public void unknownUserSeesNoFigures() {
		Shop s = shop("13800000022");
		// The user id "77" yields a no-finance-data toast, and the scroll view holding the figures
		// stays INVISIBLE.
		s.userid = "77";
		login(s);
		MainActivity a = tab();
		waitToast("没有财务数据");
		assertEquals(View.INVISIBLE, a.findViewById(R.id.sv).getVisibility());
	}

	/** Every finance screen answers the blacklist reply "100" by opening Main with "to" 1. */
	@Test
	public void blacklistedShopIsSentToLogin() {
		login(shop("13800000023"));
		server.blacklist.add("13800000023");
		MainActivity a = tab();
		waitToast("您已加入黑名单");
		assertEquals(1, nextIntent(a).getIntExtra("to", 0));
		Class<?>[] screens = { TransactioninquiryActivity.class, WithdrawalActivity.class, DeplanActivity.class,
				BindingActivity.class, RechargeActivity.class };
		for (Class<?> c : screens) {
			// Resetting the toasts for each screen makes sure the blacklist toast is that screen's
			// own and not one left from the previous screen.
			ShadowToast.reset();
			android.app.Activity s = start(c.asSubclass(android.app.Activity.class),
					new Intent(app(), c).putExtra("pay", "50"));
			if (c == TransactioninquiryActivity.class || c == RechargeActivity.class)
				click(s, R.id.btn_ok);
			waitToast("您已加入黑名单");
			Intent it = nextIntent(s);
			// The screen's simple name is the assertion message, so a failure names the screen
			// that did not send the user back.
			assertEquals(c.getSimpleName(), MainActivity.class.getName(), it.getComponent().getClassName());
			assertEquals(c.getSimpleName(), 1, it.getIntExtra("to", 0));
		}
	}
}
