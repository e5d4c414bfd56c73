/*
 * Serves images for Html.fromHtml: each call returns an empty LevelListDrawable at once and
 * downloads the source on a new thread. On the main thread, it then puts the bitmap into that
 * drawable at level 1, sizes it to the TextView's width and resets the text so the layout uses the
 * new bounds. A failed download or an undecodable image leaves the placeholder empty, with zero
 * size.
 */
package com.norvato.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

//HTML中的图片：先返回空的占位图，后台取图，取到后放进占位图并重设文字以重新排版
public class URLImageGetter implements Html.ImageGetter {
	private Context context;
	private TextView tv;

	public URLImageGetter(Context context, TextView tv) {
		this.context = context;
		this.tv = tv;
	}

	@Override
	public Drawable getDrawable(final String source) {
		final LevelListDrawable drawable = new LevelListDrawable();
		// A handler on the main looper, because the drawable and the TextView must be changed on
		// the UI thread.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(source).openStream();
					final Bitmap bm = BitmapFactory.decodeStream(in);
					in.close();
					if (bm == null) {
						return;
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							// 比文字区域宽的图片按宽度缩小
							int w = bm.getWidth(), h = bm.getHeight(), max = tv.getWidth();
							if (max > 0 && w > max) {
								// Keeps the aspect ratio: a 1200x600 image in a 400-wide view
								// becomes 400x200. A width of 0 means the view is not laid out
								// yet, so no scaling is done.
								h = h * max / w;
								w = max;
							}
							drawable.addLevel(1, 1, new BitmapDrawable(context.getResources(), bm));
							drawable.setBounds(0, 0, w, h);
							drawable.setLevel(1);
							// Setting the same text again makes the TextView lay it out anew with
							// the drawable's new bounds.
							tv.setText(tv.getText());
						}
					});
				} catch (IOException e) {
					Log.e("image", "==>" + e.getMessage());
				}
			}
		}).start();
		return drawable;
	}
}
