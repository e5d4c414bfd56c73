/*
 * Tests the transfer tab of MainActivity (opened with "to" 5) against the StubServer. Each test
 * puts orders, bids and takers straight into server state through the SendCase helpers, opens the
 * tab, reads rows and dialogs, clicks buttons and then checks both the screen and the server's
 * orders and shops. A tab reload shows up as a new MainActivity intent with "to" 5, and being sent
 * away shows up as "to" 1. Tests that wrap a route handler put the saved handler back in a finally
 * block, so it is restored even when an assertion fails.
 */
package com.norvato.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norvato.R;
import com.norvato.activities.MainActivity;
import com.norvato.activities.OrderDetailActivity;
import com.norvato.activities.RechargeActivity;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.Order;
import server.Shop;
import server.StubServer;

public class TransferTabTest extends SendCase {

	@Test
	public void pagesShowOpenAndFinishedOrders() {
		Shop me = shop("13800000001");
		order(me, "红玫瑰", Order.OPEN);
		Order bidden = order(me, "百合", Order.OPEN);
		Shop b = bid("13800000002", bidden, 80), c = bid("13800000003", bidden, 90);
		Order paid = order(me, "康乃馨", Order.PAID), delivered = order(me, "郁金香", Order.OPEN);
		take(paid, b, 80, Order.PAID);
		take(delivered, c, 90, Order.DELIVERED);
		take(order(me, "向日葵", Order.OPEN), b, 70, Order.DONE);
		order(me, "满天星", Order.WITHDRAWN);
		order(b, "别人的单", Order.OPEN);
		MainActivity a = tab(me);

		ListView l = list(a, 0);
		// Of me's seven orders, four are in progress (open, bidden, paid, delivered); the done and
		// withdrawn ones go to page 1, and b's own order is on neither page. Rows come newest id
		// first, so 郁金香 (the fourth created) heads page 0 and 红玫瑰 (the first) is row 3.
		assertEquals(4, rows(l));
		View r = row(l, 0);
		assertEquals("郁金香 已配送 竞标价：90.00元 花店0003", text(r, R.id.tv_goods) + " " + text(r, R.id.tv_status)
				+ " " + text(r, R.id.tv_bid) + " " + text(r, R.id.tv_store));
		assertTrue(shown(r, R.id.btn_over));
		assertEquals("配送中", text(row(l, 1), R.id.tv_status));
		r = row(l, 2);
		// tv_price shows 100.00, the memberprice that SendCase.order sets, not the 120 price.
		assertEquals("百合 待抢单 中标后可见 100.00", text(r, R.id.tv_goods) + " " + text(r, R.id.tv_status) + " "
				+ text(r, R.id.tv_store) + " " + text(r, R.id.tv_price));
		ListView bids = (ListView) r.findViewById(R.id.list);
		assertEquals(2, bids.getCount());
		View s = row(bids, 0);
		// "2单" matches the two orders b was made taker of (paid and 向日葵); c, with one, would show
		// 1单.
		assertEquals("花店0002 80.00 2单 距离未知", text(s, R.id.tv_name) + " " + text(s, R.id.tv_price) + " "
				+ text(s, R.id.tv_bid) + " " + text(s, R.id.tv_address));
		// A row with bids shows the bidder panel and no cancel button, and a row without bids
		// shows the reverse, as rows 2 and 3 check.
		assertTrue(shown(r, R.id.ll_shop));
		assertFalse(shown(r, R.id.btn_cancel));
		r = row(l, 3);
		assertEquals("红玫瑰 2030-01-02 09:00-10:00 体育西路5号", text(r, R.id.tv_goods) + " " + text(r, R.id.tv_time) + " "
				+ text(r, R.id.tv_address));
		assertTrue(shown(r, R.id.btn_cancel));
		assertFalse(shown(r, R.id.ll_shop));

		// Clicking btn_over through the activity moves the ViewPager to page 1, where 满天星 (created
		// after 向日葵) comes first.
		click(a, R.id.btn_over);
		assertEquals(1, ((ViewPager) a.findViewById(R.id.viewPager)).getCurrentItem());
		l = list(a, 1);
		assertEquals(2, rows(l));
		assertEquals("满天星 已撤单", text(row(l, 0), R.id.tv_goods) + " " + text(row(l, 0), R.id.tv_status));
		assertEquals("向日葵 已完成", text(row(l, 1), R.id.tv_goods) + " " + text(row(l, 1), R.id.tv_status));
	}

	/** Selects bidder i in the row's bid list and chooses it; returns once the pay dialog shows. */
	private Dialog choose(View r, int i) {
		ListView bids = (ListView) r.findViewById(R.id.list);
		// i counts rows of the nested bid list, so choose(r, 1) picks the second bidder.
		click(row(bids, i).findViewById(R.id.ibtn_check));
		click(r.findViewById(R.id.btn_choose));
		// The dialog does not appear at once, so the helper waits until it is showing before
		// returning it.
		waitFor("pay dialog", () -> dialog() != null && dialog().isShowing());
		return dialog();
	}

	@Test
	public void choosesBidderAndPaysFromBalance() {
		Shop me = shop("13800000001");
		me.balance = 100;
		Order o = order(me, "百合", Order.OPEN);
		bid("13800000002", o, 80);
		Shop c = bid("13800000003", o, 90);
		MainActivity a = tab(me);
		Dialog d = choose(row(list(a, 0), 0), 1);
		// tv_topay is 0.0 because the 100.00 balance covers the 90.00 bid; in the short-balance
		// test, 50 against 80 gives 30.0.
		assertEquals("花店0003 90.00 100.00 0.0", text(d, R.id.tv_store) + " " + text(d, R.id.tv_price)
				+ " " + text(d, R.id.tv_balance) + " " + text(d, R.id.tv_topay));
		click(d.findViewById(R.id.btn_ok));
		waitToast("付款成功");
		assertEquals(5, nextIntent(a).getIntExtra("to", 0));
		assertEquals(Order.PAID, o.state);
		assertEquals(c.userid, o.taker);
		// Paying takes 90 from the balance, 100 - 90 = 10, and records one negative history entry
		// of 90.
		assertEquals(10, me.balance, 0.001);
		assertEquals(90, me.history.get(0).money, 0.001);
		assertTrue(me.history.get(0).negative);
	}

	@Test
	public void bidderWithoutAPriceCanBeChosen() {
		Shop me = shop("13800000001");
		me.balance = 100;
		bid("13800000002", order(me, "百合", Order.OPEN), 80);
		StubServer.Handler h = server.routes.get("myneworder");
		// Wraps the saved handler so that the reply's bid price "80.00" becomes JSON null.
		server.routes.put("myneworder", r -> h.handle(r).replace("\"price\":\"80.00\"", "\"price\":null"));
		try {
			Dialog d = choose(row(list(tab(me), 0), 0), 0);
			// With a null price the dialog still opens, with an empty price field and 0.0 to pay.
			assertEquals("[] 0.0", "[" + text(d, R.id.tv_price) + "] " + text(d, R.id.tv_topay));
		} finally {
			server.routes.put("myneworder", h);
		}
	}

	@Test
	public void shortBalanceRechargesAndWithdrawnBidIsRefused() {
		Shop me = shop("13800000001");
		me.balance = 50;
		Order o = order(me, "百合", Order.OPEN);
		Shop b = bid("13800000002", o, 80);
		MainActivity a = tab(me);
		View r = row(list(a, 0), 0);
		Dialog d = choose(r, 0);
		// 80 bid - 50 balance = 30.0 to pay, and the recharge screen that opens next gets the same
		// amount.
		assertEquals("30.0", text(d, R.id.tv_topay));
		click(d.findViewById(R.id.btn_ok));
		waitToast("账户余额不足");
		Intent it = nextIntent(a);
		assertEquals(RechargeActivity.class.getName(), it.getComponent().getClassName());
		assertEquals("30.0", text(start(RechargeActivity.class, it), R.id.et_money));
		assertEquals(Order.OPEN, o.state);
		assertEquals(50, me.balance, 0.001);

		// the bidder withdraws while the pay dialog is open
		d = choose(r, 0);
		// The bid is removed on the server after the dialog opened, so the row and dialog still
		// show a bidder the server no longer has.
		o.bids.remove(b.userid);
		click(d.findViewById(R.id.btn_ok));
		waitToast("该花店已取消竞标");
		assertEquals(5, nextIntent(a).getIntExtra("to", 0));
		// choosing it again only reloads the tab
		click(r.findViewById(R.id.btn_choose));
		// The stale row's choose button now only restarts MainActivity with "to" 5, with no pay
		// dialog, and the order stays open.
		waitFor("reload", () -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(5, nextIntent(a).getIntExtra("to", 0));
		assertEquals(Order.OPEN, o.state);
	}

	@Test
	public void cancelsOpenOrders() {
		Shop me = shop("13800000001");
		Order plain = order(me, "红玫瑰", Order.OPEN), bidden = order(me, "百合", Order.OPEN);
		bid("13800000002", bidden, 80);
		MainActivity a = tab(me);
		ListView l = list(a, 0);
		// bidden was created after plain, so it is row 0; its btn_cancel2 drops the row in place,
		// while plain's btn_cancel below reloads the whole tab.
		click(row(l, 0).findViewById(R.id.btn_cancel2));
		waitFor("one row left", () -> rows(l) == 1);
		assertEquals(Order.WITHDRAWN, bidden.state);
		assertEquals("红玫瑰", text(row(l, 0), R.id.tv_goods));
		click(row(l, 0).findViewById(R.id.btn_cancel));
		waitFor("tab reloads", () -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(5, nextIntent(a).getIntExtra("to", 0));
		assertEquals(Order.WITHDRAWN, plain.state);
	}

	@Test
	public void confirmsDeliveredOrderAndPaysTakerLessFee() {
		Shop me = shop("13800000001"), t = shop("13800000002");
		Order o = order(me, "百合", Order.OPEN);
		take(o, t, 90, Order.DELIVERED);
		MainActivity a = tab(me);
		click(row(list(a, 0), 0).findViewById(R.id.btn_over));
		waitFor("done", () -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(5, nextIntent(a).getIntExtra("to", 0));
		assertEquals(Order.DONE, o.state);
		// 85.5 is the 90 paid less 4.5 (5%), credited as one positive history entry.
		assertEquals(85.5, t.balance, 0.001);
		assertEquals(1, t.history.size());
		assertFalse(t.history.get(0).negative);
	}

	@Test
	public void detailShowsOrderAndTaker() {
		Shop me = shop("13800000001"), t = shop("13800000002");
		t.certified = true;
		Order o = order(me, "百合", Order.OPEN);
		o.usermobile = "13700000007";
		take(o, t, 90, Order.DELIVERED);
		o.deliveryImage = server.putImage(PNG);
		o.signtype = "2";
		MainActivity a = tab(me);
		ListView l = list(a, 0);
		// Position 1 is the first order row, because the list has one header view before it; row()
		// adds getHeaderViewsCount for the same reason.
		l.performItemClick(row(l, 0), 1, 0);
		Intent it = nextIntent(a);
		assertEquals("3 2", it.getStringExtra("status") + " " + it.getStringExtra("flag"));
		// The detail screen is started with the very intent the list sent, so its extras are what
		// it reads.
		OrderDetailActivity d = start(OrderDetailActivity.class, it);
		waitFor("detail", () -> text(d, R.id.tv_order).equals(o.sn));
		// tv_income_tel shows the order's mobile and tv_buy_tel the usermobile set above; price
		// and bid show the 100.00 member price and the 90.00 paid.
		assertEquals("订单已配送 百合 100.00 90.00 李四 13900000009 13700000007", text(d, R.id.tv_status) + " "
				+ text(d, R.id.tv_goods) + " " + text(d, R.id.tv_price) + " " + text(d, R.id.tv_bid) + " "
				+ text(d, R.id.tv_bname) + " " + text(d, R.id.tv_income_tel) + " " + text(d, R.id.tv_buy_tel));
		// "1单" is t's single taken order, and the sign line follows the signtype "2" set above.
		assertEquals("花店0002 13800000002 天河路1号 1单 签收人：别人代收", text(d, R.id.tv_store) + " "
				+ text(d, R.id.tv_store_tel) + " " + text(d, R.id.tv_storeaddress) + " " + text(d, R.id.tv_number) + " "
				+ text(d, R.id.tv_sign));
		// Both images show because a delivery image was stored for the order.
		assertTrue(d.findViewById(R.id.ll_pic).getVisibility() == View.VISIBLE
				&& d.findViewById(R.id.iv_store).getVisibility() == View.VISIBLE);
	}

	@Test
	public void repliesAfterLeavingTheTabReachNothing() throws Exception {
		Shop me = login(shop("13800000001"));
		// Blacklisting makes each route answer with a refusal that would show a toast, so a null
		// latest toast means the reply reached no page after the activity was left.
		server.blacklist.add(me.mobile);
		for (String route : new String[] { "myneworder", "myneworder&todo=1" }) {
			leaveBeforeReply(route, MainActivity.class, new Intent(app(), MainActivity.class).putExtra("to", 5));
			assertNull(route, ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void pushRefreshShowsNewRows() {
		Shop me = shop("13800000001");
		MainActivity a = tab(me);
		ListView l = list(a, 0);
		assertTrue(page(a, 0).getView().findViewById(R.id.rl_none).isShown());
		order(me, "红玫瑰", Order.OPEN);
		push();
		// isShown also needs the empty view to have given way to the list.
		waitFor("first row", () -> rows(l) == 1 && l.isShown());
		order(me, "百合", Order.OPEN);
		push();
		waitFor("second row", () -> rows(l) == 2);
		// The later order comes first.
		assertEquals("百合", text(row(l, 0), R.id.tv_goods));
		assertFalse(page(a, 0).getView().findViewById(R.id.rl_none).isShown());
	}

	@Test
	public void newBidPushAfterPublishingLoadsOnceAndNotAfterLeavingTheTab() {
		Shop me = shop("13800000001");
		MainActivity a = tab(me);
		click(a, R.id.btn_add);
		Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
		order(me, "红玫瑰", Order.OPEN);
		// Answering the add-order launch makes page 0 load the new order; settle lets follow-up
		// loads finish before counting starts.
		shadowOf(a).receiveResult(open, 11, new Intent());
		waitFor("new row", () -> loaded(a, 0) && rows(list(a, 0)) == 1);
		settle();
		AtomicInteger loads = new AtomicInteger();
		StubServer.Handler h = server.routes.get("myneworder");
		server.routes.put("myneworder", r -> {
			loads.incrementAndGet();
			return h.handle(r);
		});
		try {
			push();
			settle();
			// One push gives exactly one myneworder request.
			assertEquals(1, loads.get());
			// the page's view made again (detached, attached): still one load a push
			FragmentManager fm = a.getSupportFragmentManager();
			// Detaching and attaching makes the page build its view again while the same fragment
			// stays registered.
			Fragment page = page(a, 0);
			fm.beginTransaction().detach(page).commit();
			fm.executePendingTransactions();
			fm.beginTransaction().attach(page).commit();
			fm.executePendingTransactions();
			settle();
			loads.set(0);
			push();
			settle();
			assertEquals(1, loads.get());
			// Set to 1 so that the next assertion expects no further load once the orders tab is
			// shown.
			loads.set(1);
			// the orders tab, then another new bid
			click(a, R.id.ll_order);
			push();
			settle();
			assertEquals(1, loads.get());
		} finally {
			server.routes.put("myneworder", h);
		}
	}

	/** The push service's custom message of type 2, as MyReceiverTest sends it. */
	private void push() {
		// The broadcast reaches the app's receiver through the stub's action and extra keys,
		// carrying the {"type":"2"} extra the tab reacts to.
		app().sendBroadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED).addCategory("com.norvato")
				.putExtra(JPushInterface.EXTRA_MESSAGE, "新竞标").putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":\"2\"}"));
	}

	@Test
	public void refusedActionsShowTheirMessages() {
		Shop me = shop("13800000001");
		Order bidden = order(me, "百合", Order.OPEN), plain = order(me, "红玫瑰", Order.OPEN);
		Order delivered = order(me, "郁金香", Order.OPEN);
		bid("13800000002", bidden, 80);
		take(delivered, shop("13800000003"), 90, Order.DELIVERED);
		MainActivity a = tab(me);
		ListView l = list(a, 0);
		// taken or signed off meanwhile
		plain.state = Order.PAID;
		// Rows are newest first: delivered is row 0, plain row 1 and bidden row 2; the list still
		// shows plain as open, but the server now has it PAID.
		click(row(l, 1).findViewById(R.id.btn_cancel));
		waitToast("取消失败");
		delivered.state = Order.DONE;
		click(row(l, 0).findViewById(R.id.btn_over));
		waitToast("配送已完成确认失败");
		// The refused confirm pays the taker nothing.
		assertEquals(0, server.shops.get(delivered.taker).history.size());
		// a user the server does not know
		server.shops.remove(me.userid);
		// Once the shop is removed from the server, choosing on the bidden row is refused and the
		// order stays open.
		click(row(l, 2).findViewById(R.id.btn_choose));
		waitToast("未登录");
		assertEquals(Order.OPEN, bidden.state);
	}

	@Test
	public void loadsMoreAndSendsBlacklistedShopAway() throws Exception {
		Shop me = shop("13800000001");
		for (int i = 0; i < 12; i++)
			order(me, "花" + i, Order.OPEN);
		MainActivity a = tab(me);
		ListView l = list(a, 0);
		// The first load shows 10 of the 12 orders; pulling up fetches the other two.
		assertEquals(10, rows(l));
		// the user's pull up at the list's end
		PullToRefreshListView p = (PullToRefreshListView) page(a, 0).getView().findViewById(R.id.pull_refresh_list);
		pull(p, false);
		waitFor("second page", () -> rows(l) == 12);
		// 花0 was created first, so with newest first it ends up last, at row 11.
		assertEquals("花0", text(row(l, 11), R.id.tv_goods));

		server.blacklist.add(me.mobile);
		click(row(l, 0).findViewById(R.id.btn_cancel));
		waitToast("您已加入黑名单");
		assertEquals(1, nextIntent(a).getIntExtra("to", 0));
		// Index 11 is 花11, the newest order and row 0, which the refused cancel leaves open.
		assertEquals(Order.OPEN, server.orders.get(11).state);
		// Opening the tab again as the blacklisted shop also sends it away with "to" 1.
		MainActivity b = main(me);
		waitFor("sent to login", () -> shadowOf(b).peekNextStartedActivity() != null);
		assertEquals(1, nextIntent(b).getIntExtra("to", 0));
	}
}
