/*
 * Shows two order lists in a ViewPager, one page for new orders and one for finished ones, with
 * two buttons above it acting as tabs. isover records which page is current. The buttons move the
 * pager only when it is on the other page. The page listener then sets isover, restyles both
 * buttons and updates the order-refresh flags on MyApp.
 */
package com.norvato.fragments;

import android.app.ActionBar;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.norvato.MyApp;
import com.norvato.R;
import com.norvato.adapters.GetAdapter;

public class GetFragment extends Fragment implements View.OnClickListener {

	private Button btn_new;
	private Button btn_over;
	private ViewPager viewPager;
	private GetAdapter myAdapter;
	/**
	 * False while page 0 is current and true for page 1; it starts false to match the pager's
	 * first page.
	 */
	private boolean isover = false;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View mainView = inflater.inflate(R.layout.fragment_getorder, container,
				false);

		ActionBar actionBar = getActivity().getActionBar();
		actionBar.hide();
		//初始化控件
		btn_new = (Button) mainView.findViewById(R.id.btn_new);
		btn_new.setOnClickListener(this);
		btn_over = (Button) mainView.findViewById(R.id.btn_over);
		btn_over.setOnClickListener(this);
		viewPager = (ViewPager) mainView.findViewById(R.id.viewPager);
		// Built on the activity's fragment manager rather than this fragment's child manager.
		myAdapter = new GetAdapter(getActivity().getSupportFragmentManager());
		viewPager.setAdapter(myAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		//判断获取数据是否应该更新
		MyApp app = (MyApp) getActivity().getApplication();
		// On creation only the "get new" flag is raised; the other three are cleared.
		app.setGetnew(true);
		app.setGetover(false);
		app.setSendnew(false);
		app.setSendover(false);
		return mainView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_new:
			// Tapping the tab of the page already shown does nothing.
			if (isover) {
				viewPager.setCurrentItem(0);
			}
			break;
		case R.id.btn_over:
			if (!isover) {
				viewPager.setCurrentItem(1);
			}
			break;

		default:
			break;
		}
	}

	class PageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Read once, when onCreateView builds the listener, while the fragment is attached to its
		 * activity.
		 */
		MyApp app = (MyApp) getActivity().getApplication();
		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// 页面选中时切换按钮状态
			switch (position) {
			case 0:
				isover = false;
				btnChange();
				app.setGetnew(true);
				// Both pages set the same four flags: both get flags raised and both send flags
				// cleared.
				app.setGetover(true);
				app.setSendnew(false);
				app.setSendover(false);
				break;
			case 1:
				isover = true;
				btnChange();
				app.setGetnew(true);
				app.setGetover(true);
				app.setSendnew(false);
				app.setSendover(false);
				break;
			}

		}

	}
	
	/**
	 * 改变按钮状态
	 */
	private void btnChange() {
		// The active tab gets a white fill with color_top text; the other gets the bg_empty_white
		// drawable with white text.
		if (isover) {
			btn_new.setBackgroundResource(R.drawable.bg_empty_white);
			btn_new.setTextColor(Color.WHITE);
			btn_over.setBackgroundColor(Color.WHITE);
			btn_over.setTextColor(getActivity().getResources().getColor(
					R.color.color_top));
		} else {
			btn_over.setBackgroundResource(R.drawable.bg_empty_white);
			btn_over.setTextColor(Color.WHITE);
			btn_new.setBackgroundColor(Color.WHITE);
			btn_new.setTextColor(getActivity().getResources().getColor(
					R.color.color_top));
		}
	}
}
