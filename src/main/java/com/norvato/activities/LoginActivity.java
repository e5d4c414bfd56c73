/*
 * Shows the login screen, fills the phone number and password fields from the "norvato"
 * preferences, and on the login button checks the input and posts it to the server together with a
 * stored registration id. Any reply that is not a known error code is taken as the user id; it is
 * saved with the credentials and the app moves to MainActivity with extra "to" set to GETORDER.
 * The register button opens RegisterActivity for a result, and its "go" extra picks the next
 * screen. Every message goes through one reused Toast.
 */
package com.norvato.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.norvato.R;
import com.norvato.tools.GetKey;
import com.norvato.tools.HttpUtil;
import com.norvato.views.ToastUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.yeyclude.tools.CheckValue;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

/**
 * 起始界面，可登陆、注册、忘记密码
 */
public class LoginActivity extends Activity implements OnClickListener {

	/**
	 * Request code for RegisterActivity; onActivityResult also requires a resultCode of 2 before
	 * acting.
	 */
	private final int REGISTER =2;


	/**
	 * Sent as the "to" extra on each jump to MainActivity, after a login or after a registration.
	 */
	private final int GETORDER = 4;

	/**
	 * Base address; toLogin appends urls and then GetKey.getkey() with no separator between the
	 * parts.
	 */
	private final String APP = "https://www.app-server.example/";
	private final String Coding = "utf-8";

	// 登陆接口的URL
	private final String urls = "?action=app&do=login";

	// 读取和存储数据常量
	private final String SP_NAME = "norvato";
	/**
	 * Preference keys; USERid is written only after a successful login, and JIGUANG is only read
	 * here, to fill the "regid" parameter.
	 */
	private final String USERNAME = "username";
	private final String PASSWORD = "password";
	private final String JIGUANG = "jiguang";
	private final String USERid = "userid";
	// 控件
	private Button btn_login, btn_register, btn_forget;
	private EditText et_username, et_password;
	// 返回值
	private String userid = "";
	/**
	 * Holds the decoded response body; onStart and onFinish reset it to "" so one request never
	 * sees another's body.
	 */
	private String result = "";
	/**
	 * Kept as a field so the button listeners inside callDialog can dismiss it.
	 */
	private Dialog dialog;

	// 用户名
	private String username = "";
	// 密码
	private String password = "";
	// 动画
	private ToastUtils tu;
	// 首选项
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;

	/** 创建 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		init();
	}

	/** 初始化 */
	private void init() {

		// 获取控件
		btn_forget = (Button) findViewById(R.id.btn_forget);
		btn_forget.setOnClickListener(this);
		btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(this);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(this);

		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);

		shared = getSharedPreferences(SP_NAME, MODE_PRIVATE);
		// One editor is created here and reused for every commit in the login callback.
		editor = shared.edit();

		// The defaults are empty strings, so the fields stay blank until a login has succeeded
		// once.
		username = shared.getString(USERNAME, "");
		password = shared.getString(PASSWORD, "");
		et_username.setText(username);
		et_password.setText(password);

	}

	/** 登录的方法 */
	private void toLogin() {

		if (!TextUtils.isEmpty(urls)) {
			RequestParams params = new RequestParams();
			params.put("mobile", username);
			params.put("password", password);
			String regid = shared.getString(JIGUANG, "");
			params.put("regid", regid);
			String url = APP + urls + GetKey.getkey();
			// A new ToastUtils for each request; onStart shows it and onFinish cancels it.
			tu = new ToastUtils(this, "正在登录");
			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					// Only status 200 is examined; any other status shows no message.
					if (statusCode == 200) {
						try {
							// If decoding fails, result keeps the "" set in onStart and ends in
							// the "系统错误" branch below.
							result = new String(responseBody, Coding);
						} catch (UnsupportedEncodingException e) {
							Log.i("字节流编码输出", "-->失败" + e.toString());
						}
						// An empty body or the literal "null" counts as a system error; "001",
						// "002" and "100" map to messages; anything else, such as "57", becomes
						// the user id.
						if (!TextUtils.isEmpty(result) && !result.equals("null")) {
							if (result.equals("001")) {
								showToast("手机号码还未注册过");
							} else if (result.equals("002")) {
								showToast("登陆密码错误");
							} else if (result.equals("100")) {
								showToast("您已加入黑名单");
							}else {
								userid = result;
								// 首选项保存参数
								editor.putString(USERid, userid);
								editor.putString(USERNAME, username);
								editor.putString(PASSWORD, password);
								// commit writes synchronously, so the saved values are on disk
								// before MainActivity starts.
								editor.commit();
								Intent it = new Intent(LoginActivity.this,
										MainActivity.class);
								it.putExtra("to", GETORDER);
								startActivity(it);
								// finish takes this screen off the back stack, so back from
								// MainActivity does not return to login.
								finish();
								overridePendingTransition(R.anim.push_left_in,
										R.anim.push_left_out);
							}
							
						} else {
							showToast("系统错误");
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Log.e("登录", "-->登录失败" + e.toString());
					showToast(getResources().getString(
							R.string.http_client_false));
				}

				@Override
				public void onFinish() {
					super.onFinish();
					// onFinish runs after onSuccess or onFailure, so the progress toast is
					// cancelled in both cases.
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

	// 实现View.OnClickListener接口里的onClick()方法
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_login:
			// The input is copied into fields because toLogin reads username and password rather
			// than the EditTexts.
			username = et_username.getText().toString();
			password = et_password.getText().toString();
			// Checks run in order: empty number, number format, empty password; the first one that
			// fails shows its message and stops the login.
			if(TextUtils.isEmpty(username)){
				showToast("请输入手机号码");
				break;
			}
			
			if(!CheckValue.isMobileNO(username)){
				showToast("手机号码格式错误");
				break;
			}
			if(TextUtils.isEmpty(password)){			
				showToast("请输入密码");
				break;
			}
			toLogin();
			break;
		case R.id.btn_register:
			Intent it1 = new Intent(LoginActivity.this, RegisterActivity.class);
			startActivityForResult(it1, REGISTER);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.btn_forget:
			Intent it2 = new Intent(LoginActivity.this, ChangeActivity.class);
			it2.putExtra("from", "login");
			startActivity(it2);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		}

	}

	// 通过startActivityForResult和onActivityResult实现两个Activity的数据传输
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// "now" leads to StoreInforActivity with "from" set to "login"; "next" and any other value
		// lead to MainActivity.
		if (requestCode == REGISTER && resultCode == 2 && data != null) {
			String go = data.getStringExtra("go");
			if (go.equals("next")) {
				Intent it = new Intent(LoginActivity.this, MainActivity.class);
				it.putExtra("to", GETORDER);
				startActivity(it);
				finish();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			} else if (go.equals("now")) {
				Intent it = new Intent(LoginActivity.this,StoreInforActivity.class);
				it.putExtra("from", "login");
				startActivity(it);
				finish();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			} else {
				Intent it = new Intent(LoginActivity.this, MainActivity.class);
				it.putExtra("to", GETORDER);
				startActivity(it);
				finish();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		}
	}

	/** 拨打电话的对话框 */
	@SuppressLint("InflateParams")
	protected void callDialog() {
		// Inflated without a parent because the AlertDialog supplies the container through
		// setView.
		View etView = LayoutInflater.from(this).inflate(
				R.layout.view_blacklist, null);
		Button btn_cancel = (Button) etView.findViewById(R.id.btn_cancel);
		Button btn_ok = (Button) etView.findViewById(R.id.btn_ok);
		dialog = new AlertDialog.Builder(this).setView(etView).create();
		btn_ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				String tel = "4000000000";
				Intent it = new Intent();
				// ACTION_CALL starts the call directly rather than only opening the dialer.
				it.setAction(Intent.ACTION_CALL);
				it.setData(Uri.parse("tel:" + tel));
				startActivity(it);
			}
		});
		btn_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	// Toast。
	private Toast mToast;

	// 弹出Toast信息
	private void showToast(String msg) {
		// Reusing one Toast lets a new message replace the one on screen instead of queueing
		// behind it.
		if (mToast == null) {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}

	/** 点击返回键 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isExitApp = true;
		// 是否按下了回退键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back finishes the activity and returns false; the && skips super.onKeyDown for back,
			// while other keys still reach it.
			finish();
			isExitApp = false;
		}
		return isExitApp && super.onKeyDown(keyCode, event);
	}
}
