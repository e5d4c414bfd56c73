/*
 * Plays one reminder sound per start request, choosing a raw resource from the intent's "type"
 * extra, and frees the player when playback ends or the service is destroyed. A new request stops
 * a sound that is still playing, so only the latest reminder is heard. The service is started, not
 * bound.
 */
package com.norvato;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

/**
 * 提醒服务
 */
public class RemindService extends Service implements MediaPlayer.OnCompletionListener{
	//打印tag.
	private final String TAG = "RemindService";
	//提醒参数name
	private String type = "";
	/**
	 * Null between sounds: set by onStartCommand, released and cleared by onCompletion and
	 * onDestroy.
	 */
	private MediaPlayer mp = null;
	
	@Override
	public void onCreate() {  
		super.onCreate();  
	}  
	    
	//开始执行一次就执行onCreate 然后执行onStart 这样 每一次调用Start的时候 不用再创建service 而是在原来的service基础上执行onStart了
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {  
		if(intent != null) {
			type = intent.getStringExtra("type");
			try { 
				// Stops and frees the current player first so two reminders never overlap.
				if(mp != null && mp.isPlaying()) { 
					mp.stop(); 
					mp.release(); 
				} 
				// Types "1" to "5" map to sound1 to sound5, and any other value plays sound1; for
				// example type "4" plays sound4.
				if(type.equals("1")) {
					mp = MediaPlayer.create(this, R.raw.sound1);
					mp.setOnCompletionListener(this);
				} else if(type.equals("2")) {
					mp = MediaPlayer.create(this, R.raw.sound2);
					mp.setOnCompletionListener(this);
				} else if(type.equals("3")) {
					mp = MediaPlayer.create(this, R.raw.sound3);
					mp.setOnCompletionListener(this);
				} else if(type.equals("4")) {
					mp = MediaPlayer.create(this, R.raw.sound4);
					mp.setOnCompletionListener(this);
				} else if(type.equals("5")) {
					mp = MediaPlayer.create(this, R.raw.sound5);
					mp.setOnCompletionListener(this);
				} else {
					mp = MediaPlayer.create(this, R.raw.sound1);
					mp.setOnCompletionListener(this);
				}
				//音乐开始 
				mp.start(); 
			} catch (IllegalStateException e) { 
				Log.e(TAG, "IllegalStateException" + e.toString());
			} 
		}
		// A null intent, as on a restart by the system, plays nothing and only returns the default
		// start mode.
		return super.onStartCommand(intent, flags, startId);  
	}  
	
	//绑定需要的资源 返回IBinder对象
	@Override  
	public IBinder onBind(Intent intent) {  
		// Binding is not supported; returning null makes bind requests get no interface.
		return null;  
	} 
	
	//音乐播放结束
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if(mp != null ) { 
			mp.release(); 
			mp = null;
	    } 
	}
	
	//销毁的时候
	@Override  
	public void onDestroy() {
		super.onDestroy();
		if(mp != null) { 
			mp.stop(); 
			mp.release(); 
			mp = null;
		} 
	}
}
