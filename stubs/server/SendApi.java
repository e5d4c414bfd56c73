// Stand-in backend (stubs/server): the sending side of orders (the transfer tab: publish, bids, pay, cancel, confirm, detail).
package server;

import static server.StubServer.obj;
import static server.StubServer.raw;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

class SendApi {
	static void register(final StubServer s) {
		// SendNewFragment (open, paid, delivered) and SendOverFragment (todo=1: done, withdrawn):
		// my orders, newest first, 10 a page; SendOrderAdapter's keys, the bids in "list"
		// (StoreListAdapter's keys). 100 blacklisted; "[]" for none or an unknown userid.
		s.route("myneworder", r -> {
			Shop me = r.shop();
			String g = s.guard(me, "[]");
			if (g != null)
				return g;
			boolean over = r.p("todo").equals("1");
			List<String> rows = new ArrayList<String>();
			for (int i = s.orders.size() - 1; i >= 0; i--) {
				Order o = s.orders.get(i);
				if (o.owner.equals(me.userid) && over == (o.state == Order.DONE || o.state == Order.WITHDRAWN))
					rows.add(row(s, o));
			}
			int page = r.p("page").matches("\\d+") ? Math.max(1, Integer.parseInt(r.p("page"))) : 1;
			int from = Math.min(rows.size(), (page - 1) * 10);
			return StubServer.arr(rows.subList(from, Math.min(rows.size(), from + 10)));
		});

		// NewOrderActivity's picture: 001 no image part (or unknown userid), 002 empty, 100 blacklisted, else the id
		s.route("addorderimage", r -> {
			Shop me = r.shop();
			if (s.blacklisted(me))
				return "100";
			byte[] img = r.files.get("image");
			if (me == null || img == null)
				return "001";
			return img.length == 0 ? "002" : s.putImage(img);
		});

		// NewOrderActivity: 000 published, 001 not logged in, 100 blacklisted, 002 a field the screen
		// checks is missing or wrong (an uploaded picture, prices above 0, date, time, recipient and
		// valid phone, region, address, an orderer phone if given)
		s.route("addorder", r -> {
			Shop me = r.shop();
			String g = s.guard(me, "001");
			if (g != null)
				return g;
			double price = num(r.p("price")), memberprice = num(r.p("memberprice"));
			if (!s.images.containsKey(r.p("imageid")) || r.p("description").trim().isEmpty() || price <= 0
					|| memberprice <= 0 || r.p("orderdate").isEmpty() || r.p("ordertime").isEmpty()
					|| r.p("username").trim().isEmpty() || !StubServer.isMobile(r.p("mobile"))
					|| r.p("regiona").isEmpty() || r.p("regionb").isEmpty() || r.p("regionc").isEmpty()
					|| r.p("address").trim().isEmpty()
					|| !r.p("usermobile").isEmpty() && !StubServer.isMobile(r.p("usermobile")))
				return "002";
			Order o = new Order();
			o.id = String.valueOf(++s.nextOrder);
			o.sn = new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", s.nextOrder);
			o.owner = me.userid;
			o.regiona = r.p("regiona");
			o.regionb = r.p("regionb");
			o.regionc = r.p("regionc");
			o.imageid = r.p("imageid");
			o.description = r.p("description");
			o.price = price;
			o.memberprice = memberprice;
			o.orderdate = r.p("orderdate");
			o.ordertime = r.p("ordertime");
			o.username = r.p("username");
			o.mobile = r.p("mobile");
			o.address = r.p("address");
			o.recontent = r.p("recontent");
			o.rename = r.p("rename");
			o.usermobile = r.p("usermobile");
			o.remark = r.p("remark");
			o.ispublic = !r.p("ispublic").equals("0");
			s.orders.add(o);
			return "000";
		});

		// SendOrderAdapter picks a bid (storeid): 001 not logged in, 100 blacklisted, 002 the order is
		// no longer open or the bid is gone (the tab reloads), else the sender's balance as "amount"
		s.route("carttoorder", r -> {
			Shop me = r.shop();
			String g = s.guard(me, "001");
			if (g != null)
				return g;
			Order o = mine(s, r);
			if (o == null || o.state != Order.OPEN || !o.bids.containsKey(r.p("storeid")))
				return "002";
			return obj("amount", StubServer.money(me.balance));
		});

		// Pays the chosen bid from the balance: 000 paid (the order goes to delivery), 001 not logged
		// in, 002 balance short, 003 the bid was withdrawn, 004 the order is not open, 100 blacklisted
		s.route("orderistopay", r -> {
			Shop me = r.shop();
			String g = s.guard(me, "001");
			if (g != null)
				return g;
			Order o = mine(s, r);
			if (o == null || o.state != Order.OPEN)
				return "004";
			Double bid = o.bids.get(r.p("storeid"));
			if (bid == null || s.shops.get(r.p("storeid")) == null)
				return "003";
			if (me.balance < bid - 0.0001)
				return "002";
			o.pay(me, r.p("storeid"), bid);
			return "000";
		});

		// Cancels an open order of mine: 000, 001 not logged in, 002 not mine or not open, 100 blacklisted
		s.route("outorder", r -> {
			Shop me = r.shop();
			String g = s.guard(me, "001");
			if (g != null)
				return g;
			Order o = mine(s, r);
			if (o == null || o.state != Order.OPEN)
				return "002";
			o.state = Order.WITHDRAWN;
			return "000";
		});

		// The sender confirms a delivered order: the taker gets the paid amount less feeRate.
		// 000, 001 not logged in, 002 not mine or not delivered, 100 blacklisted
		s.route("orderover", r -> {
			Shop me = r.shop();
			String g = s.guard(me, "001");
			if (g != null)
				return g;
			Order o = mine(s, r);
			Shop taker = o == null ? null : s.shops.get(o.taker);
			if (taker == null || o.state != Order.DELIVERED)
				return "002";
			o.state = Order.DONE;
			o.finished = System.currentTimeMillis();
			taker.move(o.sn, Math.round(o.paid * (1 - s.feeRate) * 100) / 100.0);
			return "000";
		});

		// OrderDetailActivity from the sending side (flag 2): the order and its taker; "{}" for an
		// order that is not mine (or an unknown userid), 100 blacklisted
		s.route("orderdetail", r -> {
			Shop me = r.shop();
			if (s.blacklisted(me))
				return "100";
			Order o = me == null ? null : mine(s, r);
			if (o == null)
				return "{}";
			Shop t = s.shops.get(o.taker);
			return obj("finished_time", o.finished == 0 ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(o.finished)),
					"order_sn", o.sn, "order_date", o.orderdate + " " + o.ordertime, "address", o.address,
					"remark", o.remark, "user_name", o.username, "mobile", o.mobile, "user_mobile", o.usermobile,
					"goods_image", StubServer.imageUrl(o.imageid), "description", o.description,
					"member_price", StubServer.money(o.memberprice), "goods_amount", o.taker.isEmpty() ? "" : StubServer.money(o.paid),
					"recontent", o.recontent, "re_name", o.rename, "store_name", t == null ? "" : t.storeName,
					"store_mobile", t == null ? "" : t.mobile, "iscert", t != null && t.certified ? "1" : "0",
					"deposit", t != null && t.deposit ? "1" : "0", "sign_image", StubServer.imageUrl(o.deliveryImage),
					"ordercount", t == null ? "" : String.valueOf(taken(s, t)), "distance", "",
					"store_address", t == null ? "" : t.address, "sign_type", o.signtype);
		});
	}

	/** orderid of the request when the order is the requesting shop's own, else null. */
	static Order mine(StubServer s, StubServer.Req r) {
		Order o = s.order(r.p("orderid"));
		return o != null && o.owner.equals(r.p("userid")) ? o : null;
	}

	static double num(String v) {
		try {
			return Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Orders the shop has taken and been paid for (shown as its deals). */
	static int taken(StubServer s, Shop shop) {
		int n = 0;
		for (Order o : s.orders)
			if (o.taker.equals(shop.userid) && o.state != Order.OPEN && o.state != Order.WITHDRAWN)
				n++;
		return n;
	}

	/** One SendOrderAdapter row in the sender's numbers (SERVER.md), with its bids. */
	static String row(StubServer s, Order o) {
		int[] status = { 0, 2, 3, 4, 5 };
		List<String> bids = new ArrayList<String>();
		if (o.state == Order.OPEN)
			for (Map.Entry<String, Double> b : o.bids.entrySet()) {
				Shop t = s.shops.get(b.getKey());
				if (t != null)
					bids.add(obj("id", t.userid, "name", t.storeName, "address", t.address,
							"price", StubServer.money(b.getValue()), "distance", "", "bid", String.valueOf(taken(s, t)),
							"isStore", t.certified ? "1" : "0", "isbid", t.deposit ? "1" : "0",
							"rating", String.valueOf(Math.round(t.rating)), "tel", t.mobile));
			}
		Shop t = s.shops.get(o.taker);
		return obj("id", o.id, "order", o.sn, "time", o.orderdate + " " + o.ordertime, "address", o.address,
				"goods", o.description, "storename", t == null ? "" : t.storeName,
				"isStore", t != null && t.certified ? "1" : "0", "price", StubServer.money(o.memberprice),
				"bid", o.taker.isEmpty() ? "" : StubServer.money(o.paid), "url", StubServer.imageUrl(o.imageid),
				"status", String.valueOf(status[o.state]), "list", raw(StubServer.arr(bids)));
	}

	private SendApi() {
	}
}
