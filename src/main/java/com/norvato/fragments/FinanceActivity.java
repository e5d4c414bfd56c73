/*
 * Shows a user's finance summary (total amount and record count) and a paged record list, fetched
 * over HTTP with Volley into a pull-to-refresh list. onCreateView wires the views and refresh
 * listeners, then calls getdata, which loads page 1 and replaces the list. A pull-up calls
 * loadmore, which fetches the next page and hands the current list to JSONResolve. The finish_load
 * and isover flags are shared by both loaders, the listeners and the date click. The date dialog
 * and onValueChange set the month filter in date, which every later request carries.
 */
package com.norvato.fragments;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norvato.R;
import com.norvato.activities.MainActivity;
import com.norvato.adapters.FinanceAdapter;
import com.norvato.data.JSONDATA;
import com.norvato.tools.GetKey;
import com.norvato.views.ToastUtils;
import com.yeyclude.tools.JSONResolve;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FinanceActivity extends Fragment implements OnClickListener,
		OnValueChangeListener {
	public FinanceActivity() {
	}

	/**
	 * Sent as the "to" extra when the empty-state button opens MainActivity.
	 */
	private final int GETORDER = 4;
	/**
	 * Request URLs are built as APP + urls + USERID + userid + DATE + date + PAGE + page number,
	 * followed by GetKey.getkey(); an empty date sends "&date=" with no value.
	 */
	private final String APP = "https://www.shop.example/";
	private final String USERID = "&userid=";
	private final String urls = "?action=app&do=finance";
	private final String PAGE = "&page=";
	private final String DATE = "&date=";
	private RequestQueue mQueue;

	private ListView list;
	/**
	 * Both arrays are passed to JSONResolve along with every page's JSON.
	 */
	private final String[] itemname1 = JSONDATA.FinanceList1;
	private final String[] itemname2 = JSONDATA.FinanceList2;
	private FinanceAdapter myAdapter;
	private List<Map<String, Object>> listItems;

	private RelativeLayout rl_date;
	private TextView tv_date, tv_money, tv_number;

	/**
	 * Derived from the list size at each pull-up; nextpage is the page loadmore requests.
	 */
	private int currentpage;
	private int nextpage;
	private int pagesize = 10;
	private PullToRefreshListView mPullRefreshListView;
	/**
	 * Set when a page yields fewer than pagesize rows or no list; while true, pull-up only closes
	 * the refresh indicator.
	 */
	private boolean isover = false;
	/**
	 * False only while loadmore's request is in flight; pull-down, pull-up and the date row check
	 * it so they don't start work alongside a load-more.
	 */
	private boolean finish_load = true;

	private SharedPreferences shared;
	private final String SP_NAME = "norvato";
	private final String USERid = "userid";
	private String userid = "";

	/**
	 * Track the pickers through onValueChange; mMonth is 1-based (1 to 12).
	 */
	private int mYear;
	private int mMonth;
	/**
	 * Copies of the picked year and month, taken when the dialog is confirmed and used for the
	 * date label.
	 */
	private int mm;
	private int yy;
	/**
	 * The filter sent with each request, formatted as year-MM; empty means all records.
	 */
	private String date = "";

	private ToastUtils tu;

	private RelativeLayout rl_none;
	private Button btn_none;

	/**
	 * Builds the view, configures both refresh directions, creates the preferences handle and
	 * request queue, then loads the first page, so the fields getdata reads already exist when it
	 * runs.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.activity_finance, container,
				false);
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.hide();

		rl_date = (RelativeLayout) mainView.findViewById(R.id.rl_date);
		rl_date.setOnClickListener(this);
		tv_date = (TextView) mainView.findViewById(R.id.tv_date);
		rl_none = (RelativeLayout) mainView.findViewById(R.id.rl_none);
		btn_none = (Button) mainView.findViewById(R.id.btn_none);
		btn_none.setOnClickListener(this);
		tv_money = (TextView) mainView.findViewById(R.id.tv_money);
		tv_number = (TextView) mainView.findViewById(R.id.tv_number);

		mPullRefreshListView = (PullToRefreshListView) mainView
				.findViewById(R.id.pull_refresh_list);
		// BOTH enables pull-down (reload page 1) and pull-up (next page); the labels below are set
		// per end via the two getLoadingLayoutProxy flags.
		mPullRefreshListView.setMode(Mode.BOTH);
		// 设置下拉刷新文本
		mPullRefreshListView.setShowIndicator(false);
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setPullLabel(
				"上拉刷新...");
		mPullRefreshListView.getLoadingLayoutProxy(true, false)
				.setReleaseLabel("松开刷新...");
		mPullRefreshListView.getLoadingLayoutProxy(true, false)
				.setRefreshingLabel("正在刷新...");
		// 设置上拉加载文本

		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(
				"上拉加载更多...");
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setReleaseLabel("松开加载...");
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel("正在加载...");
		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// During a load-more, the pull is only closed after a second instead of
						// reloading.
						if (finish_load) {
							getdata();
						} else {
							mPullRefreshListView.postDelayed(new Runnable() {
								@Override
								public void run() {
									mPullRefreshListView.onRefreshComplete();
								}
							}, 1000);
						}
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Refreshed here because loadmore uses the userid field without reading
						// the preferences itself.
						userid = shared.getString(USERid, "");
						int size = 0;
						if (listItems != null) {
							size = listItems.size();
						}
						// Load-more needs at least one full page, pagesize or more rows already
						// shown.
						if (!isover && finish_load
								&& (size > pagesize || size == pagesize)) {
							// Rounds up to whole pages: 20 rows gives page 2 and requests page 3,
							// 25 rows gives page 3 and requests page 4.
							currentpage = (size % pagesize) == 0 ? (size / pagesize)
									: (size / pagesize + 1);
							nextpage = currentpage + 1;
							finish_load = false;
							loadmore();
						} else {
							mPullRefreshListView.postDelayed(new Runnable() {
								@Override
								public void run() {
									mPullRefreshListView.onRefreshComplete();
								}
							}, 500);
						}
					}
				});
		list = mPullRefreshListView.getRefreshableView();
		shared = getActivity().getSharedPreferences(SP_NAME,
				Context.MODE_PRIVATE);
		mQueue = Volley.newRequestQueue(getActivity());

		// Calendar.MONTH counts from 0, so the increment makes mMonth 1 to 12 to match the month
		// picker.
		Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
		mYear = dateAndTime.get(Calendar.YEAR);
		mMonth = dateAndTime.get(Calendar.MONTH);
		mMonth++;

		getdata();

		return mainView;
	}

	/**
	 * Reloads from page 1 with the current date filter and replaces the adapter, so it also serves
	 * pull-down and a confirmed date. It resets isover, shows a ToastUtils toast and cancels it in
	 * both callbacks, but leaves finish_load untouched.
	 */
	private void getdata() {
		if (!TextUtils.isEmpty(urls)) {
			userid = shared.getString(USERid, "");
			String url = APP + urls + USERID + userid + DATE + date + PAGE + "1" + GetKey.getkey();
			Log.e("url", "==>" + APP + urls + USERID + userid + DATE + date + PAGE + "1");

			tu = new ToastUtils(getActivity());
			tu.showToastAlong();
			isover = false;
			StringRequest stringRequest = new StringRequest(url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String result) {
							Log.e("result", "==>" + result);
							// The refresh indicator is closed before parsing, so it also closes
							// when the JSON fails to parse.
							mPullRefreshListView.onRefreshComplete();
							if (!TextUtils.isEmpty(result)
									&& !result.equals("null")
									&& !result.equals("{}")) {
								try {
									JSONObject json = new JSONObject(
											result);
									// getString turns a JSON null into the text "null", so that
									// text and an empty value both show as 0; a missing key throws
									// and is only logged.
									String money = json.getString("count");
									if (money.equals("null")
											|| TextUtils.isEmpty(money)) {
										money = "0";
									}
									tv_money.setText(money);
									String number = json.getString("num");
									if (number.equals("null")
											|| TextUtils.isEmpty(number)) {
										number = "0";
									}
									tv_number.setText(number);

									// With a filter the label shows the confirmed year and month,
									// otherwise "全部" (all).
									if (!TextUtils.isEmpty(date)) {
										tv_date.setText(yy + "年" + mm + "月");
									} else {
										tv_date.setText("全部");
									}

									String finance = json
											.getString("list");
									if (!TextUtils.isEmpty(finance)
											&& !finance.equals("null")
											&& !finance.equals("[]")) {
										rl_none.setVisibility(View.GONE);
										mPullRefreshListView
												.setVisibility(View.VISIBLE);

										// A new adapter replaces the old one, so rows from earlier
										// pages or filters are dropped.
										JSONResolve jr = new JSONResolve(
												finance, itemname1, itemname2);
										listItems = jr.getlistItems();
										myAdapter = new FinanceAdapter(
												getActivity(), listItems);
										list.setAdapter(myAdapter);
										// A short first page means there is nothing more to load.
										if (jr.numberofadd() < pagesize) {
											isover = true;
										}
									} else {

										// With no filter an empty list shows the empty-state
										// layout; with a filter an empty adapter is set instead,
										// so the summary and date row stay usable for choosing
										// another month.
										if (TextUtils.isEmpty(date)) {
											rl_none.setVisibility(View.VISIBLE);
											mPullRefreshListView.setVisibility(View.GONE);
											isover = true;
										} else {
											listItems = new ArrayList<Map<String, Object>>();
											myAdapter = new FinanceAdapter(
													getActivity(), listItems);
											list.setAdapter(myAdapter);
											isover = true;
										}
									}
								} catch (JSONException e1) {
									Log.e("json", "==>" + e1.getMessage());
								}
							} else {
								rl_none.setVisibility(View.VISIBLE);
								mPullRefreshListView.setVisibility(View.GONE);
							}
							// Runs after parsing whether or not it succeeded, because the catch
							// only logs.
							tu.cancel();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							Log.d("error", "==>" + e.toString());
							tu.cancel();
							showToast(getResources().getString(
									R.string.http_client_false));
							rl_none.setVisibility(View.INVISIBLE);
							mPullRefreshListView.setVisibility(View.GONE);
							mPullRefreshListView.onRefreshComplete();
						}
					});
			stringRequest.setTag(getActivity());
			mQueue.add(stringRequest);
		} else {
			rl_none.setVisibility(View.VISIBLE);
			mPullRefreshListView.setVisibility(View.GONE);
			mPullRefreshListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mPullRefreshListView.onRefreshComplete();
				}
			}, 0);
		}
	}

	/**
	 * Requests nextpage using the userid read at pull-up. It reads rows from "financelist", passes
	 * the current listItems to JSONResolve and refreshes the existing adapter. finish_load is set
	 * back to true in every outcome so later loads are not blocked.
	 */
	private void loadmore() {
		if (!TextUtils.isEmpty(urls)) {
			String url = APP + urls + USERID + userid + DATE + date + PAGE
					+ nextpage + GetKey.getkey();
			Log.e("url", "==>" + APP + urls + USERID + userid + DATE + date + PAGE
					+ nextpage);

			StringRequest stringRequest = new StringRequest(url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String result) {
							Log.e("result", "==>" + result);
							if (!TextUtils.isEmpty(result)
									&& !result.equals("null")
									&& !result.equals("{}")) {
								try {
									JSONObject json = new JSONObject(
											result);
									String finance = json
											.getString("financelist");
									if (!TextUtils.isEmpty(finance)
											&& !finance.equals("null")
											&& !finance.equals("[]")) {
										JSONResolve jr = new JSONResolve(
												finance, itemname1, itemname2,
												listItems);
										listItems = jr.getlistItems();
										// The adapter is not replaced, so it keeps the list object
										// it was created with in getdata.
										myAdapter.notifyDataSetChanged();
										if (jr.numberofadd() < pagesize) {
											isover = true;
										}
									} else {
										isover = true;
									}
								} catch (JSONException e1) {
									Log.e("json", "==>" + e1.getMessage());
								}
							}
							// Reset even for an empty or unparseable result, so the next pull-up
							// or date click is not refused.
							finish_load = true;
							mPullRefreshListView.onRefreshComplete();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							Log.d("error", "==>" + e.toString());
							showToast(getResources().getString(
									R.string.http_client_false));
							finish_load = true;
							mPullRefreshListView.onRefreshComplete();
						}
					});
			stringRequest.setTag(getActivity());
			mQueue.add(stringRequest);
		} else {
			finish_load = true;
			mPullRefreshListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mPullRefreshListView.onRefreshComplete();
				}
			}, 1000);
		}
	}

	/**
	 * The empty-state button opens MainActivity with the GETORDER extra. The date row opens the
	 * picker only when no load-more is running and the clock reads 2014 or later. Otherwise it
	 * toasts either a system-time error or a busy message.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_none:
			Intent it = new Intent(getActivity(), MainActivity.class);
			it.putExtra("to", GETORDER);
			startActivity(it);
			break;
		case R.id.rl_date:
			if (finish_load && mYear > 2013) {
				DateDialog();
			} else if (mYear < 2014) {
				showToast("系统时间错误");
			} else {
				showToast("正在加载更多");
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds month and year pickers seeded from mMonth and mYear. Confirming turns them into date
	 * and reloads page 1. Picker changes stay in mYear and mMonth even when cancelled, so the next
	 * dialog opens at them.
	 */
	protected void DateDialog() {
		View numberView = LayoutInflater.from(getActivity()).inflate(
				R.layout.view_finance, null);
		NumberPicker picker_year = (NumberPicker) numberView
				.findViewById(R.id.picker_year);
		NumberPicker picker_month = (NumberPicker) numberView
				.findViewById(R.id.picker_month);
		picker_month.setOnValueChangedListener(this);
		picker_month.setMaxValue(12);
		picker_month.setMinValue(1);
		picker_month.setValue(mMonth);

		picker_year.setOnValueChangedListener(this);
		// The year range runs from 2014 to the current year, which is why the click handler
		// rejects a clock before 2014.
		picker_year.setMaxValue(Calendar.getInstance(Locale.CHINA).get(Calendar.YEAR));
		picker_year.setMinValue(2014);
		picker_year.setValue(mYear);

		AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
		ad.setTitle("选择日期：");
		ad.setView(numberView);
		ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
				mm = mMonth;
				yy = mYear;
				// Zero-pads single-digit months: month 3 gives the year followed by "-03", month
				// 11 by "-11".
				if (mm < 10) {
					date = yy + "-0" + mm;
				} else {
					date = yy + "-" + mm;
				}
				getdata();
			}
		});
		ad.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int arg1) {
				dialog.dismiss();
			}
		});
		ad.create().show();
	}

	private Toast mToast;

	/**
	 * Reuses one Toast, so a new message replaces the one on screen instead of queueing behind it.
	 */
	private void showToast(String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}

	/**
	 * Both loaders tag their requests with the activity, so cancelAll drops pending callbacks
	 * before the queue is stopped; onCreateView creates a fresh queue next time.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mQueue != null) {
			mQueue.cancelAll(getActivity());
			mQueue.stop();
		}
	}

	/**
	 * Records the picker's new value by view id; other pickers are ignored.
	 */
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		switch (picker.getId()) {
		case R.id.picker_year:
			mYear = newVal;
			break;
		case R.id.picker_month:
			mMonth = newVal;
			break;
		}
	}
}
