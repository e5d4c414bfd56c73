package com.norvato.fragments;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norvato.AppCase;
import com.norvato.R;
import com.norvato.activities.MainActivity;

import server.Order;
import server.Shop;

/** The transfer tab's helpers: orders and bids set up on the server, the tab's pages and rows. */
public abstract class SendCase extends AppCase {
	/** An order of owner's in state, with the fields addorder keeps. */
	protected Order order(Shop owner, String goods, int state) {
		Order o = new Order();
		o.id = String.valueOf(++server.nextOrder);
		o.sn = "2030010200" + o.id;
		o.owner = owner.userid;
		o.description = goods;
		o.price = 120;
		o.memberprice = 100;
		o.orderdate = "2030-01-02";
		o.ordertime = "09:00-10:00";
		o.username = "李四";
		o.mobile = "13900000009";
		o.address = "体育西路5号";
		o.regiona = "6";
		o.regionb = "76";
		o.regionc = "692";
		o.imageid = server.putImage(PNG);
		o.state = state;
		server.orders.add(o);
		return o;
	}

	/** A certified shop bidding price on o. */
	protected Shop bid(String mobile, Order o, double price) {
		Shop s = shop(mobile);
		s.certified = true;
		o.bids.put(s.userid, price);
		return s;
	}

	/** o taken by t at price, in state. */
	protected void take(Order o, Shop t, double price, int state) {
		o.taker = t.userid;
		o.paid = price;
		o.state = state;
	}

	/** Main on the transfer tab for s. */
	protected MainActivity main(Shop s) {
		login(s);
		return start(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("to", 5));
	}

	/** Main on the transfer tab for s, both pages loaded. */
	protected MainActivity tab(Shop s) {
		MainActivity a = main(s);
		waitFor("pages", () -> loaded(a, 0) && loaded(a, 1));
		return a;
	}

	/** Page i shows its rows or its empty view. */
	protected boolean loaded(MainActivity a, int i) {
		Fragment f = page(a, i);
		return f != null && f.getView() != null
				&& (f.getView().findViewById(R.id.rl_none).getVisibility() == View.VISIBLE || list(a, i).getAdapter() != null);
	}

	protected ListView list(MainActivity a, int i) {
		return ((PullToRefreshListView) page(a, i).getView().findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	protected int rows(ListView l) {
		return l.getAdapter() == null ? 0 : l.getAdapter().getCount() - l.getHeaderViewsCount() - l.getFooterViewsCount();
	}

	/** The view the list's adapter shows for row i. */
	protected View row(ListView l, int i) {
		return l.getAdapter().getView(i + l.getHeaderViewsCount(), null, l);
	}
}
