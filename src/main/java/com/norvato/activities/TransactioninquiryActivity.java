/*
 * Lets the user pick a start and end date and then shows a paged list of fund-flow records fetched
 * from a web service over Volley. Pressing OK checks the dates and calls getdata, which requests
 * page count and replaces the list adapter. Scrolling to the bottom of a full page triggers
 * loadmore, which requests the next page and appends to the same list. The flags finish_load and
 * isover are shared by the scroll listener and both request methods, so that only one load-more
 * runs at a time and none starts after a short or empty page. Requests are tagged with the
 * activity so that onDestroy can cancel them.
 */
package com.norvato.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norvato.R;
import com.norvato.adapters.BillListAdapter;
import com.norvato.data.JSONDATA;
import com.norvato.tools.GetKey;
import com.norvato.views.ToastUtils;
import com.yeyclude.tools.JSONResolve;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TransactioninquiryActivity extends Activity implements View.OnClickListener{
	private ImageButton ibtn_back;//返回按钮
	private Button btn_start;//开始日期
	private Button btn_end;//结束日期
	private Button btn_ok;//确定按钮
	private Button btn_none;//返回主界面
	private RelativeLayout rl_none;//无记录
	
	private ListView list;//资金流水列表
	private LayoutInflater inflate;
	/**
	 * Row shown as a "loading" footer while a load-more request is in flight; it is added and
	 * removed around each request.
	 */
	private View footer;
	private ToastUtils tu;//加载进度提示框
	private Toast mToast;//提示信息
	
	private RequestQueue mQueue;//请求队列
	
	private final int GETORDER=4;//请求码
	
	private final String APP="https://www.api.example/";//APP的接口
	private final String USERID="&userid=";//用户ID参数
	private final String START="&startdate=";//开始日期参数
	private final String END="&enddate=";//结束日期参数
	private final String PAGE="&page=";//页码参数
	private final String urls="?action=app&do=finance";//接口
	private final String[] itemname1=JSONDATA.FinanceDetail1;//资金流水第1部分字段名称
	private final String[] itemname2=JSONDATA.FinanceDetail2;//资金流水第2部分字段名称
	
	private final String SP_NAME="norvato";//保存信息文件
	private final String USERid="userid";//保存用户ID的字段名
	private SharedPreferences shared;
	private String userid="";//用户ID
	
	/**
	 * Page number sent by getdata; nothing in this class changes it, so a fresh query always asks
	 * for page 1.
	 */
	private int count=1;//请求页码
	/**
	 * Page size the server is expected to use: a reply with fewer rows than this marks the end of
	 * the data.
	 */
	private int pagesize=10;//页面元素
	/**
	 * False while a load-more request is pending; the scroll listener and the OK button both
	 * refuse to start a new request until a callback sets it back to true.
	 */
	private boolean finish_load=true;//是否加载完毕(主要针对加载更多)
	/**
	 * True once a reply shows no further pages exist, which stops the scroll listener from calling
	 * loadmore.
	 */
	private boolean isover=false;//是否已刷新完毕(主要判断请求的页面无内容)
	
	private List<Map<String,Object>> listItems=null;//数据集合
	private BillListAdapter myAdapter=null;//资金流水列表适配器
	
	private String start="";//开始日期
	private String end="";//结束日期
	
	private final String mode1="yyyy-MM-dd";//日期格式
	private SimpleDateFormat matter1;//日期格式
	private Date nd;//系统时间
	private String date="";//系统日期
	
	//日期选择
	private int flag=1;
	private int mYear;//年
	private int mMonth;//月
	private int mDay;//日
	
	private int currentpage;//当前可见页面
	private int nextpage;//下一次要请求的页面
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_financedetail);
		ActionBar actionBar=getActionBar();
		actionBar.hide();
		init();
	}
	
	@SuppressLint("InflateParams")
	private void init(){
		ibtn_back=(ImageButton)findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		btn_start=(Button)findViewById(R.id.btn_start);
		btn_start.setOnClickListener(this);
		btn_end=(Button)findViewById(R.id.btn_end);
		btn_end.setOnClickListener(this);
		btn_ok=(Button)findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		btn_none=(Button)findViewById(R.id.btn_none);
		btn_none.setOnClickListener(this);
		rl_none=(RelativeLayout)findViewById(R.id.rl_none);
		
		list=(ListView)findViewById(R.id.list);
		list.setFocusable(false);
		
		inflate=getLayoutInflater();
		footer=inflate.inflate(R.layout.footer, null);
		
		shared=getSharedPreferences(SP_NAME,MODE_PRIVATE);//获取SharedPreferences对象
		mQueue=Volley.newRequestQueue(this);
		
		// Today's date in yyyy-MM-dd fills both buttons, so pressing OK without picking anything
		// queries today only.
		matter1 = new SimpleDateFormat(mode1);
		nd = new Date();
		date = matter1.format(nd);
		
		btn_start.setText(date);
		btn_end.setText(date);
		
		//获取系统的Calendar对象
		final Calendar dateAndTime=Calendar.getInstance(Locale.CHINA); 
		mYear=dateAndTime.get(Calendar.YEAR);
		mMonth=dateAndTime.get(Calendar.MONTH);
		mDay=dateAndTime.get(Calendar.DAY_OF_MONTH);
		
		list.setOnScrollListener(new scrollListener());//添加滚动事件
	}
	
	/**
	 * 请求数据
	 */
	private void getdata(){
		if(!TextUtils.isEmpty(urls)){
			//获取用户ID
			userid=shared.getString(USERid, "");
			// Parameters are joined by plain concatenation in a fixed order, with the output of
			// GetKey.getkey() appended last; userid is stored in the field so that loadmore can
			// reuse it.
			String url=APP+urls+START+start+END+end+USERID+userid+PAGE+count+GetKey.getkey();
			tu=new ToastUtils(this);
			tu.showToastAlong();
			
			// Cleared for each new query so that load-more works again for the new date range.
			isover=false;
			
			StringRequest stringRequest=new StringRequest(url,new Response.Listener<String>() {
						@Override
						public void onResponse(String result) {
							//返回【100】代表已加入黑名单
							if(result.equals("100")){
								showToast("您已加入黑名单");
								Intent it=new Intent(TransactioninquiryActivity.this,MainActivity.class);
								it.putExtra("to", 1);
								startActivity(it);
							}else if(!TextUtils.isEmpty(result)&&!result.equals("null")&&!result.equals("{}")){
								//对JSON数据进行解析
								try {
									String ll=new JSONObject(result).getString("list");
									if(!TextUtils.isEmpty(ll)&&!ll.equals("null")&&!ll.equals("[]")){
										//将JSON数据转化为Map
										JSONResolve jr=new JSONResolve(ll, itemname1, itemname2);
										listItems=jr.getlistItems();
										
										myAdapter=new BillListAdapter(TransactioninquiryActivity.this, listItems);//进入适配器
										// The footer is added before setAdapter and removed at
										// once after it, because on older ListView versions a
										// footer can only be added later if one was present when
										// the adapter was set.
										list.addFooterView(footer);//添加底部视图  必须在setAdapter前
										rl_none.setVisibility(View.GONE);
										list.setAdapter(myAdapter);//添加适配器
										list.removeFooterView(footer);//移除底部视图
										
										//判断是否结束刷新
										if(listItems.size()<pagesize){
											isover=true;
										}
									}else{
										isover=true;
										rl_none.setVisibility(View.VISIBLE);
										//用于清空上次的记录
										listItems=new ArrayList<Map<String, Object>>();
										myAdapter=new BillListAdapter(TransactioninquiryActivity.this, listItems);
										list.setAdapter(myAdapter);
									}
								} catch (JSONException e) {
									Log.e("json", "==>"+e.getMessage());
									isover=true;
									rl_none.setVisibility(View.VISIBLE);
									listItems=new ArrayList<Map<String, Object>>();
									myAdapter=new BillListAdapter(TransactioninquiryActivity.this, listItems);
									list.setAdapter(myAdapter);
								}
							}else{
								isover=true;
								rl_none.setVisibility(View.VISIBLE);
								listItems=new ArrayList<Map<String, Object>>();
								myAdapter=new BillListAdapter(TransactioninquiryActivity.this,listItems);
								list.setAdapter(myAdapter);
							}
							tu.cancel();
						}
					},new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							Log.d("error", "==>"+e.toString());
							tu.cancel();
							// Hides the "no records" panel on a network failure; the list keeps
							// whatever it showed before.
							rl_none.setVisibility(View.INVISIBLE);
							showToast(getResources().getString(R.string.http_client_false));
						}
					});
			stringRequest.setTag(this);
			mQueue.add(stringRequest);
		}else{
			rl_none.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * 请求数据
	 */
	private void loadmore(){
		if(!TextUtils.isEmpty(urls)){
			// Asks for nextpage, which the scroll listener sets, using the same date range and
			// user id as the last getdata call.
			String url=APP+urls+START+start+END+end+USERID+userid+PAGE+nextpage+GetKey.getkey();
			StringRequest stringRequest=new StringRequest(url,new Response.Listener<String>() {
						@Override
						public void onResponse(String result) {
							//返回【100】代表已加入黑名单
							if(result.equals("100")){
								showToast("您已加入黑名单");
								Intent it=new Intent(TransactioninquiryActivity.this,MainActivity.class);
								it.putExtra("to", 1);
								startActivity(it);
							}else if(!TextUtils.isEmpty(result)&&!result.equals("null")&&!result.equals("{}")){
								//对JSON数据进行解析
								try {
									String ll=new JSONObject(result).getString("list");
									if(!TextUtils.isEmpty(ll)&&!ll.equals("null")&&!ll.equals("[]")){
										//将JSON数据转化为Map
										JSONResolve jr=new JSONResolve(ll, itemname1, itemname2,listItems);
										listItems=jr.getlistItems();
										myAdapter.notifyDataSetChanged();
										
										//判断是否结束刷新
										if(jr.numberofadd()<pagesize){
											isover=true;
										}
									}else{
										isover=true;
									}
								} catch (JSONException e) {
									Log.e("json", "==>"+e.getMessage());
									isover=true;
								}
							}else{
								isover=true;
							}
							// Every response path resets this and removes the footer; otherwise
							// the scroll listener would never load again.
							finish_load=true;
							//注意移除尾部
							if(myAdapter!=null&&list.getFooterViewsCount()>0){
								list.removeFooterView(footer);
							}
						}
					},new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							Log.d("error", "==>"+e.toString());
							finish_load=true;
							if(myAdapter!=null&&list.getFooterViewsCount()>0){
								list.removeFooterView(footer);
							}
							showToast(getResources().getString(R.string.http_client_false));
						}
					});
			stringRequest.setTag(this);
			mQueue.add(stringRequest);
		}else{
			finish_load=true;
			isover=true;
			if(myAdapter!=null&&list.getFooterViewsCount()>0){
				list.removeFooterView(footer);
			}
		}
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.ibtn_back://返回按钮
			finish();
			overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			break;
		case R.id.btn_none://返回主界面
			Intent it=new Intent(TransactioninquiryActivity.this,MainActivity.class);
			it.putExtra("to", GETORDER);
			startActivity(it);
			overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			break;
		case R.id.btn_start://开始日期
			flag=1;
			// showDialog invokes onCreateDialog with this id the first time it is used.
			showDialog(flag);
			break;
		case R.id.btn_end://结束日期
			flag=2;
			showDialog(flag);
			break;
		case R.id.btn_ok://确定按钮
			start=btn_start.getText().toString();
			end=btn_end.getText().toString();
			
			// The strings come from the button labels, which init fills with today, so they are
			// empty only if the labels are cleared.
			if(TextUtils.isEmpty(start)){
				showToast("请选择起始时间");
				break;
			}
			if(TextUtils.isEmpty(end)){
				showToast("请选择结束时间");
				break;
			}
			
			/*
			 * 将日期转换为指定日期并转换了类型，再判断是否符合条件
			 */
			try {
				Date d1=matter1.parse(start);
				Date d2=matter1.parse(end);
				
				if(d1==null||d2==null){
					showToast("日期格式错误");
					break;
				}
				
				//日期比较判断
				if(d2.before(d1)){
					showToast("结束时间早于起始时间，无法查询");
				}else{
					//点确定重新开对象
					if(finish_load){
						getdata();
					}else{
						showToast("正在加载更多");
					}
				}
			} catch (ParseException e) {
				// An unparsable date is logged only, with no message to the user.
				Log.e("date", "==>"+e.getMessage());
			}
			break;
		}
	}
	
	
	//为Dialog设置监听器
	private OnDateSetListener mDateSetListener=new OnDateSetListener(){
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			//在Button上现实日期 
			mYear=year;
			String dd="";
			String mm="";
			// monthOfYear is zero-based; values 0 to 8 become the two-digit strings "01" to "09".
			// For example, 2 gives mm "03", and day 5 gives dd "05".
			if(monthOfYear<=8){
				mMonth=monthOfYear+1;
				mm="0"+mMonth;
			}else{
				mMonth=monthOfYear+1;
				mm=String.valueOf(mMonth);
			}
			// Stored back as zero-based, the form DatePickerDialog expects, after mm has been
			// built from the one-based value.
			mMonth=monthOfYear;//DatePickerDialog的月份从0开始
			
			if(dayOfMonth<=9){
				mDay=dayOfMonth;
				dd="0"+mDay;
			}else{
				mDay=dayOfMonth;
				dd=String.valueOf(mDay);
			}
			
			//根据下标判断设置开始日期或结束日期的值
			if(flag==1){
				start=String.valueOf(mYear)+"-"+mm+"-"+dd;
				btn_start.setText(start);
			}else if(flag==2){
				end=String.valueOf(mYear)+"-"+mm+"-"+dd;
				btn_end.setText(end);
			}
		}
	};
	
	
	//重写日期选择器
	protected Dialog onCreateDialog(int id){
		Dialog datePicker=null;
		// Both ids build the same picker; the two cases differ only in which field onDateSet later
		// fills, and any other id returns null.
		switch(id){
		case 1://起始日期
			datePicker=new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			DatePicker dp=((DatePickerDialog)datePicker).getDatePicker();
			// nd is the time captured in init, so neither date can be later than the day the
			// screen opened.
			dp.setMaxDate(nd.getTime());//最大日期为当日
			break;
		case 2://结束日期
			datePicker=new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			DatePicker dp2=((DatePickerDialog)datePicker).getDatePicker();
			dp2.setMaxDate(nd.getTime());//最大日期为当日
			break;
		}
		return datePicker;
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(mQueue!=null){
			// Cancels every request tagged with this activity in getdata and loadmore, so that no
			// callback touches views after destruction.
			mQueue.cancelAll(this);
			mQueue.stop();
		}
	}
	
	/**
	 * One Toast is reused, so a new message replaces the text on screen instead of queuing behind
	 * the last one.
	 */
	private void showToast(String msg){
		if(mToast==null){
			mToast=Toast.makeText(this,msg,Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		}else{
			mToast.setText(msg);
		}
		mToast.show();
	}
	
	/**
	 * The back key finishes with the same slide animation as the back button and returns false
	 * rather than passing the event on.
	 */
	public boolean onKeyDown(int keyCode,KeyEvent event){
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/*---------内部类---------*/	
	/**
	 * 自定义滚动监听器
	 */
	public class scrollListener implements AbsListView.OnScrollListener{
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			int lastitem = list.getLastVisiblePosition() + 1;
			// The unbraced outer if covers the whole block below, so it runs only when the last
			// item is visible.
			if(lastitem==totalItemCount)
			if(!isover&&(totalItemCount>pagesize||totalItemCount==pagesize)){
				// Rounds up to whole pages: 20 items give page 2 and request 3, while 25 items
				// give page 3 and request 4.
				currentpage=totalItemCount%pagesize==0?totalItemCount/pagesize:totalItemCount/pagesize+1;
				nextpage=currentpage+1;
				//加载更多未完成时不允许重新请求
				if(finish_load){
					finish_load=false;
					list.addFooterView(footer);
					//加载更多数据
					loadmore();
				}
			}
		}
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}
	}
}
