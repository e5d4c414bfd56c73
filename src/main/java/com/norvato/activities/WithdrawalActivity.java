/*
 * Lets the user withdraw their account balance to a bound account. On create, init wires the
 * views, and getdata makes a Volley GET that fills one of two account panels, or the no-account
 * panel, based on the acctype field. Tapping the code button posts the phone number through
 * HttpUtil and starts a 60-second countdown on that button. Tapping submit checks the amount and
 * code locally, then toGet posts them with the account, name and bank fields that getdata stored.
 * Both posts share the result field.
 */
package com.norvato.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norvato.R;
import com.norvato.tools.GetKey;
import com.norvato.tools.HttpUtil;
import com.norvato.views.ToastUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class WithdrawalActivity extends Activity implements View.OnClickListener{

	/**
	 * Result code passed to setResult after a successful submission, so the calling activity can
	 * recognise this outcome.
	 */
	private final int WITH = 13;
	//----网络连接变量---
	//联网站点
	private final String APP = "https://www.app-server.example/";
	/**
	 * Query fragment that is followed by the stored user id and then by the GetKey.getkey() output
	 * in every request URL built here.
	 */
	private final String USERID = "&userid=";//索引
	/**
	 * Charset used to turn the HttpUtil response bytes into the status string.
	 */
	private final String Coding = "utf-8";//编码
	//接口参数
	private final String urls = "?action=app&do=towithdraw";//提现提交
	private final String url1 = "?action=app&do=withdraw";//获取当前账户信息，提现的界面数据
	private final String url2 = "?action=app&do=code&todo=withdrawal";//验证
	//---------
	//SharedPreferences操作
	private final String SP_NAME = "norvato";
	private final String USERNAME = "username";
	private final String USERid = "userid";
	private SharedPreferences shared;
	//-------
	//控件
	private RequestQueue mQueue;
	private ImageButton ibtn_back;
	private Button btn_none;//无账户
	private Button btn_code;//获取验证码
	private Button btn_ok;//提交提现申请
	private RelativeLayout rl_none;//无绑定账户的布局
	private LinearLayout ll_ali;//支付宝
	private LinearLayout ll_bank;//银行账户
	private TextView tv_ali;//支付宝账号显示
	private TextView tv_ali_name;//支付宝账户姓名
	private TextView tv_bank_account;
	private TextView tv_bank;
	private TextView tv_person;
	private TextView tv_phone;
	private EditText et_money;
	private EditText et_code;
	//------
	//全局变量
	private ToastUtils tu;
	private Toast mToast;
	//------
	//全局（实现变量）
	private String userid = "";//获取当前id
	/**
	 * Shared by the toCode and toGet handlers; each one clears it in onStart and onFinish, so a
	 * comparison never sees an earlier response.
	 */
	private String result = "";//结果判断
	/**
	 * Kept as a string because onClick parses it with Double.parseDouble. Until getdata fills it,
	 * it stays "0", so any positive amount fails the balance check.
	 */
	private String balance = "0";//账户金额
	private String phone = "";//注册的电话号码
	/**
	 * "1" selects the first account panel and "0" selects the bank panel; any other value shows
	 * the no-account layout.
	 */
	private String type = "";//账户类型
	private String code = "";//验证码
	private String money = "";//提现金额
	private String bank = "";//开户行（支行信息）
	private String account = "";//银行账户或支付宝账号
	private String name = "";//账户持有人姓名

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init must run before getdata, because getdata reads the shared preferences and the
		// request queue that init creates.
		setContentView(R.layout.activity_withdraw);
		ActionBar actionBar = this.getActionBar();
		actionBar.hide();
		init();
		getdata();
	}
	private void init(){
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		btn_none = (Button) findViewById(R.id.btn_none);
		btn_none.setOnClickListener(this);
		btn_code = (Button) findViewById(R.id.btn_code);
		btn_code.setOnClickListener(this);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		rl_none = (RelativeLayout) findViewById(R.id.rl_none);
		ll_ali = (LinearLayout) findViewById(R.id.ll_ali);
		ll_bank = (LinearLayout) findViewById(R.id.ll_bank);
		tv_ali = (TextView) findViewById(R.id.tv_ali);
		tv_ali_name= (TextView) findViewById(R.id.tv_ali_name);
		tv_bank_account = (TextView) findViewById(R.id.tv_bank_account);
		tv_bank = (TextView) findViewById(R.id.tv_bank);
		tv_person = (TextView) findViewById(R.id.tv_person);
		tv_phone = (TextView) findViewById(R.id.tv_phone);
		et_money = (EditText) findViewById(R.id.et_money);
		et_code = (EditText) findViewById(R.id.et_code);
		//数据保存
		shared = this.getSharedPreferences(SP_NAME, MODE_PRIVATE);
		//请求初始化
		mQueue = Volley.newRequestQueue(this);
		// The value stored under the username key is used as the phone number: it is displayed and
		// sent as the mobile parameter.
		phone = shared.getString(USERNAME, "");
		tv_phone.setText(phone);
		//输入框只允许一个小数点
		et_money.addTextChangedListener(new TextWatcher() {
			private int selectionStart;
			private int selectionEnd;
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }
			@Override
			public void afterTextChanged(Editable s) {
				String sr = s.toString();
				selectionStart = et_money.getSelectionStart();
				selectionEnd = et_money.getSelectionEnd();
				int start = sr.indexOf(".");//获取第一个.的位置
				int end = sr.lastIndexOf(".");//获取最后一个.的位置
				// A lone dot is cleared. The setText call re-enters this watcher with an empty
				// string, which matches neither branch.
				if (sr.equals(".")) {
					et_money.setText("");
				} else if (start != end) {
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					et_money.setText(s);
					et_money.setSelection(tempSelection);
				}
			}
		});
	}
	
	/**
	 * 获取当前账户信息
	 */
	private void getdata(){
		if(!TextUtils.isEmpty(url1)){
			userid = shared.getString(USERid, "");
			String url = APP + url1 + USERID + userid + GetKey.getkey();
			// A persistent loading toast is shown and stays until the success or error callback
			// cancels it.
			tu = new ToastUtils(this);
			tu.showToastAlong();
			StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
				@Override
				public void onResponse(String result) {
					// A "100" body means the user is blacklisted. It shows a message and starts
					// MainActivity with extra to=1, but this screen is not finished.
					if(result.equals("100")){
						showToast("您已加入黑名单");
						Intent it = new Intent(WithdrawalActivity.this,MainActivity.class);
						it.putExtra("to", 1);
						WithdrawalActivity.this.startActivity(it);
					}else if(TextUtils.isEmpty(result)||result.equals("null")||result.equals("{}")){
						rl_none.setVisibility(View.VISIBLE);
					}else{
						try {
							JSONObject json = new JSONObject(result);
							// getString throws JSONException when a key is absent. The catch below
							// only logs it, and any fields already set keep their values.
							type = json.getString("acctype");
							if(type.equals("1")){
								account = json.getString("account");
								// getString on a JSON null returns the text "null", so it is
								// normalised to an empty string before display and submission.
								if(account.equals("null")) account = "";
								tv_ali.setText(account);
								name = json.getString("user_name");
								if(name.equals("null")) name = "";
								tv_ali_name.setText(name);
								// The bank value is not displayed in this panel, but toGet still
								// sends it.
								bank = json.getString("bank");
								if(bank.equals("null")) bank = "";
								balance = json.getString("user_money");
								// Falls back to "0" so the later parseDouble call always gets a
								// number when the field is empty or null.
								if(TextUtils.isEmpty(balance)||balance.equals("null")) balance = "0";
								et_money.setHint("当前账户金额¥"+balance);
								rl_none.setVisibility(View.GONE);
								ll_ali.setVisibility(View.VISIBLE);
								ll_bank.setVisibility(View.GONE);
							}else if(type.equals("0")){
								account = json.getString("account");
								if(account.equals("null")) account = "";
								tv_bank_account.setText(account);
								name = json.getString("user_name");
								if(name.equals("null")) name = "";
								tv_person.setText(name);
								bank = json.getString("bank");
								if(bank.equals("null")) bank = "";
								tv_bank.setText(bank);
								balance = json.getString("user_money");
								if(TextUtils.isEmpty(balance)||balance.equals("null")) balance = "0";
								et_money.setHint("当前账户金额¥"+balance);
								rl_none.setVisibility(View.GONE);
								ll_ali.setVisibility(View.GONE);
								ll_bank.setVisibility(View.VISIBLE);
							}else{
								rl_none.setVisibility(View.VISIBLE);
							}
						} catch (JSONException e) {
							Log.e("json", "==>"+e.getMessage());
						}
					}
					// This runs after the try/catch, so the loading toast is also dismissed when
					// parsing fails.
					tu.cancel();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError e) {
					Log.d("error", "==>"+e.toString());
					tu.cancel();
					rl_none.setVisibility(View.INVISIBLE);
					showToast(getResources().getString(R.string.http_client_false));
				}
			});
			// Tagging the request with the activity lets cancelAll(this) in onDestroy drop it.
			stringRequest.setTag(this);
			mQueue.add(stringRequest);
		}else{
			rl_none.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 获取手机验证码
	 */
	private void toCode(){
		if(!TextUtils.isEmpty(url2)){
			userid = shared.getString(USERid, "");
			RequestParams params = new RequestParams();
			params.put("mobile", phone);
			String url = APP + url2 + USERID + userid + GetKey.getkey();
			// Each call builds a new ToastUtils and replaces tu, so onFinish cancels the toast
			// from this request.
			tu = new ToastUtils(this,"正在获取验证码");
			HttpUtil.post(url, params,new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					super.onStart();
					result = "";
					tu.showToastAlong();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					if(statusCode == 200){
						try {
							result = new String(responseBody, Coding);
						} catch (UnsupportedEncodingException e) {
							Log.i("字节流编码输出", "-->失败"+e.toString());
						}
						// "000" means the code was sent. It starts a one-minute timer with
						// one-second ticks that keeps the code button disabled.
						if(result.equals("000")){
							TimeCount time = new TimeCount(60000, 1000, btn_code);
							time.start();//启动计时器
						}else if(result.equals("001")){
							showToast("注册手机号码错误");
						}else if(result.equals("002")){
							showToast("请十分钟后再次获取验证码");
						}else if(result.equals("100")){
							showToast("您已加入黑名单");
							Intent it = new Intent(WithdrawalActivity.this,MainActivity.class);
							it.putExtra("to", 1);
							WithdrawalActivity.this.startActivity(it);
						}else{
							showToast("发送失败，请再次获取验证");
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Log.e("验证码", "==>"+e.toString());
					showToast(getResources().getString(R.string.http_client_false));
				}

				@Override
				public void onFinish() {
					super.onFinish();
					tu.cancel();
					result = "";
				}
			});
		}
	}
	
	/**
	 * 提交提现申请
	 */
	private void toGet(){
		if(!TextUtils.isEmpty(urls)){
			userid = shared.getString(USERid, "");
			RequestParams params = new RequestParams();
			params.put("code", code);//验证码
			// The amount is sent exactly as typed, not as the parsed double.
			params.put("nomoney", money);//申请金额
			params.put("mobile", phone);//手机号码
			params.put("bank", bank);//开户行（支行信息）
			params.put("account", account);//银行账户或支付宝
			params.put("user_name", name);//账户持有人姓名或支付宝账号姓名
			String url = APP + urls + USERID + userid + GetKey.getkey();
			tu = new ToastUtils(this,"正在提交申请");
			HttpUtil.post(url, params,new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					super.onStart();
					result = "";
					tu.showToastAlong();
				}

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					if(statusCode == 200){
						try {
							result = new String(responseBody, Coding);
						} catch (UnsupportedEncodingException e) {
							Log.i("字节流编码输出", "-->失败"+e.toString());
						}
						// On "000" the original intent is returned with result code WITH, and the
						// screen closes with the slide-right animation.
						if(result.equals("000")){
							showToast("申请提交成功");
							Intent it = getIntent();
							setResult(WITH, it);
							finish();
							overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
						}else if(result.equals("001")){
							showToast("未登录");
						}else if(result.equals("002")){
							showToast("验证码错误");
						}else if(result.equals("003")){
							showToast("账户金额不足");
						}else if(result.equals("004")){
							showToast("提现金额必须大于0");
						}else if(result.equals("100")){
							showToast("您已加入黑名单");
							Intent it = new Intent(WithdrawalActivity.this,MainActivity.class);
							it.putExtra("to", 1);
							WithdrawalActivity.this.startActivity(it);
						}else{
							showToast("申请提交失败");
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Log.e("with", "==>"+e.toString());
					showToast(getResources().getString(R.string.http_client_false));
				}

				@Override
				public void onFinish() {
					super.onFinish();
					tu.cancel();
					result = "";
				}
			});
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_back:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		// Opens the binding screen and closes this one instead of keeping it on the stack.
		case R.id.btn_none:
			Intent it = new Intent(WithdrawalActivity.this,BindingActivity.class);
			startActivity(it);
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.btn_code:
			//获取手机验证码
			if(TextUtils.isEmpty(phone)){
				showToast("注册手机号码为空");
			}else{
				toCode();
			}
			break;
		case R.id.btn_ok:
			//提交申请
			money = et_money.getText().toString();
			code = et_code.getText().toString();
			if(TextUtils.isEmpty(money)){
				showToast("请输入提现金额");
			}else{
				// Example: with a balance of "100.50", entering "120" gives mm=120 > bb=100.5, so
				// the insufficient-balance message shows. Entering "0" fails the positive check.
				// Entering "50" with an empty code asks for the code. Only "50" with a code
				// reaches toGet.
				double mm = Double.parseDouble(money);
				double bb = Double.parseDouble(balance);
				if(mm<0||mm == 0){
					showToast("提现金额必须大于0");
				}else if(mm>bb){
					showToast("账户金额不足");
				}else{
					if(TextUtils.isEmpty(code)){
						showToast("验证码为空");
					}else{
						toGet();
					}
				}
			}
			break;
		}
	}
	//销毁时请求也全部取消
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels every Volley request tagged with this activity, then stops the queue's
		// dispatchers.
		if(mQueue != null){
			mQueue.cancelAll(this);
			mQueue.stop();
		}
	}
	/**
	 * 安卓吐司
	 */
	private void showToast(String msg) {
		// One Toast instance is reused, so a new message replaces the text on screen instead of
		// queuing behind the last one.
		if (mToast == null) {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}
	/**
	 * 返回键处理
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes with the same slide-right animation as the back button and returns false,
		// without calling the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * 计时器实现类
	 */
	private class TimeCount extends CountDownTimer {
		private Button bt;

		public TimeCount(long millisInFuture, long countDownInterval, Button btn) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
			bt = btn;
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			// When the countdown ends, the button becomes clickable again with a retry label.
			bt.setText("重新验证");
			bt.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			bt.setClickable(false);
			// Integer division truncates, so a tick at 59,800 ms left shows 59. The label
			// therefore never shows the full 60.
			bt.setText(millisUntilFinished / 1000 + "秒");
		}
	}
}
