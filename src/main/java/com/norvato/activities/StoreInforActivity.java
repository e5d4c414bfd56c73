/*
 * Shows a store's profile screen. On creation it wires up clickable rows, reads the saved user id
 * from shared preferences and sends one Volley GET; the JSON reply fills each row's text and shows
 * or hides its mark label. When a user id is saved, tapping a row opens an editor activity with
 * the current value and a request code. onActivityResult updates the matching field only when the
 * returned result code equals that request code. Back, by button or key, either reopens
 * MainActivity (when opened from login) or returns the launch intent as this screen's result after
 * any change, then finishes.
 */
package com.norvato.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norvato.MyHelper;
import com.norvato.R;
import com.norvato.tools.GetKey;
import com.norvato.views.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The string fields hold the values last loaded or edited, so each editor is opened with the
 * current value rather than one read back from the views.
 */
public class StoreInforActivity extends Activity implements OnClickListener {
	private LinearLayout ll_store, ll_address, ll_contact, ll_wx, ll_qq,
			ll_pic, ll_license, ll_deposit, ll_account;
	private TextView tv_store_mark, tv_address_mark, tv_contact_mark,
			tv_qq_mark, tv_wx_mark;
	private TextView tv_store, tv_address, tv_contact, tv_qq, tv_wx, tv_pic,
			tv_license, tv_deposit, tv_account;
	private ImageButton ibtn_back;
	private ScrollView sv;
	private RequestQueue mQueue;
	private Toast mToast;

	/**
	 * Request codes passed to startActivityForResult; onActivityResult accepts a reply only when
	 * the child answers with the same number as its result code. LOGIN and SET are sent to
	 * MainActivity under the "to" extra instead.
	 */
	private final int LOGIN = 1;
	private final int BINDING = 15;
	private final int STOREADDRESS = 20;
	private final int STORENAME = 16;
	private final int STORECONTACT = 17;
	private final int STOREQQ = 18;
	private final int STOREWX = 19;
	private final int STORELICENSE = 21;
	private final int STOREPIC = 22;
	/**
	 * Result code this screen sets when handing its launch intent back after a change.
	 */
	private final int STOREInfor = 22;
	private final int SET = 7;
	/**
	 * Pieces joined in getdata to build the request URL.
	 */
	private final String APP = "https://www.flowershop.example/";
	private final String USERID = "&userid=";
	private final String urls = "?action=app&do=store";
	private final String SP_NAME = "norvato";
	private final String USERid = "userid";
	/**
	 * Kept as "" rather than the text "null", so editors receive an empty value for unset fields.
	 */
	private String userid = "", name = "", qq = "", wx = "", contact = "",
			address = "";
	private SharedPreferences shared;
	/**
	 * pid, cid and did come from the JSON region ids or the address editor and are passed back to
	 * that editor; the name fields are only set by the address editor's reply.
	 */
	private String pname = "", cname = "", dname = "", pid = "", cid = "",
			did = "";
	/**
	 * Set only when an editor returns a non-empty value or a bind, license or picture result
	 * arrives; back uses it to decide whether to set a result.
	 */
	private boolean isChange = false;
	/**
	 * Replaced in init by the launch intent's "from" extra; the value "login" makes back open
	 * MainActivity.
	 */
	private String from = "login";
	private ToastUtils tu;
	/**
	 * Deposit flag, where "1" means joined; forwarded to JoinDepositActivity as its "from" extra.
	 */
	private String isdd = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_storeinfor);
		ActionBar actionBar = getActionBar();
		// The action bar is hidden; the layout's ibtn_back handles back navigation.
		actionBar.hide();
		// init must run first, because getdata reads shared and mQueue, which init assigns.
		init();
		getdata();
	}

	private void init() {
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		sv = (ScrollView) findViewById(R.id.sv);

		ll_store = (LinearLayout) findViewById(R.id.ll_store);
		ll_store.setOnClickListener(this);
		tv_store = (TextView) findViewById(R.id.tv_store);
		tv_store_mark = (TextView) findViewById(R.id.tv_store_mark);

		ll_address = (LinearLayout) findViewById(R.id.ll_address);
		ll_address.setOnClickListener(this);
		tv_address = (TextView) findViewById(R.id.tv_address);
		tv_address_mark = (TextView) findViewById(R.id.tv_address_mark);

		ll_contact = (LinearLayout) findViewById(R.id.ll_contact);
		ll_contact.setOnClickListener(this);
		tv_contact = (TextView) findViewById(R.id.tv_contact);
		tv_contact_mark = (TextView) findViewById(R.id.tv_contact_mark);

		ll_qq = (LinearLayout) findViewById(R.id.ll_qq);
		ll_qq.setOnClickListener(this);
		tv_qq = (TextView) findViewById(R.id.tv_qq);
		tv_qq_mark = (TextView) findViewById(R.id.tv_qq_mark);

		ll_wx = (LinearLayout) findViewById(R.id.ll_wx);
		ll_wx.setOnClickListener(this);
		tv_wx = (TextView) findViewById(R.id.tv_wx);
		tv_wx_mark = (TextView) findViewById(R.id.tv_wx_mark);

		ll_pic = (LinearLayout) findViewById(R.id.ll_pic);
		ll_pic.setOnClickListener(this);
		tv_pic = (TextView) findViewById(R.id.tv_pic);

		ll_license = (LinearLayout) findViewById(R.id.ll_license);
		ll_license.setOnClickListener(this);
		tv_license = (TextView) findViewById(R.id.tv_license);

		ll_deposit = (LinearLayout) findViewById(R.id.ll_deposit);
		ll_deposit.setOnClickListener(this);
		tv_deposit = (TextView) findViewById(R.id.tv_deposit);

		ll_account = (LinearLayout) findViewById(R.id.ll_account);
		ll_account.setOnClickListener(this);
		tv_account = (TextView) findViewById(R.id.tv_account);
		// 读取sharedpreferences文件
		shared = this.getSharedPreferences(SP_NAME, MODE_PRIVATE);
		// 返回一个RequestQueue对象
		mQueue = Volley.newRequestQueue(this);

		from = getIntent().getStringExtra("from");

	}

	// StringRequest的联网请求方式
	private void getdata() {
		if (!TextUtils.isEmpty(urls)) {
			userid = shared.getString(USERid, "");
			// For a stored id of 42, the URL is APP, then "?action=app&do=store", then
			// "&userid=42", then whatever GetKey.getkey() appends.
			String url = APP + urls + USERID + userid + GetKey.getkey();
			// 显示加载中
			tu = new ToastUtils(StoreInforActivity.this);
			// The loading toast stays up until tu.cancel() runs in either the response or the
			// error listener.
			tu.showToastAlong();
			StringRequest stringRequest = new StringRequest(url,
					new Response.Listener<String>() {
						// Volley delivers this on the main thread, so views are updated directly.
						// The body is first checked for the literal "100", then for empty, "null"
						// or "{}"; anything else is parsed as one JSON object.
						public void onResponse(String result) {
							// 从网上获取的返回值
							if (result.equals("100")) {
								// 加入黑名单
								showToast("您已加入黑名单");
								// After the message, MainActivity is opened with to=LOGIN; this
								// activity itself is not finished here.
								Intent it = new Intent(StoreInforActivity.this,
										MainActivity.class);
								it.putExtra("to", LOGIN);
								startActivity(it);
							} else if (!TextUtils.isEmpty(result)
									&& !result.equals("null")
									&& !result.equals("{}")) {
								try {
									// getString throws JSONException for any missing key, which
									// skips every later field and leaves sv's visibility
									// unchanged; tu.cancel() still runs after the catch.
									JSONObject json = new JSONObject(result);

									name = json.getString("store_name");
									// An unset value can arrive as the text "null"; both it and
									// empty clear the field and show the mark label.
									if (TextUtils.isEmpty(name)
											|| name.equals("null")) {
										name = "";
										tv_store.setText("");
										tv_store_mark.setVisibility(View.VISIBLE);
									} else {
										tv_store.setText(name);
										tv_store_mark.setVisibility(View.GONE);
									}

									pid = json.getString("region_aid");
									if (TextUtils.isEmpty(pid)) {
										pid = "";
									}
									cid = json.getString("region_bid");
									if (TextUtils.isEmpty(cid)) {
										cid = "";
									}
									did = json.getString("region_cid");
									if (TextUtils.isEmpty(did)) {
										did = "";
									}

									// Region names come from the local database through MyHelper.
									// Each non-empty id is looked up, and column 1 of the first
									// matching row is appended, so the three names join in a, b, c
									// order with no separator. For example, names "A", "B", "C"
									// and address "12 Road" display "ABC12 Road".
									MyHelper help = new MyHelper(
											StoreInforActivity.this);
									String location = "";
									if (!TextUtils.isEmpty(pid)) {
										Cursor cur = help.selectP(pid);
										if (cur != null) {
											int c = cur.getCount();
											if (c > 0) {
												cur.moveToPosition(0);
												location = cur.getString(1);
											}
											cur.close();
										}
									}
									if (!TextUtils.isEmpty(cid)) {
										Cursor cur = help.selectC(cid);
										if (cur != null) {
											int c = cur.getCount();
											if (c > 0) {
												cur.moveToPosition(0);
												location = location
														+ cur.getString(1);
											}
											cur.close();
										}
									}
									if (!TextUtils.isEmpty(did)) {
										Cursor cur = help.selectD(did);
										if (cur != null) {
											int c = cur.getCount();
											if (c > 0) {
												cur.moveToPosition(0);
												location = location
														+ cur.getString(1);
											}
											cur.close();
										}
									}
									// Each cursor is closed right after its read; the helper is
									// closed once all three lookups are done.
									help.close();
									address = json.getString("address");
									// Only the literal "null" is cleared here; an empty address
									// stays empty.
									if (address.equals("null")) {
										address = "";
									}
									// s is empty only when no region name was found and the
									// address is empty, which shows the mark label.
									String s = location + address;
									if (TextUtils.isEmpty(s)
											|| s.equals("null")) {
										tv_address.setText("");
										tv_address_mark
												.setVisibility(View.VISIBLE);
									} else {
										tv_address.setText(s);
										tv_address_mark
												.setVisibility(View.GONE);
									}

									contact = json.getString("real_name");
									if (TextUtils.isEmpty(contact)
											|| contact.equals("null")) {
										contact = "";
										tv_contact.setText("");
										tv_contact_mark
												.setVisibility(View.VISIBLE);
									} else {
										tv_contact.setText(contact);
										tv_contact_mark
												.setVisibility(View.GONE);
									}

									qq = json.getString("qq");
									if (TextUtils.isEmpty(qq)
											|| qq.equals("null")) {
										qq = "";
										tv_qq.setText("");
										tv_qq_mark.setVisibility(View.VISIBLE);
									} else {
										tv_qq.setText(qq);
										tv_qq_mark.setVisibility(View.GONE);
									}

									wx = json.getString("weixin");
									if (TextUtils.isEmpty(wx)
											|| wx.equals("null")) {
										wx = "";
										tv_wx.setText("");
										tv_wx_mark.setVisibility(View.VISIBLE);
									} else {
										tv_wx.setText(wx);
										tv_wx_mark.setVisibility(View.GONE);
									}

									String pic = json.getString("imagea");
									if (TextUtils.isEmpty(pic)
											|| pic.equals("null")) {
										tv_pic.setText("未上传");
									} else {
										// imagea is shown as a count out of three, so "2" displays
										// as uploaded 2/3.
										tv_pic.setText("已上传" + pic + "/3张");
									}

									String license = json.getString("imageb");
									if (TextUtils.isEmpty(license)
											|| license.equals("null")
											|| license.equals("0")) {
										tv_license.setText("未上传");
									} else {
										tv_license.setText("已上传");
									}

									// Empty or "null" becomes "0", so JoinDepositActivity always
									// receives "0" or the server's value; any value but "1" shows
									// not joined.
									isdd = json.getString("is_deposit");
									if (TextUtils.isEmpty(isdd)
											|| isdd.equals("null")) {
										isdd = "0";
									}
									if (isdd.equals("1")) {
										tv_deposit.setText("已加入");
									} else {
										tv_deposit.setText("未加入");
									}

									// Only the exact string "1" counts as an account set.
									if (json.getString("isbank").equals("1")) {
										tv_account.setText("已设置");
									} else {
										tv_account.setText("未设置");
									}

									// The content becomes visible only after every field has
									// parsed.
									sv.setVisibility(View.VISIBLE);
								} catch (JSONException e) {
									// json数据有问题
									Log.e("json", "==>" + e.getMessage());
								}
							} else {
								// An empty, "null" or "{}" body hides the content and reports that
								// there is no store data.
								sv.setVisibility(View.INVISIBLE);
								showToast("没有店铺资料");
							}
							tu.cancel();
						}

					}, new Response.ErrorListener() {
						// Called on network or HTTP failure; the content is hidden and the shared
						// failure string is shown.
						public void onErrorResponse(VolleyError error) {
							// 传输不成功
							Log.d("error", "==>" + error.toString());
							tu.cancel();
							sv.setVisibility(View.INVISIBLE);
							showToast(getResources().getString(
									R.string.http_client_false));
						}
					});
			// 将请求加入到请求队列里面，会自动执行
			stringRequest.setTag(this);
			// Tagged with this activity, so cancelAll(this) in onDestroy drops it if it is still
			// pending.
			mQueue.add(stringRequest);

		} else {
			sv.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Re-read on each click, so each row's check uses the id stored now; every row except back
		// does nothing when no id is saved.
		userid = shared.getString(USERid, "");
		Intent it = null;
		switch (v.getId()) {
		case R.id.ibtn_back:
			// Same branching as onKeyDown: from login goes to MainActivity's settings tab;
			// otherwise a result is set only if isChange.
			if (from.equals("login")) {
				it = new Intent(this, MainActivity.class);
				it.putExtra("to", SET);
				startActivity(it);
			} else if (isChange) {
				it = getIntent();
				setResult(STOREInfor, it);
			}
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		// The picture editor's reply carries no data that is read; a matching result reloads the
		// whole screen through getdata.
		case R.id.ll_pic:
			if (!TextUtils.isEmpty(userid)) {
				it = new Intent(this, StorePicActivity.class);
				startActivityForResult(it, STOREPIC);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		case R.id.ll_store:
			if (!TextUtils.isEmpty(userid)) {
				it = new Intent(this, StorenameActivity.class);
				it.putExtra("name", name);
				startActivityForResult(it, STORENAME);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		case R.id.ll_contact:
			if (!TextUtils.isEmpty(userid)) {
				it = new Intent(this, StorecontactActivity.class);
				it.putExtra("contact", contact);
				startActivityForResult(it, STORECONTACT);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		// The address editor gets the street text plus all three region ids, so it can preselect
		// the region.
		case R.id.ll_address:
			if (!TextUtils.isEmpty(userid)) {
				it = new Intent(this, StoreAddressActivity.class);
				it.putExtra("address", address);
				it.putExtra("pid", pid);
				it.putExtra("cid", cid);
				it.putExtra("did", did);
				startActivityForResult(it, STOREADDRESS);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		case R.id.ll_license:
			if (!TextUtils.isEmpty(userid)) {
				it = new Intent(this, StoreLicenseActivity.class);
				startActivityForResult(it, STORELICENSE);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		case R.id.ll_qq:
			if (!TextUtils.isEmpty(userid)) {
				it = new Intent(this, StoreqqActivity.class);
				it.putExtra("qq", qq);
				startActivityForResult(it, STOREQQ);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		case R.id.ll_wx:
			if (!TextUtils.isEmpty(userid)) {
				it = new Intent(this, StorewxActivity.class);
				it.putExtra("wx", wx);
				startActivityForResult(it, STOREWX);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		// Opened with startActivity, so no reply updates this screen; the deposit text changes
		// only on the next getdata.
		case R.id.ll_deposit:
			if (!TextUtils.isEmpty(userid)) {
				it = new Intent(this, JoinDepositActivity.class);
				it.putExtra("from", isdd);
				startActivity(it);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		case R.id.ll_account:
			if (!TextUtils.isEmpty(userid)) {
				it = new Intent(this, BindingActivity.class);
				startActivityForResult(it, BINDING);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// These three are checked before the null-data return because they read nothing from data;
		// a picture result re-runs getdata.
		if (requestCode == BINDING && resultCode == BINDING) {
			tv_account.setText("已设置");
			isChange = true;
		} else if (requestCode == STORELICENSE && resultCode == STORELICENSE) {
			tv_license.setText("已上传");
			isChange = true;
		} else if (requestCode == STOREPIC && resultCode == STOREPIC) {
			getdata();
			isChange = true;
		}
		if (data == null) {
			return;
		}

		// The displayed address is built from the names the editor returned, not from the
		// database. For example, "A", "B", "C" and "D" display "ABCD".
		if (requestCode == STOREADDRESS && resultCode == STOREADDRESS) {
			address = data.getStringExtra("address");
			pname = data.getStringExtra("pname");
			cname = data.getStringExtra("cname");
			dname = data.getStringExtra("dname");
			pid = data.getStringExtra("pid");
			cid = data.getStringExtra("cid");
			did = data.getStringExtra("did");
			String s = pname + cname + dname + address;
			if (TextUtils.isEmpty(s) || s.equals("null")) {
				tv_address.setText("");
				tv_address_mark.setVisibility(View.VISIBLE);
			} else {
				tv_address.setText(s);
				tv_address_mark.setVisibility(View.GONE);
				// isChange is set only in the non-empty branch, so clearing a field does not by
				// itself make back return a result.
				isChange = true;
			}

		} else if (requestCode == STORENAME && resultCode == STORENAME) {
			// Name, contact, qq and wx all follow one pattern: store the extra, normalise empty or
			// "null" to "", then update the text and mark label.
			name = data.getStringExtra("name");
			if (TextUtils.isEmpty(name) || name.equals("null")) {
				name = "";
				tv_store.setText("");
				tv_store_mark.setVisibility(View.VISIBLE);
			} else {
				tv_store.setText(name);
				tv_store_mark.setVisibility(View.GONE);
				isChange = true;
			}

		} else if (requestCode == STORECONTACT && resultCode == STORECONTACT) {
			contact = data.getStringExtra("contact");
			if (TextUtils.isEmpty(contact) || contact.equals("null")) {
				contact = "";
				tv_contact.setText("");
				tv_contact_mark.setVisibility(View.VISIBLE);
			} else {
				tv_contact.setText(contact);
				tv_contact_mark.setVisibility(View.GONE);
				isChange = true;
			}

		} else if (requestCode == STOREQQ && resultCode == STOREQQ) {
			qq = data.getStringExtra("qq");
			if (TextUtils.isEmpty(qq) || qq.equals("null")) {
				qq = "";
				tv_qq.setText("");
				tv_qq_mark.setVisibility(View.VISIBLE);
			} else {
				tv_qq.setText(qq);
				tv_qq_mark.setVisibility(View.GONE);
				isChange = true;
			}

		} else if (requestCode == STOREWX && resultCode == STOREWX) {
			wx = data.getStringExtra("wx");
			if (TextUtils.isEmpty(wx) || wx.equals("null")) {
				wx = "";
				tv_wx.setText("");
				tv_wx_mark.setVisibility(View.VISIBLE);
			} else {
				tv_wx.setText(wx);
				tv_wx_mark.setVisibility(View.GONE);
				isChange = true;
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mQueue != null) {
			// cancelAll(this) matches the tag set in getdata; stop then halts the queue's dispatch
			// threads.
			mQueue.cancelAll(this);
			mQueue.stop();
		}
	}

	private void showToast(String msg) {
		// One Toast is reused, so a new message replaces the visible text instead of queueing
		// another toast.
		if (null == mToast) {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent it = null;
			if (from.equals("login")) {
				it = new Intent(this, MainActivity.class);
				it.putExtra("to", SET);
				startActivity(it);
			} else if (isChange) {
				it = getIntent();
				setResult(STOREInfor, it);
			}
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			// For back, super.onKeyDown is never called, so the default back handling is skipped;
			// finish has already run.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
