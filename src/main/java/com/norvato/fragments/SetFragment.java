/*
 * A merchant account settings screen that loads the store profile from the server, shows it, and
 * offers actions: avatar change, logout, update check, sharing, and links to other screens. Data
 * arrives as plain strings through a Volley queue, except for the avatar upload, which posts a
 * multipart file through HttpUtil. Server replies are checked in a fixed order: first for the
 * literal "100" (which sends the user back to MainActivity with extra "to"=1), then for empty,
 * "null" or "{}" bodies, and only then parsed as JSON. Fields shared between methods include upurl
 * (set from the profile, read by sharing), isStore/isDeposit (set from the profile, gating
 * navigation), userid (reloaded from preferences before most requests) and the single dialog and
 * toast fields.
 */
package com.norvato.fragments;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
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
import com.norvato.activities.ChangeActivity;
import com.norvato.activities.FeedbackActivity;
import com.norvato.activities.JoinDepositActivity;
import com.norvato.activities.LoginActivity;
import com.norvato.activities.MainActivity;
import com.norvato.activities.StoreInforActivity;
import com.norvato.activities.TermsActivity;
import com.norvato.activities.ToneSetActivity;
import com.norvato.data.UIDATA;
import com.norvato.tools.GetKey;
import com.norvato.tools.HttpUtil;
import com.norvato.views.ToastUtils;
import com.norvato.wxapi.Util;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yeyclude.tools.DensityUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick method handles every tappable row, the avatar and the exit button, dispatching on
 * the view id.
 */
public class SetFragment extends Fragment implements OnClickListener {
	/**
	 * Scroll container for the whole profile; getdata makes it visible only after a full profile
	 * has been parsed, and hides it on an empty body or a network error.
	 */
	private ScrollView sv;

	private SmartImageView image;

	private TextView tv_store, tv_contact, tv_account, tv_proportion,
			tv_message, tv_version;
	
	private LinearLayout ll_store, ll_deposit, ll_infor, ll_message,ll_version,
			ll_change, ll_trade, ll_leave, ll_share, ll_us;

	private ImageView iv_store, iv_deposit, star1, star2, star3, star4, star5;

	private Button btn_exit;

	/**
	 * Every request added here is tagged with the host activity, so onDestroyView can cancel them
	 * all with one cancelAll call on the same tag.
	 */
	private RequestQueue mQueue;

	/**
	 * Private preferences file named by SP_NAME; the editor below writes to the same file and is
	 * used only to clear credentials on logout.
	 */
	private SharedPreferences shared;

	private Editor editor;

	/**
	 * WeChat API handle, registered once in initview and used by both share methods to send
	 * requests.
	 */
	private IWXAPI api;

	/**
	 * Progress toast for the current request; each request creates a new one and cancels it in its
	 * response, error or finish callback.
	 */
	private ToastUtils tu;

	/**
	 * Request code for the store info screen; onActivityResult refreshes only when the result code
	 * is the same value, so that screen must call setResult with 22.
	 */
	private final int STOREInfor = 22;

	/**
	 * Request code for the tone settings screen; as with STOREInfor, the child must return this
	 * same value as its result code to trigger getRemind.
	 */
	private final int TONE = 14;

	/**
	 * Request URLs are built as base + action query + "&userid=" + stored id + GetKey.getkey();
	 * the logout URL also inserts "&regid=" plus the stored push id before the user id.
	 */
	private final String APP = "https://www.shop.example/",
			Coding = "utf-8", USERID = "&userid=", REGID = "&regid=",
			urls = "?action=app&do=member",
			url1 = "?action=app&do=updateavatar",
			url2 = "?action=app&do=loginout", url3 = "?action=app&do=app";

	/**
	 * Request codes for the avatar chain: camera or album, then crop, then the cropped result that
	 * gets saved and uploaded.
	 */
	private final int PHOTOHRAPH = 8, PHOTOZOOM = 9, PHOTORESOULT = 10;

	/**
	 * The camera output, the crop input and the upload source all use the same file name under
	 * UIDATA.SDPATH.
	 */
	private final String IMAGE_UNSPECIFIED = "image/*", AVA = "avatar.jpg";

	/**
	 * Cropped avatar bitmap; toUp uploads only when it is non-null, and onDestroy recycles it.
	 */
	private Bitmap photo = null;

	/**
	 * Preference keys; logout blanks USERid and PASSWORD but leaves USERNAME, so the account name
	 * still shows on the next visit.
	 */
	private final String SP_NAME = "norvato", USERNAME = "username",
			PASSWORD = "password", JIGUANG = "jiguang", USERid = "userid",
			REMIND = "remind";

	/**
	 * userid is reloaded from preferences before most requests; appversion holds the installed
	 * versionName that toUpdate compares with the server.
	 */
	private String userid = "", appversion = "";

	/**
	 * Shared by the avatar, update, notice and share dialogs, so it always refers to the most
	 * recently created one, which onDestroy dismisses if it is still showing.
	 */
	private Dialog dialog = null;

	/**
	 * upurl starts at the default download link and is replaced by the profile's "url" field when
	 * present; both share methods send it as the webpage link.
	 */
	private String result = "", upurl = "https://www.shop.example/app/app.apk";

	/**
	 * Full width in pixels of the completion bar, from 160 dp; tv_proportion is sized as a
	 * percentage of it.
	 */
	private int ww;

	/**
	 * Set from the profile's is_cert and is_deposit flags; when true, the store and deposit rows
	 * ignore taps.
	 */
	private boolean isStore = false, isDeposit = false;

	/**
	 * A single reused Toast, so a new message replaces the one on screen instead of queuing behind
	 * it.
	 */
	private Toast mToast;

	/**
	 * Hides the host activity's action bar, wires the views and then starts the profile request;
	 * initview must run first because getdata uses shared, tu and the views it assigns.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater
				.inflate(R.layout.fragment_set, container, false);
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.hide();
		initview(mainView);
		getdata();
		return mainView;
	}

	/**
	 * Finds every view and attaches this fragment as the click listener, then creates the WeChat
	 * handle, the bar width, the request queue and the preferences before filling the account,
	 * reminder and version labels.
	 */
	private void initview(View mainView) {
		sv = (ScrollView) mainView.findViewById(R.id.sv);
		image = (SmartImageView) mainView.findViewById(R.id.image);
		image.setOnClickListener(this);
		tv_store = (TextView) mainView.findViewById(R.id.tv_store);
		tv_contact = (TextView) mainView.findViewById(R.id.tv_contact);
		tv_account = (TextView) mainView.findViewById(R.id.tv_account);
		ll_store = (LinearLayout) mainView.findViewById(R.id.ll_store);
		ll_store.setOnClickListener(this);
		iv_store = (ImageView) mainView.findViewById(R.id.iv_store);
		ll_deposit = (LinearLayout) mainView.findViewById(R.id.ll_deposit);
		ll_deposit.setOnClickListener(this);
		iv_deposit = (ImageView) mainView.findViewById(R.id.iv_deposit);

		star1 = (ImageView) mainView.findViewById(R.id.star1);
		star2 = (ImageView) mainView.findViewById(R.id.star2);
		star3 = (ImageView) mainView.findViewById(R.id.star3);
		star4 = (ImageView) mainView.findViewById(R.id.star4);
		star5 = (ImageView) mainView.findViewById(R.id.star5);
		ll_infor = (LinearLayout) mainView.findViewById(R.id.ll_infor);
		ll_infor.setOnClickListener(this);
		tv_proportion = (TextView) mainView.findViewById(R.id.tv_proportion);
		ll_message = (LinearLayout) mainView.findViewById(R.id.ll_message);
		ll_message.setOnClickListener(this);
		tv_message = (TextView) mainView.findViewById(R.id.tv_message);
		ll_version = (LinearLayout) mainView.findViewById(R.id.ll_version);
		ll_version.setOnClickListener(this);
		tv_version = (TextView) mainView.findViewById(R.id.tv_version);
		ll_change = (LinearLayout) mainView.findViewById(R.id.ll_change);
		ll_change.setOnClickListener(this);
		ll_trade = (LinearLayout) mainView.findViewById(R.id.ll_trade);
		ll_trade.setOnClickListener(this);
		ll_leave = (LinearLayout) mainView.findViewById(R.id.ll_leave);
		ll_leave.setOnClickListener(this);
		ll_share = (LinearLayout) mainView.findViewById(R.id.ll_share);
		ll_share.setOnClickListener(this);
		ll_us = (LinearLayout) mainView.findViewById(R.id.ll_us);
		ll_us.setOnClickListener(this);
		btn_exit = (Button) mainView.findViewById(R.id.btn_exit);
		btn_exit.setOnClickListener(this);

		api = WXAPIFactory.createWXAPI(getActivity(), UIDATA.APP_ID, true);
		api.registerApp(UIDATA.APP_ID);

		// For example, if dip2px returns 320 here, a degree of 45 later gives a bar 320 * 45 / 100
		// = 144 px wide.
		ww = DensityUtil.dip2px(getActivity(), 160);

		mQueue = Volley.newRequestQueue(getActivity());
		shared = getActivity().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		editor = shared.edit();
		String account = shared.getString(USERNAME, "");
		tv_account.setText(account);

		// The reminder label is filled from preferences alone, so it shows before any network
		// reply.
		getRemind();
		// A failure to read the package version is only logged; tv_version then keeps its layout
		// text and appversion stays empty.
		try {
			appversion = getVersionName();
			tv_version.setText("v " + appversion);
		} catch (Exception e) {
			Log.e("getversion", "==>" + e.toString());
		}
	}

	/**
	 * Fetches the member profile and fills every profile view, showing a progress toast until a
	 * response or error arrives.
	 */
	private void getdata() {
		if (!TextUtils.isEmpty(urls)) {
			userid = shared.getString(USERid, "");
			// The current stored user id is read just before the URL is built, so a login that
			// changed preferences is picked up.
			String url = APP + urls + USERID + userid + GetKey.getkey();
			tu = new ToastUtils(getActivity());
			tu.showToastAlong();
			StringRequest stringRequest = new StringRequest(url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String result) {
							if (result.equals("100")) {
								showToast("您已加入黑名单");
								Intent it = new Intent(getActivity(),
										MainActivity.class);
								it.putExtra("to", 1);
								startActivity(it);
							} else {
								// Empty, "null" and "{}" bodies all count as "no store"; the
								// scroll view is hidden and a toast is shown instead of parsing.
								if (!TextUtils.isEmpty(result)
										&& !result.equals("null")
										&& !result.equals("{}")) {
									try {
										String avatar = null, storename = null, depo = null, contact = null, rating = null, pro = null, isapy = null;
										JSONObject json = new JSONObject(result);
										// getString throws if a key is missing; the catch below
										// then only logs, and sv keeps whatever visibility it had,
										// so a partial reply leaves some views updated and others
										// not.
										upurl = json.getString("url");
										if (upurl.equals("null")|| TextUtils.isEmpty(upurl)) {
											upurl = "https://www.shop.example/app/app.apk";
										}
										storename = json.getString("store_name");
										if (storename.equals("null")
												|| TextUtils
														.isEmpty(storename)) {
											storename = "店铺名称";
										}

										tv_store.setText(storename);
										contact = json.getString("real_name");
										// Unlike store_name, an empty real_name is kept as is;
										// only the literal "null" is blanked.
										if (contact.equals("null")) {
											contact = "";
										}
										tv_contact.setText(contact);
										avatar = json.getString("avatar");
										// SmartImageView falls back to icon_header both while
										// loading and on failure, and also when the server sends
										// no avatar.
										if (avatar.equals("null")
												|| TextUtils.isEmpty(avatar)) {
											image.setImageResource(R.drawable.icon_header);
										} else {
											image.setImageUrl(
													avatar,
													R.drawable.icon_header,
													R.drawable.icon_header);
										}

										// degree is a percentage string: an empty value, "null" or
										// a value of 0 or less hides the bar; for example "60"
										// sets the width to ww * 60 / 100 and the text to "60%".
										pro = json.getString("degree");
										if (TextUtils.isEmpty(pro)
												|| pro.equals("null")) {
											tv_proportion
													.setVisibility(View.INVISIBLE);
										} else {
											int p = Integer.parseInt(pro);
											if (p > 0) {
												int width = ww * p / 100;
												LayoutParams params = tv_proportion
														.getLayoutParams();
												params.width = width;
												tv_proportion
														.setLayoutParams(params);
												tv_proportion
														.setText(p + "%");
												tv_proportion
														.setVisibility(View.VISIBLE);
											}else {
												tv_proportion
												.setVisibility(View.INVISIBLE);
											}
										}

										// Only the exact string "1" counts as certified; any other
										// value shows the off icon and re-enables the store row.
										isapy = json.getString("is_cert");
										if (isapy.equals("1")) {
											iv_store.setImageResource(R.drawable.id_on_ico);
											isStore = true;
										} else {
											iv_store.setImageResource(R.drawable.id_off_ico);
											isStore = false;
										}

										depo = json.getString("is_deposit");
										if (depo.equals("1")) {
											iv_deposit.setImageResource(R.drawable.bh_on_ico);
											isDeposit = true;
										} else {
											iv_deposit.setImageResource(R.drawable.bh_off_ico);
											isDeposit = false;
										}

										// rating is compared as a string: "3" lights stars 1 to 3
										// and dims 4 and 5, while any value outside "1" to "5"
										// (for example "0" or "4.5") dims all five.
										rating = json.getString("rating");
										if (rating.equals("5")) {
											star1.setImageResource(R.drawable.icon_star_on);
											star2.setImageResource(R.drawable.icon_star_on);
											star3.setImageResource(R.drawable.icon_star_on);
											star4.setImageResource(R.drawable.icon_star_on);
											star5.setImageResource(R.drawable.icon_star_on);
										} else if (rating.equals("4")) {
											star1.setImageResource(R.drawable.icon_star_on);
											star2.setImageResource(R.drawable.icon_star_on);
											star3.setImageResource(R.drawable.icon_star_on);
											star4.setImageResource(R.drawable.icon_star_on);
											star5.setImageResource(R.drawable.icon_star);
										} else if (rating.equals("3")) {
											star1.setImageResource(R.drawable.icon_star_on);
											star2.setImageResource(R.drawable.icon_star_on);
											star3.setImageResource(R.drawable.icon_star_on);
											star4.setImageResource(R.drawable.icon_star);
											star5.setImageResource(R.drawable.icon_star);
										} else if (rating.equals("2")) {
											star1.setImageResource(R.drawable.icon_star_on);
											star2.setImageResource(R.drawable.icon_star_on);
											star3.setImageResource(R.drawable.icon_star);
											star4.setImageResource(R.drawable.icon_star);
											star5.setImageResource(R.drawable.icon_star);
										} else if (rating.equals("1")) {
											star1.setImageResource(R.drawable.icon_star_on);
											star2.setImageResource(R.drawable.icon_star);
											star3.setImageResource(R.drawable.icon_star);
											star4.setImageResource(R.drawable.icon_star);
											star5.setImageResource(R.drawable.icon_star);
										} else {
											star1.setImageResource(R.drawable.icon_star);
											star2.setImageResource(R.drawable.icon_star);
											star3.setImageResource(R.drawable.icon_star);
											star4.setImageResource(R.drawable.icon_star);
											star5.setImageResource(R.drawable.icon_star);
										}
										// Reached only if every field above parsed, so the profile
										// becomes visible only after a complete update.
										sv.setVisibility(View.VISIBLE);
									} catch (JSONException e) {
										Log.e("json",
												"==>" + e.getMessage());
									}
								} else {
									sv.setVisibility(View.INVISIBLE);
									showToast("没有店铺信息");
								}
							}
							// Runs for every successful response, including the blacklist and
							// empty cases, so the progress toast never stays up after a reply.
							tu.cancel();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							Log.d("error", "==>" + e.toString());
							// On a network error the profile is hidden and the standard
							// connection-failure message is shown.
							tu.cancel();
							sv.setVisibility(View.INVISIBLE);
							showToast(getResources().getString(
									R.string.http_client_false));
						}
					});
			stringRequest.setTag(getActivity());
			mQueue.add(stringRequest);
		} else {
			sv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Asks the server for the latest app version and compares it with appversion using plain
	 * string equality; any mismatch offers the download link from "app_url", and an empty or
	 * "null" server version shows nothing.
	 */
	private void toUpdate() {
		String url = APP + url3 + USERID + userid + GetKey.getkey();
		StringRequest stringRequest = new StringRequest(url,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String result) {
						if (result.equals("100")) {
							showToast("您已加入黑名单");
							Intent it = new Intent(getActivity(),
									MainActivity.class);
							it.putExtra("to", 1);
							startActivity(it);
						} else {
							if (!TextUtils.isEmpty(result)
									&& !result.equals("null")
									&& !result.equals("{}")) {
								try {
									JSONObject json = new JSONObject(result);
									String serveVersion = json
											.getString("app_version");
									String vurl = json.getString("app_url");
									if (!TextUtils.isEmpty(serveVersion)
											&& !serveVersion.equals("null")) {
										if (appversion.equals(serveVersion)) {
											ShowDialog("已是最新版本");
										} else {
											Dialog(vurl);
										}
									}
								} catch (JSONException e) {
									Log.e("json", "-->失败" + e.getMessage());
								}
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError e) {
						Log.e("error", "==>" + e.toString());
						showToast(getResources().getString(
								R.string.http_client_false));
					}
				});
		stringRequest.setTag(getActivity());
		mQueue.add(stringRequest);
	}

	/**
	 * Logs out on the server, sending the stored push id and user id, then clears local
	 * credentials only when the server confirms.
	 */
	private void toExit() {
		if (!TextUtils.isEmpty(url2)) {
			userid = shared.getString(USERid, "");
			String regid = shared.getString(JIGUANG, "");
			String url = APP + url2 + REGID + regid + USERID + userid
					+ GetKey.getkey();
			tu = new ToastUtils(getActivity(), "正在退出");
			tu.showToastAlong();
			StringRequest stringRequest = new StringRequest(url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String result) {
							// Reply codes: "000" logged out, "001" not logged in, "002" failed,
							// "100" blacklisted; any other text gets a generic failure toast.
							if (result.equals("000")) {
								editor.putString(USERid, "");
								editor.putString(PASSWORD, "");
								// Clearing the user id makes later taps on exit and store info do
								// nothing until the user logs in again.
								editor.commit();
								Intent it = new Intent(getActivity(),
										LoginActivity.class);
								startActivity(it);
								// finish() removes this screen from the back stack, so Back from
								// the login screen does not return to a logged-out profile.
								getActivity().finish();
								getActivity()
										.overridePendingTransition(
												R.anim.push_left_in,
												R.anim.push_left_out);
							} else if (result.equals("001")) {
								showToast("未登录");
							} else if (result.equals("002")) {
								showToast("退出失败");
							} else if (result.equals("100")) {
								showToast("您已加入黑名单");
								Intent it = new Intent(getActivity(),
										MainActivity.class);
								it.putExtra("to", 1);
								startActivity(it);
							} else {
								showToast("退出登录失败");
							}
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
			stringRequest.setTag(getActivity());
			mQueue.add(stringRequest);
		} else {
			editor.putString(USERid, "");
			editor.putString(PASSWORD, "");
			editor.commit();
			Intent it = new Intent(getActivity(), LoginActivity.class);
			startActivity(it);
			getActivity().finish();
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
		}
	}

	/**
	 * Uploads the saved avatar file as the multipart field "avatar"; it needs photo to be set and
	 * the file at SDPATH + AVA to exist, and a missing file only logs and returns.
	 */
	private void toUp() {
		if (photo != null) {
			if (!TextUtils.isEmpty(url1)) {
				RequestParams params = new RequestParams();
				File picture = new File(UIDATA.SDPATH + AVA);
				try {
					params.put("avatar", picture);

				} catch (FileNotFoundException e1) {
					Log.e("pic", "==>" + e1.toString());
					return;
				}
				// Uses the userid field as already loaded, not a fresh read from preferences.
				String url = APP + url1 + USERID + userid + GetKey.getkey();
				tu = new ToastUtils(getActivity(), "正在上传…");
				HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						// result is cleared at the start and again in onFinish, so a value left
						// over from an earlier upload is never parsed.
						result = "";
						tu.showToastAlong();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Only a 200 status is handled; other success codes fall through to
						// onFinish without any toast.
						if (statusCode == 200) {
							try {
								// If decoding fails, result stays empty, which leads to the
								// "upload failed" toast below.
								result = new String(responseBody, Coding);
							} catch (UnsupportedEncodingException e) {
								Log.i("upload error", "-->" + e.toString());
							}
							if (result.equals("100")) {
								showToast("您已加入黑名单");
								Intent it = new Intent(getActivity(),
										MainActivity.class);
								it.putExtra("to", 1);
								startActivity(it);
							} else {
								if (!TextUtils.isEmpty(result)
										&& !result.equals("null")
										&& !result.equals("{}")) {
									try {
										JSONObject json = new JSONObject(result);
										// The upload reply is a JSON object with a "status" code;
										// on "000", its "url" holds the new avatar address, which
										// is loaded straight into the header image.
										String r = json.getString("status");
										if (r.equals("001")) {
											showToast("未登录");
										} else if (r.equals("002")) {
											showToast("系统错误");
										} else if (result.equals("100")) {
											showToast("您已加入黑名单");
											Intent it = new Intent(
													getActivity(),
													MainActivity.class);
											it.putExtra("to", 1);
											startActivity(it);
										} else if (r.equals("000")) {
											String u = json.getString("url");
											image.setImageUrl(u,
													R.drawable.icon_header,
													R.drawable.icon_header);
										} else {
											showToast("上传失败");
										}
									} catch (JSONException e) {
										Log.e("json", "==>" + e.getMessage());
										showToast("上传失败");
									}
								} else {
									showToast("上传失败");
								}
							}
						}
					}

					@Override
					public void onFailure(Throwable e) {
						Log.e("avatar", "==>" + e.toString());
						showToast(getResources().getString(
								R.string.http_client_false));
					}

					@Override
					public void onFinish() {
						super.onFinish();
						// onFinish runs after both success and failure, so the progress toast is
						// cancelled on every path.
						tu.cancel();
						result = "";
					}
				});
			}
		}
	}

	/**
	 * Repeats the profile request after the store info screen returns, updating the text fields,
	 * bar, badges and stars; unlike getdata, it shows no progress toast, keeps the current avatar,
	 * leaves sv's visibility unchanged and only logs errors.
	 */
	private void toRefresh() {
		if (!TextUtils.isEmpty(urls)) {
			userid = shared.getString(USERid, "");
			String url = APP + urls + USERID + userid + GetKey.getkey();
			StringRequest stringRequest = new StringRequest(url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String result) {
							if (result.equals("100")) {
								showToast("您已加入黑名单");
								Intent it = new Intent(getActivity(),
										MainActivity.class);
								it.putExtra("to", 1);
								startActivity(it);
							} else {
								if (!TextUtils.isEmpty(result)
										&& !result.equals("null")
										&& !result.equals("{}")) {
									try {
										JSONObject json = new JSONObject(result);
										upurl = json.getString("url");
										if (upurl.equals("null")
												|| TextUtils.isEmpty(upurl)) {
											upurl = "https://www.shop.example/app/app.apk";
										}
										String storename = json
												.getString("store_name");
										if (storename.equals("null")
												|| TextUtils
														.isEmpty(storename)) {
											storename = "店铺名称";
										}
										tv_store.setText(storename);
										String contact = json
												.getString("real_name");
										if (contact.equals("null")) {
											contact = "";
										}
										tv_contact.setText(contact);
										String pro = json.getString("degree");
										if (TextUtils.isEmpty(pro)
												|| pro.equals("null")) {
											tv_proportion
													.setVisibility(View.INVISIBLE);
										} else {
											int p = Integer.parseInt(pro);
											if (p > 0) {
												int width = ww * p / 100;
												LayoutParams params = tv_proportion
														.getLayoutParams();
												params.width = width;
												tv_proportion
														.setLayoutParams(params);
												tv_proportion
														.setText(p + "%");
												tv_proportion
														.setVisibility(View.VISIBLE);
											}else {
												tv_proportion
												.setVisibility(View.INVISIBLE);
											}
										}

										String isapy = json.getString("is_cert");
										if (isapy.equals("1")) {
											iv_store.setImageResource(R.drawable.id_on_ico);
											isStore = true;
										} else {
											iv_store.setImageResource(R.drawable.id_off_ico);
											isStore = false;
										}

										String depo = json
												.getString("is_deposit");
										if (depo.equals("1")) {
											iv_deposit
													.setImageResource(R.drawable.bh_on_ico);
											isDeposit = true;
										} else {
											iv_deposit
													.setImageResource(R.drawable.bh_off_ico);
											isDeposit = false;
										}

										String rating = json.getString("rating");
										if (rating.equals("5")) {
											star1.setImageResource(R.drawable.icon_star_on);
											star2.setImageResource(R.drawable.icon_star_on);
											star3.setImageResource(R.drawable.icon_star_on);
											star4.setImageResource(R.drawable.icon_star_on);
											star5.setImageResource(R.drawable.icon_star_on);
										} else if (rating.equals("4")) {
											star1.setImageResource(R.drawable.icon_star_on);
											star2.setImageResource(R.drawable.icon_star_on);
											star3.setImageResource(R.drawable.icon_star_on);
											star4.setImageResource(R.drawable.icon_star_on);
											star5.setImageResource(R.drawable.icon_star);
										} else if (rating.equals("3")) {
											star1.setImageResource(R.drawable.icon_star_on);
											star2.setImageResource(R.drawable.icon_star_on);
											star3.setImageResource(R.drawable.icon_star_on);
											star4.setImageResource(R.drawable.icon_star);
											star5.setImageResource(R.drawable.icon_star);
										} else if (rating.equals("2")) {
											star1.setImageResource(R.drawable.icon_star_on);
											star2.setImageResource(R.drawable.icon_star_on);
											star3.setImageResource(R.drawable.icon_star);
											star4.setImageResource(R.drawable.icon_star);
											star5.setImageResource(R.drawable.icon_star);
										} else if (rating.equals("1")) {
											star1.setImageResource(R.drawable.icon_star_on);
											star2.setImageResource(R.drawable.icon_star);
											star3.setImageResource(R.drawable.icon_star);
											star4.setImageResource(R.drawable.icon_star);
											star5.setImageResource(R.drawable.icon_star);
										} else {
											star1.setImageResource(R.drawable.icon_star);
											star2.setImageResource(R.drawable.icon_star);
											star3.setImageResource(R.drawable.icon_star);
											star4.setImageResource(R.drawable.icon_star);
											star5.setImageResource(R.drawable.icon_star);
										}
									} catch (JSONException e) {
										Log.e("json", "==>" + e.getMessage());
									}
								}
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							Log.d("error", "==>" + e.toString());
						}
					});
			stringRequest.setTag(getActivity());
			mQueue.add(stringRequest);
		}
	}

	/**
	 * Rows open their screens with a left-push animation; the store, store info and tone rows use
	 * startActivityForResult so onActivityResult can refresh afterwards.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image:
			ADialog();
			break;
		case R.id.btn_exit:
			// The user id is reread here so a tap after logout, when it is blank, does nothing.
			userid = shared.getString(USERid, "");
			if (!TextUtils.isEmpty(userid)) {
				toExit();
			}
			break;

		// 我的店铺
		case R.id.ll_store:
			// A certified store cannot open the info screen from this row; the separate ll_infor
			// row still can.
			if (!isStore) {
				Intent it = new Intent(getActivity(), StoreInforActivity.class);
				it.putExtra("from", "center");
				startActivityForResult(it, STOREInfor);
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		// 修改密码
		case R.id.ll_change:
			Intent itchange = new Intent(getActivity(), ChangeActivity.class);
			itchange.putExtra("from", "set");
			startActivity(itchange);
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		// 缴纳保证金
		case R.id.ll_deposit:
			// The deposit screen opens only while isDeposit is false.
			if (!isDeposit) {
				Intent it = new Intent(getActivity(), JoinDepositActivity.class);
				if (isDeposit) {
					it.putExtra("from", "1");
				} else {
					it.putExtra("from", "0");
				}

				startActivity(it);
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		// 店铺信息
		case R.id.ll_infor:
			// Store info requires a stored user id; without one, the tap is ignored.
			userid = shared.getString(USERid, "");
			if (!TextUtils.isEmpty(userid)) {
				Intent it = new Intent(getActivity(), StoreInforActivity.class);
				it.putExtra("from", "center");
				startActivityForResult(it, STOREInfor);
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		// 消息提醒
		case R.id.ll_message:
			Intent itmessage = new Intent(getActivity(), ToneSetActivity.class);
			startActivityForResult(itmessage, TONE);
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		// 检查更新
		case R.id.ll_version:
			toUpdate();
			break;
		// 服务条款
		case R.id.ll_trade:
			Intent ittrade = new Intent(getActivity(), TermsActivity.class);
			ittrade.putExtra("from", "trade");
			startActivity(ittrade);
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		// 给我们留言
		case R.id.ll_leave:
			Intent itleave = new Intent(getActivity(), FeedbackActivity.class);
			startActivity(itleave);
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		case R.id.ll_share:
			shareDialog();
			break;
		// 关于我们
		case R.id.ll_us:
			Intent itus = new Intent(getActivity(), TermsActivity.class);
			itus.putExtra("from", "about");
			startActivity(itus);
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		default:
			break;
		}
	}

	/**
	 * Each check is independent, so one result can match more than one branch; camera results
	 * arrive with null data because the image goes to the EXTRA_OUTPUT file.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == TONE && resultCode == TONE) {
			getRemind();
		}
		if (requestCode == STOREInfor && resultCode == STOREInfor) {
			toRefresh();
		}
		// The camera wrote its image to SDPATH + AVA, so the crop starts from that file rather
		// than from the returned intent.
		if (requestCode == PHOTOHRAPH) {
			startPhotoZoom(Uri.fromFile(new File(UIDATA.SDPATH + AVA)));
		}
		// Album and crop results carry their payload in data, so both are skipped when the picker
		// or cropper returns nothing.
		if (data != null) {
			if (requestCode == PHOTOZOOM) {
				startPhotoZoom(data.getData());
			}
			if (requestCode == PHOTORESOULT) {
				Bundle extras = data.getExtras();
				// 有的裁剪程序不带回图片数据
				if (extras != null && extras.getParcelable("data") != null) {
					// The cropper returns the bitmap inline because startPhotoZoom sets
					// return-data; it is written over the avatar file as a JPEG at quality 100,
					// and then uploaded.
					photo = extras.getParcelable("data");
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
					// Any old avatar file is deleted first so the new crop fully replaces it.
					File f = new File(UIDATA.SDPATH + AVA);
					if (f.exists()) {
						f.delete();
					}
					try {
						FileOutputStream out = new FileOutputStream(f);
						try {
							photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
							out.flush();
						} finally {
							out.close();
						}
					} catch (FileNotFoundException e) {
						Log.e("not found", "==>" + e.toString());
					} catch (IOException e) {
						Log.e("io", "==>" + e.toString());
					}
					// The upload runs even if saving the file failed; toUp then reads whatever
					// file exists, or returns when it is missing.
					toUp();
				}
			}

		}
	}

	/**
	 * Shows a chooser with camera and album options; each dismisses the dialog and calls
	 * UIDATA.isFileExist and createSDDir with an empty name before launching, and an IOException
	 * from them skips the launch and is only logged.
	 */
	@SuppressLint("InflateParams")
	protected void ADialog() {
		View avaView = LayoutInflater.from(getActivity()).inflate(
				R.layout.view_avatar, null);
		LinearLayout ll_photo = (LinearLayout) avaView
				.findViewById(R.id.ll_photo);
		LinearLayout ll_album = (LinearLayout) avaView
				.findViewById(R.id.ll_album);
		dialog = new AlertDialog.Builder(getActivity()).setView(avaView)
				.setCancelable(true).create();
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
					// EXTRA_OUTPUT makes the camera save the full photo to the avatar file, which
					// the PHOTOHRAPH branch of onActivityResult then crops.
					openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
							.fromFile(new File(UIDATA.SDPATH + AVA)));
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
					// Picks from external image storage; the chosen content Uri comes back under
					// PHOTOZOOM and is passed to the cropper.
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

	/**
	 * Launches the system crop action on the given image with a 1:1 aspect ratio and a 300 x 300
	 * output, returning the bitmap in the result extras under "data".
	 */
	private void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTORESOULT);
	}

	/**
	 * Returns the installed package's versionName; NameNotFoundException is passed up to initview,
	 * which logs it.
	 */
	private String getVersionName() throws Exception {
		PackageManager packageManager = getActivity().getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getActivity()
				.getPackageName(), 0);
		return packInfo.versionName;
	}

	/**
	 * Update prompt: the positive button opens the given URL with ACTION_VIEW, which lets the
	 * system choose a browser or downloader, and the negative button only dismisses the dialog.
	 */
	protected void Dialog(String s) {
		final String vurl = s;
		dialog = new AlertDialog.Builder(getActivity())
				.setTitle("更新提示")
				.setMessage("是否立刻更新？")
				.setPositiveButton("立刻更新",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int arg1) {
								dialog.dismiss();
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(vurl));
								startActivity(i);
							}
						})
				.setNegativeButton("以后再说",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int arg1) {
								dialog.dismiss();
							}
						}).create();
		dialog.show();
	}

	/**
	 * A single-button notice dialog, used for the "already latest version" message.
	 */
	protected void ShowDialog(String s) {
		dialog = new AlertDialog.Builder(getActivity()).setTitle("提示")
				.setMessage(s)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int arg1) {
						dialog.dismiss();
					}
				}).create();
		dialog.show();
	}

	/**
	 * Maps the stored reminder mode to a label: "1" gives the shock text, "2" the voice text, and
	 * anything else, including no value yet, the combined voice-and-shock text.
	 */
	private void getRemind() {
		// The null guard lets this run even if shared has not been assigned yet.
		if (shared == null) {
			shared = getActivity().getSharedPreferences(SP_NAME,
					Context.MODE_PRIVATE);
		}
		String re = shared.getString(REMIND, "");
		if (re.equals("1")) {
			tv_message.setText(getResources().getString(R.string.shock));
		} else if (re.equals("2")) {
			tv_message.setText(getResources().getString(R.string.voice));
		} else {
			tv_message.setText(getResources().getString(R.string.voice_shock));
		}
	}

	/**
	 * Share sheet with two targets, chat and timeline, plus cancel; each option dismisses the
	 * dialog before sending.
	 */
	@SuppressLint("InflateParams")
	protected void shareDialog() {
		View avaView = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_share, null);
		LinearLayout wx_firend = (LinearLayout) avaView
				.findViewById(R.id.ll_wx);
		LinearLayout wx_circle = (LinearLayout) avaView
				.findViewById(R.id.ll_friend_circle);
		TextView text_cancel = (TextView) avaView
				.findViewById(R.id.text_cancel);
		dialog = new AlertDialog.Builder(getActivity()).setView(avaView)
				.setCancelable(true).create();
		wx_firend.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				toWXSceneSession();
			}
		});
		wx_circle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				toWXSceneTimeline();
			}
		});
		text_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Sends upurl to a WeChat chat as a webpage card titled with the app name, using the
	 * share_text description and the logo as a thumbnail; it needs the WeChat package installed
	 * and a non-empty upurl.
	 */
	private void toWXSceneSession() {
		if (checkInstallation("com.tencent.mm")) {
			if (!TextUtils.isEmpty(upurl)) {
				WXWebpageObject wxWebpageObject = new WXWebpageObject();
				wxWebpageObject.webpageUrl = upurl;
				WXMediaMessage wxMediaMessage = new WXMediaMessage(
						wxWebpageObject);
				wxMediaMessage.title = getActivity().getResources().getString(
						R.string.app_name);
				wxMediaMessage.description = getActivity().getResources()
						.getString(R.string.share_text);
				// bmpToByteArray is called with true, so the decoded logo bitmap is handed over
				// for that helper to release after conversion.
				wxMediaMessage.thumbData = Util.bmpToByteArray(
						BitmapFactory.decodeResource(getActivity()
								.getApplicationContext().getResources(),
								R.drawable.icon_logo), true);
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = wxMediaMessage;
				req.scene = SendMessageToWX.Req.WXSceneSession;
				api.sendReq(req);
			} else {
				showToast("参数缺失");
			}
		} else {
			showToast("您尚未安装微信");
		}
	}

	/**
	 * Same card as the chat share, but posted to the timeline scene; it also requires
	 * getWXAppSupportAPI() to be at least the constant shown, and otherwise reports that this
	 * version cannot share there.
	 */
	private void toWXSceneTimeline() {
		if (checkInstallation("com.tencent.mm")) {
			if (!TextUtils.isEmpty(upurl)
					&& api.getWXAppSupportAPI() >= 0x21020001) {
				WXWebpageObject wxWebpageObject = new WXWebpageObject();
				wxWebpageObject.webpageUrl = upurl;
				WXMediaMessage wxMediaMessage = new WXMediaMessage(
						wxWebpageObject);
				wxMediaMessage.title = getActivity().getResources().getString(
						R.string.app_name);
				wxMediaMessage.description = getActivity().getResources()
						.getString(R.string.share_text);
				Bitmap bt = BitmapFactory.decodeResource(getActivity()
						.getApplicationContext().getResources(),
						R.drawable.icon_logo);
				wxMediaMessage.thumbData = Util.bmpToByteArray(bt, true);
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = wxMediaMessage;
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				api.sendReq(req);
			} else {
				showToast("当前版本不支持朋友圈分享");
			}
		} else {
			showToast("您尚未安装微信");
		}
	}

	/**
	 * Detects installation by asking PackageManager for the package; NameNotFoundException means
	 * it is absent, giving false.
	 */
	protected boolean checkInstallation(String packageName) {
		try {
			getActivity().getPackageManager().getPackageInfo(packageName,
					PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Makes a transaction id by appending the current epoch milliseconds to the type, so "webpage"
	 * at 123456 ms gives "webpage123456"; a null type gives only the number.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

	/**
	 * Cancels every pending request tagged with the host activity so no callback touches views
	 * after they are gone, then stops the queue; onCreateView builds a new queue if the view is
	 * recreated.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mQueue != null) {
			mQueue.cancelAll(getActivity());
			mQueue.stop();
		}
	}

	/**
	 * Frees the cropped bitmap and closes any dialog still showing before the fragment is
	 * destroyed.
	 */
	@Override
	public void onDestroy() {
		if (photo != null) {
			photo.recycle();
			photo = null;
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * The toast is created once, centred, and then reused with new text, so quick successive
	 * messages replace each other.
	 */
	private void showToast(String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}
}
