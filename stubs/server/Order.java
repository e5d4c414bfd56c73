// Stand-in backend (stubs/server): one order published by a shop (NewOrderActivity do=addorder).
package server;

import java.util.LinkedHashMap;
import java.util.Map;

public class Order {
	public static final int OPEN = 0, PAID = 1, DELIVERED = 2, DONE = 3, WITHDRAWN = 4;

	public String id = "", sn = "", owner = "";
	// the fields NewOrderActivity posts, under their post names
	public String regiona = "", regionb = "", regionc = "", imageid = "", description = "";
	public double price, memberprice;
	public String orderdate = "", ordertime = "";
	public String username = "", mobile = "", address = "", recontent = "", rename = "";
	public String usermobile = "", remark = "";
	public boolean ispublic = true;
	// bids: userid to price, in the order they came
	public Map<String, Double> bids = new LinkedHashMap<String, Double>();
	public String taker = "";
	public double paid;
	public String deliveryImage = "", signtype = "";
	public int state = OPEN;
	public long created = System.currentTimeMillis(), finished;

	/** The sender pays amount from his balance (a history row) and the order is taker's, in delivery. */
	public void pay(Shop sender, String taker, double amount) {
		sender.move(sn, -amount);
		paid = amount;
		this.taker = taker;
		state = PAID;
	}
}
