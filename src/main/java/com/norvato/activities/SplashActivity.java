/*
 * Shows a splash screen and, on first run, loads region data from a raw resource into the local
 * database before moving on to the guide screen. A stored preference holding "1.0" marks the
 * import as done; when it is set, a 2.5-second countdown starts at once. Otherwise a background
 * thread reads and parses the JSON, has the helper rebuild and fill its tables, sets the marker
 * and posts a result code to mHandler. Codes 1 and 3 start the countdown, and code 2 only shows a
 * toast. When the countdown ends, redirectto opens the guide screen, and onDestroy cancels any
 * countdown still running.
 */
package com.norvato.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.norvato.MyHelper;
import com.norvato.R;
import com.norvato.tools.RegionString;

import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

	private Toast mToast;
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	private final String SP_NAME = "norvato";
	private final String CITIES = "cities";// 地区数据是否已导入的标记
	private String cities = "";
	private TimeCount tc = null;// 倒计时，离开时取消

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		shared = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		editor = shared.edit();
		cities = shared.getString(CITIES, "");
		// Only "1.0" skips the import; any other stored value, including none at all, runs it
		// again.
		if (cities.equals("1.0")) {
			// The total is 2500 ms with 500 ms ticks, but onTick is empty, so only the finish
			// matters.
			tc = new TimeCount(2500, 500);
			tc.start();
		} else {
			// The file read and the bulk insert run off the main thread; the countdown and toasts
			// are started later from mHandler on the main thread.
			new Thread(new Runnable() {

				@Override
				public void run() {
					InputStream inputStream = getResources().openRawResource(
							R.raw.region);// 获取静载地区数据
					String s = RegionString.getString(inputStream);
					// Empty text, the literal "null" and an empty object are all handled as a
					// missing file (code 3).
					if (!TextUtils.isEmpty(s) && !s.equals("null")
							&& !s.equals("{}")) {
						try {
							JSONObject json = new JSONObject(s);
							JSONArray array = json.getJSONArray("list");
							int cl = array.length();
							if (cl > 0) {
								MyHelper help = new MyHelper(SplashActivity.this);
								help.onUpgrade(help.getWritableDatabase(), 1, 1);
								help.insertAll(array);
								help.close();
								// The marker is written only after insertAll returns, so an import
								// that stops earlier runs again on the next launch.
								editor.putString(CITIES, "1.0");
								editor.commit();
								Message msg = new Message();
								msg.what = 1;
								mHandler.sendMessage(msg);
							} else {
								Message msg = new Message();
								msg.what = 2;
								mHandler.sendMessage(msg);
							}
						} catch (JSONException e) {
							Log.e("json", "==>" + e.getMessage());
						}
					} else {
						Message msg = new Message();
						msg.what = 3;
						mHandler.sendMessage(msg);
					}
				}
			}).start();
		}
	}

	private class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			redirectto();
		}

		@Override
		public void onTick(long millisUntilFinished) {

		}
	}

	/**
	 * Finishing after starting the guide screen keeps the splash out of the back stack.
	 */
	private void redirectto() {
		Intent it = new Intent(this, GuideActivity.class);
		startActivity(it);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		finish();
	}

	private void showToast(String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// tc is still null while the import runs or after code 2, so the check avoids cancelling
		// nothing.
		if (tc != null) {
			tc.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The JPush resume and pause calls are paired with the activity's own lifecycle.
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			// 导入完成前已离开：不再计时进入引导页
			if (isFinishing()) {
				return;
			}
			// The codes come from the import thread: 1 means imported, 2 means an empty list and 3
			// means no usable file text.
			switch (msg.what) {
			case 1:
				tc = new TimeCount(2500, 500);
				tc.start();
				break;
			case 2:
				showToast("尚未开通任何城市！");
				break;
			case 3:
				showToast("地区文件缺少");
				tc = new TimeCount(2500, 500);
				tc.start();
				break;
			}
		}
	};
}
