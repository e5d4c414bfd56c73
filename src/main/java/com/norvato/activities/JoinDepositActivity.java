/*
 * Lets a signed-in user join a deposit plan by paying a fixed amount through WeChat Pay or Alipay,
 * then reports the outcome. The confirm button calls toWx or toAliPay according to type, and each
 * posts to the server and reads its reply in onFinish through the shared result field. WeChat
 * replies become a PayReq handed to the WeChat app. Alipay replies become a signed order string
 * paid on a worker thread, and mHandler gets the outcome back on the UI thread. A "9000" status
 * then goes through toSuccess, whose dialog opens MainActivity on the FINANCE tab.
 */
package com.norvato.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.norvato.MyApp;
import com.norvato.R;
import com.norvato.alipay.PayOrder;
import com.norvato.alipay.PayResult;
import com.norvato.data.UIDATA;
import com.norvato.tools.GetKey;
import com.norvato.tools.HttpUtil;
import com.norvato.views.ToastUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *加入保证金计划
 */
public class JoinDepositActivity extends Activity implements View.OnClickListener {
	private ImageButton ibtn_back, ibtn_wx, ibtn_ali, ibtn_check;
	/**
	 * Value of the "to" extra sent to MainActivity whenever the server answers "100", the reply
	 * shown to the user as a blacklist notice.
	 */
	private final int LOGIN = 1;
	private final String APP = "https://www.shop.example/";
	/**
	 * URL fragments joined in order, e.g. with type "2" and userid "42": APP + url1 + "2" +
	 * "&userid=42" + GetKey.getkey().
	 */
	private final String USERID = "&userid=";
	private final String Coding = "utf-8";
	private final String url1 = "?action=app&do=confirm&todo=deposit&otype=";
	private final String url2 = "?action=app&do=alipayappresult";
	/**
	 * Value of the "to" extra that SuccessDialog sends to MainActivity after a payment goes
	 * through.
	 */
	private final int FINANCE = 6;
	private IWXAPI api;
	private SharedPreferences shared;
	private final String SP_NAME = "norvato";
	private final String USERNAME = "username";
	private final String USERid = "userid";
	private RequestQueue mQueue;
	private String userid = "";
	private EditText et_money;
	private TextView tv_account, tv_terms;
	private Button btn_ok;
	private Toast mToast;
	/**
	 * Response body shared by all three request handlers; onStart and onFinish both reset it to
	 * "", so onFinish sees only the current request's body.
	 */
	private String result = "";
	private ToastUtils tu;
	private Dialog dialog = null;
	/**
	 * Payment channel: "1" is WeChat, "2" is Alipay; it is also sent to the server as otype, and
	 * Alipay is preselected.
	 */
	private String type = "2";
	private String username = "";
	/**
	 * Fixed amount posted as the "money" parameter; the text typed into et_money is never read
	 * into it.
	 */
	private String money = "1000";
	private String aliorder = "";
	/**
	 * Message.what that tags Alipay results sent from the pay thread to mHandler.
	 */
	private static final int SDK_PAY_FLAG = 1;
	/**
	 * State of the terms checkbox; btn_ok refuses to pay while it is false.
	 */
	private boolean isCheck = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_deposit);
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		init();
	}

	private void init() {
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		ibtn_ali = (ImageButton) findViewById(R.id.ibtn_ali);
		ibtn_ali.setOnClickListener(this);
		ibtn_wx = (ImageButton) findViewById(R.id.ibtn_wx);
		ibtn_wx.setOnClickListener(this);
		ibtn_check = (ImageButton) findViewById(R.id.ibtn_check);
		ibtn_check.setOnClickListener(this);
		ibtn_check.setImageResource(R.drawable.check_on);
		// The checkbox starts ticked, so the image and the flag are set together here.
		isCheck = true;
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		tv_account = (TextView) findViewById(R.id.tv_account);
		et_money = (EditText) findViewById(R.id.et_money);
		tv_terms = (TextView) findViewById(R.id.tv_terms);
		tv_terms.setOnClickListener(this);

		shared = getSharedPreferences(SP_NAME, Activity.MODE_PRIVATE);
		mQueue = Volley.newRequestQueue(this);

		username = shared.getString(USERNAME, "");
		tv_account.setText(username);
		// 金额输入框监听，禁止出现非法字符
		et_money.addTextChangedListener(new TextWatcher() {
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				String sr = s.toString();
				selectionStart = et_money.getSelectionStart();
				selectionEnd = et_money.getSelectionEnd();

				// Equal first and last indexes mean at most one dot, so only a second dot triggers
				// a change.
				int start = sr.indexOf(".");
				int end = sr.lastIndexOf(".");
				// A lone "." is cleared rather than left as a number with no digits.
				if (sr.equals(".")) {
					et_money.setText("");
				} else if (start != end) {
					// Typing a second dot removes the character just before the cursor, e.g. "1.5"
					// plus a typed "." gives "1.5." with the cursor at 4, and deleting 3..4 brings
					// back "1.5".
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					et_money.setText(s);
					et_money.setSelection(tempSelection);
				}
			}
		});

		// A "from" extra of "1" shows the confirm button gray and unclickable; any other value
		// enables it.
		if (getIntent().getStringExtra("from").equals("1")) {
			btn_ok.setBackgroundResource(R.drawable.bg_btn_gray);
			btn_ok.setClickable(false);
		} else {
			btn_ok.setBackgroundResource(R.drawable.bg_btn_red);
			btn_ok.setClickable(true);
		}
	}

	/**
	 * 微信支付
	 */
	private void toWx() {
		if (!TextUtils.isEmpty(url1)) {
			api = WXAPIFactory.createWXAPI(this, UIDATA.APP_ID);
			// Pay requests are only built when the installed WeChat reports a supported API level
			// at or above this threshold.
			boolean isPaySupported = api.getWXAppSupportAPI() >= 0x22000001;
			if (isPaySupported) {
				userid = shared.getString(USERid, "");
				RequestParams params = new RequestParams();
				params.put("money", money);
				String url = APP + url1 + type + USERID + userid
						+ GetKey.getkey();
				tu = new ToastUtils(this, "支付准备");
				HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Only an HTTP 200 body is stored; other codes leave result empty, and
						// onFinish then shows the connection-error toast.
						if (statusCode == HttpStatus.SC_OK) {
							try {
								result = new String(responseBody, Coding);// 利用字节流进行编码输出
							} catch (UnsupportedEncodingException e) {
								Log.i("字节流编码输出", "-->失败" + e.toString());
							}
						}
					}

					@Override
					public void onFailure(Throwable e) {
						Log.e("取消", "-->" + e.toString());
						showToast("网络异常，请重新支付");
					}

					@Override
					public void onFinish() {
						// onFinish runs after onSuccess or onFailure, so the body is parsed here.
						// After a network failure result is still "", and the user sees the
						// failure toast followed by the connection-error toast.
						super.onFinish();
						tu.cancel();
						// Plain-text codes are checked before JSON parsing: "100" sends the user
						// to login, "001" means not logged in, and "002" means the account already
						// joined.
						if (result.equals("100")) {
							showToast("您已加入黑名单");
							Intent it = new Intent(JoinDepositActivity.this,
									MainActivity.class);
							it.putExtra("to", LOGIN);
							startActivity(it);
						} else if (TextUtils.isEmpty(result)
								|| result.equals("null") || result.equals("[]")
								|| result.equals("{}")) {
							showToast("连接错误，请重新支付");
						} else if (result.equals("001")) {
							showToast("未登录");
						} else if (result.equals("002")) {
							showToast("此账号已加入保证金计划，无须再次加入");
						} else {
							try {
								JSONObject json = new JSONObject(result);
								// The API object is rebuilt with the appid from the reply, so the
								// request goes out under the server-supplied id rather than
								// UIDATA.APP_ID.
								api = WXAPIFactory.createWXAPI(
										JoinDepositActivity.this,
										json.getString("appid"));
								PayReq req = new PayReq();
								req.appId = json.getString("appid");
								req.partnerId = json.getString("partnerid");
								req.prepayId = json.getString("prepayid");
								req.nonceStr = json.getString("noncestr");
								req.timeStamp = json.getString("timestamp");
								String page = json.getString("package");
								req.packageValue = page;
								req.sign = json.getString("sign");
								((MyApp) getApplication()).setOrder(false);// 支付状态
								api.sendReq(req);
							} catch (JSONException e) {
								Log.e("json", "==>" + e.toString());
							}
						}
						// Clearing result here keeps a stale body from being read by the next
						// request's onFinish.
						result = "";
					}

					@Override
					public void onStart() {
						super.onStart();
						result = "";
						tu.showToastAlong();
					}

				});
			} else {
				showToast("微信版本不支持或者未安装微信");
			}
		} else {
			showToast("尚未开通微信支付");
		}
	}

	/**
	 * 支付宝支付
	 */
	private void toAliPay() {
		// Same request and reply codes as toWx; only the handling of the JSON reply differs.
		if (!TextUtils.isEmpty(url1)) {
			userid = shared.getString(USERid, "");
			RequestParams params = new RequestParams();
			params.put("money", money);
			String url = APP + url1 + type + USERID + userid + GetKey.getkey();
			tu = new ToastUtils(this, "支付准备");
			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if (statusCode == HttpStatus.SC_OK) {
						try {
							result = new String(responseBody, Coding);// 利用字节流进行编码输出
						} catch (UnsupportedEncodingException e) {
							Log.i("字节流编码输出", "-->失败" + e.toString());
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Log.e("alipay取消", "-->" + e.toString());
					showToast("网络异常，请重新支付");
				}

				@Override
				public void onFinish() {
					super.onFinish();
					tu.cancel();
					if (result.equals("100")) {
						showToast("您已加入黑名单");
						Intent it = new Intent(JoinDepositActivity.this,
								MainActivity.class);
						it.putExtra("to", LOGIN);
						startActivity(it);
					} else if (TextUtils.isEmpty(result)
							|| result.equals("null") || result.equals("[]")
							|| result.equals("{}")) {
						showToast("连接错误，请重新支付");
					} else if (result.equals("001")) {
						showToast("未登录");
					} else if (result.equals("002")) {
						showToast("此账号已加入保证金计划，无须再次加入");
					} else {
						try {
							JSONObject json = new JSONObject(result);
							String subject = json.getString("title");
							String body = json.getString("body");
							String price = json.getString("total");
							aliorder = json.getString("order_sn");
							// A missing or "null" order number ends the flow silently, with no
							// payment and no message.
							if (!TextUtils.isEmpty(aliorder)
									&& !aliorder.equals("null")) {
								String orderInfo = PayOrder.getOrderInfo(subject,
										body, price, aliorder);
								String sign = PayOrder.sign(orderInfo);
								try {
									// 仅需对sign 做URL编码
									sign = URLEncoder.encode(sign, "UTF-8");
								} catch (UnsupportedEncodingException e) {
									Log.e("URLEncoder", "==>" + e.getMessage());
									// This return also skips the result reset at the end of
									// onFinish; the next request's onStart clears it instead.
									return;
								}
								// The pay string is the order info plus a quoted, URL-encoded sign
								// field plus the sign-type pair from PayOrder.
								final String payInfo = orderInfo + "&sign=\"" + sign
										+ "\"&" + PayOrder.getSignType();
								Runnable payRunnable = new Runnable() {

									@Override
									public void run() {
										// PayTask.pay blocks until the Alipay flow ends, so it
										// runs on its own thread and sends its result string to
										// mHandler instead of touching the UI.
										PayTask alipay = new PayTask(
												JoinDepositActivity.this);
										String result = alipay.pay(payInfo);

										Message msg = new Message();
										msg.what = SDK_PAY_FLAG;
										msg.obj = result;
										mHandler.sendMessage(msg);
									}
								};

								// 必须异步调用
								Thread payThread = new Thread(payRunnable);
								payThread.start();
							}
						} catch (JSONException e) {
							Log.e("json", "==>" + e.toString());
						}
					}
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
	 * Reports the Alipay result string to the server. Any 200 reply other than "100" opens the
	 * success dialog, while a non-200 reply or a network failure shows nothing.
	 */
	private void toSuccess(String re) {
		if (!TextUtils.isEmpty(url2)) {
			userid = shared.getString(USERid, "");
			String url = APP + url2 + USERID + userid + GetKey.getkey();
			RequestParams params = new RequestParams();
			params.put("result", re);
			tu = new ToastUtils(this, "支付处理中");
			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if (statusCode == HttpStatus.SC_OK) {
						try {
							result = new String(responseBody, Coding);// 利用字节流进行编码输出
						} catch (UnsupportedEncodingException e) {
							Log.i("字节流编码输出", "-->失败" + e.toString());
						}
						if (result.equals("100")) {
							showToast("您已加入黑名单");
							Intent it = new Intent(JoinDepositActivity.this,
									MainActivity.class);
							it.putExtra("to", LOGIN);
							startActivity(it);
						} else {
							SuccessDialog("支付成功");
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Log.e("alipay取消", "-->" + e.toString());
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
		} else {
			SuccessDialog("支付成功");
		}
	}

	/**
	 * Created while the activity is being built, so the Handler runs handleMessage on the main
	 * looper and can show dialogs for results posted by the pay thread.
	 */
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unused")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				PayResult payResult = new PayResult((String) msg.obj);
				// 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
				String resultInfo = payResult.getResult();
				String resultStatus = payResult.getResultStatus();

				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					toSuccess(resultInfo);
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						FailDialog("支付结果确认中,请稍好刷新查看");
					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						FailDialog("支付失败");
					}
				}
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_back:
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		case R.id.ibtn_ali:
			// Tapping the channel that is already selected changes nothing; the two images are
			// swapped only on a real switch.
			if (!type.contentEquals("2")) {
				type = "2";
				ibtn_ali.setImageResource(R.drawable.select_on);
				ibtn_wx.setImageResource(R.drawable.select_off);
			}
			break;
		case R.id.ibtn_wx:
			if (!type.contentEquals("1")) {
				type = "1";
				ibtn_ali.setImageResource(R.drawable.select_off);
				ibtn_wx.setImageResource(R.drawable.select_on);
			}
			break;
		case R.id.ibtn_check:
			if (isCheck) {
				isCheck = false;
				ibtn_check.setImageResource(R.drawable.check_off);
			} else {
				isCheck = true;
				ibtn_check.setImageResource(R.drawable.check_on);
			}
			break;
		case R.id.btn_ok:
			// Payment starts only while the terms box is ticked; otherwise the user is asked to
			// agree first.
			if (!isCheck) {
				showToast("请阅读并同意《示例网诚信保证计划》");
				return;
			}
			if (type.equals("1")) {
				toWx();
			} else if (type.equals("2")) {
				toAliPay();
			}
			break;
		case R.id.tv_terms:
			// Opens the plan terms, telling DeplanActivity it came from "plan".
			Intent it = new Intent(this, DeplanActivity.class);
			it.putExtra("from", "plan");
			startActivity(it);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		}
	}

	protected void SuccessDialog(String s) {
		dialog = new AlertDialog.Builder(this)
				.setTitle("支付结果：")
				.setMessage(s)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int arg1) {
								dialog.dismiss();
								Intent it = new Intent(
										JoinDepositActivity.this,
										MainActivity.class);
								// Sends MainActivity to the FINANCE tab and sets the recharge flag
								// on the application object before starting it.
								it.putExtra("to", FINANCE);
								((MyApp) getApplication()).setRecharge(true);
								startActivity(it);
								overridePendingTransition(
										R.anim.push_left_in,
										R.anim.push_left_out);
							}

						}).create();
		dialog.show();
	}

	protected void FailDialog(String s) {
		dialog = new AlertDialog.Builder(this)
				.setTitle("支付结果：")
				.setMessage(s)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int arg1) {
								dialog.dismiss();
							}

						}).create();
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels any Volley requests tagged with this activity and stops the queue; the payment
		// calls go through HttpUtil instead.
		if (mQueue != null) {
			mQueue.cancelAll(this);
			mQueue.stop();
		}
	}

	private void showToast(String msg) {
		// One Toast is reused, so a new message replaces the one on screen instead of queuing
		// behind it.
		if (null == mToast) {
			mToast = Toast.makeText(JoinDepositActivity.this, msg,
					Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back closes the page with the same slide-right animation as the back button and returns
		// false instead of passing the key on.
		case KeyEvent.KEYCODE_BACK:
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

}
