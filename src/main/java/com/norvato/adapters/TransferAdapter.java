/*
 * The same two-page pager as GetAdapter, but for sent orders: only the page classes change, and
 * the stale-page removal is inherited.
 */
package com.norvato.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.norvato.fragments.SendNewFragment;
import com.norvato.fragments.SendOverFragment;

//发单的两页：进行中、已完成（页面的取用同GetAdapter）
public class TransferAdapter extends GetAdapter {

	public TransferAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		return position == 0 ? new SendNewFragment() : new SendOverFragment();
	}
}
