// Stand-in backend (stubs/server): one registered flower shop, held in memory by StubServer.
package server;

import java.util.ArrayList;
import java.util.List;

public class Shop {
	public String userid = "", mobile = "", password = "", regid = "";
	// registration (RegisterActivity do=reg): realname, storename, address, regiona/b/c
	public String storeName = "", realName = "", address = "";
	public String regiona = "", regionb = "", regionc = "";
	// image ids: store photos (up to three), licence, the owner photo of registration, avatar
	public List<String> photos = new ArrayList<String>();
	public String licence = "", owner = "", avatar = "";
	public String qq = "", weixin = "";
	public boolean certified;
	// deposit plan: joined, and leaving requested
	public boolean deposit, leaving;
	public double rating;
	public double balance, pending;
	// payout account: accType as BindingActivity reads acctype ("1" Alipay, "0" bank card, "" none)
	public String accType = "", account = "", accName = "", bank = "";
	public long created = System.currentTimeMillis();
	public List<Move> history = new ArrayList<Move>();

	/** One money move of the history (BillListAdapter: order, time, negative, money). */
	public static class Move {
		public String order;
		public long time;
		public boolean negative;
		public double money;

		public Move(String order, boolean negative, double money) {
			this.order = order;
			this.negative = negative;
			this.money = money;
			this.time = System.currentTimeMillis();
		}
	}

	/** Moves money in (+) or out (-) of the balance and records it in the history. */
	public void move(String order, double amount) {
		balance += amount;
		history.add(new Move(order, amount < 0, Math.abs(amount)));
	}
}
