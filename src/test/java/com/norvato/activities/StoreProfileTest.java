/*
 * Tests the store profile screen and each editor it opens, logged in as a shop prepared on the
 * test server. The profile is opened the way the settings tab opens it ("center") or after
 * registration ("login"). Editors are opened from its rows, save to the server, and their results
 * are handed back so the profile rows can be checked. Region pickers need the raw region table
 * imported first, and photos come through pick() by camera or album and are checked as uploaded
 * images.
 */
package com.norvato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.norvato.MyHelper;
import com.norvato.R;
import com.norvato.tools.RegionString;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Shop;

/** The store profile (StoreInforActivity) and its editors. */
public class StoreProfileTest extends SettingsCase {

	/** The profile as the settings tab opens it, once the store record is shown. */
	private StoreInforActivity profile(Shop s) {
		login(s);
		StoreInforActivity a = start(StoreInforActivity.class,
				new Intent(app(), StoreInforActivity.class).putExtra("from", "center"));
		// sv turns visible only once the store record has loaded; failed loads leave it invisible,
		// as the error tests check.
		waitFor("store", () -> a.findViewById(R.id.sv).getVisibility() == View.VISIBLE);
		return a;
	}

	/** Imports res/raw/region as SplashActivity does. */
	private void importRegions() throws Exception {
		MyHelper h = new MyHelper(app());
		h.insertAll(new JSONObject(RegionString.getString(app().getResources().openRawResource(R.raw.region)))
				.getJSONArray("list"));
		h.closeDB();
	}

	/** Picks the item of the list dialog just shown. */
	private void choose(String item) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Picks by label from the latest list dialog, so each pick lands in the dialog the
		// previous choice opened.
		shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(item));
	}

	private boolean shown(Activity a, int id) {
		return ((ImageView) a.findViewById(id)).getDrawable() != null;
	}

	@Test
	public void profileFromRegistrationReturnsToTheSettingsTab() throws Exception {
		importRegions();
		Shop s = shop("13800000001");
		s.photos.add(server.putImage(PNG));
		s.licence = server.putImage(PNG);
		s.qq = "10001";
		s.deposit = true;
		s.accType = "1";
		login(s);
		StoreInforActivity a = start(StoreInforActivity.class,
				new Intent(app(), StoreInforActivity.class).putExtra("from", "login"));
		waitFor("store", () -> text(a, R.id.tv_store).equals(s.storeName));
		// Province, city, district and street are joined without spaces.
		assertEquals("广东广州天河区天河路1号", text(a, R.id.tv_address));
		assertEquals(s.realName, text(a, R.id.tv_contact));
		assertEquals("10001", text(a, R.id.tv_qq));
		// A filled field hides its mark and an empty one shows it, as QQ and WeChat show here.
		assertEquals(View.GONE, a.findViewById(R.id.tv_qq_mark).getVisibility());
		assertEquals("", text(a, R.id.tv_wx));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_wx_mark).getVisibility());
		// One photo of three slots; the licence, deposit flag and accType "1" give the set labels
		// below.
		assertEquals("已上传1/3张", text(a, R.id.tv_pic));
		assertEquals("已上传", text(a, R.id.tv_license));
		assertEquals("已加入", text(a, R.id.tv_deposit));
		assertEquals("已设置", text(a, R.id.tv_account));
		click(a, R.id.ibtn_back);
		Intent it = nextIntent(a);
		// Opened after registration, going back leads to Main on the settings tab (7) instead of
		// returning to a caller.
		assertEquals(7, it.getIntExtra("to", 0));
		MainActivity m = start(MainActivity.class, it);
		waitFor("settings tab", () -> m.findViewById(R.id.tv_store) != null && text(m, R.id.tv_store).equals(s.storeName));
	}

	@Test
	public void textEditorsSaveAndReturnTheirValues() {
		Shop s = shop("13800000001");
		s.qq = "10001";
		StoreInforActivity a = profile(s);
		// Each row: profile row to tap, editor class, text the editor starts with, text to save,
		// profile field that must then show it.
		Object[][] rows = { { R.id.ll_store, StorenameActivity.class, s.storeName, "新花店", R.id.tv_store },
				{ R.id.ll_contact, StorecontactActivity.class, s.realName, "李四", R.id.tv_contact },
				{ R.id.ll_qq, StoreqqActivity.class, "10001", "20002", R.id.tv_qq },
				{ R.id.ll_wx, StorewxActivity.class, "", "wx_flower", R.id.tv_wx } };
		for (Object[] row : rows) {
			click(a, (Integer) row[0]);
			// The cast lets the generic open() return the editor as an Activity.
			@SuppressWarnings("unchecked")
			Activity e = open(a, (Class<Activity>) row[1]);
			assertEquals(row[2], text(e, R.id.et_content));
			assertFalse(keepsVolumeKey(e));
			type(e, R.id.et_content, (String) row[3]);
			click(e, R.id.btn_ok);
			waitFor("saved " + row[3], () -> e.isFinishing());
			back(a, e);
			assertEquals(row[3], text(a, (Integer) row[4]));
		}
		assertEquals("新花店 李四 20002 wx_flower", s.storeName + " " + s.realName + " " + s.qq + " " + s.weixin);
		assertEquals(View.GONE, a.findViewById(R.id.tv_wx_mark).getVisibility());
	}

	@Test
	public void addressWithTheRegionPickers() throws Exception {
		importRegions();
		Shop s = shop("13800000001");
		StoreInforActivity a = profile(s);
		click(a, R.id.ll_address);
		StoreAddressActivity e = open(a, StoreAddressActivity.class);
		assertEquals("广东 广州 天河区 天河路1号", text(e, R.id.tv_province) + " " + text(e, R.id.tv_city) + " "
				+ text(e, R.id.tv_district) + " " + text(e, R.id.et_content));
		click(e, R.id.tv_province);
		choose("广东");
		// Choosing a province again clears the city, so an old city cannot pair with the new
		// province.
		assertEquals("", text(e, R.id.tv_city));
		choose("深圳");
		choose("南山区");
		type(e, R.id.et_content, "科技园1号");
		click(e, R.id.btn_ok);
		waitFor("saved", () -> e.isFinishing());
		back(a, e);
		assertEquals("广东深圳南山区科技园1号", text(a, R.id.tv_address));
		// 6, 77 and 701 are the ids of the picked province, city and district.
		assertEquals("6 77 701 科技园1号", s.regiona + " " + s.regionb + " " + s.regionc + " " + s.address);
		// a new city whose district picker is cancelled keeps no district
		click(a, R.id.ll_address);
		StoreAddressActivity e2 = open(a, StoreAddressActivity.class);
		click(e2, R.id.tv_city);
		choose("广州");
		// Dismissing the district list after a new city saves the address with no district.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		click(e2, R.id.btn_ok);
		waitFor("saved", () -> e2.isFinishing());
		back(a, e2);
		assertEquals("广东广州科技园1号", text(a, R.id.tv_address));
	}

	@Test
	public void storePhotosUpToThreeByCameraOrAlbum() throws Exception {
		Shop s = shop("13800000001");
		String old = server.putImage(PNG);
		s.photos.add(old);
		StoreInforActivity a = profile(s);
		assertEquals("已上传1/3张", text(a, R.id.tv_pic));
		click(a, R.id.ll_pic);
		StorePicActivity p = open(a, StorePicActivity.class);
		waitFor("photo 1", () -> shown(p, R.id.image1));
		click(p, R.id.image2);
		pick(p, true);
		waitFor("upload 2", () -> shown(p, R.id.image2));
		click(p, R.id.image3);
		pick(p, false);
		waitFor("upload 3", () -> shown(p, R.id.image3));
		click(p, R.id.btn_ok);
		waitFor("saved", () -> p.isFinishing());
		assertEquals(3, s.photos.size());
		// The existing photo keeps the first place; the two new uploads follow it.
		assertEquals(old, s.photos.get(0));
		back(a, p);
		waitFor("count", () -> text(a, R.id.tv_pic).equals("已上传3/3张"));
	}

	@Test
	public void cameraPhotoKeepsItsSlotWhenTheScreenIsRecreated() throws Exception {
		login(shop("13800000001"));
		ActivityController<StorePicActivity> c = Robolectric.buildActivity(StorePicActivity.class).setup();
		click(c.get(), R.id.image3);
		click(dialog().findViewById(R.id.ll_photo));
		Intent camera = shadowOf(c.get()).getNextStartedActivityForResult().intent;
		// The camera writes to the EXTRA_OUTPUT file, so the test writes the PNG there itself.
		File f = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		Files.write(f.toPath(), PNG);
		// The result reaches a new instance with no data, so the photo lands in slot 3 only if the
		// screen kept the tapped slot across recreation.
		c.recreate(); // the system took the screen while the camera was open
		StorePicActivity p = c.get();
		shadowOf(p).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor("upload 3", () -> shown(p, R.id.image3));
		assertFalse(shown(p, R.id.image1));
	}

	@Test
	public void licencePhotoIsUploadedAndSaved() throws Exception {
		Shop s = shop("13800000001");
		StoreInforActivity a = profile(s);
		assertEquals("未上传", text(a, R.id.tv_license));
		click(a, R.id.ll_license);
		StoreLicenseActivity l = open(a, StoreLicenseActivity.class);
		// Lets the licence screen finish loading before it is checked.
		settle();
		assertFalse(keepsVolumeKey(l));
		click(l, R.id.btn_ok);
		waitToast("请选择或更换图片");
		click(l, R.id.image);
		pick(l, false);
		waitFor("upload", () -> shown(l, R.id.image));
		click(l, R.id.btn_ok);
		waitFor("saved", () -> l.isFinishing());
		assertEquals(String.valueOf(server.nextImage), s.licence); // the upload just made
		back(a, l);
		assertEquals("已上传", text(a, R.id.tv_license));
	}

	@Test
	public void editorChecksAndReplyCodes() {
		Shop s = shop("13800000001");
		login(s);
		StorenameActivity e = start(StorenameActivity.class, new Intent(app(), StorenameActivity.class));
		click(e, R.id.btn_ok);
		waitToast("请如实填写您的店铺名称");
		// Blank text passes the screen's check but the server refuses it.
		type(e, R.id.et_content, "  ");
		click(e, R.id.btn_ok);
		waitToast("修改失败！");
		server.blacklist.add(s.mobile);
		type(e, R.id.et_content, "新花店");
		click(e, R.id.btn_ok);
		waitToast("您已加入黑名单");
		assertEquals(1, nextIntent(e).getIntExtra("to", 0));
		// With an unknown userid the save is refused as not logged in, and the server keeps the
		// old name.
		app().getSharedPreferences("norvato", 0).edit().putString("userid", "99").commit();
		click(e, R.id.btn_ok);
		waitToast("未登录");
		assertEquals(s.storeName, server.shops.get(s.userid).storeName);

		StoreInforActivity a = start(StoreInforActivity.class,
				new Intent(app(), StoreInforActivity.class).putExtra("from", "center"));
		waitToast("没有店铺资料");
		// With userid 99 each screen reports it has no data; the photo screen also refuses a save
		// without a new picture.
		StorePicActivity p = start(StorePicActivity.class);
		waitToast("没有相关店铺照片");
		click(p, R.id.btn_ok);
		waitToast("至少更换一张，新的图片");
		assertEquals(View.INVISIBLE, a.findViewById(R.id.sv).getVisibility());
	}

	@Test
	public void addressNeedsRegionAndStreet() throws Exception {
		importRegions();
		login(shop("13800000001"));
		StoreAddressActivity e = start(StoreAddressActivity.class);
		assertEquals("", text(e, R.id.tv_province));
		click(e, R.id.tv_city); // no province yet: no city list
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		type(e, R.id.et_content, "科技园1号");
		click(e, R.id.btn_ok);
		waitToast("请如实选择您的店铺所在位置");
		click(e, R.id.tv_province);
		// A province alone is not enough: a city is needed before the street is checked.
		choose("北京");
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		click(e, R.id.btn_ok);
		waitToast("请如实选择您的店铺所在位置");
		click(e, R.id.tv_city);
		choose("北京");
		type(e, R.id.et_content, "");
		click(e, R.id.btn_ok);
		waitToast("请如实填写您的店铺详细地址");
		// The district stays empty until one is picked.
		assertEquals("北京 北京 ", text(e, R.id.tv_province) + " " + text(e, R.id.tv_city) + " " + text(e, R.id.tv_district));
		choose("东城区");
		type(e, R.id.et_content, "  "); // the server wants a street
		click(e, R.id.btn_ok);
		waitToast("修改失败！");
		// None of the refused saves changed the stored province id.
		assertEquals("6", server.shops.get("1").regiona);
	}

	@Test
	public void blacklistedShopOnTheStoreScreens() {
		Shop s = shop("13800000001");
		server.blacklist.add(s.mobile);
		login(s);
		for (Class<? extends Activity> c : Arrays.asList(StoreInforActivity.class, StorePicActivity.class,
				StoreLicenseActivity.class)) {
			Activity a = start(c, new Intent(app(), c).putExtra("from", "center"));
			waitToast("您已加入黑名单");
			assertEquals(1, nextIntent(a).getIntExtra("to", 0));
			// Clears the toast so each screen must show the blacklist message itself.
			ShadowToast.reset();
		}
	}
}
