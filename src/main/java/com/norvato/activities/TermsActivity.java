/*
 * Shows one of several server-hosted articles as HTML inside a text view. onCreate hides the
 * action bar, then init picks the title and query string from the "from" intent extra, and getdata
 * fetches the article asynchronously. The response handler shares the result field across its
 * callbacks: onStart clears it and shows a long toast, onSuccess decodes and renders it, and
 * onFinish cancels the toast and clears it again. The back button and the back key both finish
 * with the same slide animation.
 */
package com.norvato.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norvato.R;
import com.norvato.tools.GetKey;
import com.norvato.tools.HttpUtil;
import com.norvato.tools.URLImageGetter;
import com.norvato.views.ToastUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

/**
 * 用户协议等文章页面
 */
public class TermsActivity extends Activity implements View.OnClickListener {
	private ImageButton ibtn_back;
	private TextView tv_content, tv_title;
	/**
	 * Holds the decoded response body only while a request runs, because onStart and onFinish both
	 * reset it to empty.
	 */
	private String result = "";
	private final String APP = "https://www.flowershop.example/";
	private final String Coding = "utf-8";// 编码格式
	/**
	 * Default query string, kept when the "from" extra matches none of the five values checked in
	 * init.
	 */
	private String urls = "?action=app&do=artile&todo=service";
	private ToastUtils tu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terms);
		
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		
		// init must run before getdata, since it sets the urls field that getdata reads.
		init();
		getdata();
	}
	
	private void init() {
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		
		tv_content = (TextView) findViewById(R.id.tv_content);
		tv_title = (TextView) findViewById(R.id.tv_title);
		
		String from = getIntent().getStringExtra("from");
		if (from.equals("terms")) {
			tv_title.setText("用户协议");
			urls = "?action=app&do=artile&todo=service";
		} else if (from.equals("help")) {
			tv_title.setText("使用帮助");
			urls = "?action=app&do=artile&todo=help";
		} else if (from.equals("about")) {
			tv_title.setText("关于我们");
			urls = "?action=app&do=artile&todo=aboutus";
		} else if (from.equals("plan")) {
			tv_title.setText("诚信保证计划");
			urls = "?action=app&do=artile&todo=program";
		} else if (from.equals("trade")) {
			tv_title.setText("交易纠纷处理");
			urls = "?action=app&do=artile&todo=disputes";
		} 
		
	}
	
	
	private void getdata() {
		if (!TextUtils.isEmpty(urls)) {
			String url = APP + urls + GetKey.getkey();
			// Created before the request starts, because onStart and onFinish use it to show and
			// cancel the loading toast.
			tu = new ToastUtils(TermsActivity.this);
			HttpUtil.get(url, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
					if (statusCode == 200) {
						try {
							// If decoding fails, result stays empty as onStart left it, so the
							// checks below render nothing.
							result = new String(responseBody, Coding);
						} catch (UnsupportedEncodingException e) {
							Log.i("字节流编码输出", "-->失败" + e.toString());
						}
						
						// A body of exactly "100" is not article content: it shows the blacklist
						// toast and opens MainActivity with extra "to" set to 1, without finishing
						// this screen.
						if (result.equals("100")) {
							showToast("您已加入黑名单");
							Intent it = new Intent(TermsActivity.this, MainActivity.class);
							it.putExtra("to", 1);
							startActivity(it);
						} else {
							// Empty, "null" and "{}" bodies leave the content view unchanged.
							if (!TextUtils.isEmpty(result) && !result.equals("null") && !result.equals("{}")) {
								// LinkMovementMethod makes links in the rendered HTML clickable,
								// and the image getter receives the view so it can load the img
								// sources for it.
								tv_content.setMovementMethod(LinkMovementMethod.getInstance());
								URLImageGetter ReviewImgGetter = new URLImageGetter(TermsActivity.this, tv_content);
								Spanned sp = Html.fromHtml(result, ReviewImgGetter, null);
								tv_content.setText(sp);
							} 
							
						}
					}
				}
				
				@Override
				public void onFailure(Throwable e) {
					Log.e("用户协议", "==>" + e.toString());
					showToast(TermsActivity.this.getResources().getString(R.string.http_client_false));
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
		}
				
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_back:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		}
	}
	
	private Toast mToast;
	/**
	 * A single Toast is reused, so a new message replaces the visible text instead of queuing
	 * another toast.
	 */
	private void showToast(String msg){
		if(mToast == null){
			mToast = Toast.makeText(TermsActivity.this, msg, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		}else{
			mToast.setText(msg);
		}
		mToast.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 boolean flag = true;
		 // Only the back key is handled here, with the same slide animation as the back button.
		 // Every other key goes to the default handling.
		 if(keyCode == KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			flag= false;
		 }
		// Returning false consumes the back key, while other keys return the superclass result.
		return flag && super.onKeyDown(keyCode, event);
	}
}
