package com.norvato.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norvato.AppCase;
import com.norvato.R;
import com.norvato.activities.MainActivity;
import com.norvato.adapters.GetOrderAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.Order;
import server.Shop;

/** The orders tab with two shops: sender publishes (through the server), me logs in and receives. */
public abstract class ReceivingCase extends AppCase {
	protected Shop sender, me;
	protected ActivityController<MainActivity> controller;
	protected MainActivity main;

	@Before
	public void twoShops() {
		sender = shop("13800000001");
		sender.balance = 1000;
		me = login(shop("13800000002"));
	}

	/** Closes the tab, so its fragments leave EventBus and no later test reaches them. */
	@After
	public void closeTab() {
		if (controller != null)
			controller.pause().stop().destroy();
	}

	/** An open order of sender as addorder leaves it, delivered days from today at 09:00-10:00. */
	protected Order publish(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		Order o = new Order();
		synchronized (server) {
			o.id = String.valueOf(++server.nextOrder);
			o.sn = new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", server.nextOrder);
			o.owner = sender.userid;
			o.regiona = "6";
			o.regionb = "76";
			o.regionc = "692";
			o.imageid = server.putImage(PNG);
			o.description = "红玫瑰11枝";
			o.price = 200;
			o.memberprice = 150;
			o.orderdate = new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
			o.ordertime = "09:00-10:00";
			o.username = "李四";
			o.mobile = "13900000009";
			o.address = "中山路8号";
			o.recontent = "生日快乐";
			o.rename = "小王";
			o.usermobile = "13900000008";
			o.remark = "请先电话联系";
			server.orders.add(o);
		}
		return o;
	}

	/** An order me has taken (paid by the sender) and left in state. */
	protected Order taken(int days, int state) {
		Order o = publish(days);
		o.taker = me.userid;
		o.paid = 150;
		o.state = state;
		return o;
	}

	/** MainActivity on the orders tab, as Login opens it. */
	protected MainActivity openOrders() {
		controller = Robolectric.buildActivity(MainActivity.class,
				new Intent(app(), MainActivity.class).putExtra("to", 4)).setup();
		return main = controller.get();
	}

	/** The page (0 in progress, 1 finished) that GetAdapter put in the ViewPager. */
	protected Fragment page(int i) {
		return page(main, i);
	}

	protected ListView list(int i) {
		return ((PullToRefreshListView) page(i).getView().findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/** The rows' adapter of an orders page, or null before any rows. */
	protected GetOrderAdapter adapter(int i) {
		Fragment f = page(i);
		if (!(f instanceof GetNewFragment || f instanceof GetOverFragment) || f.getView() == null)
			return null;
		ListAdapter a = list(i).getAdapter();
		if (a instanceof HeaderViewListAdapter)
			a = ((HeaderViewListAdapter) a).getWrappedAdapter();
		return (GetOrderAdapter) a;
	}

	/** The rows the page's adapter shows: "sn status" each. */
	protected List<String> rows(int i) {
		List<String> l = new ArrayList<String>();
		if (adapter(i) != null)
			for (Map<String, Object> m : adapter(i).getData())
				l.add(m.get("order") + " " + m.get("status"));
		return l;
	}

	protected String is(Order o, int status) {
		return o.sn + " " + status;
	}

	protected void waitRows(int page, String... expected) {
		List<String> want = java.util.Arrays.asList(expected);
		waitFor("rows " + want + " on page " + page, () -> want.equals(rows(page)) && !none(page));
	}

	/** The empty state is shown instead of the list. */
	protected boolean none(int page) {
		View v = page(page) == null ? null : page(page).getView();
		return v != null && v.findViewById(R.id.rl_none).getVisibility() == View.VISIBLE
				&& v.findViewById(R.id.pull_refresh_list).getVisibility() == View.GONE;
	}

	/** A fresh view of the row, as the list draws it. */
	protected View row(int page, int pos) {
		return adapter(page).getView(pos, null, list(page));
	}

	/** Pulls the page's list down (refresh) or up (load more). */
	protected void pull(int page, boolean down) throws Exception {
		pull((PullToRefreshListView) page(page).getView().findViewById(R.id.pull_refresh_list), down);
	}

	/** Waits until a toast with text was shown (a list reload may show its loading toast after it). */
	protected void waitShown(String text) {
		waitFor("toast " + text, () -> ShadowToast.showedToast(text));
	}
}
