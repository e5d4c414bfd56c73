/*
 * Binds a list of string-keyed maps to finance rows showing an order, a date and a signed amount.
 * getView inflates item_list_finance only when no row is recycled and keeps its three TextViews in
 * a ListItemView tag. On each call it reads the "order", "time", "negative" and "money" keys of
 * the map at the position. The list is read directly by getCount and getItem, and the item id is
 * the position.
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

public class FinanceAdapter extends BaseAdapter {
	private LayoutInflater sInflater;
	private Context context ;
	private List<Map<String, Object>> listItems;

	public FinanceAdapter(Context c, List<Map<String, Object>> listItems) {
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

	public View getView(int position, View convertView,
			ViewGroup parent) {

		ListItemView listItemView;

		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = sInflater.inflate(
					R.layout.item_list_finance, null);
			listItemView.tv_order = (TextView) convertView.findViewById(R.id.tv_order);
			listItemView.tv_date = (TextView) convertView.findViewById(R.id.tv_date);
			listItemView.tv_money = (TextView) convertView.findViewById(R.id.tv_money);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// Every key read here must hold a non-null value because toString is called on it; text
		// equal to "null" is shown as empty.
		String order = listItems.get(position).get("order").toString();
		if (order.equals("null"))
			order = "";
		listItemView.tv_order.setText(order);
		// The "time" value is what the date view shows.
		String time = listItems.get(position).get("time").toString();
		if (time.equals("null"))
			time = "";
		listItemView.tv_date.setText(time);
		String ng = listItems.get(position).get("negative").toString();
		String money = listItems.get(position).get("money").toString();
		// Absent money becomes "0", so the sign below is still applied, giving for example "＋0".
		if (money.equals("null")||TextUtils.isEmpty(money))
			money = "0";
		if(!TextUtils.isEmpty(money))
		{
			// Exactly "0" in "negative" prefixes a full-width minus; anything else prefixes a
			// plus, so "30" with negative "1" shows "＋30".
			if (ng.equals("0"))
				money = "－" + money;
			else
				money = "＋" + money;
		}
		listItemView.tv_money.setText(money);

		return convertView;
	}

	/**
	 * Caches the row's three TextViews as the row view's tag.
	 */
	public final class ListItemView {

		public TextView tv_order;
		public TextView tv_date;
		public TextView tv_money;

	}

}
