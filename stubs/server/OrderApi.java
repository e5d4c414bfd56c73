// Stand-in backend (stubs/server): the receiving side of orders (the orders tab: list, grab, bid, deliver, sign off, detail).
package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

class OrderApi {
	static void register(final StubServer s) {
		// GetNewFragment (no todo): open public orders of other shops, and mine in delivery or
		// delivered; GetOverFragment (todo=1): mine done, and withdrawn ones I bid on. Newest first,
		// 10 a page; 100 blacklisted, "[]" for none or an unknown userid.
		s.route("tomyorder", r -> {
			Shop me = r.shop();
			if (s.blacklisted(me))
				return "100";
			List<String> rows = new ArrayList<String>();
			for (int i = s.orders.size() - 1; me != null && i >= 0; i--) {
				Order o = s.orders.get(i);
				boolean mine = o.taker.equals(me.userid);
				boolean now = o.state == Order.OPEN ? o.ispublic && !o.owner.equals(me.userid)
						: mine && (o.state == Order.PAID || o.state == Order.DELIVERED);
				boolean over = mine && o.state == Order.DONE || o.state == Order.WITHDRAWN && o.bids.containsKey(me.userid);
				if (r.p("todo").equals("1") ? over : now)
					rows.add(row(s, o, me));
			}
			int page = r.p("page").matches("\\d+") ? Math.max(1, Integer.parseInt(r.p("page"))) : 1;
			int from = Math.min(rows.size(), (page - 1) * 10);
			return StubServer.arr(rows.subList(from, Math.min(rows.size(), from + 10)));
		});

		// GetOrderAdapter.toQiang: 001 not logged in, 100, 002 no such order (or my own), 003 taken or
		// withdrawn, 005 not in the deposit plan, 004 the sender's balance short of his price;
		// 000: the sender pays his price from the balance and the order is mine, in delivery.
		s.route("qiangdan", r -> {
			Shop me = r.shop();
			String g = s.guard(me, "001");
			if (g != null)
				return g;
			Order o = s.order(r.p("orderid"));
			if (o == null || o.owner.equals(me.userid))
				return "002";
			if (o.state != Order.OPEN)
				return "003";
			if (!me.deposit)
				return "005";
			Shop owner = s.shops.get(o.owner);
			if (owner == null || owner.balance < o.memberprice)
				return "004";
			o.pay(owner, me.userid, o.memberprice);
			return "000";
		});

		// GetOrderAdapter.toPrice (post price): 001, 100, 004 shop not certified, 002 no such order or
		// no price above 0, 003 no longer open; 000 the bid kept (a new bid replaces mine)
		s.route("myorderprice", r -> {
			Shop me = r.shop();
			String g = s.guard(me, "001");
			if (g != null)
				return g;
			if (!me.certified)
				return "004";
			Order o = s.order(r.p("orderid"));
			double price = r.p("price").matches("\\d+(\\.\\d+)?") ? Double.parseDouble(r.p("price")) : 0;
			if (o == null || o.owner.equals(me.userid) || price <= 0)
				return "002";
			if (o.state != Order.OPEN)
				return "003";
			o.bids.put(me.userid, price);
			return "000";
		});

		// GetOrderAdapter.toCancel: 001, 100, 002 no bid of mine on an open order; 000 withdrawn
		s.route("outmyorder", r -> {
			Shop me = r.shop();
			String g = s.guard(me, "001");
			if (g != null)
				return g;
			Order o = s.order(r.p("orderid"));
			if (o == null || o.state != Order.OPEN || o.bids.remove(me.userid) == null)
				return "002";
			return "000";
		});

		// MainActivity.toUp (multipart image): 001 not my order in delivery, 002 no or empty image;
		// 000 kept as the delivery photo
		s.route("addeimage", r -> {
			Order o = taken(s, r);
			if (o == null || o.state != Order.PAID)
				return "001";
			byte[] img = r.files.get("image");
			if (img == null || img.length == 0)
				return "002";
			o.deliveryImage = s.putImage(img);
			return "000";
		});

		// GetOrderAdapter.toCheck: 001, 100, 004 not my order in delivery, 002 the time slot has not
		// begun, 003 no delivery photo; 000 may finish
		s.route("orderevaluation", r -> {
			Shop me = r.shop();
			String g = s.guard(me, "001");
			if (g != null)
				return g;
			Order o = taken(s, r);
			if (o == null || o.state != Order.PAID)
				return "004";
			if (System.currentTimeMillis() < start(o))
				return "002";
			return o.deliveryImage.isEmpty() ? "003" : "000";
		});

		// GetOrderAdapter.toOver (post signtype 1 or 2): 001, 100, 002 not my order in delivery or a
		// bad sign type, 003 no delivery photo; 000 delivered
		s.route("orderfinished", r -> {
			Shop me = r.shop();
			String g = s.guard(me, "001");
			if (g != null)
				return g;
			Order o = taken(s, r);
			if (o == null || o.state != Order.PAID || !r.p("signtype").matches("[12]"))
				return "002";
			if (o.deliveryImage.isEmpty())
				return "003";
			o.signtype = r.p("signtype");
			o.state = Order.DELIVERED;
			o.finished = System.currentTimeMillis();
			return "000";
		});

		// OrderDetailActivity, flag 1 (the receiving side): 100, "{}" for no such order or an unknown
		// userid; the buyer and the sender's store only to the taker (or the sender)
		s.route("toorderdetail", r -> {
			Shop me = r.shop();
			if (s.blacklisted(me))
				return "100";
			Order o = s.order(r.p("orderid"));
			if (me == null || o == null)
				return "{}";
			boolean party = o.taker.equals(me.userid) || o.owner.equals(me.userid);
			Shop owner = s.shops.get(o.owner);
			if (!party || owner == null)
				owner = new Shop();
			return StubServer.obj("finished_time", o.finished == 0 ? "" : fmt("yyyy-MM-dd HH:mm", o.finished),
					"order_sn", o.sn, "order_date", o.orderdate + " " + o.ordertime, "address", o.address,
					"remark", o.remark, "user_name", party ? o.username : "", "mobile", party ? o.mobile : "",
					"user_mobile", party ? o.usermobile : "", "goods_image", StubServer.imageUrl(o.imageid),
					"description", o.description, "member_price", StubServer.money(o.memberprice),
					"goods_amount", o.taker.isEmpty() ? "" : StubServer.money(o.paid), "recontent", o.recontent,
					"re_name", o.rename, "store_name", owner.storeName, "store_mobile", owner.mobile,
					"iscert", owner.certified ? "1" : "0", "deposit", owner.deposit ? "1" : "0",
					"sign_image", StubServer.imageUrl(o.deliveryImage), "sign_type", o.signtype);
		});
	}

	/** One row as GetOrderAdapter reads it (JSONDATA.GetOrder1), in the receiver's status numbers. */
	static String row(StubServer s, Order o, Shop me) {
		boolean mine = o.taker.equals(me.userid);
		Double bid = o.bids.get(me.userid);
		String status = o.state == Order.OPEN ? (bid != null ? "1" : "0")
				: o.state == Order.PAID ? "3" : o.state == Order.DELIVERED ? "4" : o.state == Order.DONE ? "5" : "6";
		Shop owner = s.shops.get(o.owner);
		if (owner == null)
			owner = new Shop();
		String yours = bid == null ? "" : StubServer.money(bid);
		return StubServer.obj("id", o.id, "order", o.sn, "time", o.orderdate + " " + o.ordertime, "address", o.address,
				"remark", o.remark, "goods", o.description, "distance", "", "storename", mine ? owner.storeName : "",
				"isStore", owner.certified ? "1" : "0", "price", StubServer.money(o.memberprice),
				"bid", mine ? StubServer.money(o.paid) : yours, "yourbid", yours, "url", StubServer.imageUrl(o.imageid),
				"isqiang", o.state == Order.OPEN ? "1" : "0", "status", status, "proportion", String.valueOf(s.feeRate));
	}

	/** The order of orderid if the shop of userid has taken it, else null. */
	static Order taken(StubServer s, StubServer.Req r) {
		Order o = s.order(r.p("orderid"));
		return o != null && !o.taker.isEmpty() && o.taker.equals(r.p("userid")) ? o : null;
	}

	/** The start of the delivery slot ("yyyy-MM-dd" and "HH:mm-HH:mm"), 0 when unreadable. */
	static long start(Order o) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(o.orderdate + " " + o.ordertime).getTime();
		} catch (Exception e) {
			return 0;
		}
	}

	static String fmt(String pattern, long t) {
		return new SimpleDateFormat(pattern).format(new Date(t));
	}

	private OrderApi() {
	}
}
