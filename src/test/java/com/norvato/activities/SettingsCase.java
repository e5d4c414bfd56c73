package com.norvato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvato.AppCase;
import com.norvato.R;
import com.norvato.data.UIDATA;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Base64;

import server.Shop;

/** Helpers of the settings tab and store profile tests: screens opened for a result and photos picked. */
abstract class SettingsCase extends AppCase {
	static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAgAAAAICAIAAABLbSncAAAAEUlEQVR42mO4YJCAFTEMLQkAfsZYAfPVb9QAAAAASUVORK5CYII=");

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

	/** In the camera-or-album dialog just shown, takes a photo (camera) or picks a file (album). */
	Intent pick(Activity a, boolean camera) throws Exception {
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
}
