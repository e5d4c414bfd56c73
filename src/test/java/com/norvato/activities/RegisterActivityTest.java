/*
 * Covers shop registration from the login screen through RegisterActivity: the SMS code request
 * and its countdown, the local field checks in the order the screen applies them, the region
 * pickers, photo uploads and the server's replies. The main path chains helpers: register() opens
 * Register for a result from Login, code() types the code the server issued, and fill() enters
 * every field and uploads photos. The answer to the follow-up dialog then decides whether Login
 * goes on to the store profile or to Main. Server state (images, issued codes, blacklist, shops by
 * mobile) is read directly to check what the screen sent.
 */
package com.norvato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageButton;

import com.norvato.AppCase;
import com.norvato.MyHelper;
import com.norvato.R;
import com.norvato.tools.RegionString;

import java.time.Duration;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Shop;

public class RegisterActivityTest extends AppCase {

	/** Register opened from Login's button, for a result. */
	private IntentForResult fromLogin(LoginActivity login) {
		// Login must start Register for a result, because register() later hands Register's result
		// back to Login through this same intent.
		click(login, R.id.btn_register);
		IntentForResult it = shadowOf(login).getNextStartedActivityForResult();
		assertEquals(RegisterActivity.class.getName(), it.intent.getComponent().getClassName());
		return it;
	}

	private void pick(String item) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(item));
		// Runs posted main-thread work so the dialog the choice opens (city after province,
		// district after city) exists before the next pick.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps a photo button, takes the picture by camera or from the album, waits for the upload. */
	private void photo(RegisterActivity a, int button, boolean camera) throws Exception {
		// Counting server images lets the wait see exactly one new upload; the drawable saved
		// before the tap shows when the button displays the new photo.
		int before = server.images.size();
		Drawable empty = ((ImageButton) a.findViewById(button)).getDrawable();
		click(a, button);
		pick(a, camera);
		waitFor("upload", () -> server.images.size() == before + 1);
		waitFor("photo shown", () -> ((ImageButton) a.findViewById(button)).getDrawable() != empty);
	}

	/** Requests the SMS code and types it; the button counts down. */
	private String code(RegisterActivity a, String mobile) {
		type(a, R.id.et_username, mobile);
		click(a, R.id.btn_code);
		// The label reads 60秒 right after a successful request, which also means the server has
		// issued the code read next.
		waitFor("countdown", () -> text(a, R.id.btn_code).equals("60秒"));
		String code = server.lastCode(mobile, "register");
		type(a, R.id.et_code, code);
		return code;
	}

	private void regions() throws Exception {
		// Reads the raw region JSON and inserts its "list" into the local database that the
		// province, city and district pickers read; without it the pickers have no items.
		String s = RegionString.getString(app().getResources().openRawResource(R.raw.region));
		MyHelper h = new MyHelper(app());
		h.insertAll(new JSONObject(s).getJSONArray("list"));
		h.close();
	}

	/** Fills every field but the code, picks the region and uploads the store and licence photos. */
	private void fill(RegisterActivity a, boolean camera) throws Exception {
		regions();
		type(a, R.id.et_password, "654321");
		type(a, R.id.et_again, "654321");
		type(a, R.id.et_contact, "李四");
		type(a, R.id.et_shopname, "南山花坊");
		click(a, R.id.btn_province);
		pick("广东");
		pick("深圳");
		pick("南山区");
		// Each choice fills its own button: province, city, district.
		assertEquals("广东 深圳 南山区", text(a, R.id.btn_province) + " " + text(a, R.id.btn_city) + " " + text(a, R.id.btn_district));
		type(a, R.id.et_address, "科技园1号");
		photo(a, R.id.ibtn_store, camera);
		// The licence takes the other source from the store photo, so each run covers both camera
		// and album.
		photo(a, R.id.ibtn_license, !camera);
	}

	/** Registers through the screen and answers the dialog; returns what Login opens next. */
	private Intent register(String mobile, int button) throws Exception {
		LoginActivity login = start(LoginActivity.class);
		IntentForResult it = fromLogin(login);
		RegisterActivity a = start(RegisterActivity.class, it.intent);
		code(a, mobile);
		fill(a, true);
		photo(a, R.id.ibtn_owner, false);
		click(a, R.id.btn_register);
		waitFor("dialog", () -> "为了快速审核通过，请继续完善店铺信息"
				.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		Shop s = server.byMobile(mobile);
		// The new shop's userid is already saved in the "norvato" preferences while the follow-up
		// dialog is showing.
		assertEquals(s.userid, app().getSharedPreferences("norvato", 0).getString("userid", ""));
		click(ShadowAlertDialog.getLatestAlertDialog().getButton(button));
		assertTrue(a.isFinishing());
		// Robolectric does not pass results back by itself; handing Register's result to Login is
		// what makes Login finish and start the next screen.
		shadowOf(login).receiveResult(it.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		assertTrue(login.isFinishing());
		return nextIntent(login);
	}

	@Test
	public void registerThenCompleteStore() throws Exception {
		Intent next = register("13900000011", AlertDialog.BUTTON_POSITIVE);
		assertEquals(StoreInforActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("login", next.getStringExtra("from"));
		Shop s = server.byMobile("13900000011");
		// 6, 77 and 701 are the ids the imported region table gives the province, city and
		// district picked in fill().
		assertEquals("654321 李四 南山花坊 科技园1号 6 77 701", s.password + " " + s.realName + " " + s.storeName + " "
				+ s.address + " " + s.regiona + " " + s.regionb + " " + s.regionc);
		// the reset image is 1; store by camera, licence from the album, owner from the album
		assertEquals("[2] 3 4", s.photos + " " + s.licence + " " + s.owner);
		// the photo as ImageCompress decoded it and the screen saved it: a JPEG
		byte[] jpeg = server.images.get("2");
		// Joins the first two bytes big-endian; the & 0xff masks stop Java's signed bytes from
		// sign-extending, so FF D8 gives 0xFFD8, the JPEG start marker.
		assertEquals(0xFFD8, (jpeg[0] & 0xff) << 8 | jpeg[1] & 0xff);
	}

	@Test
	public void registerLaterOpensMain() throws Exception {
		Intent next = register("13900000012", AlertDialog.BUTTON_NEGATIVE);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		// Answering later sends the shop to Main on tab 4 instead of to the store profile.
		assertEquals(4, next.getIntExtra("to", 0));
	}

	@Test
	public void codeRequestRules() {
		// Registers this number first, so the code request is refused and no code is issued for
		// it.
		shop("13900000013");
		RegisterActivity a = start(RegisterActivity.class);
		click(a, R.id.btn_code);
		waitToast("请输入手机号码");
		// Ten digits fail the format check.
		type(a, R.id.et_username, "1390000001");
		click(a, R.id.btn_code);
		waitToast("手机号码格式错误");
		type(a, R.id.et_username, "13900000013");
		click(a, R.id.btn_code);
		waitToast("您已注册，不能重复注册");
		assertEquals(null, server.lastCode("13900000013", "register"));

		code(a, "13900000014");
		// Advances the main looper one second: the countdown drops to 59秒 and the button stays
		// unclickable while it runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("59秒", text(a, R.id.btn_code));
		assertFalse(a.findViewById(R.id.btn_code).isClickable());
		// After the full minute the button shows its retry label again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("重新验证", text(a, R.id.btn_code));
		// a second request within the server's minute is refused
		String first = server.lastCode("13900000014", "register");
		click(a, R.id.btn_code);
		waitToast("请十分钟后再次获取验证码");
		assertEquals(first, server.lastCode("13900000014", "register"));

		// A blacklisted number closes the whole screen, not just the request.
		server.blacklist.add("13900000015");
		type(a, R.id.et_username, "13900000015");
		click(a, R.id.btn_code);
		waitToast("该手机号码已加入黑名单");
		assertTrue(a.isFinishing());
	}

	@Test
	public void fieldChecksAndReplies() throws Exception {
		RegisterActivity a = start(RegisterActivity.class);
		// Each click stops at the first unmet check, so filling one field at a time walks the
		// checks in order: mobile, format, code, password, at least six characters, match,
		// contact, shop name, region, street, store photo, licence, agreement.
		click(a, R.id.btn_register);
		waitToast("请输入手机号码");
		// Ten digits starting with 2 fail the format check.
		type(a, R.id.et_username, "2390000001");
		click(a, R.id.btn_register);
		waitToast("手机号码格式错误");
		type(a, R.id.et_username, "13900000016");
		click(a, R.id.btn_register);
		waitToast("请输入验证码");
		type(a, R.id.et_code, "123456");
		click(a, R.id.btn_register);
		waitToast("请输入密码");
		type(a, R.id.et_password, "12345");
		click(a, R.id.btn_register);
		waitToast("密码长度小于6");
		type(a, R.id.et_password, "123456");
		type(a, R.id.et_again, "123457");
		click(a, R.id.btn_register);
		waitToast("密码不一致");
		type(a, R.id.et_again, "123456");
		click(a, R.id.btn_register);
		waitToast("请输入联系人");
		type(a, R.id.et_contact, "李四");
		click(a, R.id.btn_register);
		waitToast("请输入店铺名称");
		type(a, R.id.et_shopname, "南山花坊");
		click(a, R.id.btn_register);
		waitToast("请选择店铺地址");
		regions();
		click(a, R.id.btn_province);
		pick("北京");
		pick("北京");
		pick("海淀区");
		click(a, R.id.btn_register);
		waitToast("请输入详细地址");
		type(a, R.id.et_address, "中关村1号");
		click(a, R.id.btn_register);
		waitToast("请上传店铺图片");
		photo(a, R.id.ibtn_store, false);
		click(a, R.id.btn_register);
		waitToast("请上传营业执照或房屋租赁合同");
		photo(a, R.id.ibtn_license, true);
		// The agreement starts accepted: one tap clears it and blocks registration, and the second
		// tap restores it.
		click(a, R.id.ibtn_check);
		click(a, R.id.btn_register);
		waitToast("请先阅读并同意《本平台商户使用合作协议》");
		click(a, R.id.ibtn_check);

		// the server's replies: a code never requested, a wrong code, a registered number, a blacklisted one
		click(a, R.id.btn_register);
		waitToast("验证码错误");
		// Has the server issue a real code, so the next try fails on a wrong code rather than on a
		// code never requested.
		String code = server.sendCode("13900000016", "register");
		// Types a code sure to differ from the issued one: 000001 if the server issued 000000,
		// else 000000.
		type(a, R.id.et_code, code.equals("000000") ? "000001" : "000000");
		// Clears the earlier identical toast so the message has to come from this new click.
		ShadowToast.reset();
		click(a, R.id.btn_register);
		waitToast("验证码错误");
		// Another shop already holds this number, so the server answers that it is registered.
		shop("13900000017");
		type(a, R.id.et_username, "13900000017");
		click(a, R.id.btn_register);
		waitToast("该手机号码已被注册过");
		server.blacklist.add("13900000016");
		type(a, R.id.et_username, "13900000016");
		// Here the right code meets a blacklisted number: the server's blacklist reply closes the
		// screen and no shop is created.
		type(a, R.id.et_code, code);
		click(a, R.id.btn_register);
		waitToast("该手机号码已加入黑名单");
		assertTrue(a.isFinishing());
		assertEquals(null, server.byMobile("13900000016"));
	}
}
