/*
 * Shows the signed-in user's orders from the server in a pull-to-refresh list: pulling down
 * reloads page one, pulling up appends the next page. onCreateView wires the list and its
 * listeners, creates the preferences handle and request queue, then calls getdata. getdata swaps
 * in a new adapter on each success, while loadmore parses into the adapter's existing list and
 * only notifies it. The fields isover and finish_load are shared by the pull callbacks and the
 * responses. They stop requests past the last page and keep one load-more in flight at a time.
 */
package com.norvato.fragments;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.norvato.MyApp;
import com.norvato.R;
import com.norvato.activities.MainActivity;
import com.norvato.activities.OrderDetailActivity;
import com.norvato.adapters.SendOrderAdapter;
import com.norvato.data.JSONDATA;
import com.norvato.tools.GetKey;
import com.norvato.views.ToastUtils;
import com.yeyclude.tools.JSONResolve;

import java.util.List;
import java.util.Map;

public class SendOverFragment extends Fragment implements View.OnClickListener {
	private Toast mToast;/* 吐丝 */
	private RequestQueue mQueue;/* volley请求队列 */
	private PullToRefreshListView mPullRefreshListView;
	private final String APP = "https://www.flowers.example/";
	private final String USERID = "&userid=";
	private final String urls = "?action=app&do=myneworder&todo=1";
	private final String PAGE = "&page=";
	private String userid = "";// 获取到的用户ID
	/**
	 * Key arrays handed to JSONResolve by both getdata and loadmore when turning a response into
	 * row maps.
	 */
	private final String[] itemname1 = JSONDATA.SendOrder1;
	private final String[] itemname2 = JSONDATA.SendOrder2;
	private ListView list;
	private List<Map<String, Object>> listItems;
	private SendOrderAdapter myAdapter;
	/**
	 * pagesize is the expected row count per server page. currentpage and nextpage are recomputed
	 * from the row count before each load-more.
	 */
	private int pagesize = 10, currentpage = 1, nextpage = 1;
	/**
	 * Reset to false at the start of every getdata. Set true when a page yields fewer than
	 * pagesize rows, or when a load-more returns nothing.
	 */
	private boolean isover = false;// 是否已加载到最后一页
	private SharedPreferences shared;
	/**
	 * Cleared only just before loadmore and restored in every loadmore outcome. getdata neither
	 * sets nor clears it.
	 */
	private boolean finish_load = true;// 判断是否执行完上次请求
	private final String SP_NAME = "norvato", USERid = "userid";
	private RelativeLayout rl_none;
	private Button btn_none;
	private ToastUtils loadingToast;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.fragment_sendover, container,
				false);
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.hide();
		rl_none = (RelativeLayout) mainView.findViewById(R.id.rl_none);
		btn_none = (Button) mainView.findViewById(R.id.btn_none);
		btn_none.setOnClickListener(this);
		mPullRefreshListView = (PullToRefreshListView) mainView
				.findViewById(R.id.pull_refresh_list);
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);// 模式(上拉，下拉，都可以)
		mPullRefreshListView.setShowIndicator(false);// 去掉左右滑动箭头
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setPullLabel(
				"下拉刷新...");// 刚开始下拉的时候
		mPullRefreshListView.getLoadingLayoutProxy(true, false)
				.setReleaseLabel("松开刷新...");// 当拉出现"刷新区域"时
		mPullRefreshListView.getLoadingLayoutProxy(true, false)
				.setRefreshingLabel("正在刷新...");// 刷新时

		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel(
				"上拉加载更多...");// 刚开始上拉的时候
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setReleaseLabel("松开加载...");// 当拉出现"刷新区域"时
		mPullRefreshListView.getLoadingLayoutProxy(false, true)
				.setRefreshingLabel("正在加载...");// 刷新时
		mPullRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// A pull-down while a load-more is pending sends no request. The refresh
						// animation is simply ended after one second.
						if (finish_load)
							getdata();
						else {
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
						// The user ID is reread here because loadmore builds its address from the
						// field rather than reading preferences itself.
						userid = shared.getString(USERid, "");
						int i = 0;
						if (listItems != null)
							i = listItems.size();
						// Paging is attempted only with at least one full page shown. Fewer than
						// pagesize rows means page one was already short.
						if (!isover && finish_load
								&& (i > pagesize || i == pagesize)) {
							// The pages already held are the row count divided by pagesize,
							// rounded up. For example, 20 rows give currentpage 2 and nextpage 3,
							// and 25 rows give currentpage 3 and nextpage 4.
							currentpage = i % pagesize == 0 ? i / pagesize : i
									/ pagesize + 1;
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
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int p,
					long arg3) {
				listItems = myAdapter.getData();
				// The clicked position is one past the data index, so the row map is read at p -
				// 1.
				String id = listItems.get(p - 1).get("id").toString();
				String status = listItems.get(p - 1).get("status").toString();
				// A missing id that was stored as the text "null" opens nothing.
				if (!TextUtils.isEmpty(id) && !id.equals("null")) {
					Intent it = new Intent(getActivity(),
							OrderDetailActivity.class);
					it.putExtra("id", id);
					it.putExtra("status", status);
					it.putExtra("flag", "2");
					startActivity(it);
					getActivity().overridePendingTransition(
							R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});
		// Both must exist before the getdata call below, because it reads the stored user ID and
		// adds to this queue.
		shared = getActivity().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		mQueue = Volley.newRequestQueue(getActivity());
		getdata();
		return mainView;
	}

	private void getdata() {
		if (!TextUtils.isEmpty(urls)) {
			userid = shared.getString(USERid, "");
			// Always asks for page 1, with the key from GetKey appended last.
			String addr = APP + urls + USERID + userid + PAGE + "1"+GetKey.getkey();
			loadingToast = new ToastUtils(getActivity());
			loadingToast.showToastAlong();
			isover = false;
			StringRequest stringRequest = new StringRequest(addr,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String result) {
							mPullRefreshListView.onRefreshComplete();
							// The reply "100" is handled apart from list data. A toast is shown
							// and MainActivity is started with extra "to" = 1.
							if (result.equals("100")) {// 加入黑名单
								showToast("您已加入黑名单");
								Intent it = new Intent(getActivity(),
										MainActivity.class);
								it.putExtra("to", 1);
								startActivity(it);
							} else {
								if (!TextUtils.isEmpty(result)
										&& !result.equals("null")
										&& !result.equals("[]")) {
									JSONResolve jr = new JSONResolve(result,
											itemname1, itemname2);
									listItems = jr.getlistItems();
									myAdapter = new SendOrderAdapter(
											getActivity(), listItems);
									list.setAdapter(myAdapter);
									// A first page shorter than pagesize means there is nothing
									// more to fetch, so pull-up will do nothing.
									if (jr.numberofadd() < pagesize)
										isover = true;

									rl_none.setVisibility(View.GONE);
									mPullRefreshListView
											.setVisibility(View.VISIBLE);
								} else {
									// An empty, "null" or "[]" reply hides the list and shows the
									// placeholder, whose button retries getdata.
									rl_none.setVisibility(View.VISIBLE);
									mPullRefreshListView.setVisibility(View.GONE);
								}
							}
							loadingToast.cancel();
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							Log.d("error", "==>" + e.toString());
							loadingToast.cancel();
							showToast(getResources().getString(
									R.string.http_client_false));
							rl_none.setVisibility(View.VISIBLE);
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

	private void loadmore() {
		if (!TextUtils.isEmpty(urls)) {
			String addr = APP + urls + USERID + userid + PAGE + nextpage+GetKey.getkey();
			StringRequest stringRequest = new StringRequest(addr,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String result) {
							if (result.equals("100")) {// 加入黑名单
								showToast("您已加入黑名单");
								Intent it = new Intent(getActivity(),
										MainActivity.class);
								it.putExtra("to", 1);
								startActivity(it);
							} else {
								if (!TextUtils.isEmpty(result)
										&& !result.equals("null")
										&& !result.equals("[]")) {
									// No new list is given to the adapter here. The existing list
									// object goes to the resolver, and the adapter is then only
									// notified, so new rows can appear only through that object.
									listItems = myAdapter.getData();
									JSONResolve jr = new JSONResolve(result,
											itemname1, itemname2, listItems);
									listItems = jr.getlistItems();
									myAdapter.notifyDataSetChanged();
									if (jr.numberofadd() < pagesize)
										isover = true;
								} else {
									isover = true;
								}
							}
							// Runs after every successful response, including the "100" case, so a
							// later pull-up is not blocked.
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

	private void toRefresh() {
	}

	/**
	 * One Toast is kept and its text replaced, so quick messages overwrite each other instead of
	 * queueing.
	 */
	private void showToast(String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else
			mToast.setText(msg);
		mToast.show();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Requests were tagged with the host activity, so this cancels any still pending before
		// the queue is stopped.
		if (mQueue != null) {
			mQueue.cancelAll(getActivity());
			mQueue.stop();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Tells the application object whether this fragment is showing. When it becomes visible
		// and sendoverRefresh is set, toRefresh is called.
		MyApp app = (MyApp) getActivity().getApplication();
		if (hidden)
			app.setSendover(false);
		else {
			app.setSendover(true);
			if (app.sendoverRefresh)
				toRefresh();
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_none:
			// The retry runs only when no load-more is pending.
			if(finish_load)getdata();break;
		default:
			break;
		}
	}
}
