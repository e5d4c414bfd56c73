/*
 * Shows and edits a store's profile: contact name, store name, a province/city/district region, a
 * detailed address, and two square images (store photo and license). onCreate wires the views and
 * loads the current values with one Volley GET. Each edit goes through a dialog and then an async
 * HttpUtil POST; the local field and its label change only when the server answers "000". Region
 * choice runs as a chain PDialog → CDialog → DDialog → toCity. Image choice runs ADialog → camera
 * or gallery → onActivityResult → toUp, with flag and AVA selecting the target slot and temp file.
 * Those two fields are saved across recreation, because the camera may outlive the activity.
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
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norvato.MyHelper;
import com.norvato.R;
import com.norvato.data.UIDATA;
import com.norvato.tools.GetKey;
import com.norvato.tools.HttpUtil;
import com.norvato.tools.ImageCompress;
import com.norvato.views.ToastUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;
import com.yeyclude.tools.DensityUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreActivity extends Activity implements OnClickListener {

	/**
	 * Volley queue used only for the detail fetch; its request is tagged with this activity so
	 * onDestroy can cancel it.
	 */
	private RequestQueue mQueue;
	private SharedPreferences shared;
	/**
	 * Progress indicator for the running request; each request method creates a new one, and that
	 * request's completion callback cancels it.
	 */
	private ToastUtils tu;

	/**
	 * One Toast reused by showToast, so a new message replaces the text on screen instead of
	 * queueing another toast.
	 */
	private Toast mToast;

	private ImageButton ibtn_back;
	private TextView tv_contact,tv_name,tv_city,tv_address;
	private LinearLayout ll_contact,ll_name,ll_city,ll_address;
	private SmartImageView iv_store,iv_license;

	/**
	 * LOGIN is sent as the "to" extra when a blacklist reply redirects to MainActivity; PHOTOHRAPH
	 * and PHOTOZOOM are request codes that let onActivityResult tell camera results from gallery
	 * results.
	 */
	private final int LOGIN = 1, PHOTOHRAPH = 8, PHOTOZOOM = 9;
	private final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * File name under UIDATA.SDPATH that the chosen image is written to before upload; onClick
	 * sets it to "store.jpg" or "license.jpg" together with flag.
	 */
	private String AVA = "store.jpg";
	/**
	 * Last compressed bitmap; toUp uploads only when it is non-null, and onDestroy recycles it.
	 */
	private Bitmap photo = null;

	/**
	 * Base address, the user-id query prefix, and the charset used to decode every POST response
	 * body.
	 */
	private final String APP = "https://www.store-service.example/", USERID = "&userid=",
			Coding = "utf-8";

	/**
	 * Endpoint query strings. Each request builds APP + path + USERID + userid + GetKey.getkey();
	 * for example url1 with userid "42" becomes APP + "?action=app&do=updaterealname&userid=42"
	 * followed by the key.
	 */
	private final String urls = "?action=app&do=storedetail",
			url1 = "?action=app&do=updaterealname",
			url2 = "?action=app&do=updatestorename",
			url3 = "?action=app&do=updateregion",
			url4 = "?action=app&do=updateaddress",
			url5 = "?action=app&do=updateimage&type=0",
			url6 = "?action=app&do=updateimage&type=1";

	/**
	 * Preferences file and key from which the user id is read again before every request, so a
	 * changed login takes effect on the next call.
	 */
	private final String SP_NAME = "norvato", USERid = "userid";
	private String userid = "";

	/**
	 * Most recently built edit or image-source dialog; the listeners inside those dialogs dismiss
	 * it through this field.
	 */
	private Dialog dialog = null;
	/**
	 * Decoded body of the current POST, shared by all handlers; it is cleared in onStart and
	 * onFinish, so a failed decode leaves it empty and the reply is treated as a failure.
	 */
	private String result = "";
	/**
	 * Image slot being changed: 1 is the store photo (url5, iv_store) and 2 is the license (url6,
	 * iv_license).
	 */
	private int flag = 1;

	/**
	 * contact, name, address, pic and license mirror what the server last confirmed. ppp/ccc/ddd
	 * and their ids hold names and ids picked in the region dialogs that are still pending.
	 * provinceid/cityid/districtid hold the confirmed region ids.
	 */
	private String contact="",name="",provinceid="",cityid="",districtid="",ppp="",pppid="",
	ccc="",cccid="",ddd="",dddid="",location="",address="",pic="",license="";
	/**
	 * Parallel arrays: a name and its id share an index. The province, city and district dialogs
	 * rebuild their own pair each time they open, and the item listeners index into them.
	 */
	private String[] parray = null, pids = null, carray = null, cids = null,
			darray = null, dids = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 拍照时界面可能被系统回收：重建后仍换选中的那张图
		if (savedInstanceState != null) {
			flag = savedInstanceState.getInt("flag", flag);
			AVA = savedInstanceState.getString("ava", AVA);
		}
		// The layout must be set before init, because init looks up every view by id.
		setContentView(R.layout.activity_store);
		ActionBar actionBar = this.getActionBar();
		actionBar.hide();
		// init must run before getdata, which reads shared and, in its response callback, writes
		// to the text and image views.
		init();
		getdata();
	}

	private void init() {
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		ll_contact = (LinearLayout) findViewById(R.id.ll_contact);
		ll_contact.setOnClickListener(this);
		ll_name = (LinearLayout) findViewById(R.id.ll_name);
		ll_name.setOnClickListener(this);
		ll_city = (LinearLayout) findViewById(R.id.ll_city);
		ll_city.setOnClickListener(this);
		ll_address = (LinearLayout) findViewById(R.id.ll_address);
		ll_address.setOnClickListener(this);
		iv_store = (SmartImageView) findViewById(R.id.iv_store);
		iv_store.setOnClickListener(this);
		iv_license = (SmartImageView) findViewById(R.id.iv_license);
		iv_license.setOnClickListener(this);
		tv_contact=(TextView)findViewById(R.id.tv_contact);
		tv_name=(TextView)findViewById(R.id.tv_name);
		tv_city=(TextView)findViewById(R.id.tv_city);
		tv_address=(TextView)findViewById(R.id.tv_address);

		// Both images are sized as squares of screen width minus 24dp; for example, 1080px at
		// density 3 gives 1080 − 72 = 1008, so each image is 1008×1008.
		int width=getResources().getDisplayMetrics().widthPixels-DensityUtil.dip2px(this, 24);
		ViewGroup.LayoutParams lp=iv_store.getLayoutParams();
		lp.width=width;
		lp.height=width;
		iv_store.setLayoutParams(lp);
		ViewGroup.LayoutParams lp1=iv_license.getLayoutParams();
		lp1.width=width;
		lp1.height=width;
		iv_license.setLayoutParams(lp1);
		
		shared = getSharedPreferences(SP_NAME, MODE_PRIVATE);

		mQueue = Volley.newRequestQueue(this);
	}

	/**
	 * Fetches the store details with a GET and fills every field and label from the JSON reply; a
	 * "100" reply instead redirects to MainActivity.
	 */
	private void getdata() {
		if (!TextUtils.isEmpty(urls)) {
			userid = shared.getString(USERid, "");
			String url = APP+urls + USERID + userid + GetKey.getkey();
			// Only the base and path are logged, leaving the user id and key out of the log.
			Log.e("url", "==>" + APP + urls);
			tu = new ToastUtils(this);
			// The indicator stays up until the success or the error listener cancels it.
			tu.showToastAlong();

			StringRequest stringRequest = new StringRequest(url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String re) {
							Log.e("result", "==>" + re);
							// "100" is the blacklist reply; it is checked before the JSON branch,
							// and the user is sent to MainActivity with "to" set to LOGIN.
							if (re.equals("100")) {
								showToast("您已加入黑名单");
								Intent it=new Intent(StoreActivity.this, MainActivity.class);
								it.putExtra("to", LOGIN);
								startActivity(it);
							} else if (!TextUtils.isEmpty(re) && !re.equals("null")
									&& !re.equals("{}")) {
								try {
									// Text fields come through as the literal string "null" when
									// the server sends JSON null, so each one is mapped to ""
									// before display. A missing key makes getString throw, which
									// skips every field after it.
									JSONObject json = new JSONObject(re);
									contact = json.getString("real_name");
									if (contact.equals("null")) {
										contact = "";
									}
									tv_contact.setText(contact);
									
									name = json.getString("store_name");
									if (name.equals("null")) {
										name = "";
									}
									tv_name.setText(name);
									
									provinceid=json.getString("region_aid");
									if(TextUtils.isEmpty(provinceid)) provinceid="";
									cityid=json.getString("region_bid");
									if(TextUtils.isEmpty(cityid)) cityid="";
									districtid=json.getString("region_cid");
									if(TextUtils.isEmpty(districtid)) districtid="";
									
									// The location label is built by concatenating names from the
									// local region tables: province, then city, then district.
									// Each part is added only when its id is non-empty and a row
									// exists, and column 1 holds the name. For example, province
									// "A", city "B" and an unknown district give "AB".
									MyHelper help=new MyHelper(StoreActivity.this);
									
									location="";
									if(!TextUtils.isEmpty(provinceid)) {
										Cursor cur0=help.selectP(provinceid);
										if(cur0!=null) {
											int c=cur0.getCount();
											if(c>0) {
												cur0.moveToPosition(0);
												location=cur0.getString(1);
											}
											cur0.close();
										}
									}
									if(!TextUtils.isEmpty(cityid)) {
										Cursor cur1=help.selectC(cityid);
										if(cur1!=null) {
											int c=cur1.getCount();
											if(c>0) {
												cur1.moveToPosition(0);
												location=location+cur1.getString(1);
											}
											cur1.close();
										}
									}
									if(!TextUtils.isEmpty(districtid)) {
										Cursor cur2=help.selectD(districtid);
										if(cur2!=null) {
											int c=cur2.getCount();
											if(c>0) {
												cur2.moveToPosition(0);
												location=location+cur2.getString(1);
											}
											cur2.close();
										}
									}
									// The label is overwritten only if at least one name was
									// found; otherwise it keeps its layout text.
									if(!TextUtils.isEmpty(location)) tv_city.setText(location);
									
									// The helper is closed only after all three cursors have been
									// closed.
									help.close();
									
									address = json.getString("address");
									if (address.equals("null")) {
										address = "";
									}
									tv_address.setText(address);
									
									// An image URL is loaded only when present; otherwise the
									// field is stored as "" so later checks see an empty value
									// rather than "null".
									pic = json.getString("imagea");
									if (!TextUtils.isEmpty(pic) && !pic.equals("null")) {
										iv_store.setImageUrl(pic);
									} else {
										pic = "";
									}
									
									license = json.getString("imageb");
									if (!TextUtils.isEmpty(license)
											&& !license.equals("null")) {
										iv_license.setImageUrl(license);
									} else {
										license = "";
									}
								} catch (JSONException e) {
									Log.e("json", "==>" + e.getMessage());
								}
							} else {
								// An empty reply, "null" or "{}" means there is no store data to
								// show.
								showToast("数据获取失败");
							}

							// The indicator is cancelled after every branch, so any response hides
							// it.
							tu.cancel();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							Log.d("error", "==>" + e.toString());
							tu.cancel();
							showToast(getResources().getString(
									R.string.http_client_false));
						}
					});
			// The tag lets onDestroy's cancelAll(this) drop this request if the activity closes
			// first.
			stringRequest.setTag(this);
			mQueue.add(stringRequest);
		}
	}

	/**
	 * Posts a new contact name as "realname". Replies: "100" redirects as blacklisted; "000"
	 * stores the value and updates the label; "001" reports not logged in; anything else reports
	 * failure.
	 */
	private void toContact(final String contact) {

		if (!TextUtils.isEmpty(url1)) {
			RequestParams params = new RequestParams();
			params.put("realname", contact);

			userid = shared.getString(USERid, "");
			final String url = APP+url1 + USERID + userid + GetKey.getkey();
			Log.e("contact", "==>" + APP + url1);

			tu = new ToastUtils(this, "正在提交");

			// HttpUtil.post is asynchronous: onStart shows the indicator, then onSuccess or
			// onFailure runs, and onFinish hides the indicator and clears result.
			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					// A non-200 status reaching onSuccess shows no message; the indicator still
					// closes in onFinish.
					if (statusCode == 200) {
						try {
							result = new String(responseBody, Coding);
							Log.e("contact result", "==>" + result);
						} catch (UnsupportedEncodingException e) {
							Log.i("contact", "-->" + e.toString());
						}
						if (result.equals("100")) {
							showToast("您已加入黑名单");
							Intent it=new Intent(StoreActivity.this, MainActivity.class);
							it.putExtra("to", LOGIN);
							startActivity(it);
						} else if (!TextUtils.isEmpty(result)
								&& !result.equals("null") && !result.equals("{}")) {
							if (result.equals("000")) {
								showToast("联系人提交成功");
								// The field is qualified because the parameter shadows it; only a
								// "000" reply changes the stored contact.
								StoreActivity.this.contact=contact;
								tv_contact.setText(StoreActivity.this.contact);
							} else if (result.equals("001")) {
								showToast("未登录");
							} else if (result.equals("002")) {
								showToast("提交失败！");
							} else {
								showToast("提交失败！");
							}
						} else {
							showToast("提交失败！");
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Log.e("contact", "==>" + e.toString());
					showToast(getResources().getString(
							R.string.http_client_false));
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
	}

	/**
	 * Posts a new store name as "storename". Same reply handling as toContact, except "100" has no
	 * blacklist branch here and falls into the generic failure message.
	 */
	private void toStoreName(final String sname) {

		if (!TextUtils.isEmpty(url2)) {
			RequestParams params = new RequestParams();
			params.put("storename", sname);

			userid = shared.getString(USERid, "");
			final String url = APP+url2 + USERID + userid + GetKey.getkey();
			Log.e("storename", "==>" + APP + url2);

			tu = new ToastUtils(this, "正在提交");

			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if (statusCode == 200) {
						try {
							result = new String(responseBody, Coding);
							Log.e("name result", "==>" + result);
						} catch (UnsupportedEncodingException e) {
							Log.i("name", "-->" + e.toString());
						}
						if (!TextUtils.isEmpty(result)
								&& !result.equals("null") && !result.equals("{}")) {
							if (result.equals("000")) {
								showToast("店铺名称提交成功");
								// The name and its label change only after the server accepts the
								// value, so a failed submit keeps the old name in the edit dialog.
								name=sname;
								tv_name.setText(name);
							} else if (result.equals("001")) {
								showToast("未登录");
							} else if (result.equals("002")) {
								showToast("提交失败！");
							} else {
								showToast("提交失败！");
							}
						} else {
							showToast("提交失败！");
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Log.e("name", "==>" + e.toString());
					showToast(getResources().getString(
							R.string.http_client_false));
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
	}

	/**
	 * Posts the detailed address as "address", using the same reply codes as toStoreName.
	 */
	private void toAddress(final String address) {

		if (!TextUtils.isEmpty(url4)) {
			RequestParams params = new RequestParams();
			params.put("address", address);

			userid = shared.getString(USERid, "");
			final String url = APP+url4 + USERID + userid + GetKey.getkey();
			Log.e("address", "==>" + APP + url4);

			tu = new ToastUtils(this, "正在提交");

			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if (statusCode == 200) {
						try {
							result = new String(responseBody, Coding);
							Log.e("address result", "==>" + result);
						} catch (UnsupportedEncodingException e) {
							Log.i("address", "-->" + e.toString());
						}
						if (!TextUtils.isEmpty(result)
								&& !result.equals("null") && !result.equals("{}")) {
							if (result.equals("000")) {
								showToast("店铺详细地址提交成功");
								// The field is qualified because the parameter of the same name
								// shadows it.
								StoreActivity.this.address=address;
								tv_address.setText(StoreActivity.this.address);
							} else if (result.equals("001")) {
								showToast("未登录");
							} else if (result.equals("002")) {
								showToast("提交失败！");
							} else {
								showToast("提交失败！");
							}
						} else {
							showToast("提交失败！");
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Log.e("address", "==>" + e.toString());
					showToast(getResources().getString(
							R.string.http_client_false));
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
	}

	/**
	 * Submits the pending region ids picked in the dialog chain as regiona/regionb/regionc. Only
	 * on "000" do they become the confirmed ids, so a failed submit keeps the previous region, and
	 * the address-editor gate reads these confirmed ids.
	 */
	private void toCity() {

		if (!TextUtils.isEmpty(url3)) {
			RequestParams params = new RequestParams();
			params.put("regiona", pppid);
			params.put("regionb", cccid);
			params.put("regionc", dddid);

			userid = shared.getString(USERid, "");
			final String url = APP+url3 + USERID + userid + GetKey.getkey();
			Log.e("city", "==>" + APP + url3);

			tu = new ToastUtils(this, "正在提交");

			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if (statusCode == 200) {
						try {
							result = new String(responseBody, Coding);
							Log.e("city result", "==>" + result);
						} catch (UnsupportedEncodingException e) {
							Log.i("city", "-->" + e.toString());
						}
						if (!TextUtils.isEmpty(result)
								&& !result.equals("null") && !result.equals("{}")) {
							if (result.equals("000")) {
								showToast("店铺位置提交成功");
								// The label is rebuilt from the picked names; for example, "A",
								// "B" and "C" give "ABC".
								location=ppp + ccc + ddd;
								tv_city.setText(location);
								provinceid=pppid;
								cityid=cccid;
								districtid=dddid;
							} else if (result.equals("001")) {
								showToast("未登录");
							} else if (result.equals("002")) {
								showToast("提交失败！");
							} else {
								showToast("提交失败！");
							}
						} else {
							showToast("提交失败！");
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Log.e("city", "==>" + e.toString());
					showToast(getResources().getString(
							R.string.http_client_false));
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
	}

	/**
	 * Uploads the file at SDPATH + AVA as the multipart "image" part to url5 or url6 depending on
	 * flag. The reply is JSON whose "status" uses the same codes, and on success its "url" becomes
	 * the new image source.
	 */
	private void toUp() {
		if (photo != null) {
			if (flag == 1 && TextUtils.isEmpty(url5)) {
				return;
			} else if (flag == 2 && TextUtils.isEmpty(url6)) {
				return;
			}
			RequestParams params = new RequestParams();
			File picture = new File(UIDATA.SDPATH + AVA);
			try {
				// put throws if the file is missing, and the method returns before any request is
				// sent.
				params.put("image", picture);
			} catch (FileNotFoundException e) {
				Log.e("pic", "==>" + e.toString());
				return;
			}

			userid = shared.getString(USERid, "");
			String url0 = APP+url5 + USERID + userid + GetKey.getkey();
			if (flag == 1) {
				url0 = APP+url5 + USERID + userid + GetKey.getkey();
			} else if (flag == 2) {
				url0 = APP+url6 + USERID + userid + GetKey.getkey();
			} else {
				return;
			}
			final String url = url0;
			// 日志中不包含用户和密钥
			Log.e("url", "==>" + APP + (flag == 1 ? url5 : url6));

			tu = new ToastUtils(this, "正在上传");

			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if (statusCode == 200) {
						try {
							result = new String(responseBody, Coding);
							Log.e("upload result", "==>" + result);
						} catch (UnsupportedEncodingException e) {
							Log.i("upload error", "-->" + e.toString());
						}
						if (!TextUtils.isEmpty(result)
								&& !result.equals("null") && !result.equals("{}")) {
							try {
								// A reply that is not JSON or lacks "status" is only logged; no
								// message is shown.
								JSONObject json = new JSONObject(result);
								String r = json.getString("status");

								if (r.equals("000")) {
									// flag is read when the reply arrives, so it selects which
									// field and view receive the returned URL.
									if (flag == 1) {
										pic = json.getString("url");
										showToast("上传成功");
										iv_store.setImageUrl(pic);
									} else if (flag == 2) {
										license = json.getString("url");
										showToast("上传成功");
										iv_license.setImageUrl(license);
									}
								} else if (r.equals("001")) {
									showToast("未登录");
								} else if (r.equals("002")) {
									showToast("上传失败！");
								} else {
									showToast("上传失败！");
								}

							} catch (JSONException e) {
								Log.e("json", "==>" + e.getMessage());
							}
						} else {
							showToast("上传失败！");
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Log.e("pic", "==>" + e.toString());
					showToast(getResources().getString(
							R.string.http_client_false));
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
	}

	/**
	 * Routes clicks: back finishes the activity, the text rows open EditDialog, the region row
	 * starts the region chain, and each image picks its slot before asking for a source.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_back:
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		case R.id.ll_contact:
			EditDialog(0);
			break;
		case R.id.ll_name:
			EditDialog(1);
			break;
		case R.id.ll_city:
			PDialog();
			break;
		case R.id.ll_address:
			// The address editor opens only after all three confirmed region ids are set, either
			// by getdata or by a successful toCity.
			if(TextUtils.isEmpty(provinceid)||TextUtils.isEmpty(cityid)||TextUtils.isEmpty(districtid)){
				showToast("请先选择店铺地址所在位置");
				return;
			}
			EditDialog(2);
			break;
		case R.id.iv_store:
			// AVA and flag are set before the dialog opens, so the camera output file, the
			// compressed file and the upload endpoint all refer to the same slot.
			AVA = "store.jpg";
			flag = 1;
			ADialog();
			break;
		case R.id.iv_license:
			AVA = "license.jpg";
			flag = 2;
			ADialog();
			break;
		default:
			break;
		}
	}

	@SuppressLint("InflateParams")
	protected void ADialog() {
		View avaView = LayoutInflater.from(this).inflate(
				R.layout.view_avatar, null);
		LinearLayout ll_photo = (LinearLayout) avaView
				.findViewById(R.id.ll_photo);
		LinearLayout ll_album = (LinearLayout) avaView
				.findViewById(R.id.ll_album);
		dialog = new AlertDialog.Builder(this).setView(avaView).create();

		ll_photo.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					if (!UIDATA.isFileExist("")) {
						UIDATA.createSDDir("");
					}
					Intent openCameraIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes the full image to this file rather than returning it in
					// the intent, so the result handler reads the image from the same path.
					openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(UIDATA.SDPATH + AVA)));
					startActivityForResult(openCameraIntent, PHOTOHRAPH);
				} catch (IOException e) {
					Log.e("isFileExist", "==>" + e.getMessage());
				}
			}
		});

		ll_album.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					if (!UIDATA.isFileExist("")) {
						UIDATA.createSDDir("");
					}
					// ACTION_PICK over the MediaStore images table returns the chosen image's Uri
					// in the result intent's data.
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							IMAGE_UNSPECIFIED);
					startActivityForResult(intent, PHOTOZOOM);
				} catch (IOException e) {
					Log.e("isFileExist", "==>" + e.getMessage());
				}
			}
		});

		dialog.show();
	}

	@SuppressLint("InflateParams")
	protected void EditDialog(final int type) {
		View etView = LayoutInflater.from(this).inflate(
				R.layout.view_et, null);
		TextView tv = (TextView) etView.findViewById(R.id.tv);
		final EditText et = (EditText) etView.findViewById(R.id.et);
		Button btn_cancel = (Button) etView.findViewById(R.id.btn_cancel);
		Button btn_ok = (Button) etView.findViewById(R.id.btn_ok);

		dialog = new AlertDialog.Builder(this).setView(etView).create();

		switch (type) {
		case 0:
			tv.setText("联系人");
			et.setInputType(InputType.TYPE_CLASS_TEXT);
			et.setText(contact);
			btn_ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final String s = et.getText().toString();
					if (TextUtils.isEmpty(s)) {
						showToast("请输入店铺联系人");
					} else if (s.length() > 6) {
						showToast("联系人太长");
					} else {
						dialog.dismiss();
						toContact(s);
					}
				}
			});
			break;
		case 1:
			tv.setText("店铺名称");
			et.setInputType(InputType.TYPE_CLASS_TEXT);
			et.setText(name);
			btn_ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final String s = et.getText().toString();
					if (TextUtils.isEmpty(s)) {
						showToast("请输入店铺名称");
					} else {
						dialog.dismiss();
						toStoreName(s);
					}
				}
			});
			break;
		case 2:
			tv.setText("店铺详细地址");
			et.setInputType(InputType.TYPE_CLASS_TEXT);
			et.setText(address);
			btn_ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					final String s = et.getText().toString();
					if (TextUtils.isEmpty(s)) {
						showToast("请输入店铺详细地址");
					} else {
						dialog.dismiss();
						toAddress(s);
					}
				}
			});
			break;

		// Any other type leaves the OK button without a listener; only Cancel closes the dialog.
		default:
			break;
		}

		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

	/**
	 * Lists provinces from the local database's select(), reading column 1 as the name and column
	 * 2 as the id. A null or empty cursor shows a toast and stops. A choice records the pending
	 * name and id, then opens the city list.
	 */
	protected void PDialog() {
		MyHelper phelp = new MyHelper(StoreActivity.this);
		Cursor cur = phelp.select();
		if (cur == null) {
			phelp.close();
			showToast("系统没有开通任何服务区域");
		} else {
			int c = cur.getCount();
			parray = new String[c];
			pids = new String[c];
			if (c > 0) {
				// The cursor is copied into arrays before it closes, because the dialog listener
				// reads the arrays later.
				for (int i = 0; i < c; i++) {
					cur.moveToPosition(i);
					parray[i] = cur.getString(1);
					pids[i] = cur.getString(2);
				}
			} else {
				cur.close();
				phelp.close();
				showToast("系统没有开通任何服务区域");
				return;
			}
			cur.close();
			phelp.close();
			new AlertDialog.Builder(StoreActivity.this)
					.setTitle("选择省份")
					.setItems(parray, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							ppp = parray[which];
							pppid = pids[which];
							d.dismiss();
							CDialog(pppid);
						}
					}).show();
		}
	}

	/**
	 * Lists cities under the chosen province through select(id, 2); it is built the same way as
	 * PDialog, and a choice opens the district list.
	 */
	protected void CDialog(final String id) {
		MyHelper phelp = new MyHelper(StoreActivity.this);
		Cursor cur = phelp.select(id, 2);
		if (cur == null) {
			phelp.close();
			showToast(ppp + "没有开通任何服务区域");
		} else {
			int c = cur.getCount();
			carray = new String[c];
			cids = new String[c];
			if (c > 0) {
				for (int i = 0; i < c; i++) {
					cur.moveToPosition(i);
					carray[i] = cur.getString(1);
					cids[i] = cur.getString(2);
				}
			} else {
				cur.close();
				phelp.close();
				showToast(ppp + "没有开通任何服务区域");
				return;
			}
			cur.close();
			phelp.close();
			new AlertDialog.Builder(StoreActivity.this)
					.setTitle("选择城市")
					.setItems(carray, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							ccc = carray[which];
							cccid = cids[which];
							d.dismiss();
							DDialog(cccid);
						}
					}).show();
		}
	}

	/**
	 * Lists districts under the chosen city through select(id, 3); choosing one submits all three
	 * pending ids at once through toCity.
	 */
	protected void DDialog(final String id) {
		MyHelper phelp = new MyHelper(StoreActivity.this);
		Cursor cur = phelp.select(id, 3);
		if (cur == null) {
			phelp.close();
			showToast(ppp + ccc + "没有开通任何服务区域");
		} else {
			int c = cur.getCount();
			darray = new String[c];
			dids = new String[c];
			if (c > 0) {
				for (int i = 0; i < c; i++) {
					cur.moveToPosition(i);
					darray[i] = cur.getString(1);
					dids[i] = cur.getString(2);
				}
			} else {
				cur.close();
				phelp.close();
				showToast(ppp + ccc + "没有开通任何服务区域");
				return;
			}
			cur.close();
			phelp.close();
			new AlertDialog.Builder(StoreActivity.this)
					.setTitle("选择区县")
					.setItems(darray, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							ddd = darray[which];
							dddid = dids[which];
							d.dismiss();
							toCity();
						}
					}).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 拍照
		if (requestCode == PHOTOHRAPH && resultCode == RESULT_OK) {
			File picture = new File(UIDATA.SDPATH + AVA);
			Uri originalUri = Uri.fromFile(picture);

			ImageCompress imageCompress = new ImageCompress();
			ImageCompress.CompressOptions options = new ImageCompress.CompressOptions();
			options.uri = originalUri;
			// The bitmap is decoded before the file is deleted; for the camera this matters,
			// because source and destination are the same file.
			photo = imageCompress.compressFromUri(StoreActivity.this, options);
			
			try {
				File f = new File(UIDATA.SDPATH + AVA);
				if (f.exists()) {
					f.delete();
				}
				
				FileOutputStream out = new FileOutputStream(f);
				try {
					photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
				} finally {
					// The stream is closed in finally before toUp runs, so the upload reads a
					// complete file.
					out.close();
				}

				toUp();
			} catch (FileNotFoundException e) {
				Log.e("not found", "==>" + e.toString());
			} catch (IOException e) {
				Log.e("io", "==>" + e.toString());
			} catch (Exception e) {
                Log.e("[Android]", e.getMessage());
                Log.e("[Android]", "目录为："+ originalUri);
            }
		}
		// 从相册选择
		if (data != null && requestCode == PHOTOZOOM) {
			Uri originalUri = data.getData();

			ImageCompress imageCompress = new ImageCompress();
			ImageCompress.CompressOptions options = new ImageCompress.CompressOptions();
			options.uri = originalUri;
			photo = imageCompress.compressFromUri(StoreActivity.this, options);
			
			try {
				File f = new File(UIDATA.SDPATH + AVA);
				if (f.exists()) {
					f.delete();
				}
				
				FileOutputStream out = new FileOutputStream(f);
				try {
					photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
				} finally {
					out.close();
				}
				
				toUp();
			} catch (FileNotFoundException e) {
				Log.e("not found", "==>" + e.toString());
			} catch (IOException e) {
				Log.e("io", "==>" + e.toString());
			} catch (Exception e) {
                // Any other exception is logged together with the source Uri, and no upload
                // happens.
                Log.e("[Android]", e.getMessage());
                Log.e("[Android]", "目录为："+ originalUri);
            }
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("flag", flag);
		outState.putString("ava", AVA);
	}

	@Override
	protected void onDestroy() {
		if (mQueue != null) {
			mQueue.cancelAll(this);
			mQueue.stop();
		}
		if (photo != null) {
			photo.recycle();
			photo = null;
		}
		super.onDestroy();
	}

	/**
	 * Reuses one toast; its centred position is set only when it is first created.
	 */
	private void showToast(String toast) {
		if (mToast == null) {
			mToast = Toast.makeText(this, toast, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(toast);
		}
		mToast.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
