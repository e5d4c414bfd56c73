/*
 * Lets the user enter a recharge amount and pay it with either WeChat Pay or Alipay, picked by the
 * field type, which the two selector buttons toggle. The confirm button checks the amount and
 * posts it, with the user id from shared preferences, to the server. Each request's reply is
 * written into the shared field result in onSuccess and read in onFinish, which shows an error
 * toast, sends the user to MainActivity, or starts the chosen payment SDK. For Alipay, the SDK
 * call runs on a worker thread and its status comes back through mHandler. A success status calls
 * toSuccess, which reports the result to the server and then shows a dialog that leads back to
 * MainActivity.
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
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends Activity implements View.OnClickListener {
	/**
	 * Both values are sent as the "to" extra of MainActivity intents: FINANCE after a confirmed
	 * payment, LOGIN when the server replies "100".
	 */
	private final int FINANCE = 6;// 跳转Tab常量
	private final int LOGIN = 1;
	private final String APP = "https://www.shop.example/";// 请求地址前缀
	private final String USERID = "&userid=";
	private final String Coding = "utf-8";// 字符编码
	/**
	 * url1 and url2 hold the same query. Each request appends type, then USERID plus the stored
	 * user id, then GetKey.getkey(), so the chosen method reaches the server as otype; for
	 * example, Alipay builds APP + url2 + "2" + "&userid=" + id + key.
	 */
	private final String url1 = "?action=app&do=confirm&todo=recharge&otype=";
	private final String url2 = "?action=app&do=confirm&todo=recharge&otype=";
	private final String url3 = "?action=app&do=alipayappresult";
	private final String SP_NAME = "norvato";// 参数表名称
	private final String USERNAME = "username";// 用户名键
	private final String USERid = "userid";// 用户id键
	private ImageButton ibtn_back, ibtn_ali, ibtn_wx;// 返回键
	private Button btn_ok;
	private TextView tv_account;
	private EditText et_money;
	private SharedPreferences shared;
	private RequestQueue mQueue;
	private String userid = "";
	/**
	 * Shared by every request callback below: onStart clears it, onSuccess fills it from the body,
	 * and onFinish or onSuccess reads it before it is cleared again.
	 */
	private String result = "";// json数据
	private Toast mToast;
	private Dialog dialog = null;
	/**
	 * "1" selects WeChat and "2" selects Alipay; the confirm button and both selector buttons
	 * compare against these strings.
	 */
	private String type = "2";// 充值方式
	private String username = "";// 用户名
	private String money = "";// 充值金额
	private IWXAPI api;// 微信充值api
	private ToastUtils tu;

	/**
	 * Tags the Message posted by the Alipay worker thread so mHandler can tell it apart from any
	 * other message.
	 */
	private static final int SDK_PAY_FLAG = 1;
	private String aliorder = "";

	public static final String PARTNER = "";
	// 商户收款账号
	public static final String SELLER = "";
	// 商户私钥，pkcs8格式
	public static final String RSA_PRIVATE = "";
	// 支付宝公钥
	public static final String RSA_PUBLIC = "";
	
    /**
     * Built with the no-argument constructor while the activity is constructed, so it runs on the
     * main looper; this lets results from the payment thread open dialogs and start toSuccess's
     * request.
     */
    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    // msg.obj is the raw string returned by PayTask.pay; PayResult splits it into
                    // the information sent to the server and the status code checked below.
                    PayResult payResult = new PayResult((String) msg.obj);
                    // 支付宝返回此次支付结果及加签，建议对支付宝签名信息拿签约时支付宝提供的公钥做验签
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功，具体状态码代表含义可参考接口文档
                    if (TextUtils.equals(resultStatus, "9000")) {
                      toSuccess(resultInfo);//向服务器发送支付成功信息并处理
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
        };
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);
		ActionBar actionBar = getActionBar();
		// The layout supplies its own back button, ibtn_back, so the framework bar is hidden.
		actionBar.hide();
		init();
	}

	/**
	 * 初始化
	 */
	private void init() {
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		ibtn_ali = (ImageButton) findViewById(R.id.ibtn_ali);
		ibtn_ali.setOnClickListener(this);
		ibtn_wx = (ImageButton) findViewById(R.id.ibtn_wx);
		ibtn_wx.setOnClickListener(this);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		tv_account = (TextView) findViewById(R.id.tv_account);
		et_money = (EditText) findViewById(R.id.et_money);
		// The user id is not cached here; every request re-reads it from these preferences just
		// before building its URL.
		shared = getSharedPreferences(SP_NAME, MODE_PRIVATE);
		mQueue = Volley.newRequestQueue(this);
		username = shared.getString(USERNAME, "");
		tv_account.setText(username);
		// 金额输入限制：只允许一个小数点，最多两位小数
		et_money.addTextChangedListener(new TextWatcher() {
			private int selectionStart;
			private int selectionEnd;

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			// Keeps the amount to at most one dot and two decimals. When an edit breaks a rule, it
			// removes the character just before the cursor, which is normally the one just typed,
			// then rewrites the text and puts the cursor back. The rewrite runs this watcher
			// again, but the shortened text passes the checks, so it stops.
			@Override
			public void afterTextChanged(Editable s) {
				String sr = s.toString();
				selectionStart = et_money.getSelectionStart();
				selectionEnd = et_money.getSelectionEnd();
				int start = sr.indexOf(".");
				int end = sr.lastIndexOf(".");
				// A lone "." is cleared rather than kept as the start of an amount.
				if (sr.equals(".")) {
					et_money.setText("");
				} else if (start != end) {
					s.delete(selectionStart - 1, selectionEnd);
					int tempSelection = selectionStart;
					et_money.setText(s);
					et_money.setSelection(tempSelection);
				} else if (start != -1) {
					// True when more than two characters follow the dot: for "12.345" the dot is
					// at 2 and 2 < 6 - 3, so the last digit is removed, giving "12.34".
					if (start < sr.length() - 3) {
						s.delete(selectionStart - 1, selectionEnd);
						int tempSelection = selectionStart;
						et_money.setText(s);
						et_money.setSelection(tempSelection);
					}
				}
			}
		});

		// Pre-fills the amount from the "pay" extra. setText runs the watcher above, so the passed
		// value is filtered too; with no extra, getStringExtra gives null, which the field shows
		// as empty.
		Intent it = getIntent();
		String pay = it.getStringExtra("pay");
		et_money.setText(pay);
	}

	/**
	 * 微信充值处理
	 */
	private void toWx() {
		if (!TextUtils.isEmpty(url1)) {
			api = WXAPIFactory.createWXAPI(this, UIDATA.APP_ID);
			// WeChat must report at least this support API level, otherwise the user is told
			// WeChat is missing or too old.
			boolean isPaySupported = api.getWXAppSupportAPI() >= 0x22000001;
			if (isPaySupported) {// 判断微信版本是否支持支付
				userid = shared.getString(USERid, "");
				final RequestParams params = new RequestParams();
				params.put("amount", money);
				String url = APP + url1 + type + USERID + userid
						+ GetKey.getkey();
				tu = new ToastUtils(this, "支付准备");
				// The amount goes in the POST body under "amount"; the method and user id travel
				// in the query string.
				HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// Only a 200 body is kept; otherwise result stays empty and onFinish
						// reports a connection error.
						if (statusCode == 200) {
							try {
								result = new String(responseBody, Coding);
							} catch (UnsupportedEncodingException e) {
								Log.i("字节流编码输出", "-->失败" + e.toString());
							}
						}
					}

					@Override
					public void onFailure(Throwable e) {
						Log.e("wx取消", "-->" + e.toString());
						showToast("网络异常，请重新支付");
					}

					// Runs after both success and failure, so all reply handling sits here. After
					// a network failure result is empty, and the connection-error toast replaces
					// the network one, because showToast reuses one Toast.
					@Override
					public void onFinish() {
						super.onFinish();
						tu.cancel();
						// Checks run in order: "100" first, then empty or placeholder bodies, then
						// "001" and "002", and anything else is parsed as the WeChat payment JSON.
						if (result.equals("100")) {
							showToast("您已加入黑名单");
							Intent it = new Intent(RechargeActivity.this,
									MainActivity.class);
							it.putExtra("to", LOGIN);
							startActivity(it);
						} else if (TextUtils.isEmpty(result)
								|| result.equals("null") || result.equals("[]")
								|| result.equals("{}")) {
							showToast("连接错误，请重新支付");
						} else if (result.equals("001")) {
							showToast("充值确认失败");
						} else if (result.equals("002")) {
							showToast("充值确认失败");
						} else {
							try {
								JSONObject json = new JSONObject(result);
								// Rebuilds api with the appid from the reply, replacing the
								// instance made with UIDATA.APP_ID for the version check.
								api = WXAPIFactory.createWXAPI(
										RechargeActivity.this,
										json.getString("appid"));
								PayReq req = new PayReq();
								req.appId = json.getString("appid");// 公众号id
								req.partnerId = json.getString("partnerid");// 商户号
								req.prepayId = json.getString("prepayid");// 预支付交易回话标识
								req.nonceStr = json.getString("noncestr");// 随机字符串
								req.timeStamp = json.getString("timestamp");// 时间戳
								req.packageValue = json.getString("package");// 扩展字段
								req.sign = json.getString("sign");// 签名信息
								MyApp mApp = (MyApp) getApplication();
								// Sets the application-wide order flag before handing off; no
								// callback for the WeChat result arrives in this activity.
								mApp.setOrder(false);
								api.sendReq(req);// 向微信发送支付请求
							} catch (JSONException e) {
								Log.e("json", "==>" + e.toString());
							}
						}
						// Cleared so a later request does not read this reply.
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
	 * 支付宝充值处理
	 */
	private void toAliPay() {
		if (!TextUtils.isEmpty(url2)) {
			userid = shared.getString(USERid, "");
			final RequestParams params = new RequestParams();
			params.put("amount", money);
			// Same request as the WeChat path; only the handling of the reply differs.
			String url = APP + url2 + type + USERID + userid + GetKey.getkey();
			tu = new ToastUtils(this, "支付准备");
			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if (statusCode == 200) {
						try {
							result = new String(responseBody, Coding);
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
						Intent it = new Intent(RechargeActivity.this,
								MainActivity.class);
						it.putExtra("to", LOGIN);
						startActivity(it);
					} else if (TextUtils.isEmpty(result)
							|| result.equals("null") || result.equals("[]")
							|| result.equals("{}")) {
						showToast("连接错误，请重新支付");
					} else if (result.equals("001")) {
						showToast("充值确认失败");
					} else if (result.equals("002")) {
						showToast("充值确认失败");
					} else {
						try {
							JSONObject json = new JSONObject(result);
							String subject = json.getString("title");
							String body = json.getString("body");
							String price = json.getString("total");
							// An empty or "null" order number ends the flow without any message to
							// the user.
							aliorder = json.getString("order_sn");
							if (!TextUtils.isEmpty(aliorder)
									&& !aliorder.equals("null")) {
							       // 订单
					            String orderInfo = PayOrder.getOrderInfo(subject, body, price,aliorder);

					            // 对订单做RSA 签名
					            String sign = PayOrder.sign(orderInfo);
					            try {
					                // 仅需对sign 做URL编码
					                sign = URLEncoder.encode(sign, "UTF-8");
					            } catch (UnsupportedEncodingException e) {
					                Log.e("URLEncoder", "==>" + e.getMessage());
					                // Returning here skips the reset of result below; the next
					                // request's onStart clears it anyway.
					                return ;
					            }

					            // 完整的符合支付宝参数规范的订单信息
					            final String payInfo = orderInfo + "&sign=\"" + sign + "\"&"
					                    + PayOrder.getSignType();

					            // PayTask.pay blocks until the Alipay flow ends, so it runs on a
					            // new thread, and the outcome is posted to mHandler for the main
					            // thread. The local result here is separate from the field.
					            Runnable payRunnable = new Runnable() {

					                @Override
					                public void run() {
					                    // 构造PayTask 对象
					                    PayTask alipay = new PayTask(RechargeActivity.this);
					                    // 调用支付接口，获取支付结果
					                    String result = alipay.pay(payInfo);

					                    Message msg = new Message();
					                    msg.what = SDK_PAY_FLAG;
					                    msg.obj = result;
					                    mHandler.sendMessage(msg);
					                }
					            };

					            // 在子线程中调用支付接口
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
	 * 向服务器提交支付宝支付结果
	 */
	private void toSuccess(String re) {
		// Posts the SDK's result information to the server under "result". Unlike the other
		// requests, the reply is handled in onSuccess: any 200 reply except "100" shows the
		// success dialog, while a network failure is only logged.
		if (!TextUtils.isEmpty(url3)) {
			userid = shared.getString(USERid, "");
			String url = APP + url3 + USERID + userid + GetKey.getkey();
			final RequestParams params = new RequestParams();
			params.put("result", re);
			tu = new ToastUtils(this, "支付处理中");
			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if (statusCode == 200) {
						try {
							result = new String(responseBody, Coding);
						} catch (UnsupportedEncodingException e) {
							Log.i("字节流编码输出", "-->失败" + e.toString());
						}
						if (result.equals("100")) {
							showToast("您已加入黑名单");
							Intent it = new Intent(RechargeActivity.this,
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

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_back:
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		// Empty text and non-positive values are rejected; for example, "0.00" parses to 0 and
		// gets the prompt.
		case R.id.btn_ok:
			money = et_money.getText().toString();
			if(TextUtils.isEmpty(money)){
				showToast("请输入充值金额");	
			}else{
				double mm = Double.parseDouble(money);
				if(mm<0||mm==0){
					showToast("请输入充值金额");	
				}else{
					// Dispatches on type: "1" goes to toWx and "2" to toAliPay.
					if (type.equals("1"))
						toWx();
					else if (type.equals("2"))
						toAliPay();
				}
			}
			break;
		case R.id.ibtn_ali:
			// Icons are swapped only when the method actually changes.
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
		}
	}

	/**
	 * 支付成功跳转
	 */
	protected void SuccessDialog(String s) {
		// Kept in the dialog field. Its OK button marks the recharge on MyApp and opens
		// MainActivity on the FINANCE tab.
		dialog = new AlertDialog.Builder(this)
				.setTitle("支付结果：")
				.setMessage(s)
				.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int arg1) {
								dialog.dismiss();
								Intent it = new Intent(RechargeActivity.this,
										MainActivity.class);
								it.putExtra("to", FINANCE);
								((MyApp) getApplication()).setRecharge(true);
								startActivity(it);
								overridePendingTransition(R.anim.push_left_in,
										R.anim.push_left_out);
							}
						}).create();
		dialog.show();
	}

	/**
	 * 支付失败提示
	 */
	protected void FailDialog(String s) {
		// The dialog only closes, so the user stays on this screen with the amount kept and can
		// retry.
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
		if (mQueue != null) {
			// Cancels Volley requests tagged with this activity, then stops the queue's worker
			// threads.
			mQueue.cancelAll(this);
			mQueue.stop();
		}
	}

	/**
	 * 弹出Toast
	 */
	private void showToast(String msg) {
		// One Toast is created and then reused, so a new message replaces the one showing instead
		// of queueing behind it.
		if (mToast == null) {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);// 居中显示
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with the same slide-out animation as ibtn_back and consumes
		// nothing further; other keys keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
