/*
 * Decides at launch whether to show the three-page intro or skip it. It compares the version name
 * stored under "version" in preferences with the installed version name. With no stored value, or
 * with a different non-empty installed value, it builds the pager. Otherwise it goes to
 * MainActivity if a user id is stored, or to LoginActivity if not, and finishes itself.
 */
package com.norvato.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.norvato.R;
import com.norvato.adapters.GuideAdapter;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class GuideActivity extends Activity {
	private ViewPager pager;
	private CirclePageIndicator indicator;
	private GuideAdapter guideAdapter;
	private List<View> listviews;
	private SharedPreferences shared;
	private final int GETORDER = 4;
	private final String SP_NAME = "norvato";
	private final String ISFIRST = "version";
	private final String USERid = "userid";
	private String userid = "", vo = "", vn = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		shared = getSharedPreferences(SP_NAME, MODE_PRIVATE);
		vo = shared.getString(ISFIRST, "");
		userid = shared.getString(USERid, "");
		// If the lookup fails, vn stays "". A stored version then never differs from it, so the
		// intro is skipped.
		try {
			vn = getVersionName();
		} catch (Exception e) {
			Log.e("vn", "=>" + e.toString());
		}
		if (TextUtils.isEmpty(vo)) {
			initview();
		} else {
			if (!vo.equals(vn) && !TextUtils.isEmpty(vn)) {
				initview();
			} else {
				if (!TextUtils.isEmpty(userid)) {
					Intent intent = new Intent(this, MainActivity.class);
					// GETORDER (4) is passed as the "to" extra to MainActivity.
					intent.putExtra("to", GETORDER);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
					finish();
				} else {
					Intent intent = new Intent(this, LoginActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.push_left_in,
							R.anim.push_left_out);
					finish();
				}
			}
		}
	}

	private void initview() {
		pager = (ViewPager) findViewById(R.id.pager);
		indicator = (CirclePageIndicator) findViewById(R.id.indicator);
		listviews = new ArrayList<View>();
		View view1 = LayoutInflater.from(GuideActivity.this).inflate(
				R.layout.guideview1, null);
		View view2 = LayoutInflater.from(GuideActivity.this).inflate(
				R.layout.guideview2, null);
		View view3 = LayoutInflater.from(GuideActivity.this).inflate(
				R.layout.guideview3, null);
		listviews.add(view1);
		listviews.add(view2);
		listviews.add(view3);
		guideAdapter = new GuideAdapter(GuideActivity.this, listviews);
		pager.setAdapter(guideAdapter);
		indicator.setViewPager(pager);
		// Converts a 4 dp radius to pixels; with density 2.0 the dots get an 8 px radius.
		final float density = getResources().getDisplayMetrics().density;
		indicator.setRadius(4 * density);
		// ARGB values: unselected dots are fully transparent, and the selected fill and every
		// outline are opaque white.
		indicator.setPageColor(0x00000000);
		indicator.setFillColor(0xFFFFFFFF);
		indicator.setStrokeColor(0xFFFFFFFF);
	}

	private String getVersionName() throws Exception {
		PackageManager packageManager = getPackageManager();
		// Flags 0 request no extra package details; only versionName is used.
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(), 0);
		return packInfo.versionName;
	}
}
