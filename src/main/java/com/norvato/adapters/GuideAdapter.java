/*
 * Pages a fixed list of guide views and, from the last page's enter button, leaves the guide. The
 * constructor reads the stored user id once; the click handler first writes the installed version
 * name, then uses that saved id to choose the next screen and finishes the host. The context is
 * cast to Activity when leaving, so the adapter must be built with an Activity.
 */
package com.norvato.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.norvato.R;
import com.norvato.activities.LoginActivity;
import com.norvato.activities.MainActivity;

import java.util.List;

/**
 * Pager over the guide pages. The last page's enter button saves the app version under "version"
 * in the "norvato" preferences, then opens the login or main screen.
 */
public class GuideAdapter extends PagerAdapter {
	private List<View> listViews;
	/**
	 * Sent as the "to" extra when MainActivity is opened.
	 */
	private final int GETORDER = 4;
	private final String SP_NAME = "norvato";
	private final String ISFIRST = "version";
	private final String USERid = "userid";
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	private String userid = "";
	private String appversion;
	private Context scontext;

	public GuideAdapter(Context context, List<View> listViews) {
		this.listViews = listViews;
		this.scontext = context;
		shared = context.getSharedPreferences(SP_NAME, Activity.MODE_PRIVATE);
		editor = shared.edit();
		// Read only once here, so a user id saved after construction does not change which screen
		// the button opens.
		userid = shared.getString(USERid, "");
	}

	@Override
	public int getCount() {
		return listViews.size();
	}

	@Override
	public boolean isViewFromObject(View v, Object object) {
		// Page keys are the views themselves, matching what instantiateItem returns.
		return v.equals(object);
	}

	@Override
	public void destroyItem(ViewGroup v, int position, Object object) {
		v.removeView((View) object);
	}

	@Override
	public Object instantiateItem(ViewGroup v, int position) {
		// The page view is inserted at index 0 of the pager container.
		v.addView(listViews.get(position), 0);
		// Only the last page gets the listener; ibtn_enter is looked up through the whole
		// container after that page is added.
		if (position == listViews.size() - 1) {
			ImageButton btn = (ImageButton) v.findViewById(R.id.ibtn_enter);
			btn.setOnClickListener(Button_OnClickListener);
		}
		return listViews.get(position);
	}

	private View.OnClickListener Button_OnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The version is saved before any screen change.
			setGuided();
			// An empty stored id opens LoginActivity; otherwise MainActivity opens with "to" set
			// to 4. Both paths use the push-left animation and finish the guide activity.
			if (TextUtils.isEmpty(userid)) {
				Intent intent = new Intent();
				intent.setClass(scontext, LoginActivity.class);
				scontext.startActivity(intent);
				((Activity) scontext).overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				((Activity) scontext).finish();
			} else {
				Intent intent = new Intent();
				intent.setClass(scontext, MainActivity.class);
				intent.putExtra("to", GETORDER);
				scontext.startActivity(intent);
				((Activity) scontext).overridePendingTransition(R.anim.push_left_in,
						R.anim.push_left_out);
				((Activity) scontext).finish();
			}
		}
	};

	/**
	 * If reading the version throws, the error is logged and appversion keeps its prior value,
	 * null on the first call, which is then stored under "version".
	 */
	private void setGuided() {
		try {
			appversion = getVersionName();// 获取 版本信息
		} catch (Exception e) {
			Log.e("getversion", "==>" + e.toString());
		}
		editor.putString(ISFIRST, appversion);
		// commit writes synchronously, so the value is stored before the next activity starts.
		editor.commit();
	}

	/**
	 * Any package lookup failure propagates to setGuided, which catches it.
	 */
	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = scontext.getPackageManager();
		// getPackageName()是当前应用的包名，0表示不附加额外标志
		PackageInfo packInfo = packageManager.getPackageInfo(
				scontext.getPackageName(), 0);
		return packInfo.versionName;
	}

}
