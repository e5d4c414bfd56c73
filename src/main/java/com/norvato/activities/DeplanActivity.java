/*
 * Shows a deposit plan page loaded from the server and lets the user ask to leave the plan.
 * onCreate binds the views and builds a Volley queue, then getdata requests the plan using the
 * user id stored in shared preferences. The reply fills an HTML content view, and a status code in
 * it decides which of the status text, the ok button and the exit button are visible. The exit
 * button calls toExit, which sends a second request and updates the same views from its reply
 * code. Each request shows a waiting toast that its callbacks cancel, and onDestroy cancels every
 * request tagged with this activity.
 */
package com.norvato.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norvato.R;
import com.norvato.tools.GetKey;
import com.norvato.tools.URLImageGetter;
import com.norvato.views.ToastUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeplanActivity extends Activity implements View.OnClickListener {
	private ImageButton ibtn_back;
	private TextView tv_content, tv_status;
	private ScrollView sv;
	private Button btn_ok, btn_exit;
	private SharedPreferences shared;
	private Toast mToast;
	private RequestQueue mQueue;
	private ToastUtils tu;
	/**
	 * Sent as the "to" extra to MainActivity whenever a reply is the blacklist code "100".
	 */
	private final int LOGIN = 1;
	/**
	 * Every request URL is APP, then one of the action queries below, then USERID with the stored
	 * id, then whatever GetKey.getkey() appends.
	 */
	private final String APP = "https://www.shop-site.example/";
	private final String USERID = "&userid=";
	private final String urls = "?action=app&do=deposit";
	private final String url1 = "?action=app&do=todeposit";
	private final String url2 = "?action=app&do=outdeposit";
	private final String SP_NAME = "norvato";
	private final String USERid = "userid";
	/**
	 * status holds the last "isdeposit" code read in getdata.
	 */
	private String userid = "", status = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deplan);
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		init();
		// Must run after init, because getdata reads shared and adds its request to mQueue.
		getdata();
	}

	private void init() {
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		sv = (ScrollView) findViewById(R.id.sv);

		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_status = (TextView) findViewById(R.id.tv_status);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		btn_exit = (Button) findViewById(R.id.btn_exit);
		btn_exit.setOnClickListener(this);

		shared = getSharedPreferences(SP_NAME, MODE_PRIVATE);
		mQueue = Volley.newRequestQueue(this);
	}

	/**
	 * Sends a GET request for the plan and, when the reply arrives, renders the HTML and applies
	 * the membership status to the buttons.
	 */
	private void getdata() {
		if (!TextUtils.isEmpty(urls)) {
			userid = shared.getString(USERid, "");
			String url = APP + urls + USERID + userid + GetKey.getkey();
			tu = new ToastUtils(this);
			tu.showToastAlong();
			StringRequest stringRequest = new StringRequest(url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String result) {
							// "100" is a bare code, not JSON, so it is checked before any parsing.
							if (result.equals("100")) {
								showToast("您已加入黑名单");
								Intent it = new Intent(DeplanActivity.this,
										MainActivity.class);
								it.putExtra("to", LOGIN);
								startActivity(it);
							} else if (TextUtils.isEmpty(result)
									|| result.equals("null")
									|| result.equals("{}")) {
								// An empty, "null" or "{}" body means there is no plan, so the
								// content area is hidden.
								sv.setVisibility(View.INVISIBLE);
								showToast("没有诚信保证计划数据");
							} else {
								try {
								    JSONObject	json = new JSONObject(result);
									// getString throws JSONException if "deposit" is missing,
									// which skips both the content and the status update below.
									String plan = json.getString("deposit");
									if (!TextUtils.isEmpty(plan)
											&& !plan.equals("null")
											&& !plan.equals("{}")) {
										tv_content
												.setMovementMethod(LinkMovementMethod
														.getInstance());
										// The image getter handles img tags while Html.fromHtml
										// builds the spanned text; LinkMovementMethod makes links
										// in that text clickable.
										URLImageGetter ReviewImgGetter = new URLImageGetter(
												DeplanActivity.this,
												tv_content);
										Spanned sp = Html.fromHtml(plan,
												ReviewImgGetter, null);
										tv_content.setText(sp);
										sv.setVisibility(View.VISIBLE);
									}
									// Read even when the plan text was empty, so the buttons still
									// follow the status.
									status = json.getString("isdeposit");
									// Each code sets the visibility of the three views: "1" and
									// "4" show only the status text, "3" shows only the exit
									// button, "2" relabels the ok button, and any unlisted code
									// falls to the last branch, which shows only the ok button.
									if (status.equals("0")) {
										tv_status.setText("加入申请审核中");
										tv_status.setVisibility(View.GONE);
										btn_ok.setVisibility(View.VISIBLE);
										btn_exit.setVisibility(View.GONE);
									} else if (status.equals("1")) {
										tv_status.setText("加入申请审核中");
										tv_status.setVisibility(View.VISIBLE);
										btn_ok.setVisibility(View.GONE);
										btn_exit.setVisibility(View.GONE);
									} else if (status.equals("2")) {
										tv_status.setText("加入申请已通过");
										tv_status.setVisibility(View.GONE);
										btn_ok.setText("提交保证金");
										btn_ok.setVisibility(View.VISIBLE);
										btn_exit.setVisibility(View.GONE);
									} else if (status.equals("3")) {
										tv_status.setText("");
										tv_status.setVisibility(View.GONE);
										btn_ok.setVisibility(View.GONE);
										btn_exit.setVisibility(View.VISIBLE);
									} else if (status.equals("4")) {
										tv_status.setText("退出申请审核中");
										tv_status.setVisibility(View.VISIBLE);
										btn_ok.setVisibility(View.GONE);
										btn_exit.setVisibility(View.GONE);
									} else if (status.equals("5")) {
										tv_status.setText("");
										tv_status.setVisibility(View.GONE);
										btn_ok.setVisibility(View.VISIBLE);
										btn_exit.setVisibility(View.GONE);
									} else {
										tv_status.setVisibility(View.GONE);
										btn_ok.setVisibility(View.VISIBLE);
										btn_exit.setVisibility(View.GONE);
									}
								} catch (JSONException e) {
									Log.e("json", "==>" + e.getMessage());
								}
							}
							// Placed after the whole branch chain so the waiting toast closes for
							// every reply, including one whose JSON failed to parse.
							tu.cancel();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							Log.d("error", "==>" + e.toString());
							tu.cancel();
							// On a network error the content stays hidden, so no stale text is
							// shown.
							sv.setVisibility(View.INVISIBLE);
							showToast(getResources().getString(
									R.string.http_client_false));
						}
					}) {
				// Decodes the body as UTF-8 whatever charset the headers declare, and keeps
				// Volley's cache handling through parseCacheHeaders.
				@Override
				protected Response<String> parseNetworkResponse(
						NetworkResponse response) {
					try {
						String jsonString = new String(response.data, "UTF-8");
						return Response.success(jsonString,
								HttpHeaderParser.parseCacheHeaders(response));
					} catch (UnsupportedEncodingException e) {
						return Response.error(new ParseError(e));
					} catch (Exception je) {
						return Response.error(new ParseError(je));
					}
				}
			};
			// The tag lets onDestroy cancel this request with cancelAll(this), so callbacks do not
			// touch views after the activity is gone.
			stringRequest.setTag(this);
			mQueue.add(stringRequest);
		}
	}

	/**
	 * Sends the leave-plan request; on success it shows the same state that getdata shows for
	 * status "4".
	 */
	private void toExit() {
		if (!TextUtils.isEmpty(url2)) {
			userid = shared.getString(USERid, "");
			String url = APP + url2 + USERID + userid + GetKey.getkey();
			tu = new ToastUtils(this);
			tu.showToastAlong();
			StringRequest stringRequest = new StringRequest(url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String result) {
							// "000" is success, "001", "002" and "100" have their own messages,
							// and any other reply is treated as failure.
							if (result.equals("000")) {
								showToast("申请退出成功，请等待审核");
								tv_status.setText("退出申请审核中");
								tv_status.setVisibility(View.VISIBLE);
								btn_ok.setVisibility(View.GONE);
								btn_exit.setVisibility(View.GONE);
							} else if (result.equals("001")) {
								showToast("未登录");
							} else if (result.equals("002")) {
								showToast("您尚未加入诚信保证计划");
							} else if (result.equals("100")) {
								showToast("您已加入黑名单");
								Intent it = new Intent(DeplanActivity.this,
										MainActivity.class);
								it.putExtra("to", LOGIN);
								startActivity(it);
							} else {
								showToast("申请退出失败");
							}
							// Runs after every reply branch so the waiting toast always closes.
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
			stringRequest.setTag(this);
			mQueue.add(stringRequest);
		}

	}

	public void toApply() {
		if (!TextUtils.isEmpty(url1)) {
			userid = shared.getString(USERid, "");
			String url = APP + url1 + USERID + userid + GetKey.getkey();
			tu = new ToastUtils(this);
			tu.showToastAlong();
			StringRequest stringRequest = new StringRequest(url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String result) {
							if (result.equals("000")) {
								showToast("申请加入成功，请等待审核");
								tv_status.setText("加入申请审核中");
								tv_status.setVisibility(View.VISIBLE);
								btn_ok.setVisibility(View.GONE);
								btn_exit.setVisibility(View.GONE);
							} else if (result.equals("001")) {
								showToast("未登录");
							} else if (result.equals("002")) {
								showToast("您已加入诚信保证计划");
							} else if (result.equals("100")) {
								showToast("您已加入黑名单");
								Intent it = new Intent(DeplanActivity.this,
										MainActivity.class);
								it.putExtra("to", LOGIN);
								startActivity(it);
							} else {
								showToast("申请加入失败");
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
			stringRequest.setTag(this);
			mQueue.add(stringRequest);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_back:
			DeplanActivity.this.finish();
			DeplanActivity.this.overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		case R.id.btn_ok:
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		// The only button here that contacts the server.
		case R.id.btn_exit:
			toExit();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the tagged requests before stopping the queue, so pending replies are dropped
		// and not delivered.
		if (mQueue != null) {
			mQueue.cancelAll(this);
			mQueue.stop();
		}
	}

	/**
	 * Reuses a single Toast, so a new message replaces the one on screen and does not queue behind
	 * it.
	 */
	private void showToast(String s) {
		if (mToast == null) {
			mToast = Toast.makeText(this, s, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(s);
		}
		mToast.show();
	}

	// 按返回键执行的事件
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Closes with the same right-slide animation as the back image button; other keys go to
		// the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			DeplanActivity.this.finish();
			DeplanActivity.this.overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
