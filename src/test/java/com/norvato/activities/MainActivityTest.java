/*
 * Covers MainActivity: the update check on the process's first open, the login guard, tab choice
 * by the "to" extra and by the ll_* buttons, and the exit on two back presses. checking() reads
 * the private mQueue by reflection and passes cancelAll a filter that records any request and
 * cancels none, so it reports a pending update check without disturbing it. tab() idles the main
 * looper, then checks the fragment in fragment_container and that only the chosen label has
 * color_top.
 */
package com.norvato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.norvato.AppCase;
import com.norvato.MyApp;
import com.norvato.R;
import com.norvato.fragments.FinanceFragment;
import com.norvato.fragments.GetFragment;
import com.norvato.fragments.SetFragment;
import com.norvato.fragments.TransferFragment;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppCase {

	private MainActivity main(int to) {
		return start(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("to", to));
	}

	/** Whether the update check (the one request on MainActivity's own queue) is still unanswered. */
	private boolean checking(MainActivity m) {
		try {
			Field f = MainActivity.class.getDeclaredField("mQueue");
			f.setAccessible(true);
			boolean[] any = { false };
			((RequestQueue) f.get(m)).cancelAll(r -> {
				any[0] = true;
				return false;
			});
			return any[0];
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** The tab shown: its fragment, and the highlighted label. */
	private void tab(MainActivity m, Class<?> fragment, int label) {
		// Fragment transactions run on the main looper, so it is idled before the fragment is
		// looked up.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(fragment, m.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass());
		int on = m.getResources().getColor(R.color.color_top);
		for (int id : new int[] { R.id.tv_order, R.id.tv_forward, R.id.tv_finance, R.id.tv_set })
			assertEquals(id == label, ((TextView) m.findViewById(id)).getCurrentTextColor() == on);
	}

	@Test
	public void updateCheckOnFirstOpen() {
		login(shop("13500000001"));
		MainActivity m = main(4);
		// The server's app version is not raised here, so the check ends without a dialog.
		waitFor("version check", () -> !checking(m));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// only the first open of the process checks
		server.appVersion = "1.1";
		// Only the first open in the process checks: the second open has no pending request, even
		// with 1.1 on the server.
		MainActivity again = main(4);
		assertFalse(checking(again));

		((MyApp) app()).setFirst(true);
		// setFirst(true) makes the next open check again. It now finds 1.1 and offers the update,
		// whose positive button views server.downloadUrl.
		MainActivity third = main(4);
		waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("更新提示", shadowOf(d).getTitle().toString());
		click(d.getButton(AlertDialog.BUTTON_POSITIVE));
		Intent it = nextIntent(third);
		assertEquals(Intent.ACTION_VIEW + " " + server.downloadUrl, it.getAction() + " " + it.getData());
	}

	@Test
	public void updateReplyAfterLeavingShowsNoDialog() throws Exception {
		login(shop("13500000004"));
		server.appVersion = "1.1";
		// The activity is left before the version reply arrives, and the late reply must not show
		// the update dialog.
		leaveBeforeReply("app", MainActivity.class, new Intent(app(), MainActivity.class).putExtra("to", 7));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void loginGuardAndTabs() {
		// Without a login the screen finishes and opens LoginActivity.
		MainActivity m = main(5);
		assertTrue(m.isFinishing());
		assertEquals(LoginActivity.class.getName(), next(m));

		login(shop("13500000002"));
		m = main(5);
		// "to" = 5 opens the transfer tab, 6 finance, 7 settings and 0 the orders tab, each with
		// only its own label highlighted.
		tab(m, TransferFragment.class, R.id.tv_forward);
		click(m, R.id.ll_finance);
		tab(m, FinanceFragment.class, R.id.tv_finance);
		click(m, R.id.ll_set);
		tab(m, SetFragment.class, R.id.tv_set);
		click(m, R.id.ll_order);
		tab(m, GetFragment.class, R.id.tv_order);
		tab(main(6), FinanceFragment.class, R.id.tv_finance);
		tab(main(7), SetFragment.class, R.id.tv_set);
		tab(main(0), GetFragment.class, R.id.tv_order);

		// "to" = 1 logs out
		m = main(1);
		assertTrue(m.isFinishing());
		assertEquals(LoginActivity.class.getName(), next(m));
		// Reading "" despite the default "x" shows the userid key is still there with an empty
		// value.
		assertEquals("", app().getSharedPreferences("norvato", 0).getString("userid", "x"));
	}

	private void back(MainActivity m) {
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void doubleBackExits() {
		login(shop("13500000003"));
		MainActivity m = main(4);
		assertFalse(keepsVolumeKey(m));
		back(m);
		// The first press shows the again_exit toast and keeps the screen.
		assertEquals(m.getString(R.string.again_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(m.isFinishing());
		// after three seconds the first press is forgotten
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ShadowToast.reset();
		back(m);
		assertEquals(m.getString(R.string.again_exit), ShadowToast.getTextOfLatestToast());
		assertFalse(m.isFinishing());
		// A second press within the window finishes the activity.
		back(m);
		assertTrue(m.isFinishing());
	}
}
