// Stand-in backend (stubs/server): the finance endpoints (figures, history, withdrawal, recharge,
// deposit plan, payout account), each answering the codes its screen reads. A data request from an
// unknown userid gets "{}", the screens' "no data"; an action from one gets "001".
package server;

import static server.StubServer.obj;
import static server.StubServer.money;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class FinanceApi {
	/** A payment order made by confirm; alipayappresult completes it. */
	static class Pay {
		Shop shop;
		boolean deposit, done;
		double amount;
	}

	static void register(final StubServer s) {
		// payments by order number; reset() makes new Shop objects, so older payments match no shop
		final Map<String, Pay> pays = new HashMap<String, Pay>();
		final int[] next = { 0 };

		// FinanceFragment: money in and out from the history, orders taken and published (not
		// withdrawn), the paid deposit while in the plan; isdeposit "1" in the plan (JoinDeposit's "from")
		s.route("myacc", r -> {
			Shop shop = r.shop();
			String g = s.guard(shop, "{}");
			if (g != null)
				return g;
			double in = 0, out = 0, dep = 0;
			for (Shop.Move m : shop.history)
				if (m.negative)
					out += m.money;
				else
					in += m.money;
			for (Pay p : pays.values())
				if (p.shop == shop && p.deposit && p.done)
					dep += p.amount;
			int taken = 0, sent = 0;
			for (Order o : s.orders)
				if (o.state != Order.WITHDRAWN) {
					taken += o.taker.equals(shop.userid) ? 1 : 0;
					sent += o.owner.equals(shop.userid) ? 1 : 0;
				}
			return obj("user_money", money(shop.balance), "no_money", money(shop.pending), "income", money(in),
					"outlay", money(out), "profit", money(in - out), "toorder", String.valueOf(taken), "myorder",
					String.valueOf(sent), "deposit", money(shop.deposit ? dep : 0), "isdeposit", shop.deposit ? "1" : "0");
		});

		// TransactioninquiryActivity: {"list": rows from startdate to enddate (yyyy-MM-dd, both
		// included)}, newest first, 10 a page; BillListAdapter shows negative "0" as money out
		s.route("finance", r -> {
			Shop shop = r.shop();
			String g = s.guard(shop, "{}");
			if (g != null)
				return g;
			SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd"), time = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			List<String> rows = new ArrayList<String>();
			try {
				String from = day.format(day.parse(r.p("startdate"))), to = day.format(day.parse(r.p("enddate")));
				for (int i = shop.history.size() - 1; i >= 0; i--) {
					Shop.Move m = shop.history.get(i);
					String d = day.format(new Date(m.time));
					if (d.compareTo(from) >= 0 && d.compareTo(to) <= 0)
						rows.add(obj("order", m.order, "time", time.format(new Date(m.time)), "negative",
								m.negative ? "0" : "1", "money", money(m.money)));
				}
			} catch (ParseException e) {
				// no rows
			}
			int a = Math.min(rows.size(), (Math.max(1, (int) num(r.p("page"))) - 1) * 10);
			return obj("list", StubServer.raw(StubServer.arr(rows.subList(a, Math.min(rows.size(), a + 10)))));
		});

		// WithdrawalActivity (withdraw) and BindingActivity (account): the payout account, acctype
		// "1" Alipay, "0" card, "" none; every key present, bank "" for Alipay
		StubServer.Handler acc = r -> {
			Shop shop = r.shop();
			String g = s.guard(shop, "{}");
			if (g != null)
				return g;
			return obj("acctype", shop.accType, "account", shop.account, "user_name", shop.accName, "bank", shop.bank,
					"user_money", money(shop.balance));
		};
		s.route("withdraw", acc);
		s.route("account", acc);

		// WithdrawalActivity: 001 not logged in, 100 blacklisted, 002 wrong code (code&todo=withdrawal
		// to the shop's mobile), 004 not above 0, 003 above the balance; 000 moves it to pending
		s.route("towithdraw", r -> {
			Shop shop = r.shop();
			String g = s.guard(shop, "001");
			if (g != null)
				return g;
			if (!s.checkCode(shop.mobile, "withdrawal", r.p("code")))
				return "002";
			double amount = num(r.p("nomoney"));
			if (!(amount > 0))
				return "004";
			if (amount > shop.balance + 1e-9)
				return "003";
			shop.move(sn("TX", next), -amount);
			shop.pending += amount;
			return "000";
		});

		// RechargeActivity (todo=recharge, amount) and JoinDepositActivity (todo=deposit, money): a
		// payment order; otype 1 WeChat pay parameters, 2 the Alipay order. 001 not logged in,
		// 100 blacklisted; recharge 002 no amount; deposit 002 in the plan already, 003 no amount
		StubServer.Handler confirm = r -> {
			Shop shop = r.shop();
			String g = s.guard(shop, "001");
			if (g != null)
				return g;
			boolean dep = r.p("todo").equals("deposit");
			if (dep && shop.deposit)
				return "002";
			double amount = num(r.p(dep ? "money" : "amount"));
			if (!(amount > 0) || !r.p("otype").matches("[12]"))
				return dep ? "003" : "002";
			Pay p = new Pay();
			p.shop = shop;
			p.deposit = dep;
			p.amount = amount;
			String sn = sn(dep ? "BZ" : "CZ", next);
			pays.put(sn, p);
			if (r.p("otype").equals("2"))
				return obj("title", dep ? "诚信保证金" : "账户充值", "body", (dep ? "诚信保证计划保证金 " : "账户充值 ") + shop.mobile,
						"total", money(amount), "order_sn", sn);
			return obj("appid", "wx0000000000000000", "partnerid", "1000000000", "prepayid", "wx" + sn, "noncestr",
					Long.toHexString(s.random.nextLong()), "timestamp", String.valueOf(System.currentTimeMillis() / 1000),
					"package", "Sign=WXPay", "sign", Long.toHexString(s.random.nextLong()).toUpperCase());
		};
		s.route("confirm&todo=recharge", confirm);
		s.route("confirm&todo=deposit", confirm);

		// Recharge and JoinDeposit after PayTask's 9000: result is the paid order info (out_trade_no,
		// success="true"). Completes this shop's open payment once: credits the balance or joins the
		// plan, with a history row. 000 done, 001 not logged in, 100 blacklisted, 002 no such payment
		s.route("alipayappresult", r -> {
			Shop shop = r.shop();
			String g = s.guard(shop, "001");
			if (g != null)
				return g;
			Matcher m = Pattern.compile("out_trade_no=\"([^\"]*)\"").matcher(r.p("result"));
			Pay p = m.find() ? pays.get(m.group(1)) : null;
			if (p == null || p.shop != shop || p.done || !r.p("result").contains("success=\"true\""))
				return "002";
			p.done = true;
			if (p.deposit) {
				shop.deposit = true;
				shop.history.add(new Shop.Move(m.group(1), true, p.amount));
			} else {
				shop.move(m.group(1), p.amount);
			}
			return "000";
		});

		// DeplanActivity: the plan's HTML and isdeposit 0 not in it, 3 in it, 4 leaving under review
		s.route("deposit", r -> {
			Shop shop = r.shop();
			String g = s.guard(shop, "{}");
			if (g != null)
				return g;
			return obj("deposit", s.depositText, "isdeposit", shop.leaving ? "4" : shop.deposit ? "3" : "0");
		});

		// DeplanActivity: 000 leaving requested, 001 not logged in, 002 not in the plan,
		// 003 requested already, 100 blacklisted
		s.route("outdeposit", r -> {
			Shop shop = r.shop();
			String g = s.guard(shop, "001");
			if (g != null)
				return g;
			if (!shop.deposit)
				return "002";
			if (shop.leaving)
				return "003";
			shop.leaving = true;
			return "000";
		});

		// BindingActivity toNewAccount: account, user_name, acctype "1" Alipay or "0" card with bank.
		// 000 saved, 001 not logged in, 100 blacklisted, 002 a field missing
		s.route("toaccount", r -> {
			Shop shop = r.shop();
			String g = s.guard(shop, "001");
			if (g != null)
				return g;
			String type = r.p("acctype");
			if (!type.matches("[01]") || r.p("account").trim().isEmpty() || r.p("user_name").trim().isEmpty()
					|| type.equals("0") && r.p("bank").trim().isEmpty())
				return "002";
			shop.accType = type;
			shop.account = r.p("account");
			shop.accName = r.p("user_name");
			shop.bank = type.equals("0") ? r.p("bank") : "";
			return "000";
		});

		// BindingActivity toPassword: the shop's password. 000 right, 001 not logged in,
		// 002 wrong, 100 blacklisted
		s.route("topsd", r -> {
			Shop shop = r.shop();
			String g = s.guard(shop, "001");
			if (g != null)
				return g;
			return shop.password.equals(r.p("password")) ? "000" : "002";
		});
	}

	static double num(String v) {
		try {
			return Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A new order number: prefix, time, a running count. */
	static String sn(String prefix, int[] next) {
		return prefix + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%03d", ++next[0] % 1000);
	}

	private FinanceApi() {
	}
}
