/*
 * Drives the article screen and the feedback screen from the places that open them, and checks
 * both the launch intent and what each screen then shows or sends to the stub server. open checks
 * a launched intent's target class and its "from" extra before starting the screen. article then
 * waits for the title, the body text and a single loaded image span. The feedback tests run from
 * the settings tab or a direct start into the server's feedback list, which must stay empty
 * whenever a check or a server reply refuses the message.
 */
package com.norvato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.norvato.AppCase;
import com.norvato.R;

import org.junit.Test;

import server.StubServer;

/** The articles (TermsActivity) and the feedback screen, as Register and the settings tab open them. */
public class TermsActivityTest extends AppCase {

	/** Starts the screen the activity opened, checking the "from" extra it passed. */
	private TermsActivity open(Intent it, String from) {
		// Both asserts run before start, so a wrong target or wrong extra fails here rather than
		// opening a screen on some other article.
		assertEquals(TermsActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(from, it.getStringExtra("from"));
		return start(TermsActivity.class, it);
	}

	/** Waits for the article's text and its image, fetched from the server. */
	private void article(TermsActivity a, String title, String text) {
		assertEquals(title, text(a, R.id.tv_title));
		TextView tv = (TextView) a.findViewById(R.id.tv_content);
		waitFor("article", () -> tv.getText().toString().contains(text));
		waitFor("image", () -> {
			// Any span count other than exactly one gives a null drawable, so the condition stays
			// false until a single image is present with level 1 and a bounds width of 8.
			ImageSpan[] img = ((Spanned) tv.getText()).getSpans(0, tv.length(), ImageSpan.class);
			Drawable d = img.length == 1 ? img[0].getDrawable() : null;
			return d != null && d.getLevel() == 1 && d.getBounds().width() == 8;
		});
	}

	private MainActivity settingsTab() {
		login(shop("13600000001"));
		// The "to" extra of 7 is how this helper lands Main on the settings tab, after logging a
		// shop in so that the tab's rows are usable.
		return start(MainActivity.class, new Intent(app(), MainActivity.class).putExtra("to", 7));
	}

	@Test
	public void termsFromRegister() {
		RegisterActivity r = start(RegisterActivity.class);
		click(r, R.id.tv_terms);
		article(open(nextIntent(r), "terms"), "用户协议", "本平台为花店之间转单服务。");
	}

	@Test
	public void aboutUsAndDisputesFromSettings() {
		// The about article's HTML ends in one img tag whose URL points at a PNG stored on the
		// stub server, which is what article's image wait needs to pass.
		server.articles.put("aboutus", "<p>我们是花店转单平台。</p><img src=\"" + StubServer.imageUrl(server.putImage(RegisterActivityTest.PNG)) + "\"/>");
		MainActivity m = settingsTab();
		click(m, R.id.ll_us);
		TermsActivity about = open(nextIntent(m), "about");
		article(about, "关于我们", "我们是花店转单平台。");
		assertFalse(keepsVolumeKey(about));
		click(m, R.id.ll_trade);
		article(open(nextIntent(m), "trade"), "交易纠纷处理", "交易纠纷请联系客服。");
	}

	@Test
	public void feedbackFromSettings() {
		MainActivity m = settingsTab();
		click(m, R.id.ll_leave);
		Intent it = nextIntent(m);
		assertEquals(FeedbackActivity.class.getName(), it.getComponent().getClassName());
		FeedbackActivity a = start(FeedbackActivity.class, it);
		type(a, R.id.et_fb, "希望增加夜间配送");
		type(a, R.id.et_phone, "13600000001");
		click(a, R.id.btn_ok);
		waitToast("提交成功");
		assertTrue(a.isFinishing());
		// The stored feedback entry is a list of strings, so joining it with spaces gives a
		// leading "1", then the message, then the phone number that was typed.
		assertEquals("1 希望增加夜间配送 13600000001", String.join(" ", server.feedbacks.get(0)));
	}

	@Test
	public void feedbackRules() {
		login(shop("13600000002"));
		FeedbackActivity a = start(FeedbackActivity.class);
		// The refusals come in a fixed order: an empty field, a field of only two spaces, a
		// blacklisted mobile, then a replaced user id; none of them may store any feedback.
		click(a, R.id.btn_ok);
		waitToast("说点什么吧～");
		type(a, R.id.et_fb, "  ");
		click(a, R.id.btn_ok);
		waitToast("留言不能为空");
		type(a, R.id.et_fb, "你好");
		server.blacklist.add("13600000002");
		click(a, R.id.btn_ok);
		waitToast("您已加入黑名单");
		assertEquals(1, nextIntent(a).getIntExtra("to", 0));
		// Writing a different user id into the "norvato" preferences makes the same submit come
		// back with the not-logged-in toast.
		app().getSharedPreferences("norvato", 0).edit().putString("userid", "99").commit();
		click(a, R.id.btn_ok);
		waitToast("未登录");
		assertTrue(server.feedbacks.isEmpty());
	}
}
