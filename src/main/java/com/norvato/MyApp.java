/*
 * Application object that starts the push SDK when the process starts and holds in-memory state
 * shared by the rest of the app. onCreate turns push debug logging on only when BuildConfig.DEBUG
 * is true and initializes the push service. It then reads the stored reminder preference and
 * installs a default notification builder that auto-cancels and uses vibration, sound or all
 * defaults. The other state (first entry, order, recharge, order id and the order push and refresh
 * flags) lives only in fields, so it returns to its initial values whenever the process restarts.
 */
package com.norvato;

import android.app.Application;
import android.app.Notification;
import android.content.SharedPreferences;

import cn.jpush.android.api.BasicPushNotificationBuilder;
import cn.jpush.android.api.JPushInterface;

public class MyApp extends Application {
	//是否第一次进入应用
	private boolean isFirst = true;
	/**
	 * Same preferences file ("norvato") that MyReceiver reads the reminder type from and stores
	 * the push registration id in.
	 */
	private SharedPreferences shared;
	//是否从订单提交页面来
	private boolean isOrder = true;
	//是否是充值来
	private boolean isRecharge = false;
	private final String SP_NAME = "norvato";
	private final String REMIND = "remind";
	//提醒音类型
	private String remind = "";
	//订单id
	private String orderid = "";
	//抢单推送状态
	private boolean getover = false;
	private boolean getnew = false;
	private boolean sendover = false;
	private boolean sendnew = false;
	//订单刷新
	public boolean getoverRefresh = false;
	public boolean getnewRefresh = false;
	public boolean sendoverRefresh = false;
	public boolean sendnewRefresh = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		if(BuildConfig.DEBUG) {
			JPushInterface.setDebugMode(true); 
		} else {
			JPushInterface.setDebugMode(false); 
		}
		JPushInterface.init(this);
		shared = getSharedPreferences(SP_NAME, MODE_PRIVATE);
		// The reminder choice is read only here, so a change to the stored "remind" value affects
		// the notification style only after the process restarts.
		remind = shared.getString(REMIND, "");
		// "1" selects vibration and "2" selects sound. Any other value, including the empty
		// default, is "all": sound, vibration and lights.
		if(remind.equals("1")) {
			BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(MyApp.this);
			builder.statusBarDrawable = R.drawable.ic_launcher;
			builder.notificationFlags = Notification.FLAG_AUTO_CANCEL; //设置为自动消失
			builder.notificationDefaults = Notification.DEFAULT_VIBRATE;
			//设置为铃声（ Notification.DEFAULT_SOUND）或者震动（ Notification.DEFAULT_VIBRATE）
			JPushInterface.setDefaultPushNotificationBuilder(builder);
		} else if(remind.equals("2")) {
			BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(MyApp.this);
			builder.statusBarDrawable = R.drawable.ic_launcher;
			builder.notificationFlags = Notification.FLAG_AUTO_CANCEL; //设置为自动消失
			builder.notificationDefaults = Notification.DEFAULT_SOUND;
			//设置为铃声（ Notification.DEFAULT_SOUND）或者震动（ Notification.DEFAULT_VIBRATE）
			JPushInterface.setDefaultPushNotificationBuilder(builder);
		} else {
			BasicPushNotificationBuilder builder = new BasicPushNotificationBuilder(MyApp.this);
			builder.statusBarDrawable = R.drawable.ic_launcher;
			builder.notificationFlags = Notification.FLAG_AUTO_CANCEL; //设置为自动消失
			builder.notificationDefaults = Notification.DEFAULT_ALL;
			//设置为铃声（ Notification.DEFAULT_SOUND）或者震动（ Notification.DEFAULT_VIBRATE）
			JPushInterface.setDefaultPushNotificationBuilder(builder);
		}
		
	}
	
	public void setFirst(boolean f) {
		isFirst = f;
	}
	
	public boolean getFirst() {
		return isFirst;
	}
	
	public void setGetnew(boolean f) {
		getnew = f;
	}
	
	public boolean getGetnew() {
		return getnew;
	}
	
	public void setGetover(boolean f) {
		getover = f;
	}
	
	public boolean getGetover() {
		return getover;
	}
	
	public void setSendnew(boolean f) {
		sendnew = f;
	}
	
	public boolean getSendnew() {
		return sendnew;
	}
	
	public void setSendover(boolean f) {
		sendover = f;
	}
	
	public boolean getSendover() {
		return sendover;
	}
	
	public void setOrder(boolean f) {
		isOrder = f;
	}
	
	public boolean getOrder() {
		return isOrder;
	}
	
	public void setRecharge(boolean f) {
		isRecharge = f;
	}
	
	public boolean getRecharge() {
		return isRecharge;
	}
	
	public void setOrderid(String id) {
		orderid = id;
	}
	
	public String getOrderid() {
		return orderid;
	}
	
}
