/*
 * Checks DeplanActivity's plan text and which control it shows for the shop's deposit state.
 * btn_exit appears for a joined shop, btn_ok to join for a shop outside the plan, and tv_status
 * while a leave request is under review. open() starts it as JoinDepositActivity's terms link does
 * and waits for the text plus one of those controls, so assertions see the loaded state.
 */
package com.norvato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.norvato.AppCase;
import com.norvato.R;

import org.junit.Test;

import server.Shop;

public class DeplanActivityTest extends AppCase {

	/** Opened as JoinDepositActivity's terms link opens it, once its status has come. */
	private DeplanActivity open() {
		DeplanActivity a = start(DeplanActivity.class, new Intent(app(), DeplanActivity.class).putExtra("from", "plan"));
		waitFor("plan", () -> text(a, R.id.tv_content).contains("缴纳保证金后可以抢单")
				&& (shown(a, R.id.tv_status) || shown(a, R.id.btn_ok) || shown(a, R.id.btn_exit)));
		return a;
	}

	private boolean shown(DeplanActivity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void joinedShopReadsThePlanAndAppliesToLeave() {
		Shop s = login(shop("13800000071"));
		s.deposit = true;
		DeplanActivity a = open();
		assertTrue(shown(a, R.id.sv) && shown(a, R.id.btn_exit));
		assertFalse(shown(a, R.id.btn_ok) || shown(a, R.id.tv_status));
		click(a, R.id.btn_exit);
		waitToast("申请退出成功，请等待审核");
		// Applying to leave sets the shop's leaving flag and swaps the button for the review
		// status, which a fresh open shows too.
		assertTrue(s.leaving);
		assertEquals("退出申请审核中", text(a, R.id.tv_status));
		assertFalse(shown(a, R.id.btn_exit));

		DeplanActivity b = open();
		assertTrue(shown(b, R.id.tv_status));
		assertEquals("退出申请审核中", text(b, R.id.tv_status));
		assertFalse(shown(b, R.id.btn_ok) || shown(b, R.id.btn_exit));
	}

	@Test
	public void shopOutsideThePlanIsOfferedToJoin() {
		Shop s = login(shop("13800000072"));
		DeplanActivity a = open();
		assertEquals("申请加入", text(a, R.id.btn_ok));
		assertFalse(shown(a, R.id.btn_exit) || shown(a, R.id.tv_status));
		click(a, R.id.btn_ok);
		// The join button only finishes the screen.
		assertTrue(a.isFinishing());

		// shown as joined, but left meanwhile
		s.deposit = true;
		DeplanActivity b = open();
		// Clearing deposit after loading leaves exit offered while the server has the shop outside
		// the plan, so the request is refused and leaving stays false.
		s.deposit = false;
		click(b, R.id.btn_exit);
		waitToast("您尚未加入诚信保证计划");
		assertFalse(s.leaving);
	}

	@Test
	public void unknownUserGetsNoPlan() {
		Shop s = shop("13800000073");
		s.userid = "77";
		login(s);
		// Started directly instead of via open(), since no control ever appears. The scroll view
		// stays invisible.
		DeplanActivity a = start(DeplanActivity.class);
		waitToast("没有诚信保证计划数据");
		assertEquals(View.INVISIBLE, a.findViewById(R.id.sv).getVisibility());
	}
}
