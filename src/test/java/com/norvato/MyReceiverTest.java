/*
 * Drives MyReceiver and RemindService by broadcasting the intents the JPush SDK would send, with
 * the app's package as category. It checks five results: the registration id saved to preferences,
 * the reminder service started for notifications, MainActivity opened with a to extra for opened
 * notifications, the list-refresh broadcasts for custom messages, and the sound each reminder type
 * plays.
 */
package com.norvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import cn.jpush.android.api.JPushInterface;

import com.norvato.activities.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Plays the push service: sends MyReceiver the broadcasts the JPush SDK sends. */
public class MyReceiverTest extends AppCase {

	/**
	 * Builds a push with message text and notification id 7. A null extraType leaves out the JSON
	 * extra, so the no-type path is tested. Idling the main looper delivers the broadcast before
	 * the caller checks.
	 */
	private void push(String action, String extraType) {
		Intent it = new Intent(action).addCategory("com.norvato")
				.putExtra(JPushInterface.EXTRA_MESSAGE, "新订单")
				.putExtra(JPushInterface.EXTRA_NOTIFICATION_ID, 7);
		if (extraType != null) {
			it.putExtra(JPushInterface.EXTRA_EXTRA, "{\"type\":\"" + extraType + "\"}");
		}
		app().sendBroadcast(it);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowApplication shadowApp() {
		return shadowOf(RuntimeEnvironment.getApplication());
	}

	@Test
	public void storesRegistrationId() {
		// The registration broadcast carries only the id, which is expected under the preference
		// key jiguang.
		app().sendBroadcast(new Intent(JPushInterface.ACTION_REGISTRATION_ID).addCategory("com.norvato")
				.putExtra(JPushInterface.EXTRA_REGISTRATION_ID, "reg-42"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("reg-42", app().getSharedPreferences("norvato", 0).getString("jiguang", ""));
	}

	@Test
	public void notificationStartsRemindUnlessVibrateOnly() {
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "3");
		// getNextStartedService takes the intent off the list, so each later null check only sees
		// services started since.
		Intent it = shadowApp().getNextStartedService();
		assertEquals(RemindService.class.getName(), it.getComponent().getClassName());
		assertEquals("3", it.getStringExtra("type"));
		// Without a type in the extras, no reminder service starts.
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, null);
		assertNull(shadowApp().getNextStartedService());
		// With the remind preference set to "1", a typed notification also starts no service.
		app().getSharedPreferences("norvato", 0).edit().putString("remind", "1").commit();
		push(JPushInterface.ACTION_NOTIFICATION_RECEIVED, "3");
		assertNull(shadowApp().getNextStartedService());
	}

	@Test
	public void openedNotificationShowsTab() {
		// Each pair is a push type and the expected to extra: types 3 and 4 give 5, and type 1
		// gives 4.
		String[][] cases = { { "3", "5" }, { "4", "5" }, { "1", "4" } };
		for (String[] c : cases) {
			push(JPushInterface.ACTION_NOTIFICATION_OPENED, c[0]);
			Intent it = shadowApp().getNextStartedActivity();
			assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
			// A missing to extra reads as 0, which fails against every expected value.
			assertEquals(c[0], Integer.parseInt(c[1]), it.getIntExtra("to", 0));
		}
	}

	@Test
	public void customMessageSendsListRefresh() {
		// Three custom messages of types 1, 2 and 3; the assert below expects only types 1 and 2
		// to send a broadcast, GETNEW and SENDNEW respectively.
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "1");
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "2");
		push(JPushInterface.ACTION_MESSAGE_RECEIVED, "3");
		List<String> sent = new ArrayList<String>();
		for (Intent it : shadowApp().getBroadcastIntents()) {
			// Filters on the action prefix, so other broadcasts, such as the pushes themselves,
			// are ignored.
			if (it.getAction().startsWith("com.huipaiwang.")) {
				sent.add(it.getAction() + " " + it.getStringExtra("message") + " " + it.getPackage());
			}
		}
		// only this app's receivers get them
		assertEquals("[com.huipaiwang.GETNEW_MESSAGE_RECEIVED_ACTION 新订单 com.norvato, "
				+ "com.huipaiwang.SENDNEW_MESSAGE_RECEIVED_ACTION 新订单 com.norvato]", sent.toString());
	}

	@Test
	public void remindPlaysSoundOfType() {
		// Sounds are indexed by type minus 1; type 9 is at i = 5, and 5 % 5 = 0 maps it to sound1.
		int[] sounds = { R.raw.sound1, R.raw.sound2, R.raw.sound3, R.raw.sound4, R.raw.sound5 };
		for (int s : sounds) {
			// Registers a 1000 ms duration for each raw-resource Uri, so ShadowMediaPlayer can
			// prepare and start it.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.norvato/" + s),
					new MediaInfo(1000, 0));
		}
		List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Records each player as it is created, so the last entry belongs to the latest start.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		String[] types = { "1", "2", "3", "4", "5", "9" };
		for (int i = 0; i < types.length; i++) {
			Intent it = new Intent(app(), RemindService.class).putExtra("type", types[i]);
			// Uses a fresh service for each type, started once.
			Robolectric.buildService(RemindService.class, it).create().startCommand(0, 1);
			ShadowMediaPlayer p = players.get(players.size() - 1);
			assertEquals(types[i], sounds[i % 5], p.getSourceResId());
			assertEquals(types[i], ShadowMediaPlayer.State.STARTED, p.getState());
		}
		// a reminder during a sound frees the player it replaces
		ServiceController<RemindService> svc = Robolectric.buildService(RemindService.class,
				new Intent(app(), RemindService.class).putExtra("type", "1")).create();
		// Two start commands on one service: the player from the first must reach END once the
		// second one replaces it.
		svc.startCommand(0, 1);
		ShadowMediaPlayer first = players.get(players.size() - 1);
		svc.startCommand(0, 2);
		assertEquals(ShadowMediaPlayer.State.END, first.getState());
	}
}
