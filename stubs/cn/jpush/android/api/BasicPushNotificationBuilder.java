// 代替极光推送SDK的 cn.jpush.android.api.BasicPushNotificationBuilder：通知样式的三个设置项。
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {
	public int statusBarDrawable;
	public int notificationFlags;
	public int notificationDefaults;

	/**
	 * The context is ignored; this stub only holds the three style fields.
	 */
	public BasicPushNotificationBuilder(Context context) {
	}
}
