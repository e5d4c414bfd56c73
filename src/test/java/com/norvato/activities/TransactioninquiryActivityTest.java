/*
 * Tests the transaction history screen: a start date and an end date chosen through pickers, a
 * query button, and a list that loads ten rows at a time as it is scrolled to its end. Rows are
 * created on the shop's history in the stub server, and their times are moved so that only the
 * chosen days match. rows reads the adapter count minus footers, and gives -1 while no adapter is
 * set. pick opens the picker behind a button and, for a positive year, sets the date and confirms
 * it.
 */
package com.norvato.activities;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import com.norvato.AppCase;
import com.norvato.R;

import java.util.Calendar;

import org.junit.Test;

import server.Shop;

public class TransactioninquiryActivityTest extends AppCase {

	private int rows(TransactioninquiryActivity a) {
		ListView list = (ListView) a.findViewById(R.id.list);
		// Footer views are subtracted so that a loading footer is not counted; for example, 10
		// rows plus one footer gives an adapter count of 11, and this returns 10.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getFooterViewsCount();
	}

	/** Picks a date in the picker that button id opens, as a user does. */
	private DatePickerDialog pick(TransactioninquiryActivity a, int id, int y, int m, int d) {
		click(a, id);
		DatePickerDialog dp = (DatePickerDialog) dialog();
		// A year of 0 leaves the dialog open and untouched, so the caller can read the date it
		// opened on, as the end-picker test does.
		if (y > 0) {
			dp.updateDate(y, m, d);
			click(dp.getButton(DialogInterface.BUTTON_POSITIVE));
		}
		return dp;
	}

	@Test
	public void historyListsTodaysRowsAndLoadsMore() {
		Shop s = login(shop("13800000031"));
		for (int i = 1; i <= 25; i++)
			s.move("CZ" + i, i % 2 == 0 ? -i : i);
		s.history.get(0).time -= 40L * 86400000; // an old row, outside today
		TransactioninquiryActivity a = start(TransactioninquiryActivity.class);
		String today = text(a, R.id.btn_start);
		assertEquals(today, text(a, R.id.btn_end));
		click(a, R.id.btn_ok);
		waitFor("first page", () -> rows(a) == 10);
		ListView list = (ListView) a.findViewById(R.id.list);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("CZ25", ((android.widget.TextView) row.findViewById(R.id.tv_order)).getText().toString());
		// Amounts are shown with a full-width sign and two decimals, so 25 reads ＋25.00 and -24
		// reads －24.00.
		assertEquals("＋25.00", ((android.widget.TextView) row.findViewById(R.id.tv_money)).getText().toString());
		assertEquals("收款", ((android.widget.TextView) row.findViewById(R.id.tv_type)).getText().toString());
		row = list.getAdapter().getView(1, null, list);
		assertEquals("－24.00", ((android.widget.TextView) row.findViewById(R.id.tv_money)).getText().toString());
		assertEquals("付款", ((android.widget.TextView) row.findViewById(R.id.tv_type)).getText().toString());
		// Only the first ten characters are compared, which is the date part; it must equal the
		// default text of the start button.
		assertEquals(today, ((android.widget.TextView) row.findViewById(R.id.tv_time)).getText().toString().substring(0, 10));

		// scrolled to the end: pages 2 and 3 (24 rows of today), then no more requests
		list.setSelection(rows(a) - 1);
		waitFor("page 2", () -> rows(a) == 20);
		list.setSelection(rows(a) - 1);
		// 25 rows were made and one was moved 40 days back, which leaves 24 for today, so the
		// third page adds only 4 rows after the first two pages of 10.
		waitFor("page 3", () -> rows(a) == 24);
		list.setSelection(rows(a) - 1);
		// A fourth scroll to the end must send no further request: after settling, the count stays
		// at 24 and no footer remains.
		settle();
		assertEquals(24, rows(a));
		assertEquals(0, list.getFooterViewsCount());
	}

	@Test
	public void endPickerOpensAtTheChosenStartDate() {
		login(shop("13800000032"));
		int y = Calendar.getInstance().get(Calendar.YEAR) - 1;
		TransactioninquiryActivity a = start(TransactioninquiryActivity.class);
		pick(a, R.id.btn_start, y, 2, 15);
		// The button shows the picked month one-based, so the zero-based 2 passed to the picker
		// appears as 03.
		assertEquals(y + "-03-15", text(a, R.id.btn_start));
		DatePickerDialog end = pick(a, R.id.btn_end, 0, 0, 0);
		// The DatePicker keeps months zero-based, so the end picker opening on the chosen start
		// date reads month 2 and not 3.
		assertEquals(y + "-2-15", end.getDatePicker().getYear() + "-" + end.getDatePicker().getMonth() + "-"
				+ end.getDatePicker().getDayOfMonth());
	}

	@Test
	public void rangeIsCheckedAndPicksTheRowsOfItsDays() {
		Shop s = login(shop("13800000033"));
		int y = Calendar.getInstance().get(Calendar.YEAR) - 1;
		Calendar c = Calendar.getInstance();
		// Calendar months are zero-based, so 6 is July; the only row is placed at noon on the
		// first of July of last year.
		c.set(y, 6, 1, 12, 0);
		s.move("CZ1", 10);
		s.history.get(0).time = c.getTimeInMillis();
		TransactioninquiryActivity a = start(TransactioninquiryActivity.class);
		click(a, R.id.btn_ok); // today: nothing
		waitFor("none", () -> a.findViewById(R.id.rl_none).getVisibility() == View.VISIBLE);
		assertEquals(0, rows(a));
		click(a, R.id.btn_none);
		// The empty state's button asks Main to open with "to" 4.
		assertEquals(4, nextIntent(a).getIntExtra("to", 0));

		pick(a, R.id.btn_start, y, 6, 2);
		// A start of the second after an end of the first must be refused with a toast before any
		// query runs.
		pick(a, R.id.btn_end, y, 6, 1);
		click(a, R.id.btn_ok);
		waitToast("结束时间早于起始时间，无法查询");
		pick(a, R.id.btn_start, y, 6, 1);
		click(a, R.id.btn_ok);
		// Once start and end are both the first, the noon row falls inside the range, which shows
		// that a one-day range includes the rows of that day.
		waitFor("the day's row", () -> rows(a) == 1);
		assertEquals(View.GONE, a.findViewById(R.id.rl_none).getVisibility());
	}
}
