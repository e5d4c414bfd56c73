package com.norvato;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import server.StubServer;

/**
 * The start command (mvn -B test -Dtest=Start): runs the app as Android's launcher does, against
 * the stand-in server. The application and the MAIN/LAUNCHER activity come from the manifest; each
 * activity the current one starts is followed until a screen waits for the user (the guide is passed
 * as a user passes it: swiped to its last page and its enter button pressed). Every screen is
 * written as a PNG to screens/ in the build dir (target/screens). Not a test: surefire's default
 * includes leave it out of mvn test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void run() throws Exception {
		StubServer.start();
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("[start] application " + app.getClass().getName());
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launch, PackageManager.MATCH_ALL);
		assertEquals("one MAIN/LAUNCHER activity in the manifest", 1, found.size());
		ActivityInfo info = found.get(0).activityInfo;
		Intent it = launch.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File dir = new File(new File(ClassLoader.getSystemResource("com/norvato/Start.class").toURI())
				.getParentFile().getParentFile().getParentFile().getParentFile(), "screens");
		dir.mkdirs();
		for (int n = 1; it != null && n <= 20; n++) {
			Class<? extends Activity> c = Class.forName(it.getComponent().getClassName()).asSubclass(Activity.class);
			ActivityController<? extends Activity> ctl = Robolectric.buildActivity(c, it).setup();
			Activity a = ctl.get();
			// timers run on the advanced clock; the sleeps let the server and loading threads answer
			it = null;
			for (int i = 0; i < 60 && it == null; i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
				Thread.sleep(50);
				it = shadowOf(a).getNextStartedActivity();
			}
			File png = new File(dir, String.format("%02d-%s.png", n, c.getSimpleName()));
			shot(a, png);
			System.out.println("[start] screen " + n + ": " + c.getSimpleName() + " -> " + png
					+ (it == null ? " (waits for the user)" : ""));
			ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
			if (it == null && pager != null) {
				// the guide waits for its enter button on the last page: swipe there and press it
				pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
				View enter = a.findViewById(R.id.ibtn_enter);
				if (enter != null) {
					png = new File(dir, String.format("%02d-%s-last-page.png", n, c.getSimpleName()));
					shot(a, png);
					System.out.println("[start] " + c.getSimpleName() + " last page -> " + png + ", pressing enter");
					enter.performClick();
					shadowOf(Looper.getMainLooper()).idle();
					it = shadowOf(a).getNextStartedActivity();
				}
			}
			if (it != null) {
				ctl.pause().stop();
				if (a.isFinishing()) {
					ctl.destroy();
				}
			}
		}
	}

	private static void shot(Activity a, File png) throws Exception {
		View decor = a.getWindow().getDecorView();
		int w = decor.getWidth(), h = decor.getHeight();
		if (w == 0 || h == 0) {
			w = a.getResources().getDisplayMetrics().widthPixels;
			h = a.getResources().getDisplayMetrics().heightPixels;
			decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
			decor.layout(0, 0, w, h);
		}
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
