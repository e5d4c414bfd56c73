/*
 * Settings page whose rows open other activities, check the server for a newer app version, or log
 * the user out. toUpdate sends one request and compares the installed versionName with the
 * returned app_version. It then shows either a notice dialog or one offering to open the returned
 * download address. The basic-settings row is started for a result. When it answers with EXIT,
 * onActivityResult clears the stored credentials and replaces the host activity with the login
 * screen. The request queue made in onCreateView is cancelled and stopped in onDestroyView.
 */
package com.norvato.fragments;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norvato.R;
import com.norvato.activities.BindingActivity;
import com.norvato.activities.LoginActivity;
import com.norvato.activities.SetActivity;
import com.norvato.activities.StoreActivity;
import com.norvato.activities.TermsActivity;
import com.norvato.tools.GetKey;

import org.json.JSONException;
import org.json.JSONObject;

public class SetActivity2 extends Fragment implements View.OnClickListener {
	/**
	 * Each row's click is handled in onClick by its view ID.
	 */
	private LinearLayout ll_store, ll_pay, ll_basic, ll_help, ll_update, ll_about;
	/**
	 * Used as both the request code and the result code that onActivityResult must see before
	 * logging out.
	 */
	private final int EXIT = 12;// 判断回到登录界面
	private final String APP = "https://www.flowers.example/", urls = "?action=app&do=app";
	/**
	 * Stays at its previous value if the package lookup throws. It starts as the empty string.
	 */
	private String appversion = "";// 本地版本
	private Toast mToast;
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	private final String SP_NAME = "norvato",USERid="userid", PASSWORD = "password";
	private RequestQueue mQueue;
	/**
	 * Holds the latest dialog built by ShowDialog or Dialog. Each call replaces it.
	 */
	private Dialog dialog = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.activity_set2, container,
				false);
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.hide();
		ll_store = (LinearLayout) mainView.findViewById(R.id.ll_store);
		ll_store.setOnClickListener(this);
		ll_pay = (LinearLayout) mainView.findViewById(R.id.ll_pay);
		ll_pay.setOnClickListener(this);
		ll_basic = (LinearLayout) mainView.findViewById(R.id.ll_basic);
		ll_basic.setOnClickListener(this);
		ll_help = (LinearLayout) mainView.findViewById(R.id.ll_help);
		ll_help.setOnClickListener(this);
		ll_update = (LinearLayout) mainView.findViewById(R.id.ll_update);
		ll_update.setOnClickListener(this);
		ll_about = (LinearLayout) mainView.findViewById(R.id.ll_about);
		ll_about.setOnClickListener(this);
		mQueue = Volley.newRequestQueue(getActivity());
		shared = getActivity().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		editor = shared.edit();
		return mainView;
	}

	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.ll_store:
			it = new Intent(getActivity(), StoreActivity.class);
			startActivity(it);
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		case R.id.ll_pay:
			it = new Intent(getActivity(), BindingActivity.class);
			startActivity(it);
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		case R.id.ll_basic:
			it = new Intent(getActivity(), SetActivity.class);
			// Started for a result so that onActivityResult can receive the logout signal from
			// this screen.
			startActivityForResult(it, EXIT);
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		case R.id.ll_help:
			it = new Intent(getActivity(), TermsActivity.class);
			it.putExtra("from", "help");
			startActivity(it);
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		case R.id.ll_update:
			toUpdate();
			break;
		case R.id.ll_about:
			it = new Intent(getActivity(), TermsActivity.class);
			it.putExtra("from", "about");
			startActivity(it);
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;
		default:

			break;

		}
	}

	private void toUpdate() {
		try {
			// A failed lookup is only logged. With appversion still empty, it cannot equal a
			// non-empty server version, so the update dialog is offered.
			appversion = getVersionName();
		} catch (Exception e) {
			Log.e("getversion", "==>" + e.toString());
		}
		String addr = APP + urls+GetKey.getkey();
		StringRequest stringRequest = new StringRequest(addr,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						// Replies that are empty, "null" or "{}" show nothing at all.
						if (!TextUtils.isEmpty(result) && !result.equals("null")
								&& !result.equals("{}")) {
							try {
								JSONObject json = new JSONObject(result);
								// A missing key makes getString throw JSONException, which is
								// logged below, and no dialog appears.
								String serveVersion = json.getString("app_version");
								final String vurl = json.getString("app_url");
								if (!TextUtils.isEmpty(serveVersion)
										&& !serveVersion.equals("null")) {
									// Plain string equality with no ordering. A local "1.3"
									// against a server "1.2" still differs, so it offers an
									// update.
									if(appversion.equals(serveVersion))
										ShowDialog("已是最新版本");
									else Dialog(vurl);
								}
							} catch (JSONException e) {
								Log.e("json", "-->失败" + e.getMessage());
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

	protected void Dialog(String s) {
		// A final copy so the button listener below can capture the address.
		final String vurl=s;
		dialog = new AlertDialog.Builder(getActivity())
				.setTitle("更新提示")
				.setMessage("是否立刻更新？")
				.setPositiveButton("立刻更新",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {
								dialog.dismiss();
								// The returned address is parsed as a URI and opened with
								// ACTION_VIEW, leaving the handler to the system.
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(vurl));
								startActivity(i);
							}
						})
				.setNegativeButton("以后再说",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int arg1) {
								dialog.dismiss();
							}
						}).create();
		dialog.show();
	}

	/**
	 * Reads versionName for this app's own package. A lookup failure propagates to the caller
	 * through the throws clause.
	 */
	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getActivity().getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo = packageManager.getPackageInfo(
				getActivity().getPackageName(), 0);
		return packInfo.versionName;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Logout needs both the request code and the result code to be EXIT.
		if (requestCode == EXIT && resultCode == EXIT) {
			String userid = shared.getString(USERid, "");
			// Nothing happens unless a user ID is stored.
			if (!TextUtils.isEmpty(userid)) {
				editor.putString(USERid, "");
				editor.putString(PASSWORD, "");
				// commit writes synchronously, so the blank user ID and password are saved before
				// the login activity starts and the host finishes.
				editor.commit();
				Intent it = new Intent(getActivity(), LoginActivity.class);
				startActivity(it);
				getActivity().finish();
				getActivity().overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancels requests tagged with the host activity, such as a pending version check, and
		// then stops the queue.
		if (mQueue != null) {
			mQueue.cancelAll(getActivity());
			mQueue.stop();
		}
	}

	/**
	 * One Toast is reused and its text replaced, so repeated errors do not stack.
	 */
	private void showToast(String msg) {
		if (mToast == null)
			mToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
		else
			mToast.setText(msg);
		mToast.show();
	}
}
