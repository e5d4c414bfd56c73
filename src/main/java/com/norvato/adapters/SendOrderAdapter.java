/*
 * Binds a list of order maps to rows that show order details, a status label and buttons that
 * depend on that status, and turns button clicks into server requests. Each click records its row
 * position in pp; the request method then reads that row's id, builds a query URL from APP, the
 * stored user id and GetKey.getkey(), and sends it through HttpUtil. Responses are short codes
 * decoded into the shared result field and acted on by showing a toast or starting MainActivity
 * with a "to" extra. Choosing a bidding store takes three calls in order: toChoose fetches the
 * account amount, ChooseDialog shows what is left to pay, and its confirm button calls toPay.
 */
package com.norvato.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvato.R;
import com.norvato.activities.MainActivity;
import com.norvato.activities.RechargeActivity;
import com.norvato.data.JSONDATA;
import com.norvato.data.UIDATA;
import com.norvato.tools.GetKey;
import com.norvato.tools.HttpUtil;
import com.norvato.views.ToastUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;
import com.yeyclude.tools.DensityUtil;
import com.yeyclude.tools.JSONResolve;
import com.yeyclude.views.MyListView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SendOrderAdapter extends BaseAdapter {

	private LayoutInflater sInflater;
	private List<Map<String, Object>> listItems;
	private Context context;
	/**
	 * width is the screen width less DensityUtil.dip2px(context, 40) and sizes each row image; ww
	 * also subtracts DensityUtil.sp2px(c, 70) and caps the store name width.
	 */
	private int width = 0, ww = 0;
	/**
	 * Row position of the last clicked button. toChoose, toCancel, toOver and toPay read listItems
	 * at this index, so it must be set before they run and must still point at the same row when
	 * their responses arrive.
	 */
	private int pp = 0;
	/**
	 * Id of the row being acted on, reread from listItems.get(pp) by each request method.
	 */
	private String pid = "";
	/**
	 * Key arrays passed to JSONResolve when a row's "list" string is parsed for the store list.
	 */
	private final String[] itemname1 = JSONDATA.StoreList1;
	private final String[] itemname2 = JSONDATA.StoreList2;

	/**
	 * Holds whichever of the choose or photo dialogs was created last; the click handlers of both
	 * dismiss through this field.
	 */
	private Dialog dialog = null;
	/**
	 * Progress toast for the current request, replaced at each request start, shown in onStart and
	 * cancelled in onFinish.
	 */
	private ToastUtils tu;
	/**
	 * Value of the "to" extra sent to MainActivity after most order results; blacklist responses
	 * send 1 instead.
	 */
	private final int TRANSFER = 5;
	private final String APP = "https://www.app-server.example/";
	private final String Coding = "utf-8";
	private final String USERID = "&userid=";
	/**
	 * Reread from the "norvato" preferences under key "userid" at the start of every request,
	 * defaulting to "".
	 */
	private String userid = "";
	private final String SP_NAME = "norvato";
	private final String USERid = "userid";
	private SharedPreferences shared;

	/**
	 * Each fragment ends in "orderid=", so the row id follows directly, then "&userid=" with the
	 * user id and the GetKey.getkey() text; for example row id 42 and user 7 on url2 give APP +
	 * "?action=app&do=outorder&orderid=42&userid=7" + key.
	 */
	private final String url1 = "?action=app&do=carttoorder&orderid=";
	private final String url2 = "?action=app&do=outorder&orderid=";
	private final String url4 = "?action=app&do=orderover&orderid=";
	private final String url7 = "?action=app&do=orderistopay&orderid=";

	/**
	 * One Toast is reused by showToast, so a new message replaces the one on screen instead of
	 * queuing behind it.
	 */
	private Toast mToast;
	/**
	 * Response body decoded as UTF-8 in onSuccess and read in onFinish (in onSuccess for toPay).
	 * It is reset to "" in onStart and onFinish, so a failed request, which never writes it,
	 * leaves it empty.
	 */
	private String result = "";
	
	public SendOrderAdapter(Context c, List<Map<String, Object>> listItems) {
		context = c;
		this.listItems = listItems;
		sInflater = LayoutInflater.from(context);
		// Both widths are computed once here from the display metrics and are not updated later,
		// for example after a rotation.
		width = context.getResources().getDisplayMetrics().widthPixels - DensityUtil.dip2px(context, 40);
		ww = context.getResources().getDisplayMetrics().widthPixels - DensityUtil.dip2px(context, 40) - DensityUtil.sp2px(c, 70);
		// Kept so each request can read the user id at send time rather than at construction.
		shared = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 获取数据
	 */
	public List<Map<String, Object>> getData() {
		return listItems;
	}

	/**
	 * 设置数据
	 */
	public void setListData(List<Map<String, Object>> listview) {
		// The list is swapped without notifying the ListView; call toNew afterwards to redraw.
		listItems = listview;
	}

	/**
	 * 获取数据集大小
	 */
	@Override
	public int getCount() {
		return listItems.size();
	}

	/**
	 * 获取数据集中的某一项
	 */
	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	/**
	 * 获取ID
	 */
	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids shift when toCancel removes a row.
		return position;
	}

	/**
	 * 获取视图
	 */
	@SuppressLint("InflateParams")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Uses the view-holder pattern: a new row is inflated and its views looked up once, then
		// the holder rides in the view tag and is reused when the ListView hands back a recycled
		// row.
		final ListItemView listItemView;
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = sInflater.inflate(R.layout.item_list_sendorder, null);
			listItemView.tv_order = (TextView) convertView
					.findViewById(R.id.tv_order);
			listItemView.tv_status = (TextView) convertView
					.findViewById(R.id.tv_status);
			listItemView.tv_goods = (TextView) convertView
					.findViewById(R.id.tv_goods);
			listItemView.tv_price = (TextView) convertView
					.findViewById(R.id.tv_price);
			listItemView.tv_bid = (TextView) convertView
					.findViewById(R.id.tv_bid);
			listItemView.tv_time = (TextView) convertView
					.findViewById(R.id.tv_time);
			listItemView.tv_address = (TextView) convertView
					.findViewById(R.id.tv_address);
			listItemView.tv_store = (TextView) convertView
					.findViewById(R.id.tv_store);
			listItemView.tv_store.setMaxWidth(ww);
			listItemView.image = (SmartImageView) convertView
					.findViewById(R.id.image);
			listItemView.btn_choose = (Button) convertView
					.findViewById(R.id.btn_choose);
			listItemView.btn_cancel = (Button) convertView
					.findViewById(R.id.btn_cancel);
			listItemView.btn_cancel2 = (Button) convertView
					.findViewById(R.id.btn_cancel2);
			listItemView.btn_pay = (Button) convertView
					.findViewById(R.id.btn_pay);
			listItemView.btn_over = (Button) convertView
					.findViewById(R.id.btn_over);
			listItemView.iv_store = (ImageView) convertView.findViewById(R.id.iv_store);
			listItemView.ll_shop = (LinearLayout) convertView.findViewById(R.id.ll_shop);
			listItemView.list = (MyListView) convertView.findViewById(R.id.list);

			// The image is set to the available width with a 3:2 ratio; a width of 960 gives a
			// height of 640.
			android.view.ViewGroup.LayoutParams lp0 = listItemView.image.getLayoutParams();
			lp0.width = width;
			lp0.height = (width * 2) / 3;
			listItemView.image.setLayoutParams(lp0);
			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}
		// Every key read below must be present in the row map, since a missing key makes get
		// return null and toString throw NullPointerException; the literal string "null" is
		// treated as no value.
		String order = (listItems.get(position).get("order")).toString();
		if (order.equals("null")) {
			order = "";
		}
		listItemView.tv_order.setText(order);
		String time = (listItems.get(position).get("time")).toString();
		if (time.equals("null")) {
			time = "";
		}
		listItemView.tv_time.setText(time);
		String address = (listItems.get(position).get("address")).toString();
		if (address.equals("null")) {
			address = "";
		}
		listItemView.tv_address.setText(address);
		String goods = (listItems.get(position).get("goods")).toString();
		if (goods.equals("null")) {
			goods = "";
		}
		listItemView.tv_goods.setText(goods);
		String store = (listItems.get(position).get("storename")).toString();
		// A blank store name shows a placeholder meaning the store is visible once a bid is won.
		if (store.equals("null") || TextUtils.isEmpty(store)) {
			store = "中标后可见";
		}
		listItemView.tv_store.setText(store);
		String isStore = (listItems.get(position).get("isStore")).toString();
		// The badge shows only when isStore is exactly "1"; any other value hides it.
		if (isStore.equals("1")) {
			listItemView.iv_store.setVisibility(View.VISIBLE);
		}else {
			listItemView.iv_store.setVisibility(View.GONE);
		}
		String price = (listItems.get(position).get("price")).toString();
		// Missing price or bid falls back to "0"; the bid is wrapped as a labelled amount in yuan.
		if (price.equals("null") || TextUtils.isEmpty(price)) {
			price = "0";
		}
		listItemView.tv_price.setText(price);
		String bid = (listItems.get(position).get("bid")).toString();
		if (bid.equals("null") || TextUtils.isEmpty(bid)) {
			bid = "0";
		}
		listItemView.tv_bid.setText("竞标价：" + bid + "元");
		String url = (listItems.get(position).get("url")).toString();
		if (!url.equals("null") && !TextUtils.isEmpty(url)) {
			listItemView.image.setImageUrl(url);
		}
		
		final String status = (listItems.get(position).get("status")).toString();
		String list = (listItems.get(position).get("list")).toString();
		// Each branch sets the visibility of every status-dependent view, because a recycled row
		// still carries the visibility left by the row it last showed.
		if (status.equals("0")) {
			listItemView.tv_status.setText("待抢单");
			// Status "0" with no bidding stores shows the cancel button; with stores it shows the
			// store list and hides cancel.
			if (TextUtils.isEmpty(list) || list.equals("null") || list.equals("[]")) {
				listItemView.ll_shop.setVisibility(View.GONE);
				listItemView.btn_cancel.setVisibility(View.VISIBLE);
			}else {
				listItemView.btn_cancel.setVisibility(View.GONE);
				// A new StoreListAdapter is built from the parsed list on every bind, so any
				// selection in the inner list starts over whenever the row is redrawn.
				JSONResolve jr = new JSONResolve(list, itemname1, itemname2);
				final StoreListAdapter adapter = new StoreListAdapter(context, jr.getlistItems());
				listItemView.list.setAdapter(adapter);
				listItemView.btn_choose
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The selection, price and selected map are read at click time; if
								// the inner adapter returns no map for its current position,
								// nothing is sent.
								String id = adapter.getSelect();
								pp = position;
								String price = adapter.getPrice();
								int cp = adapter.getPosition();
								Map<String, Object> map = adapter.getItem(cp);
								if (map != null) {
									toChoose(id, price, map);
								}
							}
						});
				listItemView.ll_shop.setVisibility(View.VISIBLE);
			}
			listItemView.btn_pay.setVisibility(View.GONE);
			listItemView.btn_over.setVisibility(View.GONE);
			listItemView.tv_bid.setVisibility(View.GONE);
		}else if (status.equals("1")) {
			listItemView.tv_status.setText("待支付");
			listItemView.btn_cancel.setVisibility(View.GONE);
			listItemView.btn_pay.setVisibility(View.VISIBLE);
			listItemView.btn_over.setVisibility(View.GONE);
			listItemView.ll_shop.setVisibility(View.GONE);
			listItemView.tv_bid.setVisibility(View.VISIBLE);
		}else if (status.equals("2")) {
			listItemView.tv_status.setText("配送中");
			listItemView.btn_cancel.setVisibility(View.GONE);
			listItemView.btn_pay.setVisibility(View.GONE);
			listItemView.btn_over.setVisibility(View.GONE);
			listItemView.ll_shop.setVisibility(View.GONE);
			listItemView.tv_bid.setVisibility(View.VISIBLE);
		}else if (status.equals("3")) {
			listItemView.tv_status.setText("已配送");
			listItemView.ll_shop.setVisibility(View.GONE);
			listItemView.btn_cancel.setVisibility(View.GONE);
			listItemView.btn_pay.setVisibility(View.GONE);
			listItemView.btn_over.setVisibility(View.VISIBLE);
			listItemView.tv_bid.setVisibility(View.VISIBLE);
		}else if (status.equals("4")) {
			listItemView.tv_status.setText("已完成");
			listItemView.ll_shop.setVisibility(View.GONE);
			listItemView.btn_cancel.setVisibility(View.GONE);
			listItemView.btn_pay.setVisibility(View.GONE);
			listItemView.btn_over.setVisibility(View.GONE);
			listItemView.tv_bid.setVisibility(View.VISIBLE);
		}else{
			// Any status other than "0" to "4", including unexpected values, is shown as withdrawn
			// with every action hidden.
			listItemView.tv_status.setText("已撤单");
			listItemView.ll_shop.setVisibility(View.GONE);
			listItemView.btn_cancel.setVisibility(View.GONE);
			listItemView.btn_pay.setVisibility(View.GONE);
			listItemView.btn_over.setVisibility(View.GONE);
			listItemView.tv_bid.setVisibility(View.GONE);
		}

		// Listeners are set again on every bind so that they capture this call's position instead
		// of the one the recycled view was first bound to.
		listItemView.btn_cancel
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						pp = position;
						toCancel();
					}
				});
		listItemView.btn_cancel2
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						pp = position;
						toCancel();
					}
				});
		listItemView.btn_pay
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						pp = position;
					}
				});
		listItemView.btn_over
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				pp = position;
				toOver();
			}
		});
		listItemView.image
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The url is read again at click time from listItems, so it reflects the
						// list as it is when the image is tapped.
						String url = listItems.get(position).get("url")
								.toString();
						if (!(url.equals("null"))
								&& !TextUtils.isEmpty(url)) {
							PhotoDialog(url);
						}
					}
				});
		return convertView;
	}

	@SuppressLint("InflateParams")
	protected void ChooseDialog(
			Map<String, Object> map, String storeid, String amount) {
		LayoutInflater factory = LayoutInflater.from(context);
		View avaView = factory.inflate(R.layout.dialog_choose,
				null);
		TextView tv_store = (TextView) avaView
				.findViewById(R.id.tv_store);
		TextView tv_price = (TextView) avaView
				.findViewById(R.id.tv_price);
		TextView tv_bid = (TextView) avaView
				.findViewById(R.id.tv_bid);
		TextView tv_address = (TextView) avaView
				.findViewById(R.id.tv_address);

		TextView tv_balance = (TextView) avaView
				.findViewById(R.id.tv_balance);
		TextView tv_topay = (TextView) avaView
				.findViewById(R.id.tv_topay);

		Button btn_ok = (Button) avaView.findViewById(R.id.btn_ok);
		tv_balance.setText(amount);
		String name = (map.get("name")).toString();
		if (name.equals("null")) {
			name = "";
		}
		tv_store.setText(name);
		String price = (map.get("price")).toString();
		if (price.equals("null")) {
			price = "";
		}
		tv_price.setText(price);
		String bid = (map.get("bid")).toString();
		if (bid.equals("null") || TextUtils.isEmpty(bid)) {
			bid = "0";
		}
		tv_bid.setText(bid + "单");

		// A blank distance falls back to the address, then to an unknown-distance text; the
		// distance string must parse as a double or parseDouble throws NumberFormatException.
		String distance = (map.get("distance")).toString();
		if (TextUtils.isEmpty(distance) || distance.equals("null")) {
			String address = (map.get("address")).toString();
			if (address.equals("null") || TextUtils.isEmpty(address)) {
				tv_address.setText("距离未知");
			} else {
				tv_address.setText(address);
			}
		} else {
			// "0" is shown as-is in metres, skipping the parse.
			if (distance.equals("0")) {
				tv_address.setText("距离约" + distance + "m");
			} else {
				Double db = Double.parseDouble(distance);
				Double dis = db / 1000;
				// Values over 1000 are shown in km, cut (not rounded) to one decimal: "2345" gives
				// 2.345, s is "2.345" and substring(0, 3) is "2.3". Otherwise metres are shown
				// without the fraction: "850" gives s "850.0" and "850"; exactly "1000" gives 1.0,
				// which is not > 1, so it shows "1000m".
				if (dis > 1) {
					String s = Double.toString(dis);
					int i = s.indexOf(".");
					String ss = s.substring(0, i + 2);
					tv_address.setText("距离约" + ss + "km");
				} else {
					String s = Double.toString(db);
					int i = s.indexOf(".");
					String ss = s.substring(0, i);
					tv_address.setText("距离约" + ss + "m");
				}
			}
		}
		
		// 竞标店铺没有报价时按0计算
		BigDecimal p = new BigDecimal(TextUtils.isEmpty(price) ? "0" : price);
		// amount must be a plain decimal string or the BigDecimal constructor throws
		// NumberFormatException. Example: price "120.5" and amount "30" give 90.5; amount "200"
		// gives -79.5, which is clamped to 0.
		BigDecimal balance = new BigDecimal(amount);
		Double pay = p.subtract(balance).doubleValue();
		if (pay < 0) {
			pay = 0.00;
		}
		// Double.toString gives "90.5" for the example above and "0.0" for the clamped case; this
		// string is both displayed and sent as the pay value.
		final String topay = Double.toString(pay);
		tv_topay.setText(topay);
		// Copied into a final local so the click listener can capture it.
		final String sid = storeid;
		dialog = new AlertDialog.Builder(
				context).setCancelable(true)
				.setView(avaView).create();

		btn_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				toPay(sid, topay);
			}
		});
		dialog.show();
	}

	/**
	 * Posts the chosen store id for the order at pp. The response code is handled in onSuccess and
	 * only for HTTP 200; the progress toast is cancelled and result reset in onFinish.
	 */
	private void toPay(String id, final String pay) {
		if(TextUtils.isEmpty(url7)){
			return;
		}
		userid = shared.getString(USERid, "");
		String oid = listItems.get(pp).get("id").toString();
		RequestParams params = new RequestParams();
		params.put("storeid", id);
		// The store id travels in the POST body, while the order id, user id and key are in the
		// query string.
		String url = APP + url7 + oid + USERID + userid + GetKey.getkey();
		tu = new ToastUtils(context, "付款处理中");
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode == 200) {
					try {
						result = new String(responseBody, Coding);
					} catch (UnsupportedEncodingException e) {
						Log.i("字节流编码输出", "-->失败" + e.toString());
					}
					if (result.equals("000")) { // 成功
						showToast("付款成功");
						Intent it = new Intent(context, MainActivity.class);
						it.putExtra("to", TRANSFER);
						context.startActivity(it);
					} else if (result.equals("001")) {
						showToast("未登录");
					} else if (result.equals("002")) {
						showToast("账户余额不足");
						// Insufficient balance opens the recharge screen carrying the computed pay
						// amount; the cast means context must be an Activity for this branch to
						// run.
						Intent it = new Intent(context,RechargeActivity.class);
						it.putExtra("pay", pay);
						context.startActivity(it);
						((Activity) context).overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
					} else if (result.equals("003")) {
						showToast("该花店已取消竞标");
						Intent it = new Intent(context, MainActivity.class);
						it.putExtra("to", TRANSFER);
						context.startActivity(it);
					} else if (result.equals("100")) {
						showToast("您已加入黑名单");
						Intent it = new Intent(context, MainActivity.class);
						it.putExtra("to", 1);
						context.startActivity(it);
					} else {
						showToast("返回数据为空");
					}
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Log.e("pay", "-->" + e.toString());
				showToast("网络异常，请稍后再试");
			}

			@Override
			public void onFinish() {
				super.onFinish();
				tu.cancel();
				result = "";
			}

			@Override
			public void onStart() {
				super.onStart();
				result = "";
				tu.showToastAlong();
			}
		});
	}

	@SuppressLint("InflateParams")
	protected void PhotoDialog(final String url) {
		View avaView = LayoutInflater.from(context).inflate(R.layout.dialog_savepic, null);
		Button btn_on = (Button) avaView.findViewById(R.id.btn_ok);
		SmartImageView image = (SmartImageView)avaView.findViewById(R.id.image);
		image.setImageUrl(url);
		dialog = new AlertDialog.Builder(context).setCancelable(true).setView(avaView).create();
		btn_on.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				toLoad(url);
			}
		});
		image.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	/**
	 * Downloads url again and, if the bytes decode to a Bitmap, writes it as a JPEG at quality 80;
	 * non-200 replies, null bodies and failures leave no file.
	 */
	private void toLoad(String url){
		HttpUtil.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				if(statusCode == 200){
					if(responseBody != null){
						Bitmap photo = BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
						// the response is not a decodable image
						if (photo == null) {
							return;
						}
						try {
							// The directory check and creation both go through UIDATA with an
							// empty name before the file is written under UIDATA.SDPATH.
							if(!UIDATA.isFileExist("")){
								UIDATA.createSDDir("");
							}
							// The file is named after the current time in milliseconds, so
							// repeated saves of the same image create separate files.
							String fileName = String.valueOf(System.currentTimeMillis());
							File myCaptureFile = new File(UIDATA.SDPATH + fileName + ".jpg");
							BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));  
							photo.compress(Bitmap.CompressFormat.JPEG, 80, bos);
							bos.flush();
							// An IOException from opening, writing or closing is only logged; the
							// bitmap is still recycled below.
							bos.close();
						} catch (IOException e) {
							Log.e("isFileExist", "==>" + e.getMessage());
						}
						if (photo != null) {
	                        photo.recycle();
	                    }
					}
				}
			}
			@Override
			public void onFailure(Throwable e) {
				Log.e("qrcode fail", "==>" + e.toString());
			}
			@Override
			public void onStart() {
				super.onStart();
			}
			@Override
			public void onFinish() {
				super.onFinish();
			}
		});
	}
	
	/**
	 * Sends the delivery-complete confirmation for the row at pp. A blank or "null" id returns
	 * without a request or a message.
	 */
	private void toOver() {
		if(TextUtils.isEmpty(url4)){
			return;
		}
		userid = shared.getString(USERid, "");
		pid = listItems.get(pp)
				.get("id").toString();
		if (!TextUtils.isEmpty(pid)
				&& !(pid.equals("null"))) {
			String url = APP + url4 + pid
					+ USERID + userid + GetKey.getkey();
			tu = new ToastUtils(
					context);
			HttpUtil.get(url,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(
								int statusCode,
								Header[] headers,
								byte[] responseBody) {
							if (statusCode == 200) {
								try {
									result = new String(
											responseBody,
											Coding);
								} catch (UnsupportedEncodingException e) {
									Log.i("字节流编码输出",
											"-->失败"
													+ e.toString());
								}
							}
						}

						@Override
						public void onFailure(
								Throwable e) {
							Log.e("取消",
									"-->"
											+ e.toString());
							showToast(context.getResources().getString(R.string.http_client_false));
						}

						@Override
						public void onFinish() {
							super.onFinish();
							// The code is checked in onFinish, which runs after onFailure too; a
							// network failure leaves result "", so the failure message here
							// replaces the network toast in the shared mToast.
							if (result.equals("000")) { // 成功
								Intent it = new Intent(
										context,
										MainActivity.class);
								it.putExtra("to",
										TRANSFER);
								context.startActivity(it);
							} else if (result
									.equals("001")) { // 失败
								showToast("配送已完成确认失败");
							} else if (result
									.equals("002")) { // 失败
								showToast("配送已完成确认失败");
							} else if (result
									.equals("100")) {
								showToast("您已加入黑名单");
								Intent it = new Intent(
										context,
										MainActivity.class);
								it.putExtra("to", 1);
								context.startActivity(it);
							} else {
								showToast("配送已完成确认失败");
							}
							tu.cancel();
							result = "";
						}

						@Override
						public void onStart() {
							super.onStart();
							result = "";
							tu.showToastAlong();
						}

					});
		}
	}
	
	/**
	 * Sends the cancel request for the row at pp, with the same id check and onFinish handling as
	 * toOver.
	 */
	private void toCancel() {
		if(TextUtils.isEmpty(url2)){
			return;
		}
		userid = shared.getString(USERid, "");
		pid = listItems.get(pp)
				.get("id").toString();
		if (!TextUtils.isEmpty(pid)
				&& !pid.equals("null")) {
			String url = APP + url2 + pid
					+ USERID + userid + GetKey.getkey();
			tu = new ToastUtils(
					context);
			HttpUtil.get(url,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(
								int statusCode,
								Header[] headers,
								byte[] responseBody) {
							if (statusCode == 200) {
								try {
									result = new String(
											responseBody,
											Coding);
								} catch (UnsupportedEncodingException e) {
									Log.i("字节流编码输出",
											"-->失败"
													+ e.toString());
								}
							}
						}

						@Override
						public void onFailure(
								Throwable e) {
							Log.e("取消",
									"-->"
											+ e.toString());
							showToast(context.getResources().getString(R.string.http_client_false));
						}

						@Override
						public void onFinish() {
							super.onFinish();
							if (result.equals("000")) { // 成功
								// On success the row at pp is removed locally; an emptied list
								// returns to MainActivity, otherwise toNew redraws the remaining
								// rows.
								listItems.remove(pp);
								int s = listItems.size();
								if(s == 0){
									Intent it = new Intent(
											context,
											MainActivity.class);
									it.putExtra("to", TRANSFER);
									context.startActivity(it);
								}else{
									toNew();
								}
							} else if (result
									.equals("001")) { // 失败
								showToast("取消失败");
							} else if (result
									.equals("002")) { // 失败
								showToast("取消失败");
							} else if (result
									.equals("100")) {
								showToast("您已加入黑名单");
								Intent it = new Intent(
										context,
										MainActivity.class);
								it.putExtra("to", 1);
								context.startActivity(it);
							} else {
								showToast("取消失败");
							}
							tu.cancel();
							result = "";
						}

						@Override
						public void onStart() {
							super.onStart();
							result = "";
							tu.showToastAlong();
						}

					});
		}
	}

	/**
	 * First step of choosing a store: posts the selected store id for the row at pp, and a JSON
	 * reply carrying "amount" opens ChooseDialog with that amount and the chosen store's map.
	 */
	private void toChoose(String id,
			String price, Map<String, Object> map) {
		if(TextUtils.isEmpty(url1)){
			return;
		}
		userid = shared.getString(USERid, "");
		pid = listItems.get(pp)
				.get("id").toString();
		if (!TextUtils.isEmpty(pid)
				&& !(pid.equals("null"))) {
			RequestParams params = new RequestParams();
			params.put("storeid", id);
			String url = APP + url1 + pid
					+ USERID + userid + GetKey.getkey();
			final String storeid = id;
			final Map<String, Object> map2 = map;
			tu = new ToastUtils(
					context);
			HttpUtil.post(url, params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(
								int statusCode,
								Header[] headers,
								byte[] responseBody) {
							if (statusCode == 200) {
								try {
									result = new String(
											responseBody,
											Coding);
								} catch (UnsupportedEncodingException e) {
									Log.i("字节流编码输出",
											"-->失败"
													+ e.toString());
								}
							}
						}

						@Override
						public void onFailure(
								Throwable e) {
							Log.e("选店",
									"-->"
											+ e.toString());
							showToast(context.getResources().getString(R.string.http_client_false));
						}

						@Override
						public void onFinish() {
							super.onFinish();
							// The progress toast is cancelled before the code is read, so it is
							// gone before ChooseDialog opens.
							tu.cancel();
							if (result
									.equals("001")) {
								showToast("未登录");
							} else if (result
									.equals("002")) {
								// Code "002" returns to MainActivity with TRANSFER and no message.
								Intent it = new Intent(
										context,
										MainActivity.class);
								it.putExtra("to", TRANSFER);
								context.startActivity(it);
							} else if (result
									.equals("100")) {
								showToast("您已加入黑名单");
								Intent it = new Intent(
										context,
										MainActivity.class);
								it.putExtra("to", 1);
								context.startActivity(it);
							} else if (TextUtils
									.isEmpty(result)
									|| result.equals("null")
									|| result.equals("{}")) {
								// empty response: nothing to show
							} else {
								try {
									// A reply without an "amount" key makes getString throw
									// JSONException, which shows the parse-error message; a blank
									// or "null" amount becomes "0.00".
									JSONObject jobj = new JSONObject(
											result);
									String amount = jobj
											.getString("amount");
									if (TextUtils
											.isEmpty(amount)
											|| amount.equals("null")) {
										amount = "0.00";
									}
									ChooseDialog(
											map2, storeid,
											amount);
								} catch (JSONException e) {
									Log.e("choose json",
											"==>"
													+ e.getMessage());
									showToast("获取竞标花店信息解析错误");
								}
							}
							// Cleared here so the next request's onFinish cannot read this reply.
							result = "";
						}

						@Override
						public void onStart() {
							super.onStart();
							result = "";
							tu.showToastAlong();
						}
					});
		}
	}

	/**
	 * Holds the looked-up child views of one row so getView can bind data without another
	 * findViewById pass.
	 */
	public final class ListItemView { // 自定义控件集合
		public TextView tv_order;
		public TextView tv_status;
		public TextView tv_goods;
		public TextView tv_price;
		public TextView tv_time;
		public TextView tv_bid;
		public TextView tv_address;
		public TextView tv_store;
		public SmartImageView image;

		public Button btn_choose;
		public Button btn_cancel;
		public Button btn_pay;
		public Button btn_cancel2;
		public Button btn_over;
		public ImageView iv_store;
		
		public LinearLayout ll_shop;
		public MyListView list;
	}
	
	/**
	 * 更新列表
	 */
	public void toNew(){
		// Must be called after setListData or any other change to the list so the ListView
		// redraws.
		notifyDataSetChanged();
	}

	private void showToast(String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			// The first message creates the toast and centres it; later calls only replace its
			// text and show it again.
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}
}
