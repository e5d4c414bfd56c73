/*
 * Shows the signed-in user's new orders from a paged server endpoint in a pull-to-refresh list,
 * with pull-down reloading page one and pull-up appending the next page. getdata shows a progress
 * toast and rebuilds the adapter, loadmore feeds the adapter's current rows and the new page to
 * JSONResolve, and toRefresh silently reloads page one when a broadcast arrives. They share three
 * flags: finish_load blocks overlapping work while a load-more request runs, isover stops paging
 * once a page returns fewer than pagesize rows, and isneed defers a broadcast refresh until
 * onResume. A "100" response sends the user to MainActivity. Every request is tagged with the host
 * activity so onDestroyView can cancel it and unregister the receiver.
 */
package com.norvato.fragments;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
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
import com.norvato.activities.NewOrderActivity;
import com.norvato.activities.OrderDetailActivity;
import com.norvato.adapters.SendOrderAdapter;
import com.norvato.data.JSONDATA;
import com.norvato.tools.GetKey;
import com.norvato.views.ToastUtils;
import com.yeyclude.tools.JSONResolve;

import java.util.List;
import java.util.Map;

public class SendNewFragment extends Fragment implements OnClickListener {
	/**
	 * Used as both request code and expected result code for NewOrderActivity; onActivityResult
	 * reloads only when both equal 11.
	 */
	private final int NEWORDER=11;//打开新单
	private final String APP="https://www.app-server.example/";
	private final String USERID="&userid=";
	/**
	 * Full request URL is APP + urls + USERID + userid + PAGE + page number + GetKey.getkey().
	 */
	private final String urls="?action=app&do=myneworder";
	private final String PAGE="&page=";
	/**
	 * Field name arrays handed to JSONResolve with each response.
	 */
	private final String[] itemname1=JSONDATA.SendOrder1;
	private final String[] itemname2=JSONDATA.SendOrder2;
	/**
	 * A page holding fewer rows than this is treated as the last one.
	 */
	private int pagesize=10;//每页请求多少条列表数据
	/**
	 * Recomputed from the list length on each pull-up rather than incremented after a successful
	 * load.
	 */
	private int currentpage=1;//当前的页数
	private int nextpage=1;//下一页
	private boolean isover=false;//是否加载完成
	/**
	 * False only while a loadmore request is in flight; every loadmore path sets it back to true.
	 */
	private boolean finish_load=true;//是否完成加载更多
	private final String SP_NAME="norvato";
	private final String USERid="userid";
	
	private View mainView;
	private ActionBar actionBar;
	private PullToRefreshListView mPullRefreshListView;
	private ListView list;
	private RelativeLayout rl_none;//没有数据的布局
	private Button btn_none,btn_refresh;//没有数据的按钮
	
	private List<Map<String, Object>> listItems;
	private RequestQueue mQueue;
	private Toast mToast;
	private ToastUtils tu;
	private SendOrderAdapter myAdapter;
	private SharedPreferences shared;//用户信息共享参数
	private String userid="";
	
	//是否需要刷新
	private boolean isneed=false;

    public static final String MESSAGE_RECEIVED_ACTION = "com.huipaiwang.SENDNEW_MESSAGE_RECEIVED_ACTION";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
    
    /**
     * Static so the receiver and onResume/onPause agree on one value, shared by every instance of
     * this fragment.
     */
    public static boolean isForeground=false;//这个页面是否在前端运行
    private MessageReceiver mMessageReceiver;//自定义接收器
	
	public SendNewFragment(){
		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mainView=inflater.inflate(R.layout.fragment_sendnew, container, false);
		actionBar=getActivity().getActionBar();
		actionBar.hide();
		
		
		rl_none=(RelativeLayout)mainView.findViewById(R.id.rl_none);
		btn_none=(Button)mainView.findViewById(R.id.btn_none);
		btn_none.setOnClickListener(SendNewFragment.this);
		btn_refresh=(Button)mainView.findViewById(R.id.btn_refresh);
		btn_refresh.setOnClickListener(SendNewFragment.this);
		
		//刷新模式，下拉刷新、上拉加载更多
		mPullRefreshListView = (PullToRefreshListView) mainView.findViewById(R.id.pull_refresh_list);
		// BOTH enables the pull-down header and the pull-up footer.
		mPullRefreshListView.setMode(Mode.BOTH);
		mPullRefreshListView.setShowIndicator(false);
		
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setPullLabel("下拉刷新...");
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setReleaseLabel("松开刷新...");
		mPullRefreshListView.getLoadingLayoutProxy(true, false).setRefreshingLabel("正在刷新...");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setPullLabel("上拉加载更多...");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setReleaseLabel("松开加载...");
		mPullRefreshListView.getLoadingLayoutProxy(false, true).setRefreshingLabel("正在加载...");
		
		mPullRefreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// While load-more runs, the pull-down is ignored, but the header is still closed
				// after a second so it does not stay spinning.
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
				// Re-read here because loadmore builds its URL from this field without reading the
				// preferences itself.
				userid=shared.getString(USERid, "");
				int length=0;
				if (listItems!=null) {
					length=listItems.size();
				}
				// Paging needs at least one full page loaded; e.g. with 7 rows (less than 10) the
				// footer just closes after half a second.
				if (!isover&&finish_load&&(length>pagesize||(length==pagesize))) {
					// Ceiling division of rows by page size: 20 rows gives currentpage 2 and
					// nextpage 3, 25 rows gives 3 and 4.
					currentpage=length%pagesize==0?length/pagesize:length/pagesize+1;
			    	nextpage=currentpage+1;
					finish_load=false;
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
		
		list=mPullRefreshListView.getRefreshableView();
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long rowId) {
				// Re-read from the adapter because loadmore may have changed the rows it holds.
				listItems=myAdapter.getData();
				// Data row n sits at list position n+1, hence the minus one.
				String id=listItems.get(position-1).get("id").toString();
				String status=listItems.get(position-1).get("status").toString();
				// Rows whose id is empty or the literal text "null" open nothing.
				if (!TextUtils.isEmpty(id)&&!id.equals("null")) {
					Intent it=new Intent(getActivity(), OrderDetailActivity.class);
					it.putExtra("id", id);
					it.putExtra("status", status);
					it.putExtra("flag", "2");
					startActivity(it);
					getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
				}
			}
		});
		// shared and mQueue must exist before getdata below, which reads the one and adds to the
		// other.
		shared=getActivity().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		mQueue=Volley.newRequestQueue(getActivity());
		registerMessageReceiver();
		getdata();
		return mainView;
	}
	
	
	
	private void getdata() {
		if (!TextUtils.isEmpty(urls)) {
			userid=shared.getString(USERid, "");
			// Always page 1; later pages come only through loadmore.
			String url=APP+urls+USERID+userid+PAGE+1+GetKey.getkey();
			tu=new ToastUtils(getActivity());
			// The progress toast is cancelled in both the success and error listeners.
			tu.showToastAlong();
			isover=false;
			StringRequest stringRequest=new StringRequest(url, new Listener<String>(){
				@Override
				public void onResponse(String result) {
					mPullRefreshListView.onRefreshComplete();
					// Checked before the emptiness test below, so "100" never counts as data.
					if (result.equals("100")) {//被加入黑名单
						showToast("您已加入黑名单");
					    //返回主界面
						Intent it = new Intent(getActivity(), MainActivity.class);
						it.putExtra("to", 1);
						startActivity(it);
					} else if (!TextUtils.isEmpty(result)&&!result.equals("null")&&!result.equals("[]")) {//请求成功，页面有数据显示
						JSONResolve jr=new JSONResolve(result, itemname1, itemname2);
						listItems=jr.getlistItems();
						// A fresh adapter replaces any earlier one, so rows appended by loadmore
						// are dropped on reload.
						myAdapter=new SendOrderAdapter(getActivity(), listItems);
						list.setAdapter(myAdapter);
						// E.g. 7 rows with pagesize 10 sets isover, and later pull-ups only close
						// the footer.
						if (jr.numberofadd()<pagesize) {
							isover=true;
						}
						rl_none.setVisibility(View.GONE);
						mPullRefreshListView.setVisibility(View.VISIBLE);
					} else {//没有数据加载
						rl_none.setVisibility(View.VISIBLE);
						mPullRefreshListView.setVisibility(View.GONE);
					}
					
					tu.cancel();
					isneed=false;
				}
			},new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.d("error", "==>"+error.toString());
					tu.cancel();
					showToast(getResources().getString(R.string.http_client_false));
					// On failure the empty layout is shown; its btn_refresh calls getdata again.
					rl_none.setVisibility(View.VISIBLE);
					mPullRefreshListView.setVisibility(View.GONE);
					mPullRefreshListView.onRefreshComplete();
					isneed=false;
				}
			});
			stringRequest.setTag(getActivity());
			mQueue.add(stringRequest);
		} else{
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
			// Uses the userid field set in onPullUpToRefresh and the nextpage computed there.
			String url=APP+urls+USERID+userid+PAGE+nextpage+GetKey.getkey();
			StringRequest stringRequest=new StringRequest(url,new Listener<String>(){
				@Override
				public void onResponse(String result) {
					if (result.equals("100")) {//被加入黑名单
						showToast("您已加入黑名单");
					    //返回主界面
						Intent it = new Intent(getActivity(), MainActivity.class);
						it.putExtra("to", 1);
						startActivity(it);
					} else if (!TextUtils.isEmpty(result)&&!result.equals("null")&&!result.equals("[]")) {//添加成功
						// The adapter's current rows go to JSONResolve with the new page, and the
						// same adapter is told to redraw.
						listItems=myAdapter.getData();
						JSONResolve jr=new JSONResolve(result, itemname1, itemname2, listItems);
						listItems=jr.getlistItems();
						myAdapter.notifyDataSetChanged();
						if (jr.numberofadd()<pagesize) {
							isover=true;
						}
					} else {//无数据添加
						// An empty page also ends paging.
						isover=true;
					}
					
					// Reset in every outcome so pull-down and the buttons work again.
					finish_load=true;
					mPullRefreshListView.onRefreshComplete();
				}
			},new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.d("error", "==>"+error.toString());
					showToast(getResources().getString(R.string.http_client_false));
					finish_load=true;
					mPullRefreshListView.onRefreshComplete();
				}
			});
			stringRequest.setTag(getActivity());
			mQueue.add(stringRequest);
		} else{
			finish_load=true;
			mPullRefreshListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					mPullRefreshListView.onRefreshComplete();
				}
			}, 1000);
		}
	}
	
	//刷新数据
	private void toRefresh() {
		// Unlike getdata, shows no toast, never closes the refresh header and leaves the screen
		// unchanged when no data comes back.
		if (!TextUtils.isEmpty(urls)) {
			userid=shared.getString(USERid, "");
			String url=APP+urls+USERID+userid+PAGE+1+GetKey.getkey();
			isover=false;
			StringRequest stringRequest=new StringRequest(url,new Listener<String>(){
				@Override
				public void onResponse(String result) {
					if (result.equals("100")) {//被加入黑名单
						showToast("您已加入黑名单");
					    //返回主界面
						Intent it = new Intent(getActivity(), MainActivity.class);
						it.putExtra("to", 1);
						startActivity(it);
					} else if (!TextUtils.isEmpty(result)&&!result.equals("null")&&!result.equals("[]")) {//有数据
						JSONResolve jr=new JSONResolve(result, itemname1, itemname2);
						listItems=jr.getlistItems();
						// The adapter is null if no getdata response has yet built one, e.g. after
						// a failed or empty first load.
						if (myAdapter!=null) {
							myAdapter.setListData(listItems);
							myAdapter.notifyDataSetChanged();
						} else {
							myAdapter=new SendOrderAdapter(getActivity(), listItems);
							list.setAdapter(myAdapter);
						}
						if (jr.numberofadd()<pagesize) {
							isover=true;
						}
						rl_none.setVisibility(View.GONE);
						mPullRefreshListView.setVisibility(View.VISIBLE);
					}
					// Cleared even when the response held no rows, so the deferred refresh is not
					// retried.
					isneed=false;
				}
			},new Response.ErrorListener(){
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.d("refresh error", "==>"+error.toString());
					isneed=false;
				}
			});
			stringRequest.setTag(getActivity());
			mQueue.add(stringRequest);
		}
	}
	
	
	/**
	 * One Toast is reused, so a new message replaces the text shown instead of queuing behind it.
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
	
	//接收刷新广播
    public class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
            	MyApp app=(MyApp)getActivity().getApplication();
            	// Refreshes at once only when the fragment is in front and the app flag allows it;
            	// otherwise onResume runs it later.
            	if (SendNewFragment.isForeground&&app.getSendnew()) {
            		toRefresh();
            	} else {
            		isneed=true;
            	}
            }
        }
    }
	
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        // Filter priority only orders receivers for ordered broadcasts of this action.
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        getActivity().registerReceiver(mMessageReceiver, filter);
    }
	
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (mQueue!=null) {
			// Every request here is tagged with the activity, so this cancels them all; the queue
			// is stopped and a new one is made in the next onCreateView.
			mQueue.cancelAll(getActivity());
			mQueue.stop();
		}
		// Pairs with registerMessageReceiver in onCreateView, which registers a new receiver each
		// time the view is created.
		getActivity().unregisterReceiver(mMessageReceiver);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		isForeground=true;
		MyApp app=(MyApp)getActivity().getApplication();
		// Runs a refresh that the receiver deferred while the fragment was paused.
		if (isneed&&app.getSendnew()) {
			toRefresh();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// With this false, broadcasts set isneed instead of refreshing.
		isForeground=false;
	}


	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_none:
			// Both buttons are ignored while a load-more request is pending.
			if (finish_load) {
				Intent it=new Intent(getActivity(), NewOrderActivity.class);
				startActivityForResult(it, NEWORDER);
				getActivity().overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);	
			}
			break;
		case R.id.btn_refresh:
			if (finish_load) {
				getdata();
			}
			break;
		}
		
	}

	//用于处理activity之间的消息传递
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode==NEWORDER) {
			// Reloads only if NewOrderActivity finished with result code 11; any other result
			// leaves the list as it is.
			if (resultCode==NEWORDER) {
				getdata();
			} 
		} 
	}

}
