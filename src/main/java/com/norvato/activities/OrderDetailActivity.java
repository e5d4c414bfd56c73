/*
 * Shows the full detail of one order: it reads the order id, status and list flag from the
 * launching Intent, shapes the page, then fetches the order over HTTP and fills the views.
 * onCreate calls init() before getdata(), because getdata() depends on the URL suffix, the
 * SharedPreferences handle and the Volley queue that init() sets up. The fetch's callback writes
 * into the view fields, and it stores the sign-image URL in pic1, which onClick later hands to
 * PhotoDialog. The phone buttons read the numbers back out of the filled text views, so they do
 * nothing until the response has arrived.
 */
package com.norvato.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norvato.R;
import com.norvato.tools.GetKey;
import com.norvato.views.ToastUtils;
import com.loopj.android.image.SmartImageView;
import com.yeyclude.tools.DensityUtil;

import org.json.JSONException;
import org.json.JSONObject;

//订单详情页
public class OrderDetailActivity extends Activity implements View.OnClickListener {
	private ImageButton ibtn_back;//返回
	private ScrollView sv;//滚动布局
	//公共控件
	private LinearLayout ll_status;//审核布局
	private LinearLayout ll_bid;//订单赏金布局
	private LinearLayout ll_store;//店铺名布局
	private LinearLayout ll_send;//派单布局
	private LinearLayout ll_buytel;//买家电话布局
	private LinearLayout ll_pic;//签收图布局
	private TextView tv_status;//审核状态
	private TextView tv_time;//审核时间
	private TextView tv_sign;//签收人状态
	private TextView tv_order;//订单号
	private TextView tv_dtime;//订货日期
	private TextView tv_address;//订单地址
	private TextView tv_remark;//订单备注
	private TextView tv_bname;//买家姓名
	private TextView tv_income_tel;//买家手机号
	private TextView tv_buy_tel;//买家电话
	private SmartImageView image;//商品图片
	private TextView tv_goods;//商品说明
	private TextView tv_content;//内容
	private TextView tv_price;//预计价格
	private TextView tv_bid;//订单赏金
	private TextView tv_name;//承运方
	private TextView tv_store;//订货店铺
	private TextView tv_storeaddress;//店铺地址
	private TextView tv_number;//历史接单
	private TextView tv_distance;//距离
	private TextView tv_store_tel;//店铺电话
	/**
	 * tv1 and tv2 label the counterpart section, and init() retitles them according to whether the
	 * page was opened from the flag "1" list.
	 */
	private TextView tv1, tv2;//接单方、接货方提示
	private SmartImageView iv_pic1, iv_pic2, iv_pic3;//签收图片
	private View view_pic;//签收图片分隔
	private ImageView iv_store,iv_dd;//实名认证图片
	//网络请求
	private final int LOGIN = 1;//登陆返回
	private final String APP = "https://www.orders.example/";
	private final String USERID = "&userid=";
	/**
	 * Path and query prefix for the detail request; init() always overwrites it with the
	 * toorderdetail or orderdetail action, chosen by flag.
	 */
	private String urls = "?action=app&do=toorderdetail&orderid=";
	private RequestQueue mQueue;
	/**
	 * Loading indicator that getdata() shows before the request, and that both the success and
	 * error callbacks cancel.
	 */
	private ToastUtils tu;
	/**
	 * A single Toast reused by showToast, so a new message replaces the visible one instead of
	 * queueing behind it.
	 */
	private Toast mToast;
	//SHAREPREFERENCE
	private SharedPreferences shared;
	/**
	 * SP_NAME and USERid name the private preferences file and the key that hold the logged-in
	 * user id; getdata() reads the id afresh for every request.
	 */
	private final String SP_NAME = "norvato";
	private final String USERid = "userid";
	private String userid = "";
	/**
	 * Holds the most recent photo dialog so that its click listeners can dismiss it.
	 */
	private Dialog dialog = null;
	/**
	 * id, sta and flag come from the Intent extras "id", "status" and "flag"; sta means different
	 * stages depending on flag.
	 */
	private String id = "";
	private String sta = "";
	private String flag = "";
	/**
	 * URL of the sign image from the last response, or "" when there is none; onClick passes it to
	 * PhotoDialog.
	 */
	private String pic1 = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order);
		ActionBar actionBar = getActionBar();
		// The layout supplies its own back button, ibtn_back, so the system action bar is hidden.
		actionBar.hide();

		init();
		getdata();
	}

	private void init() {
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		btn_call1 = (Button) findViewById(R.id.btn_call1);
		btn_call1.setOnClickListener(this);
		btn_call2 = (Button) findViewById(R.id.btn_call2);
		btn_call2.setOnClickListener(this);
		btn_call = (Button) findViewById(R.id.btn_call);
		btn_call.setOnClickListener(this);

		sv = (ScrollView) findViewById(R.id.sv);

		//审核布局
		ll_status = (LinearLayout) findViewById(R.id.ll_status);
		tv_status = (TextView) findViewById(R.id.tv_status);
		tv_time = (TextView) findViewById(R.id.tv_time);
		tv_sign = (TextView) findViewById(R.id.tv_sign);
		//签收图布局
		ll_pic = (LinearLayout) findViewById(R.id.ll_pic);
		iv_pic1 = (SmartImageView) findViewById(R.id.iv_pic1);
		iv_pic1.setOnClickListener(this);
		iv_pic2 = (SmartImageView) findViewById(R.id.iv_pic2);
		iv_pic2.setOnClickListener(this);
		iv_pic3 = (SmartImageView) findViewById(R.id.iv_pic3);
		iv_pic3.setOnClickListener(this);
		view_pic = findViewById(R.id.view_pic);
		//订单信息布局
		tv_order = (TextView) findViewById(R.id.tv_order);
		tv_dtime = (TextView) findViewById(R.id.tv_dtime);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_remark = (TextView) findViewById(R.id.tv_remark);

		ll_buyer = (LinearLayout) findViewById(R.id.ll_buyer);
		tv_bname = (TextView) findViewById(R.id.tv_bname);
		tv_income_tel = (TextView) findViewById(R.id.tv_income_tel);
		ll_buytel = (LinearLayout) findViewById(R.id.ll_buytel);
		tv_buy_tel = (TextView) findViewById(R.id.tv_buy_tel);

		//商品信息布局	
		image = (SmartImageView) findViewById(R.id.image);
		tv_goods = (TextView) findViewById(R.id.tv_goods);
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_price = (TextView) findViewById(R.id.tv_price);
		ll_bid = (LinearLayout) findViewById(R.id.ll_bid);
		tv_bid = (TextView) findViewById(R.id.tv_bid);
		//店铺信息布局
		ll_store = (LinearLayout) findViewById(R.id.ll_store);
		tv1 = (TextView) findViewById(R.id.tv1);
		tv2 = (TextView) findViewById(R.id.tv2);
		tv_store = (TextView) findViewById(R.id.tv_store);
		tv_storeaddress = (TextView)findViewById(R.id.tv_storeaddress);

		ll_send = (LinearLayout) findViewById(R.id.ll_send);
		tv_number = (TextView) findViewById(R.id.tv_number);
		tv_distance = (TextView) findViewById(R.id.tv_distance);
		tv_store_tel = (TextView) findViewById(R.id.tv_store_tel);
		iv_store = (ImageView) findViewById(R.id.iv_store);
		iv_dd = (ImageView) findViewById(R.id.iv_dd);
		//设置
		int ww = getResources().getDisplayMetrics().widthPixels - DensityUtil.dip2px(this, 68) - DensityUtil.sp2px(this, 64);
		tv_store.setMaxWidth(ww);
		// Makes the goods image a square as wide as the screen minus 40 dip of margins.
		int width = getResources().getDisplayMetrics().widthPixels - DensityUtil.dip2px(this, 40);
		android.view.ViewGroup.LayoutParams params = image.getLayoutParams();
		params.width = width;
		params.height = width;
		image.setLayoutParams(params);
		// Splits the remaining width into three equal square thumbnails; for example, if
		// widthPixels is 1080 and 64 dip converts to 192 px, then wp is 888 and each picture is
		// 296 px on a side.
		int wp = getResources().getDisplayMetrics().widthPixels - DensityUtil.dip2px(this, 64);
		iv_pic1.getLayoutParams().width = wp / 3;
		iv_pic1.getLayoutParams().height = wp / 3;
		iv_pic2.getLayoutParams().width = wp / 3;
		iv_pic2.getLayoutParams().height = wp / 3;
		iv_pic3.getLayoutParams().width = wp / 3;
		iv_pic3.getLayoutParams().height = wp / 3;

		Intent it = getIntent();
		id = it.getStringExtra("id");
		sta = it.getStringExtra("status");
		flag = it.getStringExtra("flag");
		//接单列表
		if (flag.equals("1")) {
			ll_buytel.setVisibility(View.GONE);
			ll_send.setVisibility(View.GONE);
			tv1.setText("转单方信息");
			tv2.setText("转单方：");
			urls = "?action=app&do=toorderdetail&orderid=";
			// Statuses "0" and "1" hide the status, buyer, bounty and store sections, so only the
			// order and goods details remain.
			if (sta.equals("0")) {//审核中
				ll_status.setVisibility(View.GONE);

				ll_buyer.setVisibility(View.GONE);
				ll_bid.setVisibility(View.GONE);
				ll_store.setVisibility(View.GONE);

			} else if (sta.equals("1")) {//待支付
				ll_status.setVisibility(View.GONE);

				ll_buyer.setVisibility(View.GONE);
				ll_bid.setVisibility(View.GONE);
				ll_store.setVisibility(View.GONE);
			} else if (sta.equals("2")) {
				tv_status.setText("待支付");
				tv_time.setVisibility(View.GONE);
				tv_sign.setVisibility(View.GONE);
			} else if (sta.equals("3")) {
				tv_status.setText("订单配送中");
				tv_time.setVisibility(View.GONE);
				tv_sign.setVisibility(View.GONE);
			} else if (sta.equals("4")) {
				tv_status.setText("订单已配送");
				tv_time.setVisibility(View.GONE);
				tv_sign.setVisibility(View.GONE);
			} else if (sta.equals("5")) {
				tv_status.setText("订单已完成");
				tv_status.setTextColor(0xFF31bde2);
			} else {//已取消
				tv_status.setText("订单已取消");

				ll_buyer.setVisibility(View.GONE);
				ll_store.setVisibility(View.GONE);
				ll_bid.setVisibility(View.GONE);
			}
			//接货列表
		} else {
			ll_buytel.setVisibility(View.VISIBLE);
			ll_send.setVisibility(View.VISIBLE);
			tv1.setText("接单方信息");
			tv2.setText("接单方：");
			urls = "?action=app&do=orderdetail&orderid=";
			if (sta.equals("0")) {//审核中
				ll_status.setVisibility(View.GONE);
				ll_bid.setVisibility(View.GONE);
				ll_store.setVisibility(View.GONE);
			} else if (sta.equals("1")) {//待支付
				tv_status.setText("待支付");
				tv_time.setVisibility(View.GONE);
				tv_sign.setVisibility(View.GONE);
			} else if (sta.equals("2")) {//配送中
				tv_status.setText("订单配送中");
				tv_time.setVisibility(View.GONE);
				tv_sign.setVisibility(View.GONE);
			} else if (sta.equals("3")) {//已配送
				tv_status.setText("订单已配送");
				ll_pic.setVisibility(View.VISIBLE);
				view_pic.setVisibility(View.VISIBLE);
			} else if (sta.equals("4")) {//未评价
				tv_status.setText("订单已完成");
				tv_status.setTextColor(0xFF31bde2);
				ll_pic.setVisibility(View.VISIBLE);
				view_pic.setVisibility(View.VISIBLE);
			} else {//已取消
				tv_status.setText("订单已取消");

				ll_store.setVisibility(View.GONE);
				ll_bid.setVisibility(View.GONE);
			}
		}
		//SHARE
		shared = getSharedPreferences(SP_NAME, MODE_PRIVATE);
		//VOLLEY
		mQueue = Volley.newRequestQueue(this);
	}

	private void getdata() {
		if (!TextUtils.isEmpty(urls)) {
			userid = shared.getString(USERid, "");
			// Builds the request URL from the base, the action suffix, the order id, "&userid="
			// with the stored id, and whatever GetKey.getkey() returns appended at the end.
			String url = APP + urls + id + USERID + userid + GetKey.getkey();

			tu = new ToastUtils(this);
			tu.showToastAlong();
			// The Volley request delivers its callbacks on the main thread, which is why they can
			// update the views directly.
			StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {

				@Override
				public void onResponse(String result) {
					// A body of exactly "100" is treated as a blacklist reply: a toast is shown
					// and MainActivity is opened with to=1, while this activity stays in the back
					// stack.
					if (result.equals("100")) {
						showToast("您已加入黑名单");
						Intent it = new Intent(OrderDetailActivity.this, MainActivity.class);
						it.putExtra("to", LOGIN);
						startActivity(it);
					} else {
						// An empty body, the text "null" or an empty JSON object hides the whole
						// scroll view, so no blank template is displayed.
						if (TextUtils.isEmpty(result) || result.equals("null") || result.equals("{}")) {
							sv.setVisibility(View.INVISIBLE);
							showToast("没有订单信息");
						} else {
							try {
								// Every field is read with getString, which throws when a key is
								// missing. The catch below only logs, so the views filled before
								// the missing key keep their values and the later views keep their
								// layout defaults.
								JSONObject json = new JSONObject(result);
								String time = json.getString("finished_time");
								// getString returns JSON null as the literal text "null", so each
								// field maps it to "" before it is shown.
								if (time.equals("null")) {
									time = "";
								}
								tv_time.setText(time);
								String order = json.getString("order_sn");
								if (order.equals("null")) {
									order = "";
								}
								tv_order.setText(order);
								String dtime = json.getString("order_date");
								if (dtime.equals("null")) {
									dtime = "";
								}
								tv_dtime.setText(dtime);
								String address = json.getString("address");
								if (address.equals("null")) {
									address = "";
								}
								tv_address.setText(address);
								String remark = json.getString("remark");
								if (remark.equals("null")) {
									remark = "";
								}
								tv_remark.setText(remark);
								String bname = json.getString("user_name");
								if (bname.equals("null")) {
									bname = "";
								}
								tv_bname.setText(bname);
								String intel = json.getString("mobile");
								if (intel.equals("null")) {
									intel = "";
								}
								tv_income_tel.setText(intel);
								String buytel = json.getString("user_mobile");
								if (buytel.equals("null")) {
									buytel = "";
								}
								tv_buy_tel.setText(buytel);
								String u = json.getString("goods_image");
								// With no image URL the goods image is removed from the layout
								// entirely instead of being left empty.
								if (u.equals("null") || TextUtils.isEmpty(u)) {
									image.setVisibility(View.GONE);
								} else {
									image.setImageUrl(u);
								}
								String goods = json.getString("description");
								if (goods.equals("null")) {
									goods = "";
								}
								tv_goods.setText(goods);
								String price = json.getString("member_price");
								if (price.equals("null")) {
									price = "";
								}
								tv_price.setText(price);
								String bid = json.getString("goods_amount");
								if (bid.equals("null")) {
									bid = "";
								}
								tv_bid.setText(bid);
								String content = json.getString("recontent");
								if (content.equals("null")) {
									content = "";
								}
								tv_content.setText(content);

								String cname = json.getString("re_name");
								if (cname.equals("null")) {
									cname = "";
								}
								tv_name.setText(cname);
								String storename = json.getString("store_name");
								if (storename.equals("null")) {
									storename = "";
								}
								tv_store.setText(storename);
								String storetel = json.getString("store_mobile");
								if (storetel.equals("null")) {
									storetel = "";
								}
								tv_store_tel.setText(storetel);
                                // "iscert" and "deposit" each show their badge only for the exact
                                // value "1"; any other value hides it.
                                String isStore = json.getString("iscert");
                                if (isStore.equals("1")){
                                	iv_store.setVisibility(View.VISIBLE);
                                }else {
									iv_store.setVisibility(View.GONE);
								}
								String deposit = json.getString("deposit");
								if (deposit.equals("1")) {
									iv_dd.setVisibility(View.VISIBLE);
								} else {
									iv_dd.setVisibility(View.GONE);
								}

								// The sign image decides the visibility of the picture row afresh,
								// overriding what init() set from the status.
								pic1 = json.getString("sign_image");
								if (TextUtils.isEmpty(pic1) || pic1.equals("null")) {
									pic1 = "";
									ll_pic.setVisibility(View.GONE);
									view_pic.setVisibility(View.GONE);
								} else {
									// Only the middle thumbnail receives the sign image, with
									// default_image as both the loading and the failure
									// placeholder; clicks on iv_pic1 or iv_pic3 match no case in
									// onClick and do nothing.
									iv_pic2.setImageUrl(pic1, R.drawable.default_image,R.drawable.default_image);
									ll_pic.setVisibility(View.VISIBLE);
									view_pic.setVisibility(View.VISIBLE);
								}

								// The order count and distance are filled only outside the flag
								// "1" view, since that view hides ll_send in init().
								if (!flag.equals("1")) {
									String number = json.getString("ordercount");
									if (TextUtils.isEmpty(number) || number.equals("null")) {
										number = "0";
									}
									tv_number.setText(number + "单");
									// distance is in metres. Empty or "null" shows as unknown, and
									// "0" is handled by itself so "0.0" never reaches the
									// formatting below.
									String distance = json.getString("distance");
									if (TextUtils.isEmpty(distance) || distance.equals("null")) {
										tv_distance.setText("距离未知");
									} else if(distance.equals("0")){
										tv_distance.setText("约0m");
									} else {
										// parseDouble throws NumberFormatException for non-numeric
										// text, and the catch below handles only JSONException.
										Double db = Double.parseDouble(distance);
										Double dis = db / 1000;
										// Above 1 km the value is cut, not rounded, to one
										// decimal: 2345 gives 2.345, indexOf(".") is 1,
										// substring(0, 3) is "2.3", so the text reads 约2.3km.
										// Exactly 1000 m takes the metre branch and shows 约1000m.
										if (dis > 1) {
											String s = Double.toString(dis);
											String ss = s.substring(0, s.indexOf(".") + 2);
											tv_distance.setText("约" + ss + "km");
										} else {
											// For short distances the fraction is dropped from the
											// text form: 800 becomes "800.0", i is 3, and the
											// result is 约800m.
											String st = Double.toString(db);
											int i = st.indexOf(".");
											String ss = st.substring(0, i);
											tv_distance.setText("约" + ss + "m");
										}
									}
									if (sta.equals("4")) {

									}
								} else {
									if (sta.equals("5")) {

									}
								}
								// The store address row is filled or hidden only for flag "2"; for
								// any other flag it keeps its layout state.
								if (flag.equals("2")) {
									String storeaddress = json.getString("store_address");
									if (TextUtils.isEmpty(storeaddress) || storeaddress.equals("null")) {
                                      tv_storeaddress.setVisibility(View.GONE);
									} else {
										tv_storeaddress.setText(storeaddress);
										tv_storeaddress.setVisibility(View.VISIBLE);
									}
								}
								// sign_type "1" means signed in person and "2" means signed by
								// someone else; any other value hides the signer line.
								String sign = json.getString("sign_type");
								if (sign.equals("null")) {
									sign = "";
								}
								if (sign.equals("1")) {
									tv_sign.setText("签收人：本人签收");
								} else if (sign.equals("2")) {
									tv_sign.setText("签收人：别人代收");
								} else {
									tv_sign.setVisibility(View.GONE);
								}
							} catch (JSONException e) {
								Log.e("json", "==>" + e.getMessage());
							}
						}
					}
					// Runs after every non-error reply, including the blacklist case and a failed
					// parse, so the loading indicator never stays up.
					tu.cancel();
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError e) {
					Log.d("error", "==>" + e.toString());
					// On any network or HTTP error the indicator is closed, a generic network
					// message is shown and the content is hidden.
					tu.cancel();
					// 提示网络异常
					showToast(getResources().getString(R.string.http_client_false));
					sv.setVisibility(View.INVISIBLE);
				}
			});
			// The activity is the tag, so onDestroy can cancel exactly this request with
			// cancelAll(this).
			stringRequest.setTag(this);
			mQueue.add(stringRequest);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Uses the same slide-out animation as the hardware back key in onKeyDown.
			case R.id.ibtn_back ://返回键
				this.finish();
				overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
				break;
			case R.id.btn_call:
				// Each call button reads the number from its own text view. While the number is
				// empty, before the data loads or when the field was "null", the tap is ignored.
				String t = tv_store_tel.getText().toString();
				if (!TextUtils.isEmpty(t)) {
					PDialog(t);
				}
				break;
			case R.id.iv_pic2:
				// PhotoDialog returns at once when pic1 is empty, which is the case until a sign
				// image has been loaded.
				PhotoDialog(pic1);
				break;
			case R.id.btn_call1:
				String t1 = tv_income_tel.getText().toString();
				if (!TextUtils.isEmpty(t1)) {
					PDialog(t1);
				}
				break;
			case R.id.btn_call2:
				String t2 = tv_buy_tel.getText().toString();
				if (!TextUtils.isEmpty(t2)) {
					PDialog(t2);
				}
				break;
		}
	}

	/**
	 * Asks the user to confirm before calling. On confirm, ACTION_CALL with a tel: URI places the
	 * call straight away instead of opening the dialer, and Android requires the CALL_PHONE
	 * permission for that.
	 */
	protected void PDialog(String t) {
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("拨打电话：");
		ad.setMessage(t);
		// Copied into a final local so the anonymous listener can capture it.
		final String tel = t;
		ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent it = new Intent();
				it.setAction(Intent.ACTION_CALL);
				it.setData(Uri.parse("tel:" + tel));
				startActivity(it);
			}
		});
		ad.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ad.create().show();
	}

	@SuppressLint("InflateParams")
	protected void PhotoDialog(String url) {
		if(TextUtils.isEmpty(url) || url.equals("null")){
			return;
		}
		View avaView = LayoutInflater.from(this).inflate(R.layout.dialog_savepic, null);
		Button btn_on = (Button) avaView.findViewById(R.id.btn_ok);
		SmartImageView image = (SmartImageView) avaView.findViewById(R.id.image);
		image.setImageUrl(url);
		// The layout's OK button is hidden, so the dialog is closed by tapping the image, pressing
		// back or touching outside it.
		btn_on.setVisibility(View.GONE);

		// Stored in the field before the listeners are attached; they dismiss it through that
		// field when clicked.
		dialog = new AlertDialog.Builder(this).setCancelable(true).setView(avaView).create();
		btn_on.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		image.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels any request still tagged with this activity so that its callbacks do not touch
		// views after destruction, then stops the queue's threads.
		if (mQueue != null) {
			mQueue.cancelAll(this);
			mQueue.stop();
		}
	}

	/** 短时间显示吐丝信息 */
	private void showToast(String msg) {
		// The toast is created once, centred on screen; later calls only swap its text and show it
		// again.
		if (mToast == null) {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}

	private LinearLayout ll_buyer;
	private Button btn_call;
	private Button btn_call1;
	private Button btn_call2;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the slide animation. The method returns false after finishing, so the
		// default back handling is not invoked.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
