/*
 * Collects feedback text and a contact value and posts them to the server. The ok button reads
 * both fields, rejects empty feedback with a toast, and otherwise calls toSend, which posts them
 * through HttpUtil with the stored user id in the URL. The async handler's onStart shows a waiting
 * toast, onSuccess maps the reply code to a message and closes the page on success, and onFinish
 * hides the toast. The result field is shared between these callbacks and is cleared at start and
 * at finish.
 */
package com.norvato.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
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

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

public class FeedbackActivity extends Activity implements View.OnClickListener {
	private ImageButton ibtn_back;
	private EditText et_fb, et_phone;
	private Button btn_ok;
	private Toast mToast;
	private SharedPreferences shared;
	private ToastUtils tu;
	private final int LOGIN = 1;
	private final String APP = "https://www.shop-site.example/";
	private final String Coding = "utf-8";
	private final String USERID = "&userid=";
	private final String urls = "?action=app&do=feedback";
	private final String SP_NAME = "norvato";
	private final String USERid = "userid";
	/**
	 * fb and phone are filled by onClick before toSend reads them.
	 */
	private String userid = "", result = "", fb = "", phone = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		init();
	}

	private void init() {
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		et_fb = (EditText) findViewById(R.id.et_fb);
		et_phone = (EditText) findViewById(R.id.et_phone);
		shared = getSharedPreferences(SP_NAME, MODE_PRIVATE);
	}

	private void toSend() {
		if (!TextUtils.isEmpty(urls)) {
			userid = shared.getString(USERid, "");
			String url = APP + urls + USERID + userid + GetKey.getkey();
			// Sent as the "feedback" and "contact" POST parameters; the user id and key travel in
			// the URL.
			RequestParams params = new RequestParams();
			params.put("feedback", fb);
			params.put("contact", phone);
			// Created here but shown only in onStart, and cancelled in onFinish.
			tu = new ToastUtils(this, "正在留言");
			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					// Only status 200 is handled, so any other success status shows no message.
					if (statusCode == 200) {
						try {
							// If decoding fails, result stays "" from onStart and ends in the
							// generic failure branch.
							result = new String(responseBody, Coding);
						} catch (UnsupportedEncodingException e) {
							Log.i("字节流编码输出", "-->失败" + e.toString());
						}
						// "000" closes the page with the slide animation, "001", "002" and "100"
						// have their own messages, and anything else is a send failure.
						if (result.equals("000")) {
							showToast("提交成功");
							finish();
							overridePendingTransition(R.anim.push_right_in,
									R.anim.push_right_out);
						} else if (result.equals("001")) {
							showToast("未登录");
						} else if (result.equals("002")) {
							showToast("留言不能为空");
						} else if (result.equals("100")) {
							showToast("您已加入黑名单");
							Intent it = new Intent(FeedbackActivity.this,
									MainActivity.class);
							it.putExtra("to", LOGIN);
							startActivity(it);
						} else {
							showToast("发送失败");
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Log.e("fbfail", "-->" + e.toString());
					showToast(getResources()
							.getString(R.string.http_client_false));
				}

				@Override
				public void onFinish() {
					super.onFinish();
					tu.cancel();
					// Cleared so that a later send cannot see this reply.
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_back:
			FeedbackActivity.this.finish();
			FeedbackActivity.this.overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		case R.id.btn_ok:
			fb = et_fb.getText().toString();
			phone = et_phone.getText().toString();
			// TextUtils.isEmpty only checks for null or zero length, so whitespace-only feedback
			// is still sent.
			if (TextUtils.isEmpty(fb)) {
				showToast("说点什么吧～");
			} else {
				toSend();
			}
			break;
		default:
			break;
		}
	}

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
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			FeedbackActivity.this.finish();
			FeedbackActivity.this.overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
