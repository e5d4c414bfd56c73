/*
 * Lets a signed-in user view and set the account that receives payouts, either an Alipay account
 * or a bank card. On creation it reads the user id from the "norvato" preferences, fetches the
 * current binding with a Volley GET and fills either the Alipay panel or the card panel, tracked
 * by the shared mode string. The submit buttons check the text fields, then either post the
 * account through HttpUtil or, when a binding already exists (isbinding), open a dialog offering a
 * phone call instead. A change path asks for a six-digit password, verifies it on the server and
 * unlocks the fields. A successful save sets isChange, so leaving hands the BINDING result code
 * back to the caller.
 */
package com.norvato.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norvato.R;
import com.norvato.data.UIDATA;
import com.norvato.tools.GetKey;
import com.norvato.tools.HttpUtil;
import com.norvato.views.ToastUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The dialogs inflate their layouts with a null parent, which the InflateParams lint check would
 * otherwise flag.
 */
@SuppressLint("InflateParams")
public class BindingActivity extends Activity implements View.OnClickListener{
	/**
	 * Result code passed to setResult on exit, but only after a successful save has set isChange.
	 */
	private final int BINDING=0x0f;
	/**
	 * Sent as the "to" extra whenever a blacklist response ("100") routes the user to
	 * MainActivity.
	 */
	private final int LOGIN=0x01;
	private final String APP = "https://www.app-server.example/";
	private final String USERID="&userid=";
	private final String Coding="utf-8";
	/**
	 * Query fragments: urls fetches the binding, url1 saves it and url2 verifies the password.
	 * Each request URL is APP + fragment + USERID + stored user id + GetKey.getkey(), e.g. APP +
	 * "?action=app&do=account&userid=" + id + key.
	 */
	private final String urls = "?action=app&do=account";
	private final String url1="?action=app&do=toaccount";
	private final String url2="?action=app&do=topsd";
	/**
	 * Labels for ModeDialog; index 0 selects Alipay (mode "1") and index 1 selects bank card (mode
	 * "0").
	 */
	private final String[] BINDINGS=UIDATA.BINDINGS;
	/**
	 * Preferences file and key that hold the logged-in user id; an empty id sends toNewAccount to
	 * LoginActivity.
	 */
	private final String SP_NAME="norvato";
	private final String USERid="userid";
	
	private ImageButton ibtn_back;
	private ImageButton ibtn_ali,ibtn_bank;
	private Button btn_change;
	private Button btn_mode;
	private Button btn_none;
	private Button btn_ali,btn_bank,btn_card;
	private LinearLayout ll_alipay;
	private LinearLayout ll_card;
	private LinearLayout ll_none;
	private EditText et_ali_account,et_ali_name;
	
	private EditText et_bank,et_bank_account,et_holder;

	/**
	 * Progress toast rebuilt for every request, shown when the request starts and cancelled when
	 * it ends.
	 */
	private ToastUtils tu;
	private RequestQueue mQueue;
	private SharedPreferences shared;
	private String userid="";
	/**
	 * Body of the latest HttpUtil response, shared by all three posting handlers and cleared in
	 * their onStart and onFinish.
	 */
	private String result = "";
    /**
     * Latest custom dialog; its button listeners dismiss it through this field.
     */
    private Dialog dialog = null;
    /**
     * Selected payout method: "1" for Alipay and "0" for bank card decide which fields the save
     * methods post. The server fetch in getdata can also leave "2" here.
     */
    private String mode="1";
    /**
     * When true, btn_ali and btn_card open callDialog instead of saving. Fetch failures set it as
     * well, so a screen that failed to load never posts.
     */
    private boolean isbinding=false;
    
    /**
     * Cached copies of the account fields, filled from the server response or from the EditTexts
     * just before validation.
     */
    private String ali_account="";
    private String ali_name="";
    private String bank="";
	private String bank_account="";
	private String holder="";
	private String bid="";
	/**
	 * Parallel arrays filled together in getdata: banklist[i] is the label shown and bankid[i] the
	 * key stored in bid. They stay null until a list loads, which btn_bank checks.
	 */
	private String[] banklist = null;
	private String[] bankid = null;
	/**
	 * Password that passed toPassword; once non-empty, btn_change unlocks the form without asking
	 * again.
	 */
	private String password="";
	/**
	 * Text of et_bank, posted as "bank" by toNewAccount.
	 */
	private String bankname = "";
	/**
	 * Set only by a successful toNewAccount; both exit paths turn it into the BINDING result.
	 */
	private boolean isChange = false;
	/**
	 * Single Toast reused by showToast.
	 */
	private Toast mToast;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_binding);
		ActionBar actionBar=getActionBar();
        actionBar.hide();
        // init must run first because getNewdata uses shared, mQueue and the views it binds.
        init();
        getNewdata();
	}
	private void init() {
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		ll_none = (LinearLayout) findViewById(R.id.ll_none);
		ibtn_ali = (ImageButton) findViewById(R.id.ibtn_ali);
		ibtn_ali.setOnClickListener(this);
		ibtn_bank = (ImageButton) findViewById(R.id.ibtn_bank);
		ibtn_bank.setOnClickListener(this);
		btn_change = (Button) findViewById(R.id.btn_change);
		btn_change.setOnClickListener(this);
		btn_mode = (Button) findViewById(R.id.btn_mode);
		btn_mode.setOnClickListener(this);
		btn_none = (Button) findViewById(R.id.btn_none);
		btn_none.setOnClickListener(this);
		btn_ali = (Button) findViewById(R.id.btn_ali);
		btn_ali.setOnClickListener(this);
		btn_bank = (Button) findViewById(R.id.btn_bank);
		btn_bank.setOnClickListener(this);
		btn_card = (Button) findViewById(R.id.btn_card);
		btn_card.setOnClickListener(this);
		ll_alipay = (LinearLayout) findViewById(R.id.ll_alipay);
		ll_card = (LinearLayout) findViewById(R.id.ll_card);
		et_ali_account = (EditText) findViewById(R.id.et_ali_account);
		et_ali_name = (EditText) findViewById(R.id.et_ali_name);
		et_bank = (EditText) findViewById(R.id.et_bank_name);
		et_bank_account = (EditText) findViewById(R.id.et_bank_account);
		et_holder=(EditText) findViewById(R.id.et_holder);
		// Private preferences file read for the user id before each request.
		shared = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		
		// Volley queue used by the fetch methods; onDestroy cancels its tagged requests and stops
		// it.
		mQueue = Volley.newRequestQueue(this);
	}
	private void getNewdata() {
		if(!TextUtils.isEmpty(urls)){
			// The user id is re-read on every call, so the retry button picks up a login made
			// since the screen opened.
			userid = shared.getString(USERid, "");
			String url = APP+urls+USERID+userid+GetKey.getkey();
			tu = new ToastUtils(this);
			// The progress toast stays up until the response or error listener cancels it.
			tu.showToastAlong();
			StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
				@Override
				public void onResponse(String result) {
					// "100" is the blacklist code: a message is shown and MainActivity is started
					// with to=LOGIN, with no UI update here.
					if(result.equals("100")){
						showToast("您已加入黑名单");
						Intent it = new Intent(BindingActivity.this,MainActivity.class);
						it.putExtra("to", LOGIN);
						startActivity(it);
					}else if(!TextUtils.isEmpty(result)&&!result.equals("null")
							&&!result.equals("{}")){
						try {
							JSONObject json=new JSONObject(result);
							// "acctype" picks the panel: "1" shows Alipay, "0" shows the card
							// fields, and any other value means nothing is bound yet.
							mode=json.getString("acctype");
							if(mode.equals("1")){
								ll_card.setVisibility(View.GONE);
								ll_alipay.setVisibility(View.VISIBLE);
								ali_account=json.getString("account");
								ali_name=json.getString("user_name");
								// A JSON null comes back from getString as the text "null"; it is
								// mapped to "" so the field shows blank.
								if(ali_account.equals("null"))
									ali_account="";
								if(ali_name.equals("null"))
									ali_name="";
								et_ali_account.setText(ali_account);
								et_ali_name.setText(ali_name);
								// A binding already exists, so a later submit opens callDialog
								// rather than posting.
								isbinding = true;
								
								ibtn_ali.setImageResource(R.drawable.select_on);
								ibtn_bank.setImageResource(R.drawable.select_off);
								ll_none.setVisibility(View.GONE);
							}else if(mode.equals("0")){
								ll_alipay.setVisibility(View.GONE);
								ll_card.setVisibility(View.VISIBLE);
								bank=json.getString("bank");
								bank_account=json.getString("account");
								holder=json.getString("user_name");
								if(bank.equals("null"))
									bank="";
								if(bank_account.equals("null"))
									bank_account="";
								if(holder.equals("null"))
									holder="";
								et_bank.setText(bank);
								et_bank_account.setText(bank_account);
								et_holder.setText(holder);
								isbinding = true;
								
								ibtn_ali.setImageResource(R.drawable.select_off);
								ibtn_bank.setImageResource(R.drawable.select_on);
								ll_none.setVisibility(View.GONE);
							}else{
								// Nothing is bound: Alipay is preselected and isbinding stays
								// false, so the first submit posts through toNewAccount.
								mode="1";
								isbinding = false;
								ll_card.setVisibility(View.GONE);
								ll_alipay.setVisibility(View.VISIBLE);
								
								ibtn_ali.setImageResource(R.drawable.select_on);
								ibtn_bank.setImageResource(R.drawable.select_off);
								ll_none.setVisibility(View.GONE);
							}
						} catch (JSONException e) {
							Log.e("json", "==>"+e.getMessage());
							showToast("数据解析错误");
							// A response that cannot be parsed is treated as bound so nothing gets
							// posted; INVISIBLE hides the retry row but keeps its space.
							isbinding = true;
							ll_none.setVisibility(View.INVISIBLE);
						}
					}else{
						showToast("绑定数据获取失败，请重新打开该界面");
						// A body with no data is handled the same way as a parse failure.
						isbinding = true;
						ll_none.setVisibility(View.INVISIBLE);
					}
					tu.cancel();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.d("error", "==>"+error.toString());
					tu.cancel();
					// On a network error the retry row becomes visible; its btn_none calls
					// getNewdata again.
					ll_none.setVisibility(View.VISIBLE);
					showToast(getResources().getString(R.string.http_client_false));
					isbinding = true;
				}
			
			});
			// Tagging with this lets onDestroy drop the request through cancelAll(this).
			stringRequest.setTag(this);
			mQueue.add(stringRequest);
		}else{
			isbinding = true;
			ll_none.setVisibility(View.VISIBLE);
		}
		
	}
	/**
	 * Fetch variant that reads "type" ("1" Alipay, "2" card, else unbound) and also loads the bank
	 * list. For an existing binding it locks the form with notEdit and shows btn_change; with no
	 * binding it sets mode "0" and leaves everything editable.
	 */
	private void getdata() {
		if(!TextUtils.isEmpty(urls)){
			userid = shared.getString(USERid, "");
			String url = APP+urls+USERID+userid+GetKey.getkey();
			tu = new ToastUtils(this);
			tu.showToastAlong();
			StringRequest stringRequest = new StringRequest(url, new Response.Listener<String>() {
				@Override
				public void onResponse(String result) {
					if(result.equals("100")){
						showToast("您已加入黑名单");
						Intent it = new Intent(BindingActivity.this,MainActivity.class);
						it.putExtra("to", LOGIN);
						startActivity(it);
					}else if(!TextUtils.isEmpty(result)&&!result.equals("null")
							&&!result.equals("{}")){
						try {
							JSONObject json=new JSONObject(result);
							mode=json.getString("type");
							if(mode.equals("1")){
								ll_card.setVisibility(View.GONE);
								ll_alipay.setVisibility(View.VISIBLE);
								btn_ali.setVisibility(View.GONE);
								btn_card.setVisibility(View.GONE);
								btn_change.setVisibility(View.VISIBLE);
								notEdit();
								ali_account=json.getString("account");
								ali_name=json.getString("user_name");
								if(ali_account.equals("null"))
									ali_account="";
								if(ali_name.equals("null"))
									ali_name="";
								et_ali_account.setText(ali_account);
								et_ali_name.setText(ali_name);
								
								btn_mode.setText("支付宝");
								ibtn_ali.setImageResource(R.drawable.select_on);
								ibtn_bank.setImageResource(R.drawable.select_off);
							}else if(mode.equals("2")){
								ll_alipay.setVisibility(View.GONE);
								ll_card.setVisibility(View.VISIBLE);
								btn_ali.setVisibility(View.GONE);
								btn_card.setVisibility(View.GONE);
								btn_change.setVisibility(View.VISIBLE);
								notEdit();
								// The card bank's display name goes on btn_bank, while its key
								// goes to bid further down.
								bank=json.getString("acctypename");
								bank_account=json.getString("account");
								holder=json.getString("user_name");
								if(bank.equals("null"))
									bank="";
								if(bank_account.equals("null"))
									bank_account="";
								if(holder.equals("null"))
									holder="";
								btn_bank.setText(bank);
								et_bank_account.setText(bank_account);
								et_holder.setText(holder);
								btn_mode.setText("银行卡");
								// bid is the bank key that toAccount posts as "acctype" for a
								// card.
								bid=json.getString("acctype");
								if(bid.equals("null"))
									bid="";
								
								ibtn_ali.setImageResource(R.drawable.select_off);
								ibtn_bank.setImageResource(R.drawable.select_on);
							}else{
								mode="0";
								btn_change.setVisibility(View.GONE);
								btn_ali.setVisibility(View.VISIBLE);
								btn_card.setVisibility(View.VISIBLE);
								canEdit();
							}
							// The bank list is read whichever branch ran. For a list of three
							// objects, both arrays get length 3, with banklist[i] from "name" and
							// bankid[i] from "key".
							String list=json.getString("list");
							JSONArray array=new JSONArray(list);
							int l=array.length();
							banklist=new String[l];
							bankid = new String[l];
							for(int i=0;i<l;i++){
								JSONObject js=array.getJSONObject(i);
								banklist[i]=js.getString("name");
								bankid[i]=js.getString("key");
							}
						} catch (JSONException e) {
							// A parse error is only logged; banklist may stay null, and btn_bank
							// then reports the failure.
							Log.e("json", "==>"+e.getMessage());
						}
					}else{
						// With no usable data, btn_mode is made unclickable so the method cannot
						// be switched.
						btn_mode.setClickable(false);
						showToast("绑定数据获取失败，请重新打开该界面");
					}
					tu.cancel();
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.d("error", "==>"+error.toString());
					btn_mode.setClickable(false);
					tu.cancel();
					showToast(getResources().getString(R.string.http_client_false));
				}
			
			});
			stringRequest.setTag(this);
			mQueue.add(stringRequest);
		}else{
			btn_mode.setClickable(false);
		}
		
	}
	/**
	 * Posts the binding together with the verified password. Alipay sends a fixed acctype "99", a
	 * card sends bid, and any other mode returns before a request is built.
	 */
	private void toAccount() {
		if(!TextUtils.isEmpty(url1)){
			RequestParams params = new RequestParams();
			//alipay
			if(mode.equals("1")){
				params.put("account", ali_account);
				params.put("user_name", ali_name);
				params.put("password", password);
				params.put("acctype", "99");
			}else if(mode.equals("0")){
				params.put("account", bank_account);
				params.put("user_name", holder);
				params.put("password", password);
				params.put("acctype", bid);
			}else{
				return;
			}
			userid = shared.getString(USERid, "");
			String url = APP+url1+USERID+userid+GetKey.getkey();
			tu = new ToastUtils(this,"正在提交绑定信息");
			HttpUtil.post(url, params, new AsyncHttpResponseHandler(){
				@Override
                public void onSuccess(int statusCode, Header[] headers,
                        byte[] responseBody) {
					// Only status 200 is read; other statuses reach onFinish with no message.
					if(statusCode == 200){
						try {
							// If decoding fails, result keeps the "" set in onStart, so no branch
							// below shows a message.
							result = new String( responseBody,Coding);
						} catch (UnsupportedEncodingException e) {
							Log.i("字节流编码输出", "-->失败" + e.toString());
						}
						if(!TextUtils.isEmpty(result)&&!result.equals("null")){
								// "000" is success: the form is locked again and btn_change
								// returns. Codes 001 to 005 and 100 each map to a message, and
								// anything else shows a generic failure.
								if(result.equals("000")){
									showToast("提交成功");
									btn_ali.setVisibility(View.GONE);
									btn_card.setVisibility(View.GONE);
									btn_change.setVisibility(View.VISIBLE);
									notEdit();
								}else if(result.equals("001")){
									showToast("未登录");
								}else if(result.equals("002")){
									showToast("验证交易密码为空");
								}else if(result.equals("003")){
									showToast("请输入密码");
								}else if(result.equals("004")){
									showToast("验证码错误");
								}else if(result.equals("005")){
									showToast("推荐人手机号码格式不对");
								}else if(result.equals("100")){
									showToast("您已加入黑名单");
									Intent it = new Intent(BindingActivity.this,MainActivity.class);
									it.putExtra("to", LOGIN);
									startActivity(it);
								}else{
									showToast("绑定信息提交失败");
								}
						}
					}
                }
				@Override
			    public void onFailure(Throwable error) {
					Log.e("binding", "==>"+error.toString());
					showToast(getResources().getString(R.string.http_client_false));
			    }
				@Override
			    public void onFinish(){
					super.onFinish();
					tu.cancel();
					// Clearing result keeps a stale body from being read by the next request.
					result = "";
			    }
				@Override
			    public void onStart(){
					super.onStart();
					result = "";
					tu.showToastAlong();
			    }
			});
		}
	}
	
	/**
	 * Saves without a password; acctype is mode itself ("1" or "0"), and the card branch also
	 * sends bankname.
	 */
	private void toNewAccount() {
		if(!TextUtils.isEmpty(url1)){
			RequestParams params = new RequestParams();
			//alipay
			if(mode.equals("1")){
				params.put("account", ali_account);
				params.put("user_name", ali_name);
				params.put("acctype", mode);
			}else if(mode.equals("0")){
				params.put("account", bank_account);
				params.put("user_name", holder);
				params.put("bank", bankname);
				params.put("acctype", mode);
			}else{
				return;
			}
			userid = shared.getString(USERid, "");
			
			// Without a stored user id the params are dropped and LoginActivity opens instead of
			// posting.
			if(TextUtils.isEmpty(userid)){
				Intent it = new Intent(this,LoginActivity.class);
				startActivity(it);
				overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
			}else{
				String url = APP+url1+USERID+userid+GetKey.getkey();
				tu = new ToastUtils(this,"正在保存收款账户设置");
				HttpUtil.post(url, params, new AsyncHttpResponseHandler(){
					@Override
	                public void onSuccess(int statusCode, Header[] headers,
	                        byte[] responseBody) {
						if(statusCode == 200){
							try {
								result = new String( responseBody,Coding);
							} catch (UnsupportedEncodingException e) {
								Log.i("字节流编码输出", "-->失败" + e.toString());
							}
							if(!TextUtils.isEmpty(result)&&!result.equals("null")){
									if(result.equals("000")){
										showToast("保存成功");
										// After a save the binding exists: back now returns
										// BINDING and further submits go to callDialog.
										isChange=true;
										isbinding = true;
									}else if(result.equals("001")){
										showToast("未登录");
									}else if(result.equals("100")){
										showToast("您已加入黑名单");
										Intent it = new Intent(BindingActivity.this,MainActivity.class);
										it.putExtra("to", LOGIN);
										startActivity(it);
									}else{
										showToast("保存失败");
									}
							}
						}
	                }
					@Override
				    public void onFailure(Throwable error) {
						Log.e("binding", "==>"+error.toString());
						showToast(getResources().getString(R.string.http_client_false));
				    }
					@Override
				    public void onFinish(){
						super.onFinish();
						tu.cancel();
						result = "";
				    }
					@Override
				    public void onStart(){
						super.onStart();
						result = "";
						tu.showToastAlong();
				    }
				});
			}
		}
	}
	
	private void toPassword(String pwd) {
		if(!TextUtils.isEmpty(url2)){
			RequestParams params = new RequestParams();
			params.put("password", pwd);
			// Final copy for the handler; it is stored in password only on "000", so a rejected
			// password is never cached.
			final String savedPwd=pwd;
			userid = shared.getString(USERid, "");
			String url = APP+url2+USERID+userid+GetKey.getkey();
			tu = new ToastUtils(this,"正在验证");
			HttpUtil.post(url, params, new AsyncHttpResponseHandler(){
				@Override
                public void onSuccess(int statusCode, Header[] headers,
                        byte[] responseBody) {
					if(statusCode == 200){
						try {
							result = new String( responseBody,Coding);
						} catch (UnsupportedEncodingException e) {
							Log.i("字节流编码输出", "-->失败" + e.toString());
						}
						if(!TextUtils.isEmpty(result)&&!result.equals("null")){
								if(result.equals("000")){
									showToast("验证通过");
									// Passing verification unlocks the fields and swaps btn_change
									// for the two submit buttons, the same steps btn_change takes
									// when password is already set.
									canEdit();
									btn_change.setVisibility(View.GONE);
									btn_ali.setVisibility(View.VISIBLE);
									btn_card.setVisibility(View.VISIBLE);
									password=savedPwd;
								}else if(result.equals("001")){
									showToast("未登录");
								}else if(result.equals("002")){
									showToast("密码错误");
								}else if(result.equals("100")){
									showToast("您已加入黑名单");
									Intent it = new Intent(BindingActivity.this,MainActivity.class);
									it.putExtra("to", LOGIN);
									startActivity(it);
								}else{
									showToast("验证失败");
								}
						}
					}
                }
				@Override
			    public void onFailure(Throwable error) {
					Log.e("password", "==>"+error.toString());
					showToast(getResources().getString(R.string.http_client_false));
			    }
				@Override
			    public void onFinish(){
					super.onFinish();
					tu.cancel();
					result = "";
			    }
				@Override
			    public void onStart(){
					super.onStart();
					result = "";
					tu.showToastAlong();
			    }
			});
		}
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ibtn_back:{
			// The caller's own intent goes back with BINDING so it can tell that the account
			// changed.
			if(isChange){
				Intent it=getIntent();
				this.setResult(BINDING,it);
			}
			this.finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		}
		case R.id.btn_change:{
			// With no verified password, PasswordDialog(1) asks for one and toPassword unlocks the
			// form on success.
			if(TextUtils.isEmpty(password)){
				PasswordDialog(1);
			}else{
				canEdit();
				btn_change.setVisibility(View.GONE);
				btn_ali.setVisibility(View.VISIBLE);
				btn_card.setVisibility(View.VISIBLE);
			}
			break;
		}
		case R.id.ibtn_ali:{
			// Tapping the method that is already selected changes nothing.
			if(!mode.equals("1")){
				mode="1";
				ll_card.setVisibility(View.GONE);
				ll_alipay.setVisibility(View.VISIBLE);
				
				ibtn_ali.setImageResource(R.drawable.select_on);
				ibtn_bank.setImageResource(R.drawable.select_off);
			}
			break;
		}
		case R.id.ibtn_bank:{
			if(!mode.equals("0")){
				mode="0";
				ll_alipay.setVisibility(View.GONE);
				ll_card.setVisibility(View.VISIBLE);
				
				ibtn_ali.setImageResource(R.drawable.select_off);
				ibtn_bank.setImageResource(R.drawable.select_on);
			}
			break;
		}
		case R.id.btn_none:{
			getNewdata();
			break;
		}
		case R.id.btn_mode:{
			ModeDialog();
			break;
		}
		case R.id.btn_ali:{
			// Field values are cached before validation. The first empty one shows a message and
			// stops, so no request is sent.
			ali_account=et_ali_account.getText().toString();
			ali_name=et_ali_name.getText().toString();
			if(TextUtils.isEmpty(ali_account)){
				showToast("请输入您的支付宝账号");
				break;
			}
			if(TextUtils.isEmpty(ali_name)){
				showToast("请输入您的支付宝姓名");
				break;
			}
			// An existing binding is not overwritten here; callDialog is shown instead.
			if(isbinding){
				callDialog();
			}else{
				toNewAccount();
			}
			break;
		}
		case R.id.btn_bank:{
			// banklist is null until getdata parses a list.
			if(banklist!=null){
				BankDialog();
			}else{
				showToast("银行数据获取失败，请重新打开");
			}
			break;
		}
		case R.id.btn_card:{
			// Checks run in order: bank name, account number, holder. The first empty field is the
			// one reported.
			bank_account=et_bank_account.getText().toString();
			holder=et_holder.getText().toString();
			bankname = et_bank.getText().toString();
			if(TextUtils.isEmpty(bankname)){
				showToast("请输入开户银行全称");
				break;
			}
			if(TextUtils.isEmpty(bank_account)){
				showToast("请输入收款银行账号");
				break;
			}
			if(TextUtils.isEmpty(holder)){
				showToast("请选择收款银行开户人");
				break;
			}
			if(isbinding){
				callDialog();
			}else{
				toNewAccount();
			}
			break;
		}
		default:
			break;
		}
	}
	
	/**
	 * Shows the view_account layout. OK dismisses it and starts ACTION_CALL to a fixed number,
	 * which dials directly rather than opening the dialer; cancel only dismisses.
	 */
	protected void callDialog() {
		View etView = LayoutInflater.from(this).inflate(R.layout.view_account, null);
		Button btn_cancel=(Button) etView.findViewById(R.id.btn_cancel);
		Button btn_ok=(Button) etView.findViewById(R.id.btn_ok);
		dialog = new AlertDialog.Builder(this).setView(etView).create();
		
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				String tel="4000000000";
				Intent it=new Intent();
				it.setAction(Intent.ACTION_CALL);
				it.setData(Uri.parse("tel:"+tel));
				startActivity(it);
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * type 1 verifies the entry through toPassword before unlocking; type 2 stores it as password
	 * and posts through toAccount. The extra text view is shown only for type 2.
	 */
	protected void PasswordDialog(final int type) {
		View etView = LayoutInflater.from(this).inflate(R.layout.view_password, null);
		TextView tv=(TextView) etView.findViewById(R.id.tv);
		final EditText et=(EditText) etView.findViewById(R.id.et);
		Button btn_cancel=(Button) etView.findViewById(R.id.btn_cancel);
		Button btn_ok=(Button) etView.findViewById(R.id.btn_ok);
		dialog = new AlertDialog.Builder(this).setView(etView).create();
		if(type==2)
			tv.setVisibility(View.VISIBLE);
		else
			tv.setVisibility(View.GONE);
		
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String s=et.getText().toString();
				if(TextUtils.isEmpty(s)){
					showToast("请输入6位验证密码");
					return;
				}
				// Exactly six characters are accepted: "12345" shows the message and keeps the
				// dialog open for another try.
				if(s.length()!=6){
					showToast("请输入6位验证密码");
					return;
				}
				dialog.dismiss();
				if(type==1){
					toPassword(s);
				}else if(type==2){
					password=s;
					toAccount();
				}
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	
	protected void BankDialog() {
		new AlertDialog.Builder(this)
		.setTitle("选择银行")
		.setItems(banklist,
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {	
				// which indexes both arrays, which is why getdata builds them with the same
				// length.
				if(banklist!=null){
					btn_bank.setText(banklist[which]);
					bid = bankid[which];
				}
				dialog.dismiss();
			}
		}).show();
	}

	protected void ModeDialog() {
		new AlertDialog.Builder(this)
		.setTitle("选择收款方式")
		.setItems(BINDINGS,
			new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {	
				btn_mode.setText(BINDINGS[which]);
				// Index 0 selects Alipay (mode "1") and index 1 selects card (mode "0"); any other
				// index only changes the button text.
				switch(which){
				case 0:
					mode="1";
					ll_card.setVisibility(View.GONE);
					ll_alipay.setVisibility(View.VISIBLE);
					break;
				case 1:
					mode="0";
					ll_alipay.setVisibility(View.GONE);
					ll_card.setVisibility(View.VISIBLE);
					break;
				}
				dialog.dismiss();
			}
		}).show();
	}
	/**
	 * Unlocks the editable fields and both selector buttons; notEdit below reverses exactly this
	 * set.
	 */
	private void canEdit() {
		et_ali_account.setEnabled(true);
		et_ali_name.setEnabled(true);
		et_bank_account.setEnabled(true);
		et_holder.setEnabled(true);
		btn_bank.setClickable(true);
		btn_mode.setClickable(true);
	}
	private void notEdit() {
		et_ali_account.setEnabled(false);
		et_ali_name.setEnabled(false);
		et_bank_account.setEnabled(false);
		et_holder.setEnabled(false);
		btn_bank.setClickable(false);
		btn_mode.setClickable(false);
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mQueue!=null){
			// Drops Volley requests tagged in the fetch methods so their listeners do not run
			// after destruction.
			mQueue.cancelAll(this);
			mQueue.stop();
		}
	}
	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it; the first call also centres it.
	 */
	private void showToast(String msg) {
		if(mToast==null){
			mToast = Toast.makeText(this,msg,Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		}else{
			mToast.setText(msg);
		}
		mToast.show();
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{  
	    // Back mirrors ibtn_back, including the BINDING result. Every other key goes to the
	    // default handling.
	    if (keyCode == KeyEvent.KEYCODE_BACK)  
	    {
			if(isChange){
				Intent it=getIntent();
				this.setResult(BINDING,it);
			}
	    	this.finish();
			// Same right-push exit animation as ibtn_back, the reverse of the left-push used to
			// open LoginActivity.
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
	        return false;  
	    }else{
	    	return super.onKeyDown(keyCode, event);
	    }
	}
}
