/*
 * Shows the user's order list, fetched page by page from a web endpoint, with pull-down to reload
 * page 1 and pull-up to add the next page. onCreateView sets up the pull-to-refresh list, opens
 * the SharedPreferences that hold the user id, creates a Volley queue and calls getdata. getdata
 * replaces the list and adapter, while loadmore fills the adapter's existing list. The flags
 * isover and finish_load are shared by the refresh listener, both loaders and the retry button;
 * they stop a pull-up after the last page or while a page load is still pending. Tapping a row
 * opens OrderDetailActivity with that row's id and status.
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
import com.norvato.adapters.GetOrderAdapter;
import com.norvato.data.JSONDATA;
import com.norvato.tools.GetKey;
import com.norvato.views.ToastUtils;
import com.yeyclude.tools.JSONResolve;

import java.util.List;
import java.util.Map;

public class GetOverFragment extends Fragment implements View.OnClickListener{
	
	private ToastUtils tu;
	/**
	 * Request URLs are built as APP + urls + USERID + user id + PAGE + page number +
	 * GetKey.getkey(), so page 3 ends in "&page=3" followed by the key.
	 */
	private final String APP ="https://www.shop.example/";
	private final String USERID = "&userid=";
	private final String urls = "?action=app&do=tomyorder&todo=1";
	private final String PAGE = "&page=";
	/**
	 * Both field-name arrays are passed unchanged to every JSONResolve built from a response.
	 */
	private final String[] itemname1=JSONDATA.GetOrder1;//计算json数据总条数所需要的参数
	private final String[] itemname2=JSONDATA.GetOrder2;
	/**
	 * A response that adds fewer than this many rows marks the last page, and pull-up needs at
	 * least this many rows loaded.
	 */
	private int pagesize = 10;				//每页的信息条数
	private int currentpage = 1;		//当前页数
	private int nextpage=1;				// 将要加载的目标页面
	/**
	 * Set when a reply is empty or short; getdata clears it, because each reload starts again from
	 * page 1.
	 */
	private boolean isover = false;		//是否已读进最后一条信息了
	/**
	 * Only loadmore clears this flag and only its callbacks set it back, so it blocks a second
	 * page request and a pull-down reload while a page load is pending.
	 */
	private boolean finish_load = true;
	/**
	 * Holds the same list the adapter shows, reloaded from myAdapter before it is read or
	 * extended.
	 */
	private List<Map<String, Object>> listItems;
	private PullToRefreshListView mPullRefreshListView;//下拉刷新的控件
	private ListView list;		//没有设置下拉刷新之前的listView
	private GetOrderAdapter myAdapter;//listView的Adapter适配器
	
	private RelativeLayout rl_none;//没有数据或加载失败时的提示
	private Button btn_none;//再次重新刷新
	
	private RequestQueue mQueue;
	private Toast mToast=null;
	
	private final String SP_NAME="norvato";
	private final String USERid="userid";
	private SharedPreferences shared;
	private String userid = "";
	
	public GetOverFragment(){
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		//getActivity()是fragment获取该fragment所在的Activity的方法
		View mainView=inflater.inflate(R.layout.fragment_getover, container, false);// set layout
		//隐藏ActionBar
		ActionBar actionBar = getActivity().getActionBar();
		actionBar.hide();
		
		rl_none=(RelativeLayout) mainView.findViewById(R.id.rl_none);
		btn_none=(Button) mainView.findViewById(R.id.btn_none);
		btn_none.setOnClickListener(this);
		//下拉刷新
		mPullRefreshListView = (PullToRefreshListView) 
				mainView.findViewById(R.id.pull_refresh_list);
		list= mPullRefreshListView.getRefreshableView();
		
		// BOTH turns on the header for pull-down reload and the footer for pull-up paging.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);//显示头尾，即可以下拉刷新也可以上拉加载
		mPullRefreshListView.setShowIndicator(false);//不显示指示器
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");//下拉刷新
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");//松开刷新
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");//正在刷新
		
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多...");//上拉加载更多
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载...");//松开加载
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");//正在加载
		mPullRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // 下拉刷新
            	if(finish_load){
            		getdata();
            	}else{
            		mPullRefreshListView.postDelayed(new Runnable() {					
            			@Override
            			public void run() {
            				mPullRefreshListView.onRefreshComplete();
            			}
            		}, 1000);
            	}
            }
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				//上拉加载更多
				userid = shared.getString(USERid, "");
				int size = 0;
				if (listItems != null) {
					size = listItems.size();
				}
				// Example: 20 loaded rows with pagesize 10 give currentpage 2 and nextpage 3; with
				// fewer than 10 rows the footer just closes after 500 ms.
				if (!isover && finish_load&&(size > pagesize||size==pagesize)) {
					currentpage=(size%pagesize==0)?(size/pagesize):(size/pagesize + 1);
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
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				listItems = myAdapter.getData();
				
				// Subtracts one because the refreshable ListView counts one row ahead of
				// listItems, so position 1 is item 0.
				String id = listItems.get(position - 1).get("id").toString();
				String status = listItems.get(position - 1).get("status").toString();
				// Rows whose id is empty or the text "null" do not open the detail screen.
				if (!TextUtils.isEmpty(id)&&!id.equals("null")) {
					
					Intent it = new Intent(getActivity(), OrderDetailActivity.class);
					it.putExtra("id", id);
					it.putExtra("status", status);
					it.putExtra("flag", "1");
					startActivity(it);
					getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					
				}
			}
		});
		
		// This must run before getdata below, because getdata reads the user id from shared.
		shared = getActivity().getSharedPreferences(SP_NAME, 
				Context.MODE_PRIVATE);
		mQueue = Volley.newRequestQueue(getActivity());
		getdata();
		
		return mainView;
		
	}
	
	//加载全部数据：在初始化和下拉刷新的时候用
	private void getdata() {		//每次刷新都是从第一页开始刷新
		if(!TextUtils.isEmpty(urls)){
			userid = shared.getString(USERid, "");
			// Always asks for page 1; later pages come only from loadmore.
			String url = APP+urls+USERID+userid+PAGE+"1"+GetKey.getkey();
			tu = new ToastUtils(getActivity());
			tu.showToastAlong();
			isover=false;
			//单独发送一次StringRequest请求
			StringRequest stringRequest=new StringRequest(url, new Response.Listener<String>() {
	            @Override
	            public void onResponse(String result) {
	            	//加载完成之后调用此方法
	            	mPullRefreshListView.onRefreshComplete();
		        		
	            	// 100 已加入黑名单
	            	if (result.equals("100")) {
	            		showToast("您已加入黑名单");
	            		
	            		Intent it = new Intent(getActivity(), MainActivity.class);
	            		it.putExtra("to", 1);
	            		startActivity(it);
						
					} else {
						// Empty, "null" and "[]" replies show the rl_none panel, where btn_none
						// can retry.
						if (!TextUtils.isEmpty(result) && !result.equals("null")&&!result.equals("[]")) {
							JSONResolve jr = new JSONResolve(result,itemname1,itemname2);
							listItems=jr.getlistItems();
							// A new adapter is made on each reload, so loadmore must take its list
							// from this adapter.
							myAdapter = new GetOrderAdapter(getActivity(), listItems);
							list.setAdapter(myAdapter);
							// Example: 7 rows on page 1 with pagesize 10 sets isover, and pull-up
							// then stops asking for more pages.
							if (jr.numberofadd() < pagesize) {
								isover = true;
							}
							rl_none.setVisibility(View.GONE);
							mPullRefreshListView.setVisibility(View.VISIBLE);
						} else {
							rl_none.setVisibility(View.VISIBLE);
							mPullRefreshListView.setVisibility(View.GONE);
						}
					}
	            	tu.cancel();
	            }
	        }, new Response.ErrorListener() {
	            @Override
	            public void onErrorResponse(VolleyError e) {
	            	// On failure, the loading toast is cancelled, the empty panel is shown and the
	            	// spinner is closed.
	            	Log.d("error", "==>"+e.toString());
	            	tu.cancel();
	            	showToast(getResources().getString(R.string.http_client_false));
	            	rl_none.setVisibility(View.VISIBLE);
					mPullRefreshListView.setVisibility(View.GONE);
					mPullRefreshListView.onRefreshComplete();
	            }
	        });
			//添加到RequestQueue
			stringRequest.setTag(getActivity());
			mQueue.add(stringRequest);
		}else{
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
	
	//加载下一页（nextpage）的数据
	private void loadmore() {
		if(!TextUtils.isEmpty(urls)){
			// Uses the userid that onPullUpToRefresh read just before calling this method.
			String url = APP+urls+USERID+userid+PAGE+nextpage+GetKey.getkey();
			//单独发送一次StringRequest请求
			StringRequest stringRequest=new StringRequest(url, new Response.Listener<String>() {
	            @Override
	            public void onResponse(String result) {
	            	//100 已加入黑名单
					if (result.equals("100")) {
						showToast("您已加入黑名单");
						
						Intent it = new Intent(getActivity(), MainActivity.class);
						it.putExtra("to", 1);
						startActivity(it);
						
					} else if (TextUtils.isEmpty(result) || result.equals("null")||result.equals("[]")) {
						// An empty page means no more rows exist, so further pull-ups only close
						// the footer.
						isover = true;
					} else {
						// The adapter's list is handed to JSONResolve with the new reply;
						// notifyDataSetChanged then redraws that same adapter.
						listItems = myAdapter.getData();
						JSONResolve jr = new JSONResolve(result, itemname1, 
								itemname2, listItems);
						listItems = jr.getlistItems();
						myAdapter.notifyDataSetChanged();
						if (jr.numberofadd() < pagesize) {
							isover = true;
						}
						
					}
	            	// Set back on both success and error, so a failed page does not block later
	            	// pull-ups or reloads.
	            	finish_load = true;
	            	//加载完成之后调用此方法
	            	mPullRefreshListView.onRefreshComplete();
	            }
	        }, new Response.ErrorListener() {
	            @Override
	            public void onErrorResponse(VolleyError e) {
	            	Log.d("error", "==>"+e.toString());
	            	showToast(getResources().getString(R.string.http_client_false));
	            	finish_load = true;
	            	mPullRefreshListView.onRefreshComplete();
	            }
	        });
			//添加到RequestQueue
			stringRequest.setTag(getActivity());
			mQueue.add(stringRequest);
		}else{
			finish_load = true;
			mPullRefreshListView.postDelayed(new Runnable() {					
				@Override
				public void run() {
					mPullRefreshListView.onRefreshComplete();
				}
			}, 1000);
		}
    }
		
	private void toRefresh(){
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_none:
			// Retry is ignored while a page load is still pending.
			if(finish_load){
				getdata();
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * One Toast is reused, so a new message replaces the text shown instead of queueing another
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
	 * 当 Hidden 改变时调用。
	 * getover是否为Hidden的状态
	 */
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Records in MyApp whether this fragment is visible, and calls toRefresh when it is shown
		// while app.getoverRefresh is set.
		MyApp app = (MyApp) getActivity().getApplication();
		if (hidden) {
			app.setGetover(false);
		} else {
			app.setGetover(true);
			if (app.getoverRefresh) {
				toRefresh();
			}
		}
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mQueue != null) {
			// Cancels the requests tagged in getdata and loadmore so their callbacks do not touch
			// a destroyed view; onCreateView makes a new queue each time.
			mQueue.cancelAll(getActivity());
			mQueue.stop();
		}
	}
}
