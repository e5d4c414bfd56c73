/*
 * Binds a list of string-keyed maps to bill rows, each showing an order, a time, a signed amount
 * and a payment or receipt label. getView inflates item_list_bill only when no row is recycled,
 * caches its four TextViews in a ListItemView kept as the row's tag, then on every call reads the
 * "order", "time", "negative" and "money" keys of the map at that position. getCount and getItem
 * read the same list directly, and getItemId returns the position itself.
 */
package com.norvato.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.norvato.R;

import java.util.List;
import java.util.Map;

public class BillListAdapter extends BaseAdapter {
	private LayoutInflater sInflater;
	private Context context;
	private List<Map<String, Object>> listItems;

	public BillListAdapter(Context c, List<Map<String, Object>> listItems) {
		context = c;
		this.listItems = listItems;
		this.sInflater = LayoutInflater.from(context);
	}

	public int getCount() {
		return listItems.size();
	}

	public Object getItem(int position) {
		return listItems.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ListItemView listItemView;

		// A null convertView means no row can be reused; the holder set as its tag lets later
		// calls skip the findViewById lookups.
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = sInflater.inflate(R.layout.item_list_bill, null);
			listItemView.tv_order = (TextView) convertView.findViewById(R.id.tv_order);
			listItemView.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			listItemView.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
			listItemView.tv_type = (TextView) convertView.findViewById(R.id.tv_type);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// Each key must map to a non-null value, since toString is called on it directly; a value
		// whose text is "null" is shown as empty.
		String order = listItems.get(position).get("order").toString();
		if (order.equals("null"))
			order = "";
		listItemView.tv_order.setText(order);
		String time = listItems.get(position).get("time").toString();
		if (time.equals("null"))
			time = "";
		listItemView.tv_time.setText(time);
		String ng = listItems.get(position).get("negative").toString();
		String money = listItems.get(position).get("money").toString();
		// Missing money ("null" or empty) becomes "0", so the row still gets a sign, such as "－0".
		if (money.equals("null")||TextUtils.isEmpty(money))
			money = "0";
		// Only a "negative" value of exactly "0" gives the full-width minus and the payment label;
		// any other text, such as "1", gives the plus and the receipt label. Money "12.5" with
		// negative "0" shows "－12.5".
		if (ng.equals("0")){
			money = "－" + money;
			listItemView.tv_type.setText("付款");
			}
		else{
			money = "＋" + money;
			listItemView.tv_type.setText("收款");
			}
		listItemView.tv_money.setText(money);

		return convertView;
	}

	/**
	 * Holds one row's four TextViews so a reused row is filled without looking them up again.
	 */
	public final class ListItemView {// 自定义控件集合

		public TextView tv_order;
		public TextView tv_time;
		public TextView tv_money;
		public TextView tv_type;
		

	}

}
