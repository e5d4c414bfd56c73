/*
 * Wraps one centred long toast, by default a loading message, which a caller shows while work runs
 * and cancels when it ends.
 */
package com.norvato.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.Toast;

//加载提示：showToastAlong 显示，cancel 取消
public class ToastUtils {
	/**
	 * One toast per instance, so cancel hides the very toast that was shown.
	 */
	private Toast mToast;

	public ToastUtils(Context context) {
		this(context, "正在加载…");
	}

	public ToastUtils(Context context, String msg) {
		// 用应用的上下文，界面关闭后回调里取消也安全
		mToast = Toast.makeText(context.getApplicationContext(), msg, Toast.LENGTH_LONG);
		mToast.setGravity(Gravity.CENTER, 0, 0);
	}

	public void showToastAlong() {
		mToast.show();
	}

	public void cancel() {
		mToast.cancel();
	}
}
