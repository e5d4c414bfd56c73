/*
 * Covers GuideActivity's guide and where it leads. The stored "version" preference decides whether
 * the three-page guide is shown, and pressing enter writes "1.0" there. The next screen is
 * LoginActivity when nobody is logged in, or MainActivity with "to" = 4 otherwise. enter() moves
 * the pager to its last page before pressing enter.
 */
package com.norvato.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.norvato.AppCase;
import com.norvato.R;
import com.viewpagerindicator.CirclePageIndicator;

import org.junit.Test;

public class GuideActivityTest extends AppCase {

	private void version(String v) {
		app().getSharedPreferences("norvato", 0).edit().putString("version", v).commit();
	}

	/** Shows the guide, checks its pages and indicator, and presses enter on the last page. */
	private GuideActivity enter() {
		GuideActivity a = start(GuideActivity.class);
		ViewPager pager = (ViewPager) a.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		CirclePageIndicator indicator = (CirclePageIndicator) a.findViewById(R.id.indicator);
		// The indicator radius is 4 dp, turned into pixels by the display density.
		assertEquals(4 * a.getResources().getDisplayMetrics().density, indicator.getRadius(), 0.01);
		// Nothing is started until enter is pressed.
		assertNull(next(a));
		pager.setCurrentItem(2);
		// Lets the page change finish before the last page's button is clicked.
		settle();
		click(a, R.id.ibtn_enter);
		assertTrue(a.isFinishing());
		assertEquals("1.0", app().getSharedPreferences("norvato", 0).getString("version", ""));
		return a;
	}

	@Test
	public void firstRunGuideOpensLogin() {
		assertEquals(LoginActivity.class.getName(), next(enter()));
	}

	@Test
	public void newVersionGuideOpensMainForUser() {
		login(shop("13800000011"));
		// A stored version older than "1.0" shows the guide again.
		version("0.9");
		Intent it = nextIntent(enter());
		assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(4, it.getIntExtra("to", 0));
	}

	@Test
	public void seenGuideIsSkipped() {
		// A stored "1.0" skips the guide at once, still routing by login state.
		version("1.0");
		GuideActivity a = start(GuideActivity.class);
		assertTrue(a.isFinishing());
		assertEquals(LoginActivity.class.getName(), next(a));
		login(shop("13800000012"));
		a = start(GuideActivity.class);
		Intent it = nextIntent(a);
		assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
		assertEquals(4, it.getIntExtra("to", 0));
	}
}
