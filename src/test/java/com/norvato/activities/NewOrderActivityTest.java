/*
 * Publishes orders through NewOrderActivity and follows them to the orders tab, using SendCase's
 * tab(), page(), list(), rows(), row() and pick(). Each submit press checks fields in a fixed
 * order and toasts at the first failing one, which check() asserts. regions() loads the raw region
 * data into the local database before any region is picked, and laterDay() and region() fill the
 * delivery fields. A successful submit finishes with result code 11; delivered back to
 * MainActivity, it makes the orders page reload with the new row.
 */
package com.norvato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.widget.ListView;

import com.norvato.MyHelper;
import com.norvato.R;
import com.norvato.data.UIDATA;
import com.norvato.fragments.SendCase;
import com.norvato.tools.RegionString;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.Order;
import server.Shop;

public class NewOrderActivityTest extends SendCase {

	/** The regions imported as SplashActivity does on the first launch. */
	private void regions() throws Exception {
		String s = RegionString.getString(app().getResources().openRawResource(R.raw.region));
		// Parses the JSON in res/raw/region and inserts its "list" array through MyHelper. Tests
		// that pick a region call this first.
		new MyHelper(app()).insertAll(new JSONObject(s).getJSONArray("list"));
	}

	/** Presses submit and checks the message the first failing field gives. */
	private void check(NewOrderActivity a, String toast) {
		click(a, R.id.btn_ok);
		// The toast is read right after the click, so each check must be one the screen makes
		// before any request.
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	private String tomorrow() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, 1);
		DatePickerDialog d = (DatePickerDialog) dialog();
		// The picker's date is set directly and confirmed. The returned string uses the yyyy-MM-dd
		// form the date button shows.
		d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		click(d.getButton(DialogInterface.BUTTON_POSITIVE));
		return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
	}

	/** Picks tomorrow in the date picker, then the 09:00 slot of the day's full list. */
	private void laterDay(NewOrderActivity a) {
		// the phone's clock at the real time (Robolectric starts the framework's at 1970): the
		// picker's date would be today at 00:00, before the minimum the screen sets (now)
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		click(a, R.id.btn_date);
		String day = tomorrow();
		// Choosing a new date clears the chosen time slot.
		assertEquals(day + " ", text(a, R.id.btn_date) + " " + text(a, R.id.btn_time));
		click(a, R.id.btn_time);
		ListView slots = ShadowAlertDialog.getLatestAlertDialog().getListView();
		assertEquals(UIDATA.TIMES.length, slots.getCount());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
		// For a later day every slot in UIDATA.TIMES is offered. Item 3 is 09:00-10:00 because the
		// list starts with the 06:00 slot.
		assertEquals("09:00-10:00", text(a, R.id.btn_time));
	}

	/** 广东 → 广州 → 天河区 through the cascading pickers. */
	private void region(NewOrderActivity a) {
		click(a, R.id.btn_province);
		// Item 1 of the province list, then the first city and the first district, each picker
		// opening the next.
		for (int i : new int[] { 1, 0, 0 })
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
		assertEquals("广东 广州 天河区", text(a, R.id.btn_province) + " " + text(a, R.id.btn_city) + " "
				+ text(a, R.id.btn_district));
	}

	/** Answers the picture dialog's camera or album request with a small PNG, which the screen uploads. */
	private void picture(NewOrderActivity a, boolean camera) throws Exception {
		click(a, R.id.ibtn_goods);
		pick(a, camera);
	}

	private void uploaded(NewOrderActivity a) {
		// A finished upload shows as the preview button losing its background.
		waitFor("picture uploaded", () -> a.findViewById(R.id.ibtn_goods).getBackground() == null);
	}

	@Test
	public void publishesFromAddButtonWithEveryCheck() throws Exception {
		regions();
		Shop me = shop("13800000001");
		MainActivity m = tab(me);
		click(m, R.id.btn_add);
		Intent open = shadowOf(m).getNextStartedActivityForResult().intent;
		NewOrderActivity a = start(NewOrderActivity.class, open);
		check(a, "请上传参考图片");
		picture(a, true);
		uploaded(a);
		check(a, "请输入商品详细信息");
		type(a, R.id.et_goods, "红玫瑰99枝");
		check(a, "请输入原价");
		type(a, R.id.et_old, "300");
		check(a, "请输入您的意向价格");
		type(a, R.id.et_want, "260");
		check(a, "请选择配送时间");
		// today's slots start at the current hour, none from 23:00
		int h = Math.max(6, Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
		click(a, R.id.btn_time);
		// From 23:00 on no slot is left today, so a toast asks for tomorrow and no list appears.
		if (h > 22) {
			assertEquals("请选择明天进行配送", ShadowToast.getTextOfLatestToast());
		} else {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Example: at 14:00, h is 14, so the first 8 slots are dropped and the list starts at
			// TIMES[8]. Before 06:00, h is clamped to 6 and every slot shows.
			assertEquals(UIDATA.TIMES.length - (h - 6), d.getListView().getCount());
			assertEquals(UIDATA.TIMES[h - 6], d.getListView().getItemAtPosition(0));
			d.dismiss();
		}
		laterDay(a);
		check(a, "请输入收花人");
		type(a, R.id.et_income, "李四");
		check(a, "请输入收花人联系电话");
		type(a, R.id.et_tel, "1390000");
		check(a, "联系电话格式错误");
		type(a, R.id.et_tel, "13900000009");
		check(a, "请选择配送区域");
		region(a);
		check(a, "请输入详细地址");
		type(a, R.id.et_address, "体育西路5号");
		type(a, R.id.et_tel2, "123");
		check(a, "订花人电话格式错误");
		type(a, R.id.et_tel2, "13700000007");
		type(a, R.id.et_contents, "生日快乐");
		type(a, R.id.et_signature, "小王");
		// ibtn_sw is toggled before submitting, and the stored order then has ispublic false.
		click(a, R.id.ibtn_sw);
		click(a, R.id.btn_ok);
		waitToast("新单提交成功");
		assertTrue(a.isFinishing());
		assertEquals(11, shadowOf(a).getResultCode());

		Order o = server.orders.get(0);
		// Every field of the first stored order is joined into one string. The prices come back as
		// doubles, so 300 reads as 300.0.
		assertEquals(me.userid + " 红玫瑰99枝 300.0 260.0 09:00-10:00 6/76/692 李四 13900000009 13700000007 生日快乐 小王",
				o.owner + " " + o.description + " " + o.price + " " + o.memberprice + " " + o.ordertime + " " + o.regiona
						+ "/" + o.regionb + "/" + o.regionc + " " + o.username + " " + o.mobile + " " + o.usermobile + " "
						+ o.recontent + " " + o.rename);
		// The order's imageid names a picture the server kept from the upload.
		assertTrue(server.images.containsKey(o.imageid));
		assertFalse(o.ispublic);
		// the tab reloads its pages with the new order
		shadowOf(m).receiveResult(open, 11, shadowOf(a).getResultIntent());
		waitFor("new row", () -> rows(list(m, 0)) == 1);
		assertEquals("红玫瑰99枝", text(row(list(m, 0), 0), R.id.tv_goods));
	}

	@Test
	public void publishesFromEmptyPageAndShowsOnOtherShopsOrdersTab() throws Exception {
		regions();
		Shop me = shop("13800000001"), other = shop("13800000002");
		MainActivity m = tab(me);
		click(page(m, 0).getView().findViewById(R.id.btn_none));
		Intent open = shadowOf(m).getNextStartedActivityForResult().intent;
		NewOrderActivity a = start(NewOrderActivity.class, open);
		picture(a, false);
		uploaded(a);
		type(a, R.id.et_goods, "百合");
		type(a, R.id.et_old, "200");
		type(a, R.id.et_want, "0");
		laterDay(a);
		type(a, R.id.et_income, "李四");
		type(a, R.id.et_tel, "13900000009");
		region(a);
		type(a, R.id.et_address, "体育西路5号");
		// the server refuses a price of 0
		click(a, R.id.btn_ok);
		waitToast("提交失败！");
		// After the server's refusal the screen stays open with its fields, so only the price is
		// changed before retrying.
		type(a, R.id.et_want, "150");
		click(a, R.id.btn_ok);
		waitToast("新单提交成功");
		shadowOf(m).receiveResult(open, 11, shadowOf(a).getResultIntent());
		waitFor("new row", () -> rows(list(m, 0)) == 1 && list(m, 0).isShown());
		assertEquals("百合", text(row(list(m, 0), 0), R.id.tv_goods));

		login(other);
		// Built directly so the other shop's MainActivity goes through its full lifecycle. The
		// finally block tears it down even if the wait fails.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		try {
			MainActivity o = c.get();
			waitFor("orders tab row", () -> page(o, 0) != null && rows(list(o, 0)) == 1);
			// The other shop sees the order on its own orders tab with the status 抢单中.
			assertEquals("百合 抢单中", text(row(list(o, 0), 0), R.id.tv_goods) + " "
					+ text(row(list(o, 0), 0), R.id.tv_status));
		} finally {
			c.pause().stop().destroy();
		}
	}

	@Test
	public void refusedUploadsKeepTheOldPicture() throws Exception {
		Shop me = login(shop("13800000001"));
		// With the number blacklisted, the upload reply gives the blacklist toast and the screen
		// sends "to" = 1.
		server.blacklist.add(me.mobile);
		NewOrderActivity a = start(NewOrderActivity.class);
		int images = server.images.size();
		picture(a, false);
		waitToast("您已加入黑名单");
		assertEquals(1, nextIntent(a).getIntExtra("to", 0));
		// a user the server does not know
		server.shops.remove(me.userid);
		picture(a, true);
		waitToast("上传失败！");
		// no image kept, and the preview stays as it was
		assertEquals(images, server.images.size());
		assertTrue(a.findViewById(R.id.ibtn_goods).getBackground() != null);
		// With no picture uploaded, submit still stops at the first check.
		check(a, "请上传参考图片");
	}
}
