package com.norvato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvato.AppCase;
import com.norvato.R;

import server.Shop;

/** Helpers of the settings tab and store profile tests: screens opened for a result and photos picked. */
abstract class SettingsCase extends AppCase {

	/** Main on the settings tab ("to" = 7) for the logged-in shop, once the member figures are shown. */
	MainActivity tab(Shop s) {
		login(s);
		MainActivity m = start(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("to", 7));
		waitFor("member", () -> {
			View v = m.findViewById(R.id.tv_store);
			return v != null && ((TextView) v).length() > 0;
		});
		return m;
	}

	/** Starts the screen the activity has just opened, as Android would. */
	<T extends Activity> T open(Activity from, Class<T> c) {
		Intent it = nextIntent(from);
		assertEquals(c.getName(), it.getComponent().getClassName());
		return start(c, it);
	}

	/** Hands the finished child's result back to the parent that opened it for a result. */
	void back(Activity parent, Activity child) {
		assertTrue(child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
	}

	/** The drawable resource an image view shows. */
	int res(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}
}
