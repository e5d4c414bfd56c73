/*
 * Binds a list of order maps to rows of a list view, and turns each row's buttons into server
 * requests. Each row's status code decides which fields and buttons show. A button press stores
 * its row in gp, and most actions then open a confirmation dialog. Confirming sends a GET or POST
 * built from the base address, a query fragment, the order id, the stored user id and
 * GetKey.getkey(). A reply of "000" edits the row's map in place and redraws the list; other codes
 * only show a toast. Photo actions hand off to the camera or gallery through
 * startActivityForResult, so the hosting Context must be an Activity.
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
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvato.MyApp;
import com.norvato.R;
import com.norvato.activities.MainActivity;
import com.norvato.data.UIDATA;
import com.norvato.tools.EventType;
import com.norvato.tools.GetKey;
import com.norvato.tools.HttpUtil;
import com.norvato.views.ToastUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;
import com.yeyclude.tools.DensityUtil;

import de.greenrobot.event.EventBus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;

/**
 * Adapter for the order list. Row views are cached through the ListItemView holder. Dialogs and
 * HTTP callbacks reach back into the adapter's fields, so most state lives at adapter level rather
 * than per row.
 */
@SuppressLint("InflateParams")
public class GetOrderAdapter extends BaseAdapter {
	private Context context;				// 运行上下文
	private LayoutInflater sInflater;	// 视图容器
	// 数据源
	private List<Map<String, Object>> listItems;
	/**
	 * Sign type posted with the delivery-finished request: "1" or "2", chosen in signDialong and
	 * reset to "1" each time that dialog opens.
	 */
	private String signType = "1";
	private SharedPreferences shared;
	private SimpleDateFormat matter;
	private final int PHOTOHRAPH = 8;	// 拍照
	private final int PHOTOZOOM = 9;		// 相册
	private final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * File name, under UIDATA.SDPATH, that the camera is told to write its picture to.
	 */
	private String AVA = "getorder.jpg";
	private final String mode = "yyyy-MM-dd HH:mm";
	/**
	 * Pixel width of the order image: screen width less a 40dp margin, set once in the
	 * constructor.
	 */
	private int width = 0;
	/**
	 * Maximum pixel width of the store name: the image width less a further 70sp.
	 */
	private int ww = 0;
	/**
	 * Last bid entered, formatted with two decimals; for example, input 35 becomes "35.00".
	 */
	private String pp = "";
	private String id = "";
	/**
	 * gp, id, pp, result, dialog and tu are shared by every row, so only one action is tracked at
	 * a time. A second action started before the first finishes overwrites them; the bid, cancel
	 * and finish requests therefore keep their own row, price and reply.
	 */
	private int gp = 0;
	private Dialog dialog = null;
	/**
	 * Passed as the "to" extra when a cancel leaves the list empty.
	 */
	private final int GETORDER = 0X04;
	/**
	 * Base address; every request URL is this string followed by one of the action fragments
	 * below.
	 */
	private final String APP = "https://www.app-server.example/";
	private final String Coding = "utf-8";
	private final String USERID = "&userid=";
	/**
	 * Each action fragment ends in "orderid=", so the order id is appended directly, then
	 * "&userid=" and the stored user id.
	 */
	private final String url1 = "?action=app&do=myorderprice&orderid=";// 参加抢单
	private final String url2 = "?action=app&do=outmyorder&orderid=";// 取消报名
	private final String url4 = "?action=app&do=orderevaluation&orderid=";// 校验是否已完成
	private final String url3 = "?action=app&do=orderfinished&orderid=";// 配送完成
	private final String url5 = "?action=app&do=qiangdan&orderid=";// 抢单
	private String result = "";
	/**
	 * Name of the private SharedPreferences file that the user id is read from under the key
	 * "userid".
	 */
	private final String SP_NAME = "norvato";
	private final String USERid = "userid";
	private String userid = "";
	private Toast mToast;
	private ToastUtils tu;

	/**
	 * Precomputes both pixel widths from the display metrics and opens the preferences file. The
	 * user id itself is read again before each request, so a later login change is picked up.
	 */
	public GetOrderAdapter(Context c, List<Map<String, Object>> listItems) {
		this.context = c;
		this.listItems = listItems;
		// 创建视图容器并设置上下文
		this.sInflater = LayoutInflater.from(context);
		// For example, on a 1080 px wide screen where 40dp converts to 120 px, width is 960, and
		// each row image becomes 960 by 640.
		width = context.getResources().getDisplayMetrics().widthPixels
				- DensityUtil.dip2px(context, 40);
		ww = context.getResources().getDisplayMetrics().widthPixels
				- DensityUtil.dip2px(context, 40)
				- DensityUtil.sp2px(c, 70);
		shared = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		matter = new SimpleDateFormat(mode);
	}

	/**
	 * Returns the row of the most recent button press, which toPhoto also reads.
	 */
	public int getPosition() {
		 return gp;
	}

	/**
	 * Only swaps the backing list. No redraw happens here, so toNew must follow for the new rows
	 * to appear.
	 */
	public void setListData(List<Map<String, Object>> listview) {
		listItems = listview;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ListItemView listItemView = null;

		// A new row is inflated and its child views are looked up once, then kept in the holder
		// via setTag. A recycled convertView reuses the holder, so every field below must be reset
		// on each bind.
		if (convertView == null) {
			listItemView = new ListItemView();
			convertView = sInflater.inflate(R.layout.item_list_getorder, null);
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
			listItemView.tv_remark = (TextView) convertView
					.findViewById(R.id.tv_remark);
			listItemView.tv_distance = (TextView) convertView
					.findViewById(R.id.tv_distance);
			listItemView.tv_countdown = (TextView) convertView
					.findViewById(R.id.tv_countdown);
			listItemView.tv_store = (TextView) convertView
					.findViewById(R.id.tv_store);
			listItemView.tv_store.setMaxWidth(ww);
			listItemView.iv_store = (ImageView) convertView
					.findViewById(R.id.iv_store);
			listItemView.ll_distance = (LinearLayout) convertView
					.findViewById(R.id.ll_distance);
			listItemView.view_distance = convertView
					.findViewById(R.id.view_distance);
			listItemView.image = (SmartImageView) convertView
					.findViewById(R.id.image);

			listItemView.btn_price = (Button) convertView
					.findViewById(R.id.btn_price);
			listItemView.btn_qiang = (Button) convertView
					.findViewById(R.id.btn_qiang);
			listItemView.btn_cancel = (Button) convertView
					.findViewById(R.id.btn_cancel);
			listItemView.btn_photo = (Button) convertView
					.findViewById(R.id.btn_photo);
			listItemView.btn_over = (Button) convertView
					.findViewById(R.id.btn_over);

			listItemView.tv_yourprice = (TextView) convertView
					.findViewById(R.id.tv_yourprice);

			listItemView.ll_price = (LinearLayout) convertView
					.findViewById(R.id.ll_price);

			listItemView.et_price = (EditText) convertView
					.findViewById(R.id.et_price);

			// Image height is kept at two thirds of its width.
			ViewGroup.LayoutParams params1 = listItemView.image.getLayoutParams();
			params1.width = width;
			params1.height = width * 2 / 3;
			listItemView.image.setLayoutParams(params1);

			convertView.setTag(listItemView);
		} else {
			listItemView = (ListItemView) convertView.getTag();
		}

		// 订单编号
		String order = listItems.get(position).get("order").toString();
		if (order.equals("null"))
			order = "";
		listItemView.tv_order.setText(order);
		// 配送时间
		String time = listItems.get(position).get("time").toString();
		if (time.equals("null"))
			time = "";
		listItemView.tv_time.setText(time);

		// A countdown shows only while the parsed time is in the future; otherwise the raw time
		// text is shown. If the time is empty, or fails to parse, the countdown view is left
		// untouched.
		if (!TextUtils.isEmpty(time)) {
			Date dt;
			try {
				// Keeps the first 11 characters (date and space) plus everything from index 17 on,
				// and that result must read as yyyy-MM-dd HH:mm. For example, "2024-05-01
				// 08:00-10:30" gives "2024-05-01 10:30". A non-empty time shorter than 17
				// characters throws StringIndexOutOfBoundsException, which the ParseException
				// catch does not cover.
				String tt = time.substring(0, 11) + time.substring(17);
				dt = matter.parse(tt);
				Date nd = new Date();
				Calendar ct = Calendar.getInstance(Locale.CHINA);
				Calendar nc = Calendar.getInstance(Locale.CHINA);
				ct.setTime(dt);
				nc.setTime(nd);
				if (ct.getTimeInMillis() - nc.getTimeInMillis() > 0) {
					// The long division truncates to whole minutes before the cast. For example,
					// 1565 minutes gives days 1, hours (1565-1440)/60 = 2 and mm 5, which displays
					// as 1天2小时5分.
					double miu = (ct.getTimeInMillis() - nc.getTimeInMillis())
							/ (60 * 1000);
					int minute = (int) miu;
					int days = minute / (24 * 60);
					int hours = (minute - days * 24 * 60) / (60);
					int mm = minute - days * 24 * 60 - hours * 60;
					listItemView.tv_countdown.setText(days + "天" + hours + "小时"
							+ mm + "分");
				} else
					listItemView.tv_countdown.setText(time);
			} catch (ParseException e) {
				Log.e("date", "==>" + e.getMessage());
			}
		}

		// 配送地址
		String address = listItems.get(position).get("address").toString();
		if (address.equals("null"))
			address = "";
		listItemView.tv_address.setText(address);
		// 特别要求
		String remark = listItems.get(position).get("remark").toString();
		if (remark.equals("null"))
			remark = "";
		listItemView.tv_remark.setText(remark);
		// 花束型号
		String goods = listItems.get(position).get("goods").toString();
		if (goods.equals("null"))
			goods = "";
		listItemView.tv_goods.setText(goods);
		// 距离
		String distance = listItems.get(position).get("distance").toString();
		// Distance arrives in metres as text. Empty or "null" shows the unknown-distance label;
		// other values must parse as a double.
		if (TextUtils.isEmpty(distance) || distance.equals("null")) {
			listItemView.tv_distance.setText("距离未知");
		} else {
			// The exact text "0" is shown as 0 m without parsing.
			if (distance.equals("0")) {
				listItemView.tv_distance.setText("距离约" + distance + "m");
			} else {
				Double db = Double.parseDouble(distance);
				Double dis = db / 1000;
				// Above 1 km, the text is cut one digit after the decimal point, so 1234 m shows
				// 1.2 km. Exactly 1000 m takes the metres branch and shows 1000 m.
				if (dis > 1) {
					String s = Double.toString(dis);
					String ss = s.substring(0, s.indexOf(".") + 2);
					listItemView.tv_distance.setText("距离约" + ss + "km");
				} else {
					// At or below 1 km, the metres are shown with the fraction dropped (not
					// rounded), so 850.7 shows 850.
					String s = Double.toString(db);
					int i = s.indexOf(".");
					String ss = s.substring(0, i);
					listItemView.tv_distance.setText("距离约" + ss + "m");
				}
			}
		}

		// 商铺名
		String store = listItems.get(position).get("storename").toString();
		// A missing store name is replaced by a placeholder label.
		if (store.equals("null") || TextUtils.isEmpty(store)) {
			store = "中标后可见";
		}
		listItemView.tv_store.setText(store);

		// 是否加盟商铺
		String isStore = listItems.get(position).get("isStore").toString();
		if (isStore.equals("1")) {
			listItemView.iv_store.setVisibility(View.VISIBLE);
		} else {
			listItemView.iv_store.setVisibility(View.GONE);
		}

		// 预算
		String price = listItems.get(position).get("price").toString();
		if (price.equals("null") || TextUtils.isEmpty(price)) {
			price = "0";
		}
		listItemView.tv_price.setText(price);
		// 起标价-竞标价
		String bid = listItems.get(position).get("bid").toString();
		if (bid.equals("null") || TextUtils.isEmpty(bid)) {
			bid = "0";
		}
		listItemView.tv_bid.setText("竞标价：" + bid + "元");

		// 出价额
		String yourbid = listItems.get(position).get("yourbid").toString();
		if (TextUtils.isEmpty(yourbid) || yourbid.equals("null")) {
			yourbid = "0";
		}
		listItemView.tv_yourprice.setText("您的竞标价：¥" + yourbid);

		// Clears any bid typed into a recycled row for a different order.
		listItemView.et_price.setText("");
		
		// 花束图片
		String url = listItems.get(position).get("url").toString();
		// A usable URL starts an async load; otherwise the image is cleared.
		if (!url.equals("null") && !TextUtils.isEmpty(url)) {
			listItemView.image.setImageUrl(url);
		} else {
			// 复用的行不留上一单的图片
			listItemView.image.setImageDrawable(null);
		}

		String isqiang = listItems.get(position).get("isqiang").toString();
		if (isqiang.equals("1")) {
			listItemView.btn_qiang.setVisibility(View.VISIBLE);
		} else {
			listItemView.btn_qiang.setVisibility(View.GONE);
		}
		// 订单状态
		String status = listItems.get(position).get("status").toString();
		// Each status branch sets every toggled view, so a recycled row never keeps buttons from
		// its previous status. Status 0 shows the price entry and bid button. Status 1 shows the
		// cancel button and your bid. Status 3 shows the photo and finish buttons. Status 5 and
		// any unknown value also hide the distance block.
		if (status.equals("0")) {
			listItemView.tv_status.setText("抢单中");
			listItemView.btn_price.setVisibility(View.VISIBLE);
			listItemView.btn_cancel.setVisibility(View.GONE);
			listItemView.btn_over.setVisibility(View.GONE);
			listItemView.btn_photo.setVisibility(View.GONE);

			listItemView.tv_bid.setVisibility(View.INVISIBLE);

			listItemView.ll_distance.setVisibility(View.VISIBLE);
			listItemView.view_distance.setVisibility(View.VISIBLE);

			listItemView.ll_price.setVisibility(View.VISIBLE);
			listItemView.tv_yourprice.setVisibility(View.GONE);
		} else if (status.equals("1")) {
			listItemView.tv_status.setText("竞标中");
			listItemView.btn_price.setVisibility(View.GONE);
			listItemView.btn_cancel.setVisibility(View.VISIBLE);
			listItemView.btn_over.setVisibility(View.GONE);
			listItemView.btn_photo.setVisibility(View.GONE);

			listItemView.tv_bid.setVisibility(View.VISIBLE);

			listItemView.ll_distance.setVisibility(View.VISIBLE);
			listItemView.view_distance.setVisibility(View.VISIBLE);

			listItemView.ll_price.setVisibility(View.GONE);
			listItemView.tv_yourprice.setVisibility(View.VISIBLE);
		} else if (status.equals("2")) {
			listItemView.tv_status.setText("待支付");
			listItemView.ll_price.setVisibility(View.GONE);
			listItemView.tv_yourprice.setVisibility(View.GONE);
			listItemView.btn_price.setVisibility(View.GONE);
			listItemView.btn_cancel.setVisibility(View.GONE);
			listItemView.btn_over.setVisibility(View.GONE);
			listItemView.btn_photo.setVisibility(View.GONE);

			listItemView.tv_bid.setVisibility(View.VISIBLE);

			listItemView.ll_distance.setVisibility(View.VISIBLE);
			listItemView.view_distance.setVisibility(View.VISIBLE);
		} else if (status.equals("3")) {
			listItemView.tv_status.setText("配送中");
			listItemView.tv_yourprice.setVisibility(View.GONE);
			listItemView.btn_price.setVisibility(View.GONE);
			listItemView.btn_cancel.setVisibility(View.GONE);
			listItemView.btn_over.setVisibility(View.VISIBLE);
			listItemView.btn_photo.setVisibility(View.VISIBLE);

			listItemView.tv_bid.setVisibility(View.VISIBLE);

			listItemView.ll_price.setVisibility(View.GONE);

			listItemView.ll_distance.setVisibility(View.VISIBLE);
			listItemView.view_distance.setVisibility(View.VISIBLE);
		} else if (status.equals("4")) {
			listItemView.tv_status.setText("已配送");
			listItemView.tv_yourprice.setVisibility(View.GONE);
			listItemView.btn_price.setVisibility(View.GONE);
			listItemView.btn_cancel.setVisibility(View.GONE);
			listItemView.btn_over.setVisibility(View.GONE);
			listItemView.btn_photo.setVisibility(View.GONE);

			listItemView.tv_bid.setVisibility(View.VISIBLE);

			listItemView.ll_price.setVisibility(View.GONE);

			listItemView.ll_distance.setVisibility(View.VISIBLE);
			listItemView.view_distance.setVisibility(View.VISIBLE);
		} else if (status.equals("5")) {
			listItemView.tv_status.setText("已完成");
			listItemView.tv_yourprice.setVisibility(View.GONE);
			listItemView.btn_price.setVisibility(View.GONE);
			listItemView.btn_cancel.setVisibility(View.GONE);
			listItemView.btn_over.setVisibility(View.GONE);
			listItemView.btn_photo.setVisibility(View.GONE);

			listItemView.tv_bid.setVisibility(View.VISIBLE);

			listItemView.ll_price.setVisibility(View.GONE);

			listItemView.ll_distance.setVisibility(View.GONE);
			listItemView.view_distance.setVisibility(View.GONE);
		} else {
			listItemView.tv_status.setText("已撤单");
			listItemView.tv_yourprice.setVisibility(View.GONE);
			listItemView.btn_price.setVisibility(View.GONE);
			listItemView.btn_cancel.setVisibility(View.GONE);
			listItemView.btn_over.setVisibility(View.GONE);
			listItemView.btn_photo.setVisibility(View.GONE);

			listItemView.tv_bid.setVisibility(View.VISIBLE);

			listItemView.ll_price.setVisibility(View.GONE);

			listItemView.ll_distance.setVisibility(View.GONE);
			listItemView.view_distance.setVisibility(View.GONE);
		}
		// Final copy so the bid listener can read this row's price field.
		final ListItemView view = listItemView;

		listItemView.btn_price.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stores the row before toSure and toPrice read gp. The entered price must parse
				// as an int; text such as 12.5, or a value beyond int range, makes parseInt throw
				// here. Zero and negatives only show a toast.
				gp = position;
				String newprice = view.et_price.getText().toString();
				if (TextUtils.isEmpty(newprice)) {
					showToast("请输入竞标价");
				} else {
					int np = Integer.parseInt(newprice);
					if (np > 0) {
						pp = Integer.toString(np) + ".00";
						toSure(pp);
					} else
						showToast("竞标价不能为零");
				}
			}
		});

		// Records the row, then asks for confirmation; toCancel runs only if the user confirms.
		listItemView.btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gp = position;
				// 取消
				CancelDialog();
			}
		});

		// Records the row for ADialog and for toPhoto, and through them for the order id put on
		// the application object.
		listItemView.btn_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gp = position;
				ADialog();
			}
		});

		// Records the row; toCheck may end in the sign dialog and then toOver.
		listItemView.btn_over.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gp = position;
				toCheck();
			}
		});

		listItemView.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the URL again at click time, so the enlarged view uses the current map,
				// not the one present at bind time.
				String url = listItems.get(position).get("url").toString();
				if (!url.equals("null") && !TextUtils.isEmpty(url)) {
					PhotoDialog(url);
				}
			}
		});
		
		// The grab request takes position directly and does not touch gp.
		listItemView.btn_qiang.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toQiang(position);
			}
		});

		return convertView;
	}

	/**
	 * Sends the grab request for one order, with no confirmation step. Nothing is sent if the
	 * order id is empty or "null". A "000" reply posts a RefreshEvent on EventBus instead of
	 * editing the list here, so any reload is left to the event's subscribers.
	 */
	private void toQiang(int position) {
		String oid = listItems.get(position).get("id").toString();
		userid = shared.getString(USERid, "");
		if (!TextUtils.isEmpty(oid) && !oid.equals("null")) {
			if (TextUtils.isEmpty(APP))
				return;
			if (TextUtils.isEmpty(url5))
				return;
			String url = APP + url5 + oid + USERID
					+ userid + GetKey.getkey();
			tu = new ToastUtils(context, "正在抢单");
			// Callback order: onStart clears result and shows the long progress toast; onSuccess
			// decodes a 200 body as UTF-8; onFailure or onSuccess comes next; onFinish always runs
			// last. This handler writes the adapter-level result field, not a local one.
			HttpUtil.get(url, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if (statusCode == 200) {
						try {
							result = new String(responseBody, Coding);
						} catch (UnsupportedEncodingException e) {
							Log.i("字节流编码输出", "-->失败" + e.toString());
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Log.e("取消", "-->" + e.toString());
					showToast(context.getResources().getString(R.string.http_client_false));
				}

				@Override
				public void onFinish() {
					super.onFinish();
					// Replies are three-digit codes. After a network failure, result is still
					// empty, so the final branch's toast replaces the network-error text in the
					// shared toast.
					if (result.equals("000")) {
						showToast("抢单成功");
						EventType.RefreshEvent reviewEvent = new EventType.RefreshEvent();
						EventBus.getDefault().post(reviewEvent);
					}else if(result.equals("001")){
						showToast("未登录");
					}else if(result.equals("002")){
						showToast("参数错误");
					}else if(result.equals("003")){
						showToast("已被抢单");
					}else if(result.equals("004")){
						showToast("对方余额不足");
					}else if(result.equals("005")){
						showToast("非保证金门店不支持抢单哦！");
					} else if (result.equals("100")) {
						showToast("您已加入黑名单");
						// Code "100" leaves the list by starting MainActivity with extra "to" set
						// to 1.
						Intent it = new Intent(context, MainActivity.class);
						it.putExtra("to", 1);
						context.startActivity(it);
					} else {
						showToast("抢单失败");
					}
					// Hides the progress toast and clears result, so no later request sees this
					// reply.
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
	 * 拍照上传
	 */
	public void toPhoto() {
		// Opens the camera for the row in gp without showing the chooser dialog. The order id goes
		// on the application object because the picture comes back in the Activity's
		// onActivityResult under request code 8, not here. The storage folder is created first if
		// it is missing.
		id = listItems.get(gp).get("id").toString();
		if (!TextUtils.isEmpty(id) && !id.equals("null")) {
			try {
				if (!UIDATA.isFileExist(""))
					UIDATA.createSDDir("");
				MyApp app = (MyApp) context.getApplicationContext();
				app.setOrderid(id);
				Intent openCameraIntent = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				// The camera writes to the fixed path SDPATH + AVA, so each new capture overwrites
				// the previous file.
				openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
						.fromFile(new File(UIDATA.SDPATH + AVA)));
				((Activity) context).startActivityForResult(openCameraIntent,
						PHOTOHRAPH);
			} catch (IOException e) {
				Log.e("isFileExist", "==>" + e.getMessage());
			}
		}
	}

	/**
	 * 弹出对话框
	 */
	@SuppressLint("InflateParams")
	protected void ADialog() {
		// Offers camera (request code 8) or gallery pick (request code 9) for the order in gp.
		// Both paths store the order id on the application object and make sure the storage folder
		// exists before launching. Nothing opens when the id is empty or "null".
		id = listItems.get(gp).get("id").toString();
		if (!TextUtils.isEmpty(id) && !id.equals("null")) {
			View avaView = LayoutInflater.from(context).inflate(
					R.layout.view_avatar, null);
			LinearLayout ll_photo = (LinearLayout) avaView
					.findViewById(R.id.ll_photo);
			LinearLayout ll_album = (LinearLayout) avaView
					.findViewById(R.id.ll_album);
			// Kept in the shared dialog field, because the option listeners below dismiss it
			// through that field.
			dialog = new AlertDialog.Builder(context).setView(avaView)
					.setCancelable(true).create();
			ll_photo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					try {
						if (!UIDATA.isFileExist(""))
							UIDATA.createSDDir("");
						MyApp app = (MyApp) context.getApplicationContext();
						app.setOrderid(id);
						Intent openCameraIntent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
								.fromFile(new File(UIDATA.SDPATH + AVA)));
						((Activity) context).startActivityForResult(
								openCameraIntent, PHOTOHRAPH);
					} catch (IOException e) {
						Log.e("isFileExist", "==>" + e.getMessage());
					}
				}
			});
			ll_album.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					try {
						if (!UIDATA.isFileExist(""))
							UIDATA.createSDDir("");
						MyApp app = (MyApp) context.getApplicationContext();
						app.setOrderid(id);
						Intent intent = new Intent(Intent.ACTION_PICK, null);
						intent.setDataAndType(
								MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
								IMAGE_UNSPECIFIED);
						((Activity) context).startActivityForResult(intent,
								PHOTOZOOM);
					} catch (IOException e) {
						Log.e("isFileExist", "==>" + e.getMessage());
					}
				}
			});
			dialog.show();
		}
	}

	/**
	 * Shows the image at full size. The OK button closes the dialog and saves a copy through
	 * toLoad; tapping the image only closes the dialog.
	 */
	protected void PhotoDialog(final String url) {
		View avaView = LayoutInflater.from(context).inflate(
				R.layout.dialog_savepic, null);// 获取自定义布局
		Button btn_on = (Button) avaView.findViewById(R.id.btn_ok);
		SmartImageView image = (SmartImageView) avaView.findViewById(R.id.image);
		image.setImageUrl(url);
		dialog = new AlertDialog.Builder(context).setCancelable(true)
				.setView(avaView).create();// 创建对话框
		btn_on.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				toLoad(url);
			}
		});
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();// 显示对话框
	}

	/**
	 * Downloads the image again and stores it as a JPEG. A non-200 status, an empty body or
	 * undecodable bytes ends the call without writing anything, and no toast is shown in any case.
	 */
	private void toLoad(String url) {
		HttpUtil.get(url, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				if (statusCode != 200)
					return;
				if (responseBody == null)
					return;
				// Decoding first means only data that BitmapFactory can read as an image is
				// written out.
				Bitmap photo = BitmapFactory.decodeByteArray(responseBody, 0,
						responseBody.length);
				// 无法解码的数据不保存
				if (photo == null)
					return;
				try {
					if (!UIDATA.isFileExist(""))
						UIDATA.createSDDir("");
					// Naming the file by the current millisecond count gives each save its own
					// file, so earlier saves are not overwritten.
					String fileName = String.valueOf(System.currentTimeMillis());
					File myCaptureFile = new File(UIDATA.SDPATH + fileName
							+ ".jpg");
					BufferedOutputStream bos = new BufferedOutputStream(
							new FileOutputStream(myCaptureFile));
					// Re-encodes as JPEG at quality 80, whatever format was downloaded.
					photo.compress(Bitmap.CompressFormat.JPEG, 80, bos);
					bos.flush();
					bos.close();
				} catch (IOException e) {
					Log.e("isFileExist", "==>" + e.getMessage());
				}
				// Releases the bitmap's pixel memory once the file is written or the write has
				// failed.
				if (photo != null) {
					photo.recycle();
				}
			}

			@Override
			public void onFailure(Throwable e) {
				Log.e("qrcode fail", "==>" + e.toString());
			}

			@Override
			public void onFinish() {
				super.onFinish();
			}
			@Override
			public void onStart() {
				super.onStart();
			}
		});
	}

	/**
	 * Confirmation before withdrawing the bid of the row in gp. Only the OK button goes on to
	 * toCancel.
	 */
	protected void CancelDialog() {
		LayoutInflater factory = LayoutInflater.from(context);
		View priceView = factory.inflate(R.layout.dialog_cancelbid, null);
		TextView tv_bid = (TextView) priceView.findViewById(R.id.tv_bid);
		Button btn_cancel = (Button) priceView.findViewById(R.id.btn_cancel);
		Button btn_ok = (Button) priceView.findViewById(R.id.btn_ok);

		String yourbid = listItems.get(gp).get("yourbid").toString();
		if (TextUtils.isEmpty(yourbid) || yourbid.equals("null")) {
			yourbid = "0";
		}
		tv_bid.setText("您的竞标价：¥"+yourbid);
		// The bid line gets its text but stays hidden.
		tv_bid.setVisibility(View.GONE);

		dialog = new AlertDialog.Builder(context).setCancelable(true)
				.setView(priceView).create();// 创建对话框

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				toCancel();
			}
		});
		dialog.show();
	}

	/**
	 * Withdraws the user's entry for the order in gp. A "000" reply moves the row back to status 0
	 * with empty bid fields and redraws it; any other reply only shows a toast.
	 */
	private void toCancel() {
		if (TextUtils.isEmpty(url2))
			return;
		userid = shared.getString(USERid, "");
		id = listItems.get(gp).get("id").toString();
		// The row is captured now, so a later click that changes gp cannot redirect this reply to
		// another row.
		final int row = gp;
		if (!TextUtils.isEmpty(id) && !id.equals("null")) {
			String url = APP + url2 + id + USERID + userid + GetKey.getkey();
			tu = new ToastUtils(context, "正在取消");
			HttpUtil.get(url, new AsyncHttpResponseHandler() {
				// This handler keeps its own result, so its reply is not mixed with the
				// adapter-level field.
				private String result = "";

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if (statusCode == 200) {
						try {
							result = new String(responseBody, Coding);
						} catch (UnsupportedEncodingException e) {
							Log.i("字节流编码输出", "-->失败" + e.toString());
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Log.e("取消", "-->" + e.toString());
					showToast(context.getResources().getString(R.string.http_client_false));
				}

				@Override
				public void onFinish() {
					super.onFinish();
					if (result.equals("000")) {
						Map<String, Object> map = listItems.get(row);

						map.put("bid", "");
						map.put("yourbid", "");
						map.put("status", "0");

						// Removing and re-adding the same map at its row keeps the row in place, now in
						// status 0 with its bids cleared.
						listItems.remove(row);
						listItems.add(row, map);
						int s=listItems.size();
						if(s==0){
							Intent it = new Intent(context, MainActivity.class);
							it.putExtra("to", GETORDER);
							context.startActivity(it);
						}else{
							toNew();
						}

					} else if (result.equals("001")) {
						showToast("取消失败");
					} else if (result.equals("002")) {
						showToast("取消失败");
					} else if (result.equals("100")) {
						showToast("您已加入黑名单");
						Intent it = new Intent(context, MainActivity.class);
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
	 * Before sending the completion check, it compares the row's time with now: while that moment
	 * is ahead, only a hint dialog appears. An empty time, or one that fails to parse, skips the
	 * check and goes on to the request.
	 */
	private void toCheck() {
		String time = listItems.get(gp).get("time").toString();
		if (time.equals("null"))
			time = "";
		if (!TextUtils.isEmpty(time)) {
			Date dt;
			try {
				// Parses the first 16 characters of the time ("yyyy-MM-dd HH:mm") and compares
				// them with now. While that moment is still ahead, the completion check is never
				// sent and the user is asked to upload a photo first.
				String tt = time.substring(0, 16);
				dt = matter.parse(tt);
				Date nd = new Date();
				Calendar ct = Calendar.getInstance(Locale.CHINA);
				Calendar nc = Calendar.getInstance(Locale.CHINA);
				ct.setTime(dt);
				nc.setTime(nd);
				if (ct.getTimeInMillis() - nc.getTimeInMillis() > 0) {
					cancelDialong("配送时间还没有到哦，您可以先拍照上传～");
					return;
				}
			} catch (ParseException e) {
				Log.e("date", "==>" + e.getMessage());
			}
		}
		// Asks the server whether the order may be marked finished. This request uses the
		// adapter-level result field.
		if (TextUtils.isEmpty(url4))
			return;
		userid = shared.getString(USERid, "");
		id = listItems.get(gp).get("id").toString();
		if (!TextUtils.isEmpty(id) && !id.equals("null")) {
			String url = APP + url4 + id + USERID + userid + GetKey.getkey();
			tu = new ToastUtils(context, "正在检查");
			HttpUtil.get(url, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if (statusCode == 200) {
						try {
							result = new String(responseBody, Coding);
						} catch (UnsupportedEncodingException e) {
							Log.i("字节流编码输出", "-->失败" + e.toString());
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Log.e("check", "-->" + e.toString());
					showToast(context.getResources().getString(R.string.http_client_false));
				}

				@Override
				public void onFinish() {
					super.onFinish();
					// The progress toast is hidden first, so it does not stay on screen over the
					// dialog that a reply may open.
					tu.cancel();
					if (result.equals("000")) {
						// Only "000" leads to signDialong, and from there to toOver; "002" and
						// "003" explain through a dialog why finishing is refused.
						signDialong();
					} else if (result.equals("001")) {
						showToast("未登录");
					} else if (result.equals("002")) {
						cancelDialong("配送时间还没有到哦，您可以先拍照上传～");
					} else if (result.equals("003")) {
						cancelDialong("亲，请先把您的作品拍照上传，以免客人投诉！");
					} else if (result.equals("100")) {
						showToast("您已加入黑名单");
						Intent it = new Intent(context, MainActivity.class);
						it.putExtra("to", 1);
						context.startActivity(it);
					} else {
						showToast("登记失败");
					}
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
	 * Posts the delivery-finished request with the current signType. It is reached only from the
	 * sign dialog's OK button, after toCheck got "000".
	 */
	private void toOver() {
		if (TextUtils.isEmpty(url3))
			return;
		userid = shared.getString(USERid, "");
		id = listItems.get(gp).get("id").toString();
		final int row = gp;
		if (!TextUtils.isEmpty(id) && !id.equals("null")) {
			RequestParams params = new RequestParams();
			// signType is read when the request is built, so the choice made in the sign dialog is
			// the one sent.
			params.put("signtype", signType);
			String url = APP + url3 + id + USERID + userid + GetKey.getkey();
			tu = new ToastUtils(context, "正在登记");
			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
				private String result = "";

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if (statusCode == 200) {
						try {
							result = new String(responseBody, Coding);
						} catch (UnsupportedEncodingException e) {
							Log.i("字节流编码输出", "-->失败" + e.toString());
						}
					}
				}
				@Override
				public void onFailure(Throwable e) {
					Log.e("配送", "-->" + e.toString());
					showToast(context.getResources().getString(R.string.http_client_false));
				}
				@Override
				public void onFinish() {
					super.onFinish();
					tu.cancel();
					if (result.equals("000")) {
						// 已配送
						Map<String, Object> map = listItems.get(row);
						// Status 4 is the delivered state: after redraw, the row shows no action
						// buttons.
						map.put("status", "4");
						listItems.remove(row);
						listItems.add(row, map);
						toNew();
					} else if (result.equals("001")) {
						showToast("配送完成登记失败");
					} else if (result.equals("002")) {
						showToast("配送完成登记失败");
					} else if (result.equals("003")) {
						showToast("配送完成登记失败");
					} else if (result.equals("100")) {
						showToast("您已加入黑名单");
						Intent it = new Intent(context, MainActivity.class);
						it.putExtra("to", 1);
						context.startActivity(it);
					} else {
						showToast("配送完成登记失败");
					}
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
	 * Plain message dialog with a single close button; it replaces the shared dialog field.
	 */
	protected void cancelDialong(String s) {
		LayoutInflater factory = LayoutInflater.from(context);
		View priceView = factory.inflate(R.layout.dialog_cancel, null);
		TextView tv_title = (TextView) priceView.findViewById(R.id.tv_title);
		Button btn_cancel = (Button) priceView.findViewById(R.id.btn_cancel);
		tv_title.setText(s);

		dialog = new AlertDialog.Builder(context).setCancelable(true)
				.setView(priceView).create();// 创建对话框

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();

	}

	/**
	 * Lets the user pick sign type "1" or "2" and then confirm, which calls toOver.
	 */
	protected void signDialong() {
		// Resetting here means a "2" chosen in an earlier dialog does not carry over into this
		// one.
		signType = "1";
		LayoutInflater factory = LayoutInflater.from(context);
		View priceView = factory.inflate(R.layout.dialog_sign, null);
		final ImageButton ibtn_self = (ImageButton) priceView
				.findViewById(R.id.ibtn_self);
		final ImageButton ibtn_other = (ImageButton) priceView
				.findViewById(R.id.ibtn_other);
		Button btn_cancel = (Button) priceView.findViewById(R.id.btn_cancel);
		Button btn_ok = (Button) priceView.findViewById(R.id.btn_ok);

		dialog = new AlertDialog.Builder(context).setCancelable(true)
				.setView(priceView).create();// 创建对话框

		ibtn_self.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The icons are swapped only when the choice changes; a repeated tap on the
				// current option does nothing.
				if (!signType.equals("1")) {
					signType = "1";
					ibtn_self.setImageResource(R.drawable.select_on);
					ibtn_other.setImageResource(R.drawable.select_off);
				}
			}
		});

		ibtn_other.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!signType.equals("2")) {
					signType = "2";
					ibtn_self.setImageResource(R.drawable.select_off);
					ibtn_other.setImageResource(R.drawable.select_on);
				}

			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				toOver();
			}
		});
		dialog.show();

	}

	/**
	 * Shows a breakdown of the bid before it is sent: the bid, the fee rate, the fee and the
	 * payout. The rate comes from the row's proportion value, with a missing one counted as 0. OK
	 * calls toPrice, which sends pp rather than this parameter.
	 */
	protected void toSure(String price) {
		LayoutInflater factory = LayoutInflater.from(context);
		View priceView = factory.inflate(R.layout.dialog_quote, null);

		TextView tv_yourbid = (TextView) priceView.findViewById(R.id.tv_yourbid);
		TextView tv_feename = (TextView) priceView.findViewById(R.id.tv_feename);
		TextView tv_yourfee = (TextView) priceView.findViewById(R.id.tv_yourfee);
		TextView tv_yourpaid = (TextView) priceView.findViewById(R.id.tv_yourpaid);
		Button btn_cancel = (Button) priceView.findViewById(R.id.btn_cancel);
		Button btn_ok = (Button) priceView.findViewById(R.id.btn_ok);
		tv_yourbid.setText(price);

		String proportion = listItems.get(gp).get("proportion").toString();
		if (TextUtils.isEmpty(proportion) || proportion.equals("null")) {
			proportion = "0";
		}
		// The rate is shown as a percent. For example, proportion "0.1" gives 10.0, so the label
		// reads 10.0%.
		double percent = Double.parseDouble(proportion) * 100;
		tv_feename.setText("系统收取"+percent+"%手续费：");
		
		// BigDecimal keeps the money arithmetic exact. For example, price 35.00 and proportion 0.1
		// give a fee of 3.500 and a payout of 31.500. A proportion that is not numeric throws
		// NumberFormatException here.
		BigDecimal t = new BigDecimal(proportion);
		BigDecimal p = new BigDecimal(price);

		BigDecimal fee = p.multiply(t);
		BigDecimal pay =p.subtract(fee);

		// Uses the device's default locale, which supplies the symbol and rounds to two decimals,
		// so 3.500 formats as ¥3.50 under a yuan locale.
		NumberFormat currency = NumberFormat.getCurrencyInstance(); // 建立货币格式化引用
		String Fee=currency.format(fee); // 将数字按货币格式输出
		String Paid=currency.format(pay);
		// Drops the first character, which removes the symbol only when the locale puts a
		// one-character symbol in front; ¥3.50 becomes 3.50.
		tv_yourfee.setText(Fee.substring(1));
		tv_yourpaid.setText(Paid.substring(1));

		dialog = new AlertDialog.Builder(context).setCancelable(true)
				.setView(priceView).create();// 创建对话框

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				toPrice();
			}
		});
		dialog.show();

	}

	/**
	 * Sends the bid stored in pp for the order in gp as the POST field "price".
	 */
	private void toPrice() {
		if (TextUtils.isEmpty(url1))
			return;
		userid = shared.getString(USERid, "");
		id = listItems.get(gp).get("id").toString();
		final int row = gp;
		// Row and price are captured when the request is sent, and the handler uses these copies
		// when the reply arrives.
		final String price = pp;
		if (!TextUtils.isEmpty(id) && !id.equals("null")) {
			String url = APP + url1 + id + USERID + userid + GetKey.getkey();
			RequestParams params = new RequestParams();
			params.put("price", pp);
			tu = new ToastUtils(context, "正在竞标");
			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
				private String result = "";

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if (statusCode == 200) {
						try {
							result = new String(responseBody, Coding);
						} catch (UnsupportedEncodingException e) {
							Log.i("字节流编码输出", "-->失败" + e.toString());
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Log.e("出价", "-->" + e.toString());
					showToast(context.getResources().getString(R.string.http_client_false));
				}
				@Override
				public void onFinish() {
					super.onFinish();
					if (result.equals("000")) {
						Map<String, Object> map = listItems.get(row);
						// On success the row moves to status 1, with both bid fields set to the
						// sent price.
						map.put("bid", price);
						map.put("yourbid", price);
						map.put("status", "1");
						listItems.remove(row);
						listItems.add(row, map);
						toNew();
					} else if (result.equals("001")) {
						showToast("抢单出价失败");
					} else if (result.equals("002")) {
						showToast("抢单出价失败");
					} else if (result.equals("003")) {
						// "003" drops the row from the list entirely and redraws, since the order
						// no longer exists for this user.
						showToast("发单方已撤单");
						listItems.remove(row);
						toNew();
					}else if (result.equals("004")) {
						showToast("您店铺认证尚未通过，还不能竞价");
					}else if (result.equals("100")) {
						showToast("您已加入黑名单");
						Intent it = new Intent(context, MainActivity.class);
						it.putExtra("to", 1);
						context.startActivity(it);
					} else {
						showToast("抢单出价失败");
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
	 * Redraws all rows from listItems. This is the only way in-place map edits become visible.
	 */
	public void toNew() {
		this.notifyDataSetChanged();
	}

	/**
	 * Returns the adapter's live list, so changes made through it show after toNew.
	 */
	public List<Map<String, Object>> getData() {
		return listItems;
	}

	/**
	 * One Toast is kept and its text replaced, so a quick series of messages shows only the latest
	 * instead of queuing. The toast is centred on the screen.
	 */
	private void showToast(String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}

	/**
	 * Holds one row's child views, so getView looks them up only when a row is first inflated.
	 */
	public final class ListItemView {
		public TextView tv_yourprice;
		public TextView tv_time;
		public TextView tv_order;
		public TextView tv_status;
		public TextView tv_price;
		public TextView tv_bid;
		public TextView tv_goods;
		public TextView tv_remark;
		public TextView tv_address;
		public TextView tv_countdown;
		public TextView tv_distance;
		public TextView tv_store;
		public ImageView iv_store;
		public LinearLayout ll_distance;
		public LinearLayout ll_price;
		public View view_distance;
		public EditText et_price;
		public SmartImageView image;
		public Button btn_price;
		public Button btn_cancel;
		public Button btn_photo;
		public Button btn_qiang;
		public Button btn_over;
	}
}
