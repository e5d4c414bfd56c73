/*
 * Supplies the two pages of the order-taking pager: the in-progress page at position 0 and the
 * finished page at 1. Before each page is created, it drops any fragment left under the same tag
 * that is not shown in this pager. TransferAdapter inherits this clean-up.
 */
package com.norvato.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.norvato.fragments.GetNewFragment;
import com.norvato.fragments.GetOverFragment;

//接单的两页：进行中、已完成
public class GetAdapter extends FragmentPagerAdapter {
	/**
	 * The same manager the base class adds pages to; instantiateItem looks up and removes stale
	 * pages in it.
	 */
	private FragmentManager fm;

	public GetAdapter(FragmentManager fm) {
		super(fm);
		this.fm = fm;
	}

	@Override
	public Fragment getItem(int position) {
		// Any position other than 0 yields the finished page; getCount limits positions to 0 and
		// 1.
		return position == 0 ? new GetNewFragment() : new GetOverFragment();
	}

	@Override
	public int getCount() {
		return 2;
	}

	/**
	 * 页面以 "android:switcher:"+ViewPager的id+":"+位置 为标签放在页面所在界面的FragmentManager中。
	 * 接单和发单的ViewPager同一个id，切换标签后上一个ViewPager的页面还留在里面；换了适配器后旧页面只是分离（没有视图）：
	 * 标签相同、视图却不在这个ViewPager里（或没有视图）的页面先移除，再新建本页，页面不会重复注册接收器。
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment old = fm.findFragmentByTag("android:switcher:" + container.getId() + ":" + position);
		if (old != null && (old.getView() == null || old.getView().getParent() != container)) {
			fm.beginTransaction().remove(old).commitAllowingStateLoss();
			// Runs the removal at once, so the base call below finds no fragment under the tag and
			// builds a fresh one through getItem.
			fm.executePendingTransactions();
		}
		return super.instantiateItem(container, position);
	}
}
