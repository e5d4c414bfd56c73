/*
 * Edits the store's qq value and posts it to the server, returning it to the caller on success.
 * init puts the incoming "qq" extra into the text box and into content. Save copies the box into
 * content, rejects an empty value with a toast, and otherwise calls toSend. toSend posts form
 * field "qq" with the stored user id in the URL. On status string "000" it finishes with result
 * code STOREQQ and the value under "qq". The back button and the back key both finish with no
 * result.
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

/**
 * 修改QQ
 */
public class StoreqqActivity extends Activity implements View.OnClickListener {
	// 结果码
	private final int STOREQQ=18;
	// 请求地址
	private final String APP="https://www.api-host.example/",USERID="&userid=",Coding="utf-8",urls="?action=app&do=updateqq",
		//接收参数
		SP_NAME="norvato", USERid="userid";
	// 头部
	private ImageButton ibtn_back;
	// 保存按钮
	private Button btn_ok;
	private EditText et_content;
	//接收用户id
	private String userid="",result="",content="";
	/**
	 * A lazily made single toast, so later calls change its text instead of adding new toasts.
	 */
	private Toast mToast;
	private SharedPreferences shared;
	private ToastUtils tu;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changeqq);
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		init();
	}

	private void init() {
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		et_content = (EditText) findViewById(R.id.et_content);
		//获取缓存
		shared=getSharedPreferences(SP_NAME, MODE_PRIVATE);
		// The current value from the caller, shown for editing and kept in content until save
		// replaces it.
		content=getIntent().getStringExtra("qq");
		et_content.setText(content);
	}
	
	/**
	 * 提交修改
	 */
	private void toSend(){
		//地址为空
		if(TextUtils.isEmpty(urls))return;
		//接收用户id
		userid=shared.getString(USERid, "");
		//提交的请求包
		RequestParams params=new RequestParams();
		// For user id 42 the query is "?action=app&do=updateqq&userid=42" followed by
		// GetKey.getkey(). If no id is saved, userid is sent empty.
		params.put("qq", content);
		//提交请求地址
		String url=APP+urls+USERID+userid+GetKey.getkey();
		// A new progress toast per request, opened by onStart and closed by onFinish.
		tu=new ToastUtils(this, "正在修改");
		HttpUtil.post(url, params, new AsyncHttpResponseHandler(){
			@Override
			public void onStart() {
				super.onStart();
				// Starting from "" lets an undecodable body reach the final else and its failure
				// message.
				result="";
				tu.showToastAlong();
			}
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Other statuses delivered to onSuccess produce no feedback.
				if(statusCode==200){
					try {
						result=new String(responseBody,Coding);
					} catch (UnsupportedEncodingException e) {
						Log.i("name", "-->"+e.toString());
					}
					//修改成功
					if(result.equals("000")){
						showToast("修改成功");
						// Returning the launching intent keeps its extras and swaps in the new
						// "qq" value.
						Intent it=getIntent();
						it.putExtra("qq", content);
						// The caller sees result code 18 rather than RESULT_OK.
						setResult(STOREQQ, it);
						finish();
						overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
					}else if(result.equals("001")){
						showToast("未登录");
					}else if(result.equals("002")){
						showToast("修改失败！");
					}else if(result.equals("100")){
						showToast("您已加入黑名单");
						// Status "100" opens MainActivity with "to" equal to 1 and leaves this
						// screen in place.
						Intent it=new Intent(StoreqqActivity.this,MainActivity.class);
						it.putExtra("to", 1);
						startActivity(it);
					}else{
						showToast("修改失败！");
					}
				}
			}
			@Override
			public void onFailure(Throwable error) {
				Log.e("name", "==>"+error.toString());
				// Transport errors show the http_client_false resource string.
				showToast(getResources().getString(R.string.http_client_false));
			}
			@Override
			public void onFinish() {
				super.onFinish();
				// Runs after both success and failure, so the progress toast never lingers and
				// result is reset.
				tu.cancel();
				result="";
			};
		});
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_back:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.btn_ok:// 保存
			// Sampled at tap time, and an empty string stops here with a prompt instead of a
			// request.
			content=et_content.getText().toString();
			if(TextUtils.isEmpty(content)){
				showToast("请如实填写您的店铺QQ号");
			}else{
				toSend();
			}
			break;
		default:
			break;
		}
	}
	
	private void showToast(String text) {
		if (mToast == null) {
			mToast = Toast.makeText(this, text, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(text);
		}
		mToast.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 检测按下的键值
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			// finish has already been called, and false marks the back key as not consumed by this
			// method.
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
