/*
 * Tests the two list pages of the orders tab, the order detail screen, push refresh and paging, on
 * top of ReceivingCase. Page 0 holds orders still in progress and page 1 holds finished ones.
 * Orders are set up on the stub server, the tab is opened, and the rows are compared in list order
 * as is(order, state) entries. Several tests change server state after the lists load, then
 * refresh by pulling, by the empty-state button or by a broadcast, to check that the pages show
 * the server's current answer.
 */
package com.norvato.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ImageView;

import com.norvato.R;
import com.norvato.activities.MainActivity;
import com.norvato.activities.OrderDetailActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Order;

/** The two pages of the orders tab, the order detail from them, push refresh. */
public class GetFragmentTest extends ReceivingCase {

	@Test
	public void pagesShowInProgressAndFinishedOrders() throws Exception {
		Order open = publish(1), bid = publish(1);
		bid.bids.put(me.userid, 120.0);
		Order delivering = taken(1, Order.PAID), done = taken(-1, Order.DONE), gone = publish(1);
		gone.bids.put(me.userid, 130.0);
		gone.state = Order.WITHDRAWN;
		publish(1).ispublic = false;
		Order lost = publish(1);
		lost.taker = shop("13800000003").userid;
		lost.state = Order.PAID;
		publish(1).owner = me.userid;
		openOrders();
		// Eight orders were made. Page 0 keeps the delivering, bid and open ones; page 1 keeps the
		// withdrawn one that me bid on and the done one. The private order, the order taken by a
		// third shop, and me's own order appear on neither page.
		waitRows(0, is(delivering, 3), is(bid, 1), is(open, 0));
		waitRows(1, is(gone, 6), is(done, 5));

		View r = row(0, 2);
		assertEquals(open.sn, text(r, R.id.tv_order));
		assertEquals("抢单中", text(r, R.id.tv_status));
		assertEquals("150.00", text(r, R.id.tv_price));
		// The row's time is the order date followed by the fixed 09:00-10:00 slot that these
		// orders carry.
		assertEquals(open.orderdate + " 09:00-10:00", text(r, R.id.tv_time));
		// The countdown must read as whole numbers of days, hours and minutes.
		assertTrue(text(r, R.id.tv_countdown).matches("\\d+天\\d+小时\\d+分"));
		// The store name is hidden on an open row and shown only once me is the taker, as row 0
		// below shows.
		assertEquals("中标后可见", text(r, R.id.tv_store));
		assertTrue(shown(r, R.id.btn_qiang) && shown(r, R.id.btn_price));
		r = row(0, 1);
		assertEquals("竞标中", text(r, R.id.tv_status));
		assertEquals("您的竞标价：¥120.00", text(r, R.id.tv_yourprice));
		r = row(0, 0);
		assertEquals("配送中", text(r, R.id.tv_status));
		assertEquals(sender.storeName, text(r, R.id.tv_store));
		assertEquals("竞标价：150.00元", text(r, R.id.tv_bid));
		assertTrue(shown(r, R.id.btn_photo) && shown(r, R.id.btn_over) && !shown(r, R.id.btn_qiang));
		assertEquals("已撤单", text(row(1, 0), R.id.tv_status));
		assertEquals("已完成", text(row(1, 1), R.id.tv_status));

		// orders -> transfer -> orders: the orders pages come back with their lists
		Fragment before = page(0);
		// Leaving for the transfer tab and coming back builds new page fragments, and these must
		// load the same rows again.
		click(main, R.id.ll_forward);
		waitFor("transfer pages", () -> page(0) instanceof SendNewFragment);
		click(main, R.id.ll_order);
		waitRows(0, is(delivering, 3), is(bid, 1), is(open, 0));
		waitRows(1, is(gone, 6), is(done, 5));
		assertNotSame(before, page(0));

		// pull to refresh shows an order published since
		Order fresh = publish(1);
		// A pull with true puts the newly published order at the head of the list; the paging test
		// uses false to load more rows.
		pull(0, true);
		waitRows(0, is(fresh, 0), is(delivering, 3), is(bid, 1), is(open, 0));
	}

	@Test
	public void recycledRowKeepsNoPictureOfTheOrderBefore() {
		Order pictured = publish(1), plain = publish(2);
		plain.imageid = "";
		openOrders();
		waitFor("rows", () -> rows(0).size() == 2);
		int p = rows(0).indexOf(is(pictured, 0));
		View v = row(0, p);
		ImageView image = (ImageView) v.findViewById(R.id.image);
		waitFor("picture", () -> image.getDrawable() != null);
		// Passing the pictured row's view back in for the other order, index 1 - p of two, must
		// clear its image rather than keep the old picture.
		adapter(0).getView(1 - p, v, list(0));
		assertNull(image.getDrawable());
	}

	@Test
	public void loadMorePastTenRowsAndEmptyState() throws Exception {
		for (int i = 0; i < 12; i++)
			publish(1);
		openOrders();
		waitFor("first page", () -> rows(0).size() == 10);
		waitFor("empty finished page", () -> none(1));
		pull(0, false);
		waitFor("second page", () -> rows(0).size() == 12);
		// The twelfth row is the first order published, which confirms that the second page
		// continues the newest-first order.
		assertEquals(server.orders.get(0).sn + " 0", rows(0).get(11));

		// the empty state's button loads again; the finished page loads more too
		for (int i = 0; i < 11; i++)
			taken(-1, Order.DONE);
		// The 11 done orders start at server index 12, after the 12 published ones, so the last
		// finished row is server order 12 with state 5.
		click(page(1).getView().findViewById(R.id.btn_none));
		waitFor("finished rows", () -> rows(1).size() == 10 && !none(1));
		pull(1, false);
		waitFor("more finished rows", () -> rows(1).size() == 11);
		assertEquals(server.orders.get(12).sn + " 5", rows(1).get(10));
	}

	@Test
	public void blacklistedShopIsSentToLogin() {
		publish(1);
		server.blacklist.add(me.mobile);
		openOrders();
		waitShown("您已加入黑名单");
		Intent it = nextIntent(main);
		assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(1, it.getIntExtra("to", 0));
		// The blacklist reply also leaves the in-progress list empty.
		assertTrue(rows(0).isEmpty());
	}

	@Test
	public void pushRefreshShowsNewRows() {
		openOrders();
		waitFor("empty state", () -> none(0));
		Order a = publish(1);
		push();
		waitRows(0, is(a, 0));
		// the page's view made again (detached, attached) still takes the pushes
		FragmentManager fm = main.getSupportFragmentManager();
		Fragment f = page(0);
		// Detaching and then attaching the fragment rebuilds its view, and the rebuilt page must
		// still take pushes.
		fm.beginTransaction().detach(f).commit();
		fm.executePendingTransactions();
		fm.beginTransaction().attach(f).commit();
		fm.executePendingTransactions();
		waitRows(0, is(a, 0));
		Order b = publish(1);
		push();
		waitRows(0, is(b, 0), is(a, 0));

		// a push while the screen is away refreshes when it is back
		controller.pause();
		Order c = publish(1);
		push();
		settle();
		assertEquals(2, rows(0).size());
		controller.resume();
		waitRows(0, is(c, 0), is(b, 0), is(a, 0));
	}

	private void push() {
		// The push is this broadcast action with a "message" extra, the same one for every call.
		app().sendBroadcast(new Intent("com.huipaiwang.GETNEW_MESSAGE_RECEIVED_ACTION").putExtra("message", "新订单"));
	}

	@Test
	public void rowOpensDetailWithCallDialog() {
		sender.certified = true;
		sender.deposit = true;
		Order bid = publish(1);
		bid.bids.put(me.userid, 120.0);
		Order done = taken(-1, Order.DONE);
		done.signtype = "1";
		done.deliveryImage = server.putImage(PNG);
		done.finished = System.currentTimeMillis();
		openOrders();
		waitRows(0, is(bid, 1));
		waitRows(1, is(done, 5));
		// a row in bidding opens nothing
		list(0).performItemClick(row(0, 0), 1, 1);
		assertNull(nextIntent(main));
		list(1).performItemClick(row(1, 0), 1, 1);
		Intent it = nextIntent(main);
		assertEquals(OrderDetailActivity.class.getName(), it.getComponent().getClassName());
		// The detail intent carries the order id, the status "5" of a finished row and the flag
		// "1".
		assertEquals(done.id + " 5 1", it.getStringExtra("id") + " " + it.getStringExtra("status") + " " + it.getStringExtra("flag"));

		OrderDetailActivity d = start(OrderDetailActivity.class, it);
		waitFor("detail", () -> done.sn.equals(text(d, R.id.tv_order)));
		assertEquals("订单已完成", text(d, R.id.tv_status));
		assertFalse(keepsVolumeKey(d));
		// A signtype of "1" is shown as signed by the recipient.
		assertEquals("签收人：本人签收", text(d, R.id.tv_sign));
		assertEquals(done.orderdate + " 09:00-10:00", text(d, R.id.tv_dtime));
		assertEquals("李四 13900000009 红玫瑰11枝 生日快乐 小王 150.00 150.00",
				text(d, R.id.tv_bname) + " " + text(d, R.id.tv_income_tel) + " " + text(d, R.id.tv_goods) + " "
						+ text(d, R.id.tv_content) + " " + text(d, R.id.tv_name) + " " + text(d, R.id.tv_price) + " "
						+ text(d, R.id.tv_bid));
		assertEquals("转单方：" + sender.storeName, text(d, R.id.tv2) + text(d, R.id.tv_store));
		assertTrue(shown(d.getWindow().getDecorView(), R.id.ll_pic) && shown(d.getWindow().getDecorView(), R.id.iv_dd)
				&& shown(d.getWindow().getDecorView(), R.id.iv_store));

		click(d, R.id.btn_call1);
		AlertDialog call = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("13900000009", shadowOf(call).getMessage().toString());
		click(call.getButton(AlertDialog.BUTTON_NEGATIVE));
		// The negative button closes the call dialog without dialing, and the positive button
		// sends ACTION_CALL to the sender's mobile.
		assertNull(nextIntent(d));
		click(d, R.id.btn_call);
		call = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(sender.mobile, shadowOf(call).getMessage().toString());
		click(call.getButton(AlertDialog.BUTTON_POSITIVE));
		Intent tel = nextIntent(d);
		assertEquals(Intent.ACTION_CALL + " tel:" + sender.mobile, tel.getAction() + " " + tel.getData());
	}

	@Test
	public void repliesAfterLeavingReachNoScreen() throws Exception {
		Order o = taken(1, Order.PAID);
		server.blacklist.add(me.mobile);
		// Both order-list routes and the detail route are left before their blacklist replies
		// arrive, so none of them may raise a toast.
		for (String route : new String[] { "tomyorder", "tomyorder&todo=1" }) {
			leaveBeforeReply(route, MainActivity.class, new Intent(app(), MainActivity.class).putExtra("to", 4));
			assertNull(route, ShadowToast.getTextOfLatestToast());
		}
		leaveBeforeReply("toorderdetail", OrderDetailActivity.class, new Intent(app(), OrderDetailActivity.class)
				.putExtra("id", o.id).putExtra("status", "3").putExtra("flag", "1"));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void detailOfNoOrderOrBlacklisted() {
		Order o = taken(1, Order.PAID);
		Intent it = new Intent(app(), OrderDetailActivity.class).putExtra("id", "99").putExtra("status", "3")
				.putExtra("flag", "1");
		OrderDetailActivity d = start(OrderDetailActivity.class, it);
		// An id with no matching order gives a no-order toast and leaves the detail scroll view
		// hidden.
		waitShown("没有订单信息");
		assertFalse(shown(d.getWindow().getDecorView(), R.id.sv));
		server.blacklist.add(me.mobile);
		OrderDetailActivity b = start(OrderDetailActivity.class, it.putExtra("id", o.id));
		waitShown("您已加入黑名单");
		assertEquals(1, nextIntent(b).getIntExtra("to", 0));
		// The blacklist reply sends the user to Main and leaves the order number empty.
		assertEquals("", text(b, R.id.tv_order));
	}
}
