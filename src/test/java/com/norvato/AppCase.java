package com.norvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norvato.data.UIDATA;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Shop;
import server.StubServer;

/** Base of the tests that drive the app's screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	/** A small PNG: the picture a camera or the album hands back, and images put on the server. */
	protected static final byte[] PNG = Base64.getDecoder().decode(StubServer.PNG);
	protected StubServer server;

	@Before
	public void startServer() {
		server = StubServer.start();
		server.reset();
		PayTask.setPaid(false);
		WXAPIFactory.setInstalled(false);
		Robolectric.setupContentProvider(MediaScanner.class, "media");
	}

	/** The app asks every endpoint over HTTPS. */
	@After
	public void noPlainRequests() {
		assertEquals("endpoints asked over plain HTTP", "[]", server.plain.toString());
	}

	/** The media scanner (provider "media"), which Intent asks to turn a camera's file Uri into a
	 * content Uri for an app targeting below API 30 (ours targets 22); this one keeps the file Uri. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}

		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return null; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	protected Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A registered shop with a store name and a region, as registration leaves it. */
	protected Shop shop(String mobile) {
		Shop s = server.addShop(mobile, "123456");
		s.storeName = "花店" + mobile.substring(7);
		s.realName = "王" + mobile.substring(9);
		s.address = "天河路1号";
		s.regiona = "6";
		s.regionb = "76";
		s.regionc = "692";
		return s;
	}

	/** Stores the shop as the logged-in user, as LoginActivity does. */
	protected Shop login(Shop s) {
		app().getSharedPreferences("norvato", 0).edit().putString("userid", s.userid)
				.putString("username", s.mobile).putString("password", s.password).commit();
		return s;
	}

	/** Idles the main looper while the server and the loading threads answer, until cond holds. */
	protected void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until the latest toast reads text. */
	protected void waitToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Lets the requests in flight finish. */
	protected void settle() {
		for (int i = 0; i < 25; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected <T extends Activity> T start(Class<T> c, Intent it) {
		return Robolectric.buildActivity(c, it).setup().get();
	}

	protected <T extends Activity> T start(Class<T> c) {
		return start(c, new Intent(app(), c));
	}

	/** Opens the screen with the server's reply to route held back, leaves the screen (destroys it)
	 * once that request has come, then lets the reply go and the looper run: the test then checks
	 * that the screen that is gone showed nothing. */
	protected <T extends Activity> void leaveBeforeReply(String route, Class<T> c, Intent it) throws Exception {
		CountDownLatch came = new CountDownLatch(1), go = new CountDownLatch(1);
		// "name&todo=x" may be served by the route of name
		StubServer.Handler h = server.routes.get(route), serving = h != null ? h : server.routes.get(route.replaceAll("&.*", ""));
		server.routes.put(route, r -> {
			came.countDown();
			go.await();
			return serving.handle(r);
		});
		try {
			ActivityController<T> screen = Robolectric.buildActivity(c, it).setup();
			assertTrue("request " + route, came.await(20, TimeUnit.SECONDS));
			ShadowToast.reset();
			ShadowDialog.reset();
			screen.pause().stop().destroy();
		} finally {
			if (h == null)
				server.routes.remove(route);
			else
				server.routes.put(route, h);
			go.countDown();
		}
		settle();
	}

	/** Whether the screen keeps a volume key to itself instead of leaving it to the system. */
	protected boolean keepsVolumeKey(Activity a) {
		return a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
	}

	protected void click(View v) {
		assertTrue("clickable " + v, v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void click(Activity a, int id) {
		click(a.findViewById(id));
	}

	protected void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** The class the activity started next, or null. */
	protected String next(Activity a) {
		Intent it = shadowOf(a).getNextStartedActivity();
		return it == null ? null : it.getComponent().getClassName();
	}

	protected Intent nextIntent(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	protected String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected String text(Dialog d, int id) {
		return text(d.getWindow().getDecorView(), id);
	}

	protected boolean shown(View v, int id) {
		return v.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/** The pager's page i, as GetAdapter or TransferAdapter put it in the activity's FragmentManager. */
	protected Fragment page(FragmentActivity a, int i) {
		return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":" + i);
	}

	/** Pulls the list down (refresh) or up (load more): what the pull gesture calls on release. */
	@SuppressWarnings("unchecked")
	protected void pull(PullToRefreshListView v, boolean down) throws Exception {
		Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
		f.setAccessible(true);
		OnRefreshListener2<ListView> l = (OnRefreshListener2<ListView>) f.get(v);
		if (down)
			l.onPullDownToRefresh(v);
		else
			l.onPullUpToRefresh(v);
	}

	/** In the camera-or-album dialog just shown, takes a photo (camera) or picks a file (album). */
	protected Intent pick(Activity a, boolean camera) throws Exception {
		click(dialog().findViewById(camera ? R.id.ll_photo : R.id.ll_album));
		Intent req = shadowOf(a).getNextStartedActivityForResult().intent;
		File f = camera ? new File(((Uri) req.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath())
				: new File(UIDATA.SDPATH, "picked.png");
		assertEquals(camera ? MediaStore.ACTION_IMAGE_CAPTURE : Intent.ACTION_PICK, req.getAction());
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(PNG);
		}
		Intent data = camera ? null : new Intent().setData(Uri.fromFile(f));
		shadowOf(a).receiveResult(req, Activity.RESULT_OK, data);
		return data;
	}

	protected Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}
}
