/*
 * Drives BindingActivity through its two kinds of bound account: the ali account (accType "1") and
 * the bank card (accType "0"). The tests check each missing-field toast in order and the Shop
 * record that a save writes. open() starts the screen and waits until its loading toast is
 * cancelled or replaced, so each test acts on the loaded state. Once an account is bound, the save
 * buttons open a call dialog instead of saving. Changes then go through the password dialog, which
 * password() fills and confirms.
 */
package com.norvato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.norvato.AppCase;
import com.norvato.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.Shop;

public class BindingActivityTest extends AppCase {

	/** Opened as WithdrawalActivity's "bind" button opens it, once the account has loaded. */
	private BindingActivity open() {
		// The wait ends when the loading toast is cancelled or a later toast has taken its place,
		// for example the failure toast for an unknown user.
		BindingActivity a = start(BindingActivity.class);
		waitFor("account", () -> shadowOf(ShadowToast.getLatestToast()).isCancelled()
				|| !"正在加载…".equals(ShadowToast.getTextOfLatestToast()));
		return a;
	}

	private boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** Types into the password dialog and presses its OK. */
	private void password(String pwd) {
		// dialog() is taken to be the password dialog, so this must follow the click that opens
		// it. R.id.et and R.id.btn_ok are looked up inside the dialog, not the activity.
		Dialog d = dialog();
		((TextView) d.findViewById(R.id.et)).setText(pwd);
		click(d.findViewById(R.id.btn_ok));
	}

	@Test
	public void newAlipayAccountIsSavedAndThenOnlyChangedByPhone() {
		Shop s = login(shop("13800000081"));
		BindingActivity a = open();
		assertTrue(shown(a, R.id.ll_alipay));
		// A press with a field still empty stops at that field's toast and saves nothing. The
		// account is checked before the name.
		click(a, R.id.btn_ali);
		waitToast("请输入您的支付宝账号");
		type(a, R.id.et_ali_account, "shop@alipay.example");
		click(a, R.id.btn_ali);
		waitToast("请输入您的支付宝姓名");
		type(a, R.id.et_ali_name, "王五");
		click(a, R.id.btn_ali);
		waitToast("保存成功");
		// The ali save writes accType "1" and leaves bank empty, hence the trailing space in the
		// expected string.
		assertEquals("1 shop@alipay.example 王五 ", s.accType + " " + s.account + " " + s.accName + " " + s.bank);

		// bound now: submitting again offers the service call instead
		click(a, R.id.btn_ali);
		// Once an account is saved, the same button opens a dialog whose OK starts an ACTION_CALL
		// intent for the service number instead of saving again.
		Dialog call = dialog();
		assertTrue(call.isShowing());
		click(call.findViewById(R.id.btn_ok));
		Intent it = nextIntent(a);
		assertEquals(Intent.ACTION_CALL, it.getAction());
		assertEquals("tel:4000000000", it.getDataString());
		click(a, R.id.ibtn_back);
		// Going back after a save sets this result code for the caller.
		assertEquals(0x0f, shadowOf(a).getResultCode());

		// the withdrawal screen now shows it
		WithdrawalActivity w = start(WithdrawalActivity.class);
		// WithdrawalActivity loads its data too, so tv_ali is polled instead of read at once.
		waitFor("withdraw account", () -> text(w, R.id.tv_ali).equals("shop@alipay.example"));
	}

	@Test
	public void newCardAccountIsCheckedAndSaved() {
		Shop s = login(shop("13800000082"));
		BindingActivity a = open();
		click(a, R.id.btn_mode);
		// Item 1 of the mode dialog switches to the card form and hides ll_alipay.
		shadowOf((AlertDialog) dialog()).clickOnItem(1);
		assertEquals("银行卡", text(a, R.id.btn_mode));
		assertTrue(shown(a, R.id.ll_card) && !shown(a, R.id.ll_alipay));
		click(a, R.id.btn_card);
		waitToast("请输入开户银行全称");
		type(a, R.id.et_bank_name, "工商银行天河支行");
		click(a, R.id.btn_card);
		waitToast("请输入收款银行账号");
		type(a, R.id.et_bank_account, "6222000011112222");
		click(a, R.id.btn_card);
		waitToast("请选择收款银行开户人");
		type(a, R.id.et_holder, "李四");
		click(a, R.id.btn_card);
		waitToast("保存成功");
		// The card save stores the card number as account, the holder as accName and the bank's
		// full name as bank.
		assertEquals("0 6222000011112222 李四 工商银行天河支行", s.accType + " " + s.account + " " + s.accName + " " + s.bank);
	}

	@Test
	public void boundCardLoadsAndThePasswordIsVerified() {
		Shop s = login(shop("13800000083"));
		// Filling the shop's record before open() makes the screen load an already bound card.
		s.accType = "0";
		s.account = "6222000011113333";
		s.accName = "李四";
		s.bank = "建设银行";
		BindingActivity a = open();
		assertTrue(shown(a, R.id.ll_card) && !shown(a, R.id.ll_alipay));
		assertEquals("建设银行 6222000011113333 李四",
				text(a, R.id.et_bank_name) + " " + text(a, R.id.et_bank_account) + " " + text(a, R.id.et_holder));
		click(a, R.id.btn_card);
		Dialog call = dialog();
		// Cancelling the call dialog only closes it and starts nothing.
		click(call.findViewById(R.id.btn_cancel));
		assertFalse(call.isShowing());

		click(a, R.id.btn_change);
		// Five digits are refused before any request. 654321 reaches the check and fails, leaving
		// btn_change shown. 123456 matches the shop's password and hides the button, and the
		// stored bank stays as it was.
		password("12345");
		waitToast("请输入6位验证密码");
		password("654321");
		waitToast("密码错误");
		assertTrue(shown(a, R.id.btn_change));
		click(a, R.id.btn_change);
		password("123456");
		waitToast("验证通过");
		assertFalse(shown(a, R.id.btn_change));
		assertEquals("建设银行", s.bank);
	}

	@Test
	public void unknownUserGetsNoAccountAndCannotVerify() {
		Shop s = shop("13800000084");
		// The server has no shop for this userid, so loading fails with its toast and the password
		// check answers that nobody is logged in.
		s.userid = "77";
		login(s);
		BindingActivity a = open();
		waitToast("绑定数据获取失败，请重新打开该界面");
		click(a, R.id.btn_change);
		password("123456");
		waitToast("未登录");
	}
}
