/*
 * Lets a user reset a password with a verification code sent to a mobile number, then submit the
 * new password. Taps in onClick read and check the form fields, then call toCode or toChange. Each
 * of these posts the number, with the login key from GetKey appended to the address, and turns the
 * reply body into a short status string held in result. When the "from" extra is "set", the stored
 * username is shown and locked. A blacklist reply, or a successful change, then clears the saved
 * password and reopens MainActivity at login. TimeCount blocks the code button for one minute
 * after a code is sent.
 */
package com.norvato.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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

public class ChangeActivity extends Activity implements OnClickListener {
	private ImageButton ibtn_back;
	private Button btn_ok, btn_code;
	private EditText et_username, et_code, et_password, et_again;
	/**
	 * These hold the values onClick last read from the form, and toCode and toChange send them, so
	 * onClick must read the fields before either call.
	 */
	private String username = "", password = "", again = "", code = "", from = "";
	/**
	 * Both request handlers share this field; it is reset in onStart and onFinish so a reply from
	 * one request is never read by the next.
	 */
	private String result = "";
	private ToastUtils tu;
	private Toast mToast;
	private SharedPreferences shared;
	private Editor editor;
	private final String SP_NAME = "norvato";
	private final String USERNAME = "username", PASSWORD = "password";
	/**
	 * Passed as the "to" extra when MainActivity is reopened for login.
	 */
	private final int LOGIN = 1;

	private final String Coding = "utf-8";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change);
		ActionBar ab = getActionBar();
		ab.hide();

		// init calls findViewById, so it has to run after setContentView.
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		btn_code = (Button) findViewById(R.id.btn_code);
		btn_code.setOnClickListener(this);
		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);
		et_again = (EditText) findViewById(R.id.et_again);
		et_code = (EditText) findViewById(R.id.et_code);
		shared = getSharedPreferences(SP_NAME, MODE_PRIVATE);
		// The editor is kept so the handlers can clear the stored password later.
		editor = shared.edit();
		from = getIntent().getStringExtra("from");
		// Coming from "set", the number is taken from the stored username and the field is
		// disabled, so a reset can only target the account already saved.
		if (from.equals("set")) {
			String tel = shared.getString(USERNAME, "");
			et_username.setText(tel);
			et_username.setEnabled(false);
		}
	}


	private final String APP = "https://www.app-server.example/";
	/**
	 * urls is the query for changing the password and url1 the query for requesting a code; each
	 * is joined as APP, then the query, then GetKey.getkey().
	 */
	private final String urls = "?action=app&do=getpwd", url1 = "?action=app&do=code&todo=getpwd";

	/**
	 * 提交
	 */
	private void toCode() {
		if (TextUtils.isEmpty(url1))
			return;

		RequestParams params = new RequestParams();
		params.put("mobile", username);
		String url = APP + url1 + GetKey.getkey();

		// A new progress toast is built per request, shown in onStart and cancelled in onFinish.
		tu = new ToastUtils(this, "正在获取验证码");
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bt) {
				if (statusCode == 200) {
					try {
						// The body is decoded as UTF-8 and compared below against fixed
						// three-character codes.
						result = new String(bt, Coding);
					} catch (UnsupportedEncodingException e) {
						Log.i("字节流编码输出", "-->失败" + e.toString());
					}
					if (result.equals("000")) {
						// A 60000 ms timer ticking every 1000 ms drives the countdown shown on
						// btn_code.
						TimeCount time = new TimeCount(60000, 1000, btn_code);
						time.start();
					} else if (result.equals("001")) {
						showToast("请输入正确的手机号码");
					} else if (result.equals("002")) {
						showToast("请十分钟后再次获取验证码");
					} else if (result.equals("003")) {
						showToast("该手机号码尚未注册");
					} else if (result.equals("100")) {
						showToast("该手机号码已加入黑名单");
						// Only a user who came from "set" has the stored password blanked and is
						// sent to the login screen; either way this screen closes.
						if (from.equals("set")) {
							editor.putString(PASSWORD, "");
							editor.commit();
							Intent it = new Intent(ChangeActivity.this,
									MainActivity.class);
							it.putExtra("to", LOGIN);
							startActivity(it);
						}
						finish();
					} else {
						showToast("发送失败，请再次获取验证");
					}
				}
			}

			@Override
			public void onStart() {
				super.onStart();
				result = "";
				tu.showToastAlong();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				tu.cancel();
				result = "";
			}

			@Override
			public void onFailure(Throwable error) {
				Log.e("验证码", "==>" + error.toString());
				// Any transport failure shows the same generic error string from the app's
				// resources.
				showToast(getResources().getString(R.string.http_client_false));
			}

		});
	}

	/**
	 * 提交
	 */
	private void toChange() {
		if (TextUtils.isEmpty(urls))
			return;

		RequestParams params = new RequestParams();
		params.put("mobile", username);
		// The code typed by the user goes with the number and the new password in one request.
		params.put("code", code);
		params.put("password", password);

		String url = APP + urls + GetKey.getkey();
		tu = new ToastUtils(this, "正在修改密码");
		HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				result = "";
				tu.showToastAlong();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] bt) {
				if (statusCode == 200) {
					try {
						result = new String(bt, Coding);
					} catch (UnsupportedEncodingException e) {
						Log.i("字节流编码输出", "-->失败" + e.toString());
					}
					if (result.equals("000")) {
						showToast("密码修改成功");
						// After a successful change from "set", the saved password is cleared so
						// the user must log in again with the new one.
						if (from.equals("set")) {
							editor.putString(PASSWORD, "");
							editor.commit();
							Intent it = new Intent(ChangeActivity.this,
									MainActivity.class);
							it.putExtra("to", LOGIN);
							startActivity(it);
						}
						finish();
						// The same slide-out animation is used for every normal exit from this
						// screen.
						overridePendingTransition(R.anim.push_right_in,
								R.anim.push_right_out);
					} else if (result.equals("001")) {
						showToast("请输入正确的手机号码");
					} else if (result.equals("002")) {
						showToast("该手机号码尚未注册");
					} else if (result.equals("003")) {
						showToast("请输入新密码");
					}else if (result.equals("004")) {
						showToast("验证码错误");
					} else if (result.equals("100")) {
						showToast("该手机号码已加入黑名单");
						if (from.equals("set")) {
							editor.putString(PASSWORD, "");
							editor.commit();
							Intent it = new Intent(ChangeActivity.this,
									MainActivity.class);
							it.putExtra("to", LOGIN);
							startActivity(it);
						}
						finish();
					} else {
						showToast("系统错误");
					}
				}
			}

			@Override
			public void onFinish() {
				super.onFinish();
				tu.cancel();
				result = "";
			}

			@Override
			public void onFailure(Throwable error) {
				Log.e("change", "==>" + error.toString());
				showToast(getResources().getString(R.string.http_client_false));
			}
		});
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ibtn_back:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.btn_code:
			// Requesting a code needs only a non-empty number that passes CheckValue.isMobileNO.
			username = et_username.getText().toString();
			if (TextUtils.isEmpty(username)) {
				showToast("请输入手机号码");
			} else {
				if (!CheckValue.isMobileNO(username)) {
					showToast("手机号码格式错误");
				} else {
					toCode();
				}
			}
			break;
		case R.id.btn_ok:
			username = et_username.getText().toString();
			code = et_code.getText().toString();
			password = et_password.getText().toString();
			// All four fields are read first, then checked in order, so only the first problem
			// found is shown.
			again = et_again.getText().toString();
			if (TextUtils.isEmpty(username)) {
				showToast("请输入手机号码");
			} else if (TextUtils.isEmpty(code)) {
				showToast("请输入验证码");
			} else if (TextUtils.isEmpty(password)) {
				showToast("请输入新密码");
			} else if (password.length() < 6) {
				showToast("密码长度小于6");
			} else if (!password.equals(again)) {
				showToast("新密码不一致");
			} else {
				toChange();
			}
			break;

		}

	}

	/**
	 * 定义一个倒计时的内部类
	 */
	private class TimeCount extends CountDownTimer {
		private Button bt;

		public TimeCount(long millisInFuture, long countDownInterval, Button btn) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
			this.bt = btn;
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			bt.setText("重新验证");
			bt.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			bt.setClickable(false);
			bt.setText(millisUntilFinished / 1000 + "秒");
		}
	}

	/**
	 * 显示toast
	 * 
	 * @param content
	 *            内容
	 */
	private void showToast(String content) {
		// One Toast is reused, so a new message replaces the one on screen instead of queueing
		// behind it.
		if (mToast == null) {
			mToast = Toast.makeText(this, content, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(content);
		}
		mToast.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with the same animation as the back button and returns false,
		// instead of passing the key on to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return false;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
}
