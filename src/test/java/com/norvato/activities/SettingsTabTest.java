/*
 * Exercises the settings tab of MainActivity and the screens its rows open, each test starting
 * from a shop set up on the test server and logged in through tab(). Assertions read back what the
 * tab shows (figures, profile percentage, icon resources, stars), the intents its rows start, the
 * "norvato" preferences it writes and the server records it changes. Results from child screens
 * are fed back by hand with back() or receiveResult, because the parent only reacts once it
 * receives them.
 */
package com.norvato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.view.View;

import cn.jpush.android.api.JPushInterface;

import com.norvato.R;
import com.norvato.data.UIDATA;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Shop;

/** The settings tab of MainActivity ("to" = 7) and the reminder screen. */
public class SettingsTabTest extends SettingsCase {
	/**
	 * Star views in order; star i is lit when i is below the rating, so a rating of 4 lights the
	 * first four.
	 */
	private static final int[] STARS = { R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5 };

	private String prefs(String key) {
		// Missing keys read as "", so a "" assertion also covers an entry that was removed.
		return app().getSharedPreferences("norvato", 0).getString(key, "");
	}

	private AlertDialog alert(String message) {
		// The null check covers the time before any dialog exists; matching the message picks this
		// step's dialog rather than an earlier one.
		waitFor("dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void tabShowsMemberFiguresStarsAndIcons() {
		Shop s = shop("13800000001");
		s.certified = s.deposit = true;
		s.rating = 4;
		s.qq = "10001";
		s.avatar = server.putImage(PNG);
		MainActivity m = tab(s);
		assertEquals(s.storeName, text(m, R.id.tv_store));
		assertEquals(s.realName, text(m, R.id.tv_contact));
		assertEquals(s.mobile, text(m, R.id.tv_account));
		assertEquals("50%", text(m, R.id.tv_proportion)); // name, contact, address, QQ, avatar
		assertEquals("v 1.0", text(m, R.id.tv_version));
		// The certified and deposit flags select the on icons; the second shop, with neither flag
		// set, gets the off icons.
		assertEquals(R.drawable.id_on_ico, res(m, R.id.iv_store));
		assertEquals(R.drawable.bh_on_ico, res(m, R.id.iv_deposit));
		for (int i = 0; i < 5; i++)
			assertEquals(i < 4 ? R.drawable.icon_star_on : R.drawable.icon_star, res(m, STARS[i]));
		// The avatar loads after the tab is shown, so only waiting for the resource to leave the
		// default header confirms it.
		waitFor("avatar", () -> res(m, R.id.image) != R.drawable.icon_header);
		// certified and in the deposit plan: neither row opens anything
		click(m, R.id.ll_store);
		click(m, R.id.ll_deposit);
		assertNull(nextIntent(m));

		Shop t = shop("13800000002");
		t.rating = 0;
		MainActivity m2 = tab(t);
		// Without QQ and avatar only three of the five counted fields are set; five gave 50%,
		// which is 10% each, hence 30%.
		assertEquals("30%", text(m2, R.id.tv_proportion));
		assertEquals(R.drawable.id_off_ico, res(m2, R.id.iv_store));
		assertEquals(R.drawable.bh_off_ico, res(m2, R.id.iv_deposit));
		for (int id : STARS)
			assertEquals(R.drawable.icon_star, res(m2, id));
		assertEquals(R.drawable.icon_header, res(m2, R.id.image));
		click(m2, R.id.ll_store);
		// Each row passes its own "from" value to the screen it opens.
		assertEquals("center", open(m2, StoreInforActivity.class).getIntent().getStringExtra("from"));
		click(m2, R.id.ll_deposit);
		assertEquals("0", open(m2, JoinDepositActivity.class).getIntent().getStringExtra("from"));
	}

	@Test
	public void avatarByCameraOrAlbumThroughCropIsUploaded() throws Exception {
		Shop s = shop("13800000001");
		MainActivity m = tab(s);
		click(m, R.id.image);
		pick(m, true);
		// A camera pick goes on to the crop screen, whose data is avatar.jpg under UIDATA.SDPATH.
		Intent crop = shadowOf(m).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(new File(UIDATA.SDPATH, "avatar.jpg").getPath(), crop.getData().getPath());
		Bitmap cropped = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		// The crop result carries the picture as the "data" bitmap; receiving it uploads the
		// picture and stores the new image id as the shop's avatar.
		shadowOf(m).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		waitFor("avatar upload", () -> !s.avatar.isEmpty());
		assertTrue(server.images.get(s.avatar).length > 0);
		waitFor("avatar shown", () -> res(m, R.id.image) != R.drawable.icon_header);

		click(m, R.id.image);
		Intent picked = pick(m, false);
		crop = shadowOf(m).getNextStartedActivityForResult().intent;
		// An album pick hands the chosen picture's uri straight to the crop screen.
		assertEquals(picked.getData(), crop.getData());
		String first = s.avatar;
		shadowOf(m).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		waitFor("second upload", () -> !s.avatar.equals(first));

		// a crop screen that hands back no picture uploads nothing
		click(m, R.id.image);
		pick(m, false);
		crop = shadowOf(m).getNextStartedActivityForResult().intent;
		String second = s.avatar;
		// A result without "data" leaves the screen nothing to upload.
		shadowOf(m).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("outputX", 300));
		// Lets pending work run, so the unchanged avatar is checked after any upload would have
		// happened.
		settle();
		assertEquals(second, s.avatar);
	}

	@Test
	public void reminderScreenLeavesItsLabelOnTheTab() {
		MainActivity m = tab(shop("13800000001"));
		assertEquals("提示音和震动", text(m, R.id.tv_message));
		click(m, R.id.ll_message);
		ToneSetActivity t = open(m, ToneSetActivity.class);
		// Choosing vibration and going back must relabel the tab's row and save remind "1".
		click(t, R.id.ibtn_shock);
		click(t, R.id.ibtn_back);
		back(m, t);
		assertEquals("震动", text(m, R.id.tv_message));
		assertEquals("1", prefs("remind"));
	}

	@Test
	public void toneScreenKeepsOneChoiceAndReportsOnlyAChange() {
		// Remind "2" shows the voice option selected and the other two off.
		app().getSharedPreferences("norvato", 0).edit().putString("remind", "2").commit();
		ToneSetActivity t = start(ToneSetActivity.class);
		assertEquals(R.drawable.select_on, res(t, R.id.ibtn_vocie));
		assertEquals(R.drawable.select_off, res(t, R.id.ibtn_shock));
		assertEquals(R.drawable.select_off, res(t, R.id.ibtn_all));
		// Choosing the option already selected is no change, so going back gives RESULT_CANCELED.
		click(t, R.id.ibtn_vocie); // already chosen
		click(t, R.id.ibtn_back);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(t).getResultCode());

		ToneSetActivity t2 = start(ToneSetActivity.class);
		// Choosing all leaves remind empty and sets the push builder to Notification.DEFAULT_ALL.
		click(t2, R.id.ibtn_all);
		assertEquals("", prefs("remind"));
		assertEquals(Notification.DEFAULT_ALL, JPushInterface.getDefaultPushNotificationBuilder().notificationDefaults);
		assertEquals(R.drawable.select_on, res(t2, R.id.ibtn_all));
		assertEquals(R.drawable.select_off, res(t2, R.id.ibtn_vocie));
		click(t2, R.id.ibtn_vocie);
		assertEquals("2", prefs("remind"));
		click(t2, R.id.ibtn_back);
		// After a real change, going back gives result code 14.
		assertEquals(14, shadowOf(t2).getResultCode());
	}

	@Test
	public void versionRowSaysLatestOrOffersTheUpdate() {
		MainActivity m = tab(shop("13800000001"));
		click(m, R.id.ll_version);
		alert("已是最新版本");
		// A server version above the installed 1.0 turns the same row into an update offer;
		// accepting it opens the download URL with ACTION_VIEW.
		server.appVersion = "2.0";
		server.downloadUrl = "https://www.shop.example/app/v2.apk";
		click(m, R.id.ll_version);
		click(alert("是否立刻更新？").getButton(AlertDialog.BUTTON_POSITIVE));
		Intent it = nextIntent(m);
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		assertEquals(server.downloadUrl, it.getDataString());
	}

	@Test
	public void shareToWeChatNeedsItInstalled() {
		server.downloadUrl = "https://www.shop.example/app/share.apk";
		MainActivity m = tab(shop("13800000001"));
		click(m, R.id.ll_share);
		click(dialog().findViewById(R.id.ll_wx));
		waitToast("您尚未安装微信");
		assertNull(WXAPIFactory.getLastReq());

		// Both the WeChat API and the package manager are made to report WeChat installed before
		// sharing is tried again.
		WXAPIFactory.setInstalled(true);
		PackageInfo wx = new PackageInfo();
		wx.packageName = "com.tencent.mm";
		shadowOf(m.getPackageManager()).installPackage(wx);
		click(m, R.id.ll_share);
		click(dialog().findViewById(R.id.ll_wx));
		SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.getLastReq();
		// The chat row shares to a session and the friend circle row to the timeline, each with
		// the download URL and a thumbnail.
		assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
		assertEquals(server.downloadUrl, req.message.mediaObject.webpageUrl);
		assertTrue(req.message.thumbData.length > 0);
		click(m, R.id.ll_share);
		click(dialog().findViewById(R.id.ll_friend_circle));
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WXAPIFactory.getLastReq()).scene);
	}

	@Test
	public void rowsOpenAboutUsTradeDisputesFeedbackAndChangePassword() {
		MainActivity m = tab(shop("13800000001"));
		click(m, R.id.ll_us);
		assertEquals("about", open(m, TermsActivity.class).getIntent().getStringExtra("from"));
		click(m, R.id.ll_trade);
		assertEquals("trade", open(m, TermsActivity.class).getIntent().getStringExtra("from"));
		click(m, R.id.ll_leave);
		open(m, FeedbackActivity.class);
		click(m, R.id.ll_change);
		assertEquals("set", open(m, ChangeActivity.class).getIntent().getStringExtra("from"));
	}

	@Test
	public void logOutReturnsToLogin() {
		Shop s = shop("13800000001");
		s.regid = "reg1";
		// The saved push registration id matches the shop's; logging out clears it on the server
		// along with the saved userid and password.
		app().getSharedPreferences("norvato", 0).edit().putString("jiguang", "reg1").commit();
		MainActivity m = tab(s);
		click(m, R.id.btn_exit);
		waitFor("log out", () -> m.isFinishing());
		assertEquals(LoginActivity.class.getName(), next(m));
		assertEquals("", prefs("userid"));
		assertEquals("", prefs("password"));
		assertEquals("", s.regid);
	}

	@Test
	public void storeProfileReturnRefreshesTheTab() {
		Shop s = shop("13800000001");
		MainActivity m = tab(s);
		click(m, R.id.ll_infor);
		StoreInforActivity a = open(m, StoreInforActivity.class);
		waitFor("store", () -> text(a, R.id.tv_store).equals(s.storeName));
		click(a, R.id.ll_store);
		StorenameActivity e = open(a, StorenameActivity.class);
		type(e, R.id.et_content, "新花店");
		click(e, R.id.btn_ok);
		waitFor("saved", () -> e.isFinishing());
		// Results go back one level at a time, from editor to profile and then from profile to
		// tab, after which the tab reloads the member figures.
		back(a, e);
		click(a, R.id.ibtn_back);
		back(m, a);
		waitFor("tab refreshed", () -> text(m, R.id.tv_store).equals("新花店"));
	}

	@Test
	public void memberReplyAfterLeavingTheTabReachesNothing() throws Exception {
		Shop s = login(shop("13800000001"));
		server.blacklist.add(s.mobile);
		// The tab is left before the member reply comes, so the blacklist reply that follows shows
		// no toast.
		leaveBeforeReply("member", MainActivity.class, new Intent(app(), MainActivity.class).putExtra("to", 7));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void blacklistedOrUnknownShopOnTheTab() {
		Shop s = shop("13800000001");
		server.blacklist.add(s.mobile);
		login(s);
		MainActivity m = start(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("to", 7));
		waitToast("您已加入黑名单");
		// A blacklisted shop is sent to Main on tab 1.
		assertEquals(1, nextIntent(m).getIntExtra("to", 0));

		// With a userid the server does not know, the tab hides its scroll view and logging out is
		// refused as not logged in.
		app().getSharedPreferences("norvato", 0).edit().putString("userid", "99").commit();
		MainActivity m2 = start(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("to", 7));
		waitToast("没有店铺信息");
		assertEquals(View.INVISIBLE, m2.findViewById(R.id.sv).getVisibility());
		click(m2, R.id.btn_exit);
		waitToast("未登录");

		Shop t = shop("13800000002");
		MainActivity m3 = tab(t);
		// Blacklisted only after the tab has loaded: logging out is refused, the user goes to tab
		// 1 and the saved userid stays.
		server.blacklist.add(t.mobile);
		click(m3, R.id.btn_exit);
		waitToast("您已加入黑名单");
		assertEquals(1, nextIntent(m3).getIntExtra("to", 0));
		assertEquals(t.userid, prefs("userid"));
	}
}
