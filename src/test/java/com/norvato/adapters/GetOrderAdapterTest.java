/*
 * Tests the buttons on a row of the orders tab through ReceivingCase, where me is the receiving
 * shop, sender is the publishing shop and main is the running MainActivity. Each test puts orders
 * on the stub server with publish or taken, opens the tab, and waits for the rows as is(order,
 * state) strings. It then clicks a row button and checks both the toast or dialog shown and the
 * server's order and shop fields. Refused requests must leave money, bids and history as they
 * were, and accepted ones change the row's state value in the list.
 */
package com.norvato.adapters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import com.norvato.R;
import com.norvato.data.UIDATA;
import com.norvato.fragments.ReceivingCase;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import server.Order;
import server.Shop;

/** A row's buttons in the orders tab (grab, bid, delivery photo, finish, picture). */
public class GetOrderAdapterTest extends ReceivingCase {

	@Test
	public void grabTakesOrderAtSendersPrice() {
		// Grabbing needs a deposit shop; the next test shows the refusal when this flag is not
		// set.
		me.deposit = true;
		Order o = publish(1);
		openOrders();
		waitRows(0, is(o, 0));
		click(row(0, 0).findViewById(R.id.btn_qiang));
		waitRows(0, is(o, 3));
		assertTrue(shown(row(0, 0), R.id.btn_photo));
		waitShown("抢单成功");
		// The sender is charged the 150 order price, which takes its balance from 1000 down to
		// 850, and the order records me as taker with 150 paid.
		assertEquals(me.userid + " 150.0 850.0", o.taker + " " + o.paid + " " + sender.balance);
		Shop.Move m = sender.history.get(0);
		// The charge appears as a single negative move of 150 on the sender's history, tied to the
		// order's number.
		assertEquals(o.sn + " true 150.0", m.order + " " + m.negative + " " + m.money);
	}

	@Test
	public void grabRepliesLeaveMoneyAlone() {
		Order o = publish(1);
		openOrders();
		waitRows(0, is(o, 0));
		View r = row(0, 0);
		click(r.findViewById(R.id.btn_qiang));
		// Each click meets a different refusal in turn: no deposit, a sender balance of 100 below
		// the 150 price, an order already paid by a third shop, then the blacklist.
		waitShown("非保证金门店不支持抢单哦！");
		me.deposit = true;
		sender.balance = 100;
		click(r.findViewById(R.id.btn_qiang));
		waitShown("对方余额不足");
		o.taker = shop("13800000003").userid;
		o.state = Order.PAID;
		click(r.findViewById(R.id.btn_qiang));
		waitShown("已被抢单");
		assertEquals(100, sender.balance, 0);
		// None of the refused grabs may touch the sender's 100 or add to either shop's history.
		assertTrue(sender.history.isEmpty() && me.history.isEmpty());
		server.blacklist.add(me.mobile);
		click(r.findViewById(R.id.btn_qiang));
		waitShown("您已加入黑名单");
		// The blacklist reply makes Main open with "to" 1.
		assertEquals(1, nextIntent(main).getIntExtra("to", 0));
	}

	@Test
	public void bidThroughQuoteDialogThenCancelIt() {
		me.certified = true;
		Order o = publish(1);
		openOrders();
		waitRows(0, is(o, 0));
		View r = row(0, 0);
		((TextView) r.findViewById(R.id.et_price)).setText("120");
		click(r.findViewById(R.id.btn_price));
		Dialog q = dialog();
		// The dialog works the fee out from the typed bid: 5% of 120.00 is 6.00, which leaves
		// 114.00 in tv_yourpaid.
		assertEquals("120.00 系统收取5.0%手续费： 6.00 114.00", text(q, R.id.tv_yourbid) + " " + text(q, R.id.tv_feename)
				+ " " + text(q, R.id.tv_yourfee) + " " + text(q, R.id.tv_yourpaid));
		click(q.findViewById(R.id.btn_ok));
		waitRows(0, is(o, 1));
		// The server keeps the bid under the bidder's user id, which is how the row knows to show
		// the bidder's own price.
		assertEquals(120.0, o.bids.get(me.userid), 0);
		r = row(0, 0);
		assertEquals("竞标中 您的竞标价：¥120.00", text(r, R.id.tv_status) + " " + text(r, R.id.tv_yourprice));

		click(r.findViewById(R.id.btn_cancel));
		click(dialog().findViewById(R.id.btn_ok));
		// Cancelling removes the bid from the server, and the row returns from state 1 to state 0.
		waitRows(0, is(o, 0));
		assertTrue(o.bids.isEmpty());
		assertEquals("抢单中", text(row(0, 0), R.id.tv_status));
	}

	@Test
	public void bidChecksAndReplies() {
		Order o = publish(1), gone = publish(1), mine = publish(1);
		mine.bids.put(me.userid, 90.0);
		openOrders();
		// Rows run newest first, so mine, published last and already bid on, is row 0, and o,
		// published first, is row 2.
		waitRows(0, is(mine, 1), is(gone, 0), is(o, 0));
		View r = row(0, 2);
		click(r.findViewById(R.id.btn_price));
		// An empty price and a zero price are both refused before any quote dialog opens.
		waitShown("请输入竞标价");
		((TextView) r.findViewById(R.id.et_price)).setText("0");
		click(r.findViewById(R.id.btn_price));
		waitShown("竞标价不能为零");
		// the quote dialog's cancel sends nothing
		((TextView) r.findViewById(R.id.et_price)).setText("120");
		click(r.findViewById(R.id.btn_price));
		Dialog q = dialog();
		click(q.findViewById(R.id.btn_cancel));
		settle();
		assertFalse(q.isShowing());
		assertTrue(o.bids.isEmpty());
		// an uncertified shop may not bid
		click(r.findViewById(R.id.btn_price));
		click(dialog().findViewById(R.id.btn_ok));
		// The certification refusal comes only after the quote dialog is confirmed, and it stores
		// no bid.
		waitShown("您店铺认证尚未通过，还不能竞价");
		assertTrue(o.bids.isEmpty());
		// a withdrawn order leaves the list
		me.certified = true;
		// Withdrawing gone on the server after the list has loaded makes the bid reply drop that
		// row from the list.
		gone.state = Order.WITHDRAWN;
		View g = row(0, 1);
		((TextView) g.findViewById(R.id.et_price)).setText("100");
		click(g.findViewById(R.id.btn_price));
		click(dialog().findViewById(R.id.btn_ok));
		waitShown("发单方已撤单");
		waitFor("row gone", () -> rows(0).equals(Arrays.asList(is(mine, 1), is(o, 0))));
		// cancelling a bid the sender's order no longer holds
		mine.state = Order.WITHDRAWN;
		click(row(0, 0).findViewById(R.id.btn_cancel));
		click(dialog().findViewById(R.id.btn_ok));
		// A failed cancel keeps the row in the bidding state, with its 90 bid still shown.
		waitShown("取消失败");
		assertEquals(is(mine, 1), rows(0).get(0));
	}

	@Test
	public void deliveryPhotoByCameraAndAlbum() throws Exception {
		Order o = taken(1, Order.PAID);
		openOrders();
		waitRows(0, is(o, 3));
		IntentForResult cam = photo("拍照");
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
		File shot = new File(((Uri) cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// The camera is asked to write to getorder.jpg under UIDATA.SDPATH. The test writes the
		// PNG there itself before returning RESULT_OK.
		assertEquals(new File(UIDATA.SDPATH, "getorder.jpg"), shot);
		Files.write(shot.toPath(), PNG);
		shadowOf(main).receiveResult(cam.intent, Activity.RESULT_OK, new Intent());
		// A null before accepts any dialog with the message; passing done later requires a new
		// dialog, so the first upload cannot satisfy the second wait.
		AlertDialog done = waitUpload("上传成功", null);
		String first = o.deliveryImage;
		assertTrue(server.images.get(first).length > 0);

		IntentForResult pick = photo("从相册选择");
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File album = new File(app().getCacheDir(), "album.png");
		Files.write(album.toPath(), PNG);
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(album)));
		waitUpload("上传成功", done);
		// The album upload must store a new image, which replaces the order's delivery image id.
		assertNotEquals(first, o.deliveryImage);
	}

	/** The row's photo button, then the dialog's camera or album line: what MainActivity was asked for. */
	private IntentForResult photo(String how) {
		click(row(0, 0).findViewById(R.id.btn_photo));
		View v = dialog().findViewById(how.equals("拍照") ? R.id.ll_photo : R.id.ll_album);
		click(v);
		// The pick and camera requests are started from main, so their results are delivered back
		// through main as well.
		return shadowOf(main).getNextStartedActivityForResult();
	}

	private AlertDialog waitUpload(String message, AlertDialog before) {
		// The identity check against before stops an older dialog with the same message from
		// ending the wait early.
		waitFor(message, () -> ShadowAlertDialog.getLatestAlertDialog() != before
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void finishChecksTimeAndPhotoThenSigns() {
		// From the checks below, early's delivery time has not come yet, while late's has passed;
		// the list shows late first.
		Order early = taken(1, Order.PAID), late = taken(-1, Order.PAID);
		openOrders();
		waitRows(0, is(late, 3), is(early, 3));
		click(row(0, 1).findViewById(R.id.btn_over));
		assertEquals("配送时间还没有到哦，您可以先拍照上传～", text(dialog(), R.id.tv_title));
		click(row(0, 0).findViewById(R.id.btn_over));
		// late is past its time but has no delivery photo, so the finish button asks for a photo
		// first.
		waitFor("no photo", () -> "亲，请先把您的作品拍照上传，以免客人投诉！".equals(text(dialog(), R.id.tv_title)));

		late.deliveryImage = server.putImage(PNG);
		click(row(0, 0).findViewById(R.id.btn_over));
		waitFor("sign dialog", () -> dialog().findViewById(R.id.ibtn_other) != null);
		Dialog sign = dialog();
		click(sign.findViewById(R.id.ibtn_other));
		// Choosing ibtn_other before confirming signs the order with sign type 2 and moves it to
		// DELIVERED, which is row state 4; early stays PAID.
		click(sign.findViewById(R.id.btn_ok));
		waitRows(0, is(late, 4), is(early, 3));
		assertEquals(Order.DELIVERED + " 2", late.state + " " + late.signtype);
		assertEquals("已配送", text(row(0, 0), R.id.tv_status));
		assertEquals(Order.PAID, early.state);
	}

	@Test
	public void uploadAndFinishRefusedOutOfDelivery() throws Exception {
		Order o = taken(-1, Order.PAID);
		o.deliveryImage = server.putImage(PNG);
		openOrders();
		waitRows(0, is(o, 3));
		// the photo of an order that is no longer in delivery
		o.state = Order.DELIVERED;
		IntentForResult cam = photo("拍照");
		Files.write(new File(UIDATA.SDPATH, "getorder.jpg").toPath(), PNG);
		shadowOf(main).receiveResult(cam.intent, Activity.RESULT_OK, new Intent());
		// With the order already DELIVERED on the server, the upload is refused with a
		// parameter-error dialog.
		waitUpload("参数错误", null);
		// the photo gone between the check and the signature
		o.state = Order.PAID;
		click(row(0, 0).findViewById(R.id.btn_over));
		waitFor("sign dialog", () -> dialog().findViewById(R.id.ibtn_other) != null);
		// Clearing the image after the sign dialog opened makes the server refuse the finish, so
		// the row stays at state 3 and the signtype stays empty.
		o.deliveryImage = "";
		click(dialog().findViewById(R.id.btn_ok));
		waitShown("配送完成登记失败");
		assertEquals(is(o, 3), rows(0).get(0));
		assertEquals(Order.PAID + " ", o.state + " " + o.signtype);
	}

	@Test
	public void pictureDialogSavesFile() {
		Order o = publish(1);
		openOrders();
		waitRows(0, is(o, 0));
		File dir = new File(UIDATA.SDPATH);
		// The names present beforehand are kept so that only a file added by the save can satisfy
		// the wait.
		List<String> before = dir.exists() ? Arrays.asList(dir.list()) : Arrays.<String>asList();
		click(row(0, 0).findViewById(R.id.image));
		Dialog d = dialog();
		click(d.findViewById(R.id.btn_ok));
		assertFalse(d.isShowing());
		waitFor("saved picture", () -> {
			String[] now = dir.list();
			for (String f : now == null ? new String[0] : now)
				if (f.matches("\\d+\\.jpg") && !before.contains(f) && new File(dir, f).length() > 0)
					return true;
			return false;
		});
	}
}
