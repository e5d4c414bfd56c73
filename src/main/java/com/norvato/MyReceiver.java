/*
 * Handles broadcasts from the JPush SDK and dispatches on their action. A new registration id is
 * saved to the "norvato" preferences, and custom messages are relayed inside the app by
 * processCustomMessage. An arriving notification starts RemindService to play a sound unless the
 * stored reminder type is "1", and a tapped notification opens MainActivity with a "to" extra
 * chosen from the push's type. Push extras arrive as a JSON string whose "type" field drives each
 * of these choices; empty, "null" or "{}" extras are ignored, JSON errors are only logged, and
 * other actions are just logged.
 */
package com.norvato;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.norvato.activities.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";
	//抢单
	private final int GETORDER = 4;
	//转让
	private final int TRANSFER = 5;
	/**
	 * Set by the registration branch and opened again by the notification branch when still null
	 * on this instance.
	 */
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	//本地存储文件
	private final String SP_NAME = "norvato";
	//极光ID
	private final String JIGUANG = "jiguang";
	private final String REMIND = "remind";
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
		//极光id
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
			shared = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
			editor = shared.edit();
			editor.putString(JIGUANG, regId);
			// commit writes synchronously, so the id is stored before onReceive returns.
			editor.commit();
		} 
		//接收自定义的消息
		else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
			processCustomMessage(context, bundle);
		} 
		//接收到推送
		else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
			int notifactionId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			if(shared == null) {
				shared = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
			}
			String remind = shared.getString(REMIND, "");
			// Type "1" (vibration only, the same value MyApp reads) skips the sound service; the
			// empty default and any other value start it.
			if(!remind.equals("1")) { //默认响铃，启动后台服务
				//获取extra信息
				String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
				if(!TextUtils.isEmpty(extras) && !extras.equals("null") && !extras.equals("{}")) {
					try {
						//参数统一转换成json对象
						JSONObject json = new JSONObject(extras);
						//获取推送消息类型
						String type = json.getString("type");
						//启动后台服务
						Intent it = new Intent(context, RemindService.class);
						// The push's type picks the sound in RemindService; a push whose extras
						// lack "type" throws in getString above and starts nothing.
						it.putExtra("type", type);
						context.startService(it);
					} catch (JSONException e) {
						 Log.e("json", "==>"+ e.getMessage());
					}
				}
			}
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notifactionId);
		} 
		//点转通知
		else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
			//获取extra信息
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			if(!TextUtils.isEmpty(extras) && !extras.equals("null") && !extras.equals("{}")) {
				try {
					//参数统一转换成json对象
					JSONObject json = new JSONObject(extras);
					//获取推送消息类型
					String type = json.getString("type");
					Intent it = new Intent(context, MainActivity.class);
					// Example: type "3" or "4" opens MainActivity with "to" = 5 (TRANSFER); "1",
					// "2" or any other type gives "to" = 4 (GETORDER).
					if(type.equals("3") || type.equals("4")) {
						it.putExtra("to", TRANSFER);
					} else {
						it.putExtra("to", GETORDER);
					}
					// NEW_TASK is needed to start an activity from a receiver's context; CLEAR_TOP
					// finishes any activities above an existing MainActivity instead of stacking a
					// new one.
					it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(it);
				} catch (JSONException e) {
					 Log.e("json", "==>"+ e.getMessage());
				}
			}
		} 
		//h5
		else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));
		} 
		//网络
		else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.w(TAG, "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
		} 
		else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

	/**
	 * Builds one log line per extra, reading the notification id as an int and the connection flag
	 * as a boolean, since getString returns null for non-string values.
	 */
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			}else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)){
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			} else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
	
	//按消息类型发送广播
	private void processCustomMessage(Context context, Bundle bundle) {
		//获取推送内容
		String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
		//获取扩展字段
		String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
		// Only types "1" and "2" are forwarded, as broadcasts carrying the raw message and extras,
		// to this app's own receivers only. Other types are dropped.
		if(!TextUtils.isEmpty(extras) && !extras.equals("null") && !extras.equals("{}")) {
			try {
				JSONObject extraJson = new JSONObject(extras);
				if (null != extraJson && extraJson.length() > 0) {
					// A missing "type" throws here and is caught below, so such messages are
					// dropped. Example: extras {"type":"2"} sends the SENDNEW action carrying the
					// message text and that same extras string.
					String type = extraJson.getString("type"); 
					if(type.equals("1")) {
						Intent msgIntent = new Intent("com.huipaiwang.GETNEW_MESSAGE_RECEIVED_ACTION");
						msgIntent.setPackage(context.getPackageName());
						msgIntent.putExtra("message", message);
						msgIntent.putExtra("extras", extras);
						context.sendBroadcast(msgIntent);
					} else if(type.equals("2")) {
						Intent msgIntent = new Intent("com.huipaiwang.SENDNEW_MESSAGE_RECEIVED_ACTION");
						msgIntent.setPackage(context.getPackageName());
						msgIntent.putExtra("message", message);
						msgIntent.putExtra("extras", extras);
						context.sendBroadcast(msgIntent);
					}
				}
			} catch (JSONException e) {
				Log.e("json", "==>"+ e.getMessage());
			}
		}
    }
	
}
