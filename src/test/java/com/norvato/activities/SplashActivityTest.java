/*
 * Checks the splash screen's first-launch work and hand-off. It imports the bundled regions into
 * the local database once, records that with "cities" = "1.0", and once its timer fires starts
 * GuideActivity. A preset "cities" value skips the import, and leaving during the wait must start
 * nothing.
 */
package com.norvato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.norvato.AppCase;
import com.norvato.MyHelper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class SplashActivityTest extends AppCase {

	/** Starts the splash as the launcher does and waits, letting its timer run, until it moves on. */
	private SplashActivity launch() {
		SplashActivity a = start(SplashActivity.class, new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setClass(app(), SplashActivity.class));
		// Idles the main looper half a second per poll so the splash timer can fire before the
		// finish is checked.
		waitFor("guide", () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			return a.isFinishing();
		});
		assertEquals(GuideActivity.class.getName(), next(a));
		return a;
	}

	private int provinces() {
		// Counts the rows select() returns, so the tests can compare totals before and after a
		// launch.
		Cursor c = new MyHelper(app()).select();
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void firstLaunchImportsRegionsThenGuide() {
		// MyApp: with no reminder chosen, notifications use sound, vibration and lights
		assertEquals(Notification.DEFAULT_ALL, JPushInterface.getDefaultPushNotificationBuilder().notificationDefaults);
		launch();
		assertEquals("1.0", app().getSharedPreferences("norvato", 0).getString("cities", ""));
		// The import is checked through one row, looked up by id 77, whose name is read.
		Cursor c = new MyHelper(app()).selectC("77");
		c.moveToFirst();
		assertEquals("深圳", c.getString(c.getColumnIndex("catename")));
		c.close();
		// a second launch leaves the imported rows as they are (no duplicates)
		int n = provinces();
		launch();
		assertEquals(n, provinces());
	}

	@Test
	public void laterLaunchSkipsImport() {
		app().getSharedPreferences("norvato", 0).edit().putString("cities", "1.0").commit();
		launch();
		assertEquals(0, provinces());
	}

	@Test
	public void backDuringTheWaitOpensNoGuide() {
		app().getSharedPreferences("norvato", 0).edit().putString("cities", "1.0").commit();
		// Built by hand so the lifecycle can be driven: back first, then pause, stop and destroy,
		// then three seconds of main looper time in which no guide may start.
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
		c.get().onBackPressed();
		c.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(next(c.get()));
	}
}
