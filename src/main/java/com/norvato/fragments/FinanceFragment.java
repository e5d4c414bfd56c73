/*
 * Loads the signed-in user's account figures from the server into a scrollable panel, and opens
 * the withdrawal, recharge, transaction and deposit screens from four buttons. onCreateView binds
 * the views and builds the Volley queue in init, then getdata sends one GET request. The string
 * reply is either the bare code 100, an empty or placeholder body, or a JSON object whose fields
 * fill the text views. The user id is read again from the "norvato" shared preferences for each
 * request and each click. Returning from the withdrawal screen with the matching code triggers a
 * reload, and onDestroyView cancels pending requests and stops the queue.
 */
package com.norvato.fragments;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norvato.MyApp;
import com.norvato.R;
import com.norvato.activities.JoinDepositActivity;
import com.norvato.activities.MainActivity;
import com.norvato.activities.RechargeActivity;
import com.norvato.activities.TransactioninquiryActivity;
import com.norvato.activities.WithdrawalActivity;
import com.norvato.tools.GetKey;
import com.norvato.views.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class FinanceFragment extends Fragment implements View.OnClickListener {

	private TextView tv_balance, tv_check, tv_in, tv_innumber, tv_out,
			tv_outnumber, tv_deposit, tv_profit;
	private Button btn_withdrawal, btn_recharge, btn_water, btn_join;
	// 提现页面的请求码和结果码
	private final int WITH = 13;
	private SharedPreferences shared;
	/**
	 * Base address; getdata joins it with the query string, the userid parameter and the GetKey
	 * suffix, in that order.
	 */
	private final String APP = "https://www.app-server.example/";
	private final String USERID = "&userid=";
	private final String urls = "?action=app&do=myacc";
	private final String SP_NAME = "norvato";
	private final String USERid = "userid";
	/**
	 * Cached copy of the stored id, refreshed from preferences before each request and each click,
	 * so a change of login is picked up without recreating the fragment.
	 */
	private String userid = "";
	private Toast mToast;
	private RequestQueue mQueue;
	private ScrollView sv;
	/**
	 * Value of "isdeposit" from the last parsed reply, forwarded to JoinDepositActivity as the
	 * "from" extra; it stays "0" until a reply arrives, or when the server sends it empty or null.
	 */
	private String isjoin = "0";
	private ToastUtils tu;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View mainView = inflater.inflate(R.layout.fragment_finance, container,
				false);

		ActionBar actionBar = getActivity().getActionBar();
		actionBar.hide();
		// 初始化控件
		init(mainView);
		// getdata must run after init, because it reads shared and mQueue, which init assigns.
		getdata();
		return mainView;
	}

	private void init(View mainView) {
		sv = (ScrollView) mainView.findViewById(R.id.sv);
		tv_balance = (TextView) mainView.findViewById(R.id.tv_balance);
		tv_check = (TextView) mainView.findViewById(R.id.tv_check);
		tv_in = (TextView) mainView.findViewById(R.id.tv_in);
		tv_innumber = (TextView) mainView.findViewById(R.id.tv_innumber);
		tv_out = (TextView) mainView.findViewById(R.id.tv_out);
		tv_outnumber = (TextView) mainView.findViewById(R.id.tv_outnumber);
		tv_deposit = (TextView) mainView.findViewById(R.id.tv_deposit);
		tv_profit = (TextView) mainView.findViewById(R.id.tv_profit);

		btn_withdrawal = (Button) mainView.findViewById(R.id.btn_withdrawal);
		btn_withdrawal.setOnClickListener(this);
		btn_recharge = (Button) mainView.findViewById(R.id.btn_recharge);
		btn_recharge.setOnClickListener(this);
		btn_water = (Button) mainView.findViewById(R.id.btn_water);
		btn_water.setOnClickListener(this);
		btn_join = (Button) mainView.findViewById(R.id.btn_join);
		btn_join.setOnClickListener(this);
		shared = getActivity().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		// A new queue is made on every onCreateView and stopped in onDestroyView, so each view
		// lifetime has its own queue.
		mQueue = Volley.newRequestQueue(getActivity());
		MyApp app = (MyApp) getActivity().getApplication();
		// Clears the application's recharge flag each time this view is built.
		app.setRecharge(false);
	}

	private void getdata() {
		if (!TextUtils.isEmpty(urls)) {
			userid = shared.getString(USERid, "");
			// Example: a stored id of 42 gives the base followed by
			// "?action=app&do=myacc&userid=42" and then whatever GetKey.getkey() returns; with no
			// stored id the request is still sent, with nothing after "&userid=".
			String url = APP + urls + USERID + userid + GetKey.getkey();
			
			tu = new ToastUtils(getActivity());
			tu.showToastAlong();
			// showToastAlong here is paired with a cancel call in both the success and the error
			// listener.
			StringRequest stringRequest = new StringRequest(url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String result) {
							// A reply of exactly "100" skips parsing, shows the message and opens
							// MainActivity with the extra "to" set to 1; the views keep their
							// previous values.
							if (result.equals("100")) {
								showToast("您已加入黑名单");
								Intent it = new Intent(getActivity(),
										MainActivity.class);
								it.putExtra("to", 1);
								startActivity(it);
							} else {

								// Empty bodies, the literal "null" and "{}" count as no data: the
								// panel is hidden and nothing is parsed.
								if (!TextUtils.isEmpty(result)
										&& !result.equals("null")
										&& !result.equals("{}")) {
									try {
										JSONObject json = new JSONObject(result);
										// getString throws JSONException if a key is absent, which
										// aborts all remaining fields; a JSON null comes back as
										// the text "null", so each value is also compared with
										// "null". Example: {"user_money":null} shows "0.00".
										String balance = json
												.getString("user_money");
										if (TextUtils.isEmpty(balance)
												|| balance.equals("null")) {
											balance = "0.00";
										}
										tv_balance.setText(balance);
										String check = json
												.getString("no_money");
										if (TextUtils.isEmpty(check)
												|| check.equals("null")) {
											check = "0.00";
										}
										tv_check.setText(check);
										String in = json.getString("income");
										if (TextUtils.isEmpty(in)
												|| in.equals("null")) {
											in = "0.00";
										}
										tv_in.setText(in);
										String out = json.getString("outlay");
										if (TextUtils.isEmpty(out)
												|| out.equals("null")) {
											out = "0.00";
										}
										tv_out.setText(out);
										String profit = json
												.getString("profit");
										if (TextUtils.isEmpty(profit)
												|| profit.equals("null")) {
											profit = "0.00";
										}
										tv_profit.setText(profit);
										// Order counts and the deposit fall back to "0" rather
										// than "0.00", unlike the money fields above.
										String innumber = json
												.getString("toorder");
										if (TextUtils.isEmpty(innumber)
												|| innumber.equals("null")) {
											innumber = "0";
										}
										tv_innumber.setText(innumber);
										String outnumber = json
												.getString("myorder");
										if (TextUtils.isEmpty(outnumber)
												|| outnumber.equals("null")) {
											outnumber = "0";
										}
										tv_outnumber.setText(outnumber);
										String deposit = json
												.getString("deposit");
										if (TextUtils.isEmpty(deposit)
												|| deposit.equals("null")) {
											deposit = "0";
										}
										tv_deposit.setText(deposit);
										isjoin = json.getString("isdeposit");
										if (TextUtils.isEmpty(isjoin)
												|| isjoin.equals("null")) {
											isjoin = "0";
										}
										// The panel is shown only after every key through
										// isdeposit has been read; a failure part-way leaves the
										// earlier views updated and the visibility unchanged.
										sv.setVisibility(View.VISIBLE);
									} catch (JSONException e) {
										// Parse errors are only logged; the user sees no message.
										Log.e("json", "==>" + e.getMessage());
									}
								} else {
									sv.setVisibility(View.INVISIBLE);
									showToast("没有财务数据");
								}
							}
							// Reached for every successful reply, including the "100" case.
							tu.cancel();

						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							Log.d("error", "==>" + e.toString());
							tu.cancel();
							// On a network or HTTP failure the panel is hidden and the generic
							// http_client_false text is shown.
							sv.setVisibility(View.INVISIBLE);
							showToast(getResources().getString(
									R.string.http_client_false));
						}
					});
			// Tagging with the activity lets onDestroyView's cancelAll(getActivity()) find this
			// request.
			stringRequest.setTag(getActivity());
			mQueue.add(stringRequest);
		} else {
			sv.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		// Read again on each tap; with no stored id, every button does nothing.
		userid = shared.getString(USERid, "");
		switch (v.getId()) {
		case R.id.btn_withdrawal:
			// 提现
			if (!TextUtils.isEmpty(userid)) {
				Intent it = new Intent(getActivity(),
						WithdrawalActivity.class);
				// WITH (13) is used as the request code and is also the result code
				// onActivityResult waits for.
				startActivityForResult(it, WITH);
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		case R.id.btn_recharge:
			// 充值
			if (!TextUtils.isEmpty(userid)) {
				Intent it = new Intent(getActivity(), RechargeActivity.class);
				it.putExtra("pay", "");
				startActivity(it);
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		case R.id.btn_water:
			// 流水
			if (!TextUtils.isEmpty(userid)) {
				Intent it = new Intent(getActivity(),
						TransactioninquiryActivity.class);
				startActivity(it);
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		case R.id.btn_join:
			// 代缴保证金
			if (!TextUtils.isEmpty(userid)) {
				Intent it = new Intent(getActivity(),
						JoinDepositActivity.class);
				// Sends the last known isdeposit value, so a tap before the reply arrives passes
				// "0".
				it.putExtra("from", isjoin);
				startActivity(it);
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reloads only when both codes are 13; any other result, including a plain back press,
		// leaves the figures as they were.
		if (requestCode == WITH && resultCode == WITH) {
			getdata();
		}
	}

	/**
	 * 保证Toast只显示一次
	 */
	private void showToast(String msg) {
		// One Toast is created lazily and then reused, so a new message replaces the text of the
		// one on screen instead of queuing behind it.
		if (mToast == null) {
			mToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mQueue != null) {
			// Cancels the requests tagged with this activity before stopping the queue, so their
			// listeners are not run against a destroyed view.
			mQueue.cancelAll(getActivity());
			mQueue.stop();
		}
	}

}
