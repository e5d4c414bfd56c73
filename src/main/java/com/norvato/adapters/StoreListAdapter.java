/*
 * Shows stores as single-choice rows with name, price, addresses, distance, order count, two
 * badges, a five-star rating and a call button, and tracks one selected position. The selection
 * starts at 0; tapping a row's check button makes that row the selection and calls
 * notifyDataSetChanged so every visible row redraws its check image. getSelect, getPrice and
 * getPosition expose the selected row's "id", "price" and index to callers. The name width cap is
 * computed once in the constructor from the screen width. The call button opens a confirm dialog
 * that places a call.
 */
package com.norvato.adapters;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvato.R;
import com.yeyclude.tools.DensityUtil;

import java.util.List;
import java.util.Map;

public class StoreListAdapter extends BaseAdapter {
	private LayoutInflater sInflater;
	private Context context;
	private List<Map<String , Object>> listItems;
	/**
	 * Index into listItems of the chosen row; because it starts at 0, getSelect and getPrice throw
	 * IndexOutOfBoundsException on an empty list.
	 */
	private int select = 0 ;
	private	int width  = 0;
	public StoreListAdapter(Context c, List<Map<String, Object>>listItems) {
		context = c;
		this.listItems = listItems;
		this.sInflater = LayoutInflater.from(context);
		int SW = c.getResources().getDisplayMetrics().widthPixels;//手机屏幕宽度(像素)
		// Half of the screen width left after 96 dp; if dip2px gives 288 px for 96 dp, a 1080 px
		// wide screen yields (1080 - 288) / 2 = 396 px.
		width = (SW-DensityUtil.dip2px(context, 96))/2;
	}

	/**
	 * The selected map's "id" must be non-null since toString is called on it.
	 */
	public String getSelect(){
		return listItems.get(select).get("id").toString();
	}
	
	public String getPrice(){
		return listItems.get(select).get("price").toString();
	}
	
	public int getPosition(){
		return select;
	}
	
	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return listItems.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	 @SuppressLint("InflateParams")
		@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {
		
		ListItemView listItemView;

		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = sInflater.inflate(R.layout.item_list_store, null);
			listItemView.ibtn_check = (ImageButton) convertView.findViewById(R.id.ibtn_check);
			listItemView.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
			// Applied only when a row is inflated, so the cap stays fixed for the adapter's life.
			listItemView.tv_name.setMaxWidth(width);
			listItemView.tv_price = (TextView) convertView.findViewById(R.id.tv_price);
			listItemView.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
			listItemView.tv_address2 = (TextView) convertView.findViewById(R.id.tv_address2);
			listItemView.tv_bid = (TextView) convertView.findViewById(R.id.tv_bid);
			listItemView.iv_store = (ImageView) convertView.findViewById(R.id.iv_store);
			listItemView.iv_bid = (ImageView) convertView.findViewById(R.id.iv_bid);
			listItemView.iv_star1 = (ImageView) convertView.findViewById(R.id.iv_star1);
			listItemView.iv_star2 = (ImageView) convertView.findViewById(R.id.iv_star2);
			listItemView.iv_star3 = (ImageView) convertView.findViewById(R.id.iv_star3);
			listItemView.iv_star4 = (ImageView) convertView.findViewById(R.id.iv_star4);
			listItemView.iv_star5 = (ImageView) convertView.findViewById(R.id.iv_star5);
			listItemView.btn_tel = (Button) convertView.findViewById(R.id.btn_tel);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		
		// Every key read during binding must hold a non-null value, or toString throws.
		String name = listItems.get(position).get("name").toString();
		if(name.equals("null"))name = "";
		listItemView.tv_name.setText(name);
		// The address text goes to the second address view; the first one shows the distance text.
		String add = listItems.get(position).get("address").toString();
		if(add.equals("null"))add = "";
		listItemView.tv_address2.setText(add);
		
		String price = listItems.get(position).get("price").toString();
		if(price.equals("null"))price = "";
		listItemView.tv_price.setText(price);
		
		String distance = listItems.get(position).get("distance").toString();
		// A missing or "null" distance shows the unknown-distance text whatever the address holds.
		if(TextUtils.isEmpty(distance)||distance.equals("null")){
			String address = listItems.get(position).get("address").toString();
			if(address.equals("null")||TextUtils.isEmpty(address))
				{listItemView.tv_address.setText("距离未知");}
			else{
				listItemView.tv_address.setText("距离未知");
			}
			
		}else{
			// Exactly "0" is shown as "0m" without parsing.
			if(distance.equals("0"))
			{
				listItemView.tv_address.setText("距离约"+ distance + "m");
			}else
			{
				// Distance is taken as metres; a non-numeric value throws NumberFormatException.
				// Above 1 km the decimal text is cut, not rounded, to one digit after the point:
				// "2345" gives 2.345 and "2.3km".
				Double dis = Double.parseDouble(distance)/1000;//核算km
				if(dis>1){
					String s = Double.toString(dis);
					String ss = s.substring(0, s.indexOf(".")+2);
					listItemView.tv_address.setText("距离约" + ss + "km");
				}else{
					// At or under 1 km the metre value's integer part is shown: "850.7" gives
					// "850m", and "1000" gives 1.0 km, not above 1, so "1000m".
					Double db = Double.parseDouble(distance);
					String s = Double.toString(db);
					int i = s.indexOf(".");
					String ss = s.substring(0, i);
					listItemView.tv_address.setText("距离约"+ ss + "m");
				}
			}
			
		}
		
		
		String bid = listItems.get(position).get("bid").toString();
		// A missing order count shows as "0单".
		if(bid.equals("null")||TextUtils.isEmpty(bid))bid="0";
		listItemView.tv_bid.setText(bid+"单");
		
		String isStore = listItems.get(position).get("isStore").toString();
		// Badges appear only for exactly "1"; visibility is set in both branches because a reused
		// row keeps the previous row's state.
		if(isStore.equals("1"))
		{
			listItemView.iv_store.setVisibility(View.VISIBLE);
		}else
		{
			listItemView.iv_store.setVisibility(View.GONE);
		}
		
		String isbid = listItems.get(position).get("isbid").toString();
		if(isbid.equals("1"))
		{
			listItemView.iv_bid.setVisibility(View.VISIBLE);
		}else
		{
			listItemView.iv_bid.setVisibility(View.GONE);
		}
		
		String rating = listItems.get(position).get("rating").toString();
		// Text "1" to "5" lights that many stars from star1 upward; any other text, such as "4.5"
		// or "0", leaves all five off. Each branch sets all five images so a reused row shows none
		// of the previous row's stars.
		if(rating.equals("5")){
			listItemView.iv_star5.setImageResource(R.drawable.icon_star_on);
			listItemView.iv_star4.setImageResource(R.drawable.icon_star_on);
			listItemView.iv_star3.setImageResource(R.drawable.icon_star_on);
			listItemView.iv_star2.setImageResource(R.drawable.icon_star_on);
			listItemView.iv_star1.setImageResource(R.drawable.icon_star_on);
		}else if(rating.equals("4")){
			listItemView.iv_star5.setImageResource(R.drawable.icon_star);
			listItemView.iv_star4.setImageResource(R.drawable.icon_star_on);
			listItemView.iv_star3.setImageResource(R.drawable.icon_star_on);
			listItemView.iv_star2.setImageResource(R.drawable.icon_star_on);
			listItemView.iv_star1.setImageResource(R.drawable.icon_star_on);
		}else if(rating.equals("3")){
			listItemView.iv_star5.setImageResource(R.drawable.icon_star);
			listItemView.iv_star4.setImageResource(R.drawable.icon_star);
			listItemView.iv_star3.setImageResource(R.drawable.icon_star_on);
			listItemView.iv_star2.setImageResource(R.drawable.icon_star_on);
			listItemView.iv_star1.setImageResource(R.drawable.icon_star_on);
		}else if(rating.equals("2")){
			listItemView.iv_star5.setImageResource(R.drawable.icon_star);
			listItemView.iv_star4.setImageResource(R.drawable.icon_star);
			listItemView.iv_star3.setImageResource(R.drawable.icon_star);
			listItemView.iv_star2.setImageResource(R.drawable.icon_star_on);
			listItemView.iv_star1.setImageResource(R.drawable.icon_star_on);
		}else if(rating.equals("1")){
			listItemView.iv_star5.setImageResource(R.drawable.icon_star);
			listItemView.iv_star4.setImageResource(R.drawable.icon_star);
			listItemView.iv_star3.setImageResource(R.drawable.icon_star);
			listItemView.iv_star2.setImageResource(R.drawable.icon_star);
			listItemView.iv_star1.setImageResource(R.drawable.icon_star_on);
		}else
		{
			listItemView.iv_star5.setImageResource(R.drawable.icon_star);
			listItemView.iv_star4.setImageResource(R.drawable.icon_star);
			listItemView.iv_star3.setImageResource(R.drawable.icon_star);
			listItemView.iv_star2.setImageResource(R.drawable.icon_star);
			listItemView.iv_star1.setImageResource(R.drawable.icon_star);
		}
		
		
		
		 // A new listener is set on each bind with this position; the phone text is read at tap
		 // time, and blank or "null" opens no dialog.
		 listItemView.btn_tel.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String t = listItems.get(position).get("tel").toString();
				if(!TextUtils.isEmpty(t)&&!t.equals("null"))
				{PDialog(t);}
			}
			 
		 });
		
		// The check image is set on every bind because reused rows keep the old image.
		if(select == position)
		{listItemView.ibtn_check.setImageResource(R.drawable.select_on);}else
		{listItemView.ibtn_check.setImageResource(R.drawable.select_off);}
		final ListItemView view = listItemView;
		listItemView.ibtn_check.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Tapping the selected row does nothing; otherwise the tapped image changes at
				// once and the refresh redraws the other rows, turning the previous selection off.
				if(select!=position){
					view.ibtn_check.setImageResource(R.drawable.select_on);
					select = position;
					toRefresh();
				}
				
			}
			 
		 });
		
		return convertView;
	}

	/**
	 * The positive button dismisses and starts ACTION_CALL with a tel: URI, which dials directly
	 * and needs the CALL_PHONE permission; the negative button only dismisses.
	 */
	protected void PDialog(final String tel) {
		AlertDialog.Builder ad=new AlertDialog.Builder(context);
		ad.setTitle("拨打电话：");
		ad.setMessage(tel);
		ad.setPositiveButton("确定"//设置确定按钮
			,new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
				Intent it = new Intent();
				it.setAction(Intent.ACTION_CALL);
		        it.setData(Uri.parse("tel:" +  tel));
		        context.startActivity(it);
			}
		});
		ad.setNegativeButton("取消", new DialogInterface.OnClickListener(){//设置取消按钮
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		});
		ad.create().show();
	}

	/**
	 * Holds one row's views, stored as the row's tag so a reused row is bound without lookups.
	 */
	public final class ListItemView{//自定义控件集合  
		public ImageButton ibtn_check;
		public TextView tv_name;
		public TextView tv_price;
		public TextView tv_address;
		public TextView tv_address2;
		public TextView tv_bid;
		public ImageView iv_store;
		public ImageView iv_bid;
		public ImageView iv_star1;
		public ImageView iv_star2;
		public ImageView iv_star3;
		public ImageView iv_star4;
		public ImageView iv_star5;
		public Button btn_tel;
		
		
		
	}
	  /**
	   * Makes the list call getView again for visible rows so the check images match the new
	   * selection.
	   */
	  public void toRefresh() {
	        notifyDataSetChanged();
	    }

}
