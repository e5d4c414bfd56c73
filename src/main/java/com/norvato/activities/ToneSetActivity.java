/*
 * Lets the user choose how push notifications alert: sound, vibration, or all defaults. The choice
 * is stored as the "remind" string in shared preferences ("2" sound, "1" vibrate, anything else
 * all) and is applied at once by installing a JPush default notification builder. getRemind
 * re-reads the stored value and redraws the three toggle images, so the screen follows what was
 * committed. On leaving by the back button or the back key, result code TONE with the original
 * intent is set only if a choice was changed.
 */
package com.norvato.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

import com.norvato.R;

/**
 * 提示音设置
 */
public class ToneSetActivity extends Activity implements View.OnClickListener {
	private ImageButton ibtn_back;//返回
	private ImageButton ibtn_vocie;//提示音
	private ImageButton ibtn_shock;//震动
	private ImageButton ibtn_all;//全部
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	/**
	 * Result code passed to setResult when the setting changed during this visit.
	 */
	private final int TONE = 14;
	private final String SP_NAME = "norvato";
	private final String REMIND = "remind";
	/**
	 * Cached copy of the stored value, refreshed by getRemind and compared by each click case to
	 * skip re-selecting the current option.
	 */
	private String remind = "";
    /**
     * Set whenever an option is switched and never reset, so switching back to the starting option
     * still reports a change.
     */
    private boolean isChange = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_toneset);
		
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		init();
	}
	
	private void init() {
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		
		ibtn_vocie = (ImageButton) findViewById(R.id.ibtn_vocie);
		ibtn_vocie.setOnClickListener(this);
		
		ibtn_shock = (ImageButton) findViewById(R.id.ibtn_shock);
		ibtn_shock.setOnClickListener(this);
		
		ibtn_all = (ImageButton) findViewById(R.id.ibtn_all);
		ibtn_all.setOnClickListener(this);
		
		// These preferences are shared with other screens through the "norvato" file name.
		shared = getSharedPreferences(SP_NAME, MODE_PRIVATE);
		// One editor is kept for the activity's life, and each change commits through it
		// synchronously.
		editor = shared.edit();
		
		// Must run after the buttons are looked up, because it sets their images.
		getRemind();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_back:
	        if (isChange) {
	            Intent it = getIntent();
	            // The caller's own intent is returned as result data; when nothing changed no
	            // result is set, so the caller receives the default cancelled result.
	            setResult(TONE, it);
	        }
	        finish();
	        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.ibtn_vocie://声音
			// Skipped when sound is already chosen, so repeat taps neither rewrite preferences nor
			// rebuild the builder.
			if (!remind.equals("2")) {
				remind = "2";
				editor.putString(REMIND, remind);
				// getRemind reads the preference back, so the new value must be committed first or
				// the toggles would show the old choice.
				editor.commit();
				//JPush
				BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(/*上下文*/this);
				builder.statusBarDrawable = R.drawable.ic_launcher;
				builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;  //设置为点击后自动消失
				// Only the default sound is used here, without vibration or lights.
				builder.notificationDefaults = Notification.DEFAULT_SOUND;  //设置为声音
				//设置为全局的推送样式
				JPushInterface.setDefaultPushNotificationBuilder(builder);
				isChange = true;
				// Redraws the toggles from the stored value, here turning sound on and the other
				// two off.
				getRemind();
			}			
			break;
		case R.id.ibtn_shock://震动
			if (!remind.equals("1")) {
				remind = "1";//提示音 1:震动 2:提示音 其他:全部
				editor.putString(REMIND, remind);
				editor.commit();
				//JPush
				BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(/*上下文*/this);
				builder.statusBarDrawable = R.drawable.ic_launcher;
				builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;  //设置为点击后自动消失
				builder.notificationDefaults = Notification.DEFAULT_VIBRATE;  //设置为振动
				//设置为全局的推送样式
				JPushInterface.setDefaultPushNotificationBuilder(builder);
				isChange = true;
				getRemind();
			}
			break;
		case R.id.ibtn_all://全部
			// The "all" option is stored as an empty string, so it counts as already selected when
			// remind is empty, and any other value, for example "1", is replaced by empty.
			if (!TextUtils.isEmpty(remind)) {
				remind = "";
				editor.putString(REMIND, remind);
				editor.commit();
				//JPush
				BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(/*上下文*/this);
				builder.statusBarDrawable = R.drawable.ic_launcher;
				builder.notificationFlags = Notification.FLAG_AUTO_CANCEL;  //设置为点击后自动消失
				// DEFAULT_ALL combines sound, vibration and lights.
				builder.notificationDefaults = Notification.DEFAULT_ALL;  //设置为声音、振动和指示灯
				//设置为全局的推送样式
				JPushInterface.setDefaultPushNotificationBuilder(builder);
				isChange = true;
				getRemind();
			}
			break;
		}
	}
	
	private void getRemind() {
		// init normally sets shared, so this only matters if getRemind runs before init.
		if (shared == null) {
			shared = getSharedPreferences(SP_NAME, MODE_PRIVATE);
		}
		
		// The default of "" means that on a first visit the "all" option shows as selected.
		remind = shared.getString(REMIND, "");
		if (remind.equals("1")) {
			//震动
			ibtn_vocie.setImageResource(R.drawable.select_off);
			ibtn_shock.setImageResource(R.drawable.select_on);
			ibtn_all.setImageResource(R.drawable.select_off);
			
		} else if (remind.equals("2")) {
			//声音
			ibtn_vocie.setImageResource(R.drawable.select_on);
			ibtn_shock.setImageResource(R.drawable.select_off);
			ibtn_all.setImageResource(R.drawable.select_off);
		} else {
			//全部
			ibtn_vocie.setImageResource(R.drawable.select_off);
			ibtn_shock.setImageResource(R.drawable.select_off);
			ibtn_all.setImageResource(R.drawable.select_on);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		 boolean flag = true;
		 if(keyCode == KeyEvent.KEYCODE_BACK){
	        if (isChange) {
	            Intent it = getIntent();
	            // Mirrors the back button so both exits report a change the same way.
	            setResult(TONE, it);
	        }
	        finish();
	        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			flag= false;
		}
		// Returning false consumes the back key, while other keys return the superclass result.
		return flag && super.onKeyDown(keyCode, event);
	}
}
