/*
 * Shows a ViewPager with two tab buttons and an add button; only pages 0 and 1 are handled.
 * Tapping a tab moves the pager. The page-change listener then sets isover, restyles the buttons
 * through btnChange and sets four flags on MyApp. The add button starts NewOrderActivity for a
 * result, and a matching result rebuilds the pager's adapter.
 */
package com.norvato.fragments;

import android.app.ActionBar;
import android.content.Intent;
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
import com.norvato.activities.NewOrderActivity;
import com.norvato.adapters.TransferAdapter;

/**
 * 投递fragment
 *
 */
public class TransferFragment extends Fragment implements View.OnClickListener {

	private ViewPager viewPager;
	private TransferAdapter myAdapter;
	private Button btn_new, btn_over, btn_add;

	// 新建订单活动
	private final int NEWORDER = 11;

	/**
	 * True while page 1 is selected and false for page 0. Only onPageSelected writes it; onClick
	 * and btnChange read it.
	 */
	private boolean isover = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_send, container,
				false);

		/** 隐藏ActionBar */
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.hide();

		/**
		 * 绑定控件
		 */

		/**
		 * 新订单
		 */
		btn_new = (Button) mainView.findViewById(R.id.btn_new);
		btn_new.setOnClickListener(this);

		/**
		 * 已完成/未完成
		 */
		btn_over = (Button) mainView.findViewById(R.id.btn_over);
		btn_over.setOnClickListener(this);

		/**
		 * 新建订单
		 */
		btn_add = (Button) mainView.findViewById(R.id.btn_add);
		btn_add.setOnClickListener(this);

		/**
		 * ViewPager区域
		 */
		viewPager = (ViewPager) mainView.findViewById(R.id.viewPager);
		myAdapter = new TransferAdapter(getActivity()
				.getSupportFragmentManager());
		viewPager.setAdapter(myAdapter);
		// The listener calls getActivity() in its field initializer, so it must be built while the
		// fragment is attached, as it is here.
		viewPager.setOnPageChangeListener(new PageChangeListener());

		/** setgetter */
		MyApp app = ((MyApp) getActivity().getApplication());
		// Sets the starting flags. setSendover is false here, while onPageSelected later sets it
		// true on either page.
		app.setGetnew(false);
		app.setGetover(false);
		app.setSendnew(true);
		app.setSendover(false);

		return mainView;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		/**
		 * 新订单按钮
		 */
		case R.id.btn_new:
			// Acts only when page 1 is showing. The page change that follows, not this handler,
			// updates isover and the button styles.
			if (isover) {
				viewPager.setCurrentItem(0);
			}
			break;

		/**
		 * 已完成/未完成按钮
		 */
		case R.id.btn_over:
			if (!isover) {
				viewPager.setCurrentItem(1);
			}
			break;

		/**
		 * 新建订单按钮
		 */
		case R.id.btn_add:
			Intent it = new Intent(getActivity(), NewOrderActivity.class);
			// NEWORDER (11) is the request code, and onActivityResult reacts only when the
			// returned result code is also 11.
			startActivityForResult(it, NEWORDER);
			// The transition must be overridden right after starting the activity to take effect.
			getActivity().overridePendingTransition(R.anim.push_left_in,
					R.anim.push_left_out);
			break;

		default:
			break;
		}

	}

	/**
	 * Gives the other page's button the bg_empty_white drawable with white text, and the current
	 * page's button a white background with color_top text. For example, isover true highlights
	 * btn_over.
	 */
	private void btnChange() {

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

	/**
	 * 页面改变监听器
	 * 
	 */
	class PageChangeListener implements ViewPager.OnPageChangeListener {

		MyApp app = ((MyApp) getActivity().getApplication());

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Both positions set the same four MyApp flags and differ only in the isover value
			// that btnChange uses. Any other position is ignored.
			switch (position) {
			case 0:
				isover = false;
				btnChange();
				app.setGetnew(false);
				app.setGetover(false);
				app.setSendnew(true);
				app.setSendover(true);
				break;
			case 1:
				isover = true;
				btnChange();
				app.setGetnew(false);
				app.setGetover(false);
				app.setSendnew(true);
				app.setSendover(true);
				break;
			default:
				break;
			}

		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == NEWORDER && resultCode == NEWORDER) {
			// A fresh adapter replaces the old one so the pager rebuilds its pages once
			// NewOrderActivity returns result 11.
			myAdapter= new TransferAdapter(getActivity()
					.getSupportFragmentManager());
			viewPager.setAdapter(myAdapter);
		}
	}
}
