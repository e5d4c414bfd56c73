/*
 * Shows the user's orders as a paged list fetched over HTTP with Volley, inside a pull-to-refresh
 * list. Pulling down, tapping the empty-view button or receiving an EventBus RefreshEvent reloads
 * page 1 through getdata, while pulling up appends the next page through loadmore. listItems,
 * myAdapter, isover and finish_load are shared by every request callback and decide whether more
 * pages may be requested. A broadcast triggers the silent toRefresh when the fragment is in the
 * foreground; otherwise it sets isneed so that onResume refreshes later. onCreateView must run
 * first, because it creates the preferences handle and request queue that every loader uses.
 */
package com.norvato.fragments;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norvato.MyApp;
import com.norvato.R;
import com.norvato.activities.MainActivity;
import com.norvato.activities.OrderDetailActivity;
import com.norvato.adapters.GetOrderAdapter;
import com.norvato.data.JSONDATA;
import com.norvato.tools.EventType;
import com.norvato.tools.GetKey;
import com.norvato.views.ToastUtils;
import com.yeyclude.tools.JSONResolve;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Map;

public class GetNewFragment extends Fragment implements View.OnClickListener {
	/** 服务地址 */
	private final String APP = "https://www.orders.example/";
	/** 用户编号参数 */
	private final String USERID = "&userid=";
	/** 分析处理的方法 */
	private final String urls = "?action=app&do=tomyorder";
	/** 页码标示 */
	private final String PAGE = "&page=";
	/** 定单表头 */
	private final String[] itemname1 = JSONDATA.GetOrder1;
	/** 定单对应属性 */
	private final String[] itemname2 = JSONDATA.GetOrder2;

	/** 页面容器 */
	private RelativeLayout rl_none;
	/**
	 * Shown on the empty view; tapping it reloads page 1 unless a load-more request is still
	 * pending.
	 */
	private Button btn_none;
	private PullToRefreshListView mPullRefreshListView;
	private ListView list;
	/** 适配器 */
	private GetOrderAdapter myAdapter;
	/** 数据容器 */
	private List<Map<String, Object>> listItems;
	/** 每页显示的数量 */
	private int pagesize = 10;
	/** 当前的页面 */
	private int currentpage = 1;
	/** 下一页的页码 */
	private int nextpage = 1;
	/** 是否已加载全部数据 */
	private boolean isover = false;
	/** 是否加载完成 */
	private boolean finish_load = true;

	/**
	 * 网络请求队列
	 * */
	private RequestQueue mQueue;

	/** 本地保存数据 */
	private SharedPreferences shared;
	/**
	 * Preferences file that holds the user id under the key below; each loader re-reads it so that
	 * a changed login is used by the next request.
	 */
	private final String SP_NAME = "norvato";

	private final String USERid = "userid";
	private String userid = "";// 用户id
	private ToastUtils tu;

	/** 界面是否在前台 */
	public static boolean isForeground = false;

	/**
	 * Action handled by MessageReceiver, which is registered in onCreateView and unregistered in
	 * onDestroyView.
	 */
	public static final String MESSAGE_RECEIVED_ACTION = "com.huipaiwang"
			+ ".GETNEW_MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";

	private MessageReceiver mMessageReceiver;
	/**
	 * Set when a broadcast arrives while the fragment is not refreshed at once; cleared by the
	 * response or error of getdata and toRefresh.
	 */
	private boolean isneed = false;

	/** 消息为 1 时显示提示信息 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showToast((String) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds the views and listeners first, then creates shared and mQueue before the first
	 * getdata call, because getdata reads the user id from shared and adds its request to mQueue.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_getnew, container,
				false);
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.hide();

		rl_none = (RelativeLayout) mainView.findViewById(R.id.rl_none);
		btn_none = (Button) mainView.findViewById(R.id.btn_none);
		btn_none.setOnClickListener(this);

		mPullRefreshListView = (PullToRefreshListView) mainView
				.findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setMode(Mode.BOTH);
		mPullRefreshListView.setShowIndicator(false);

		mPullRefreshListView.getLoadingLayoutProxy(true, false).setPullLabel(
				"下拉刷新...");
		mPullRefreshListView.getLoadingLayoutProxy(true, false)
				.setReleaseLabel("松开刷新...");
		mPullRefreshListView.getLoadingLayoutProxy(true, false)
				.setRefreshingLabel("正在刷新...");

		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(
				"上拉加载更多...");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel(
				"松开加载...");
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel("正在加载...");

		mPullRefreshListView
				.setOnRefreshListener(new OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A reload is refused while a load-more request is pending; the indicator
						// is still closed after a second so it does not spin forever.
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
						userid = shared.getString(USERid, "");
						int size = 0;
						if (listItems != null) {
							size = listItems.size();
						}
						// More pages are requested only when the end has not been reached, no
						// request is in flight, and at least one full page (size >= pagesize) is
						// loaded.
						if (!isover && finish_load
								&& (size > pagesize || size == pagesize)) {

							// Rounds up the number of loaded pages: 20 items give currentpage 2
							// and nextpage 3, while 23 items give currentpage 3 and nextpage 4.
							currentpage = (size % pagesize == 0 ? (size / pagesize)
									: (size / pagesize + 1));
							nextpage = currentpage + 1;

							// Blocks further pull-ups and pull-down reloads until loadmore's
							// response or error sets it back to true.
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

		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int p,
					long arg3) {
				// List positions are one higher than data indices here, so p - 1 picks the tapped
				// row from the adapter's current data.
				listItems = myAdapter.getData();
				String id = listItems.get(p - 1).get("id").toString();
				String status = listItems.get(p - 1).get("status").toString();

				// The detail screen opens only for a real id (not empty, not the text "null") and
				// a status other than "1"; it receives id, status and flag "1".
				if (!TextUtils.isEmpty(id) && !id.equals("null")) {
					if (!status.equals("1")) {
						Intent it = new Intent(getActivity(),
								OrderDetailActivity.class);
						it.putExtra("id", id);
						it.putExtra("status", status);
						it.putExtra("flag", "1");
						startActivity(it);
						getActivity().overridePendingTransition(
								R.anim.push_left_in, R.anim.push_left_out);
					}
				}

			}
		});
		shared = getActivity().getSharedPreferences(SP_NAME,
				Context.MODE_PRIVATE);
		mQueue = Volley.newRequestQueue(getActivity());

		// Registers onEventMainThread; the matching unregister is in onDestroyView.
		EventBus.getDefault().register(this);
		getdata();
		registerMessageReceiver();
		return mainView;
	}

	/**
	 * 获取数据
	 */
	private void getdata() {
		if (!TextUtils.isEmpty(urls)) {
			userid = shared.getString(USERid, "");

			// Request URL: base address, action, user id, page 1, then the suffix from
			// GetKey.getkey().
			String url = APP + urls + USERID + userid + PAGE + "1"
					+ GetKey.getkey();

			// 提示信息
			tu = new ToastUtils(getActivity());
			tu.showToastAlong();

			// Reset so that pull-up can page again after a full reload.
			isover = false;
			StringRequest stringRequest = new StringRequest(url,
					new Listener<String>() {
						@Override
						public void onResponse(String result) {
							
							// The indicator is closed first, so it closes on every response
							// branch.
							mPullRefreshListView.onRefreshComplete();
							// The exact body "100" shows a fixed notice and opens MainActivity
							// with extra to = 1 instead of listing orders.
							if(result.equals("100")){
								showToast("您已加入黑名单");
								Intent it = new Intent(getActivity(),MainActivity.class);
								it.putExtra("to", 1);
								startActivity(it);
								
							}else if (!TextUtils.isEmpty(result)
									&& !result.equals("null")
									&& !result.equals("[]")) {
								JSONResolve jr = new JSONResolve(result,
										itemname1, itemname2);
								listItems = jr.getlistItems();

								// Each full reload replaces the adapter, discarding any pages
								// appended earlier.
								myAdapter = new GetOrderAdapter(getActivity(),
										listItems);
								list.setAdapter(myAdapter);

								// A page with fewer than pagesize rows is taken as the last one,
								// which stops further pull-ups.
								if ((jr.numberofadd()) < pagesize) {
									isover = true;
								}
								rl_none.setVisibility(View.GONE);
								mPullRefreshListView.setVisibility(View.VISIBLE);
							} else {
								rl_none.setVisibility(View.VISIBLE);
								mPullRefreshListView.setVisibility(View.GONE);
							}
							// Dismisses the loading toast started above, on every response branch.
							tu.cancel();
							isneed = false;
						}
					}, new ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							Log.d("error", "==>" + e.toString());
							tu.cancel();
							showToast(getResources().getString(
									R.string.http_client_false));
							rl_none.setVisibility(View.VISIBLE);
							mPullRefreshListView.setVisibility(View.GONE);
							mPullRefreshListView.onRefreshComplete();
							isneed = false;
						}
					});
			// Tagging with the activity lets onDestroyView cancel all pending requests with
			// cancelAll(getActivity()).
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
	 * 加载更多
	 */
	private void loadmore() {
		if (!TextUtils.isEmpty(urls)) {
			// nextpage was set by the pull-up handler just before this call.
			String url = APP + urls + USERID + userid + PAGE + nextpage
					+ GetKey.getkey();

			StringRequest stringRequest = new StringRequest(url,
					new Listener<String>() {
						@Override
						public void onResponse(String result) {
							if(result.equals("100")){
								showToast("您已加入黑名单");
								Intent it = new Intent(getActivity(),MainActivity.class);
								it.putExtra("to", 1);
								startActivity(it);
							}else if (!TextUtils.isEmpty(result)
									&& !result.equals("null")
									&& !result.equals("[]")) {
								// Passing the adapter's current list to JSONResolve lets the new
								// rows join it, and notifyDataSetChanged then redraws the existing
								// adapter.
								listItems = myAdapter.getData();
								JSONResolve jr = new JSONResolve(result,
										itemname1, itemname2, listItems);
								listItems = jr.getlistItems();
								myAdapter.notifyDataSetChanged();
								if ((jr.numberofadd()) < pagesize) {
									isover = true;
								}
							} else {
								// An empty or "[]" page also marks the end of the data.
								isover = true;
							}
							// Restored on every response branch so that later reloads and pull-ups
							// are allowed again.
							finish_load = true;
							mPullRefreshListView.onRefreshComplete();
						}
					}, new ErrorListener() {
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
	 * 自动刷新
	 */
	private void toRefresh() {
		// Silent version of getdata: no loading toast, and an empty or failed response leaves the
		// current list and views unchanged.
		if (!TextUtils.isEmpty(urls)) {
			userid = shared.getString(USERid, "");

			String url = APP + urls + USERID + userid + PAGE + "1"
					+ GetKey.getkey();

			// 日志中不包含密钥
			Log.e("refresh url", "==>" + APP + urls + USERID + userid + PAGE + "1");

			isover = false;
			StringRequest stringRequest = new StringRequest(url,
					new Listener<String>() {
						@Override
						public void onResponse(String result) {

							Log.e("refresh result", "==>" + result);
							if(result.equals("100")){
								showToast("您已加入黑名单");

								Intent it = new Intent(getActivity(),MainActivity.class);
								it.putExtra("to", 1);
								startActivity(it);
							}else if (!TextUtils.isEmpty(result)
									&& !result.equals("null")
									&& !result.equals("[]")) {
								JSONResolve jr = new JSONResolve(result,
										itemname1, itemname2);
								listItems = jr.getlistItems();

								// The adapter is still null if no full load has succeeded yet, so
								// one is created here.
								if (myAdapter != null) {
									myAdapter.setListData(listItems);
									myAdapter.notifyDataSetChanged();
								} else {
									myAdapter = new GetOrderAdapter(
											getActivity(), listItems);
									list.setAdapter(myAdapter);
								}
								if ((jr.numberofadd()) < pagesize) {
									isover = true;
								}
								rl_none.setVisibility(View.GONE);
								mPullRefreshListView.setVisibility(View.VISIBLE);
							}
							// Clears the deferred-refresh flag whatever the response was.
							isneed = false;
						}
					}, new ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							Log.d("refresh error", "==>" + e.toString());
							isneed = false;
						}
					});
			stringRequest.setTag(getActivity());
			mQueue.add(stringRequest);
		}

	}

	/**
	 * 按钮点击事件
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_none:
			// Ignored while a load-more request is pending, the same rule used by pull-down.
			if (finish_load) {
				getdata();
			}
			break;
		}
	}

	private Toast mToast;

	/**
	 * Reuses one Toast, so a new message replaces the visible text instead of queuing another
	 * toast.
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
	 * 订阅接收方法，定义一个onEventMainThread(...)的方法： 这个方法名是固定的 “onEventMainThread”
	 */
	public void onEventMainThread(EventType.RefreshEvent event) {
		getdata();
	}

	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		// High priority puts this receiver ahead of lower-priority receivers when an ordered
		// broadcast is delivered.
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		getActivity().registerReceiver(mMessageReceiver, filter);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mQueue != null) {
			mQueue.cancelAll(getActivity());
			mQueue.stop();
		}
		EventBus.getDefault().unregister(this);// 注销事件
		getActivity().unregisterReceiver(mMessageReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Static, so its value is shared by every instance of this fragment.
		isForeground = true;
		MyApp app = ((MyApp) getActivity().getApplication());
		// Runs the refresh deferred by MessageReceiver, but only while the application's
		// getGetnew() flag is true.
		if (isneed && app.getGetnew()) {
			toRefresh();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		isForeground = false;
	}

	/**
	 * Refreshes at once only when the fragment is in the foreground and getGetnew() is true;
	 * otherwise it sets isneed for onResume to handle.
	 */
	public class MessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				MyApp app = ((MyApp) getActivity().getApplication());
				if (isForeground && app.getGetnew()) {
					toRefresh();
				} else {
					isneed = true;
				}
			}
		}
	}

}
