/*
 * Edits a store's address: a detail text plus a province, city and district chosen from region
 * tables in the local database, which are then posted to the server. Initial values come from the
 * extras "address", "pid", "cid" and "did", and toLocation turns those ids into names for the
 * three labels. Picking a province clears the city and district and opens the city picker, which
 * in turn clears the district and opens the district picker; the name and id fields hold this
 * shared selection. Confirming validates the input and calls toSend, and a "000" reply returns the
 * new ids and names through setResult and closes the screen.
 */
package com.norvato.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.norvato.MyHelper;
import com.norvato.R;
import com.norvato.tools.GetKey;
import com.norvato.tools.HttpUtil;
import com.norvato.views.ToastUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

public class StoreAddressActivity extends Activity implements View.OnClickListener {

	private ImageButton ibtn_back;
	private Button btn_ok;
	private TextView tv_province, tv_city, tv_district;
	private EditText et_content;
	private ToastUtils tu;
	private Toast mToast;
	private SharedPreferences shared; 
	
	/**
	 * Passed as the "to" extra to MainActivity when the server replies with the blacklist code.
	 */
	private final int LOGIN = 1;
	/**
	 * Result code handed to setResult after a successful update.
	 */
	private final int STOREADDRESS = 20;
	private final String APP = "https://www.shop.example/";
	private final String USERID = "&userid=";
	private final String Coding = "utf-8";
	private final String urls = "?action=app&do=updateaddress";
	private final String SP_NAME = "norvato";
	private final String USERid = "userid";
	
	private String userid = "";
	private String result = "";
	private String content = "";
	/**
	 * Each level keeps a display name and a region id; the ids are posted, and both go back to the
	 * caller.
	 */
	private String ppp = "", pppid = "";
	private String ccc = "", cccid = "";
	private String ddd = "", dddid = "";
	
	/**
	 * Parallel arrays filled by the pickers: index i of the names matches index i of the ids, so
	 * the clicked position maps straight to an id.
	 */
	private String[] parray = null;
	private String[] pids = null;
	
	private String[] carray = null;
	private String[] cids = null;
	
	private String[] darray = null;
	private String[] dids = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changeaddress);

		ActionBar actionBar = getActionBar();
		actionBar.hide();
		
		init();
	}

	private void init(){
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		
		et_content = (EditText) findViewById(R.id.et_content);
		
		tv_province = (TextView) findViewById(R.id.tv_province);
		tv_province.setOnClickListener(this);
		
		tv_city = (TextView) findViewById(R.id.tv_city);
		tv_city.setOnClickListener(this);
		
		tv_district = (TextView) findViewById(R.id.tv_district);
		tv_district.setOnClickListener(this);
		
		shared = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		
		Intent it = getIntent();
		// getStringExtra returns null for an absent extra, and TextUtils.isEmpty treats null as
		// empty, so toLocation then clears the matching labels.
		content = it.getStringExtra("address");
		et_content.setText(content);
		pppid = it.getStringExtra("pid");
		cccid = it.getStringExtra("cid");
		dddid = it.getStringExtra("did");
		toLocation();
	}
	
	private void toSend(){
		if(!TextUtils.isEmpty(urls)){
			userid = shared.getString(USERid,"");
			RequestParams params = new RequestParams();
			params.put("address",content);
			params.put("regiona",pppid); 
			params.put("regionb",cccid); 
			params.put("regionc",dddid);
			// The query string is the action path, then "&userid=" with the stored id, then
			// whatever GetKey.getkey() appends.
			String url = APP + urls + USERID + userid + GetKey.getkey();
			// This progress toast is shown in onStart and cancelled in onFinish.
			tu = new ToastUtils(this, "正在修改");
			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if (statusCode == 200) {
						try {
							// If decoding fails, result keeps the "" set in onStart and falls
							// through to the generic failure toast.
							result = new String(responseBody, Coding);
						} catch (UnsupportedEncodingException e) {
							Log.i("address", "-->" + e.toString());
						}
						// Reply codes: "000" success, "001" not logged in, "002" or anything else
						// failure, "100" blacklisted, which sends the user to MainActivity with
						// to=LOGIN.
						if(result.equals("000")){
							showToast("修改成功");
							// Reusing the launching intent means the caller receives its own
							// extras with the address, ids and names overwritten by the new
							// values.
							Intent it = getIntent();
							it.putExtra("address",content);

							it.putExtra("pid",pppid);
							it.putExtra("cid",cccid);
							it.putExtra("did",dddid);

							it.putExtra("pname",ppp);
							it.putExtra("cname",ccc);
							it.putExtra("dname",ddd);

							setResult(STOREADDRESS,it);
							finish();
							overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
						}else if (result.equals("001")) {
							showToast("未登录");
						}else if(result.equals("002")){
							showToast("修改失败！");
						}else if(result.equals("100")){
							showToast("您已加入黑名单");
							Intent it = new Intent(StoreAddressActivity.this,MainActivity.class);
							it.putExtra("to", LOGIN);
							startActivity(it);
						}else{
							showToast("修改失败！");
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Log.e("address", "==>" + e.toString());
					showToast(getResources().getString(R.string.http_client_false));
				}

				@Override
				public void onFinish() {
					super.onFinish();
					tu.cancel();
					// result is cleared at both start and finish, so one reply cannot carry over
					// into the next request.
					result = "";
				}

				@Override
				public void onStart() {
					super.onStart();
					result = "";
					tu.showToastAlong();
				}
			});
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_back:
			finish();
			overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			break;
		case R.id.btn_ok:
			content = et_content.getText().toString();
			// A province is required, plus at least a city or a district id; for example, pppid
			// "11" with empty cccid and dddid is rejected before the text is checked.
			if(TextUtils.isEmpty(pppid)||(TextUtils.isEmpty(cccid)&&TextUtils.isEmpty(dddid))){
				showToast("请如实选择您的店铺所在位置");
			}else if(TextUtils.isEmpty(content)){
				showToast("请如实填写您的店铺详细地址");
			}else{
				toSend();
			}
			break;
		case R.id.tv_province:
			PDialog();
			break;
		case R.id.tv_city:
			// The city picker opens only once a province id exists, and the district picker only
			// once a city id exists.
			if(!TextUtils.isEmpty(pppid)){
				CDialog(pppid);
			}
			break;
		case R.id.tv_district:
			if(!TextUtils.isEmpty(cccid)){
				DDialog(cccid);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Loads every province from select(); a null cursor or zero rows gives the same "no service
	 * area" toast, and the helper is closed on each path.
	 */
	protected void PDialog() {
		MyHelper phelp = new MyHelper(this);
		Cursor cur = phelp.select();
		if (cur == null) {
			phelp.close();
			showToast("系统没有开通任何服务区域");
		} else {
			int c = cur.getCount();
			parray = new String[c];
			pids = new String[c];
			if (c > 0) {
				for (int i = 0; i < c; i++) {
					cur.moveToPosition(i);
					// Column 1 is read as the display name and column 2 as the region id.
					parray[i] = cur.getString(1);
					pids[i] = cur.getString(2);
				}
				cur.close();
				phelp.close();
				new android.app.AlertDialog.Builder(this)
						.setTitle("选择省份").setCancelable(true)
						.setItems(parray, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								ppp = parray[i];
								pppid = pids[i];
								
								// Changing the province drops the city and district names, ids
								// and labels, so nothing from the old province is kept. The city
								// picker then opens at once.
								ccc = cccid = "";
								ddd = dddid = "";
								
								tv_city.setText("");
								tv_district.setText("");
								
								tv_province.setText(ppp);
								dialog.dismiss();
								CDialog(pppid);
							}
						}).show();
			} else {
				cur.close();
				phelp.close();
				showToast("系统没有开通任何服务区域");
			}
		}
	}

	/**
	 * Queries with the chosen province id and level argument 2, filling carray and cids the same
	 * way the province picker fills its arrays.
	 */
	protected void CDialog(String s) {
		MyHelper phelp = new MyHelper(this);
		Cursor cur = phelp.select(s, 2);
		if (cur == null) {
			phelp.close();
			showToast(ppp + "没有开通任何服务区域");
		} else {
			int c = cur.getCount();
			carray = new String[c];
			cids = new String[c];
			if (c > 0) {
				for (int i = 0; i < c; i++) {
					cur.moveToPosition(i);
					carray[i] = cur.getString(1);
					cids[i] = cur.getString(2);
				}
				cur.close();
				phelp.close();
				new AlertDialog.Builder(this).setTitle("选择城市")
						.setCancelable(true)
						.setItems(carray, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								ccc = carray[i];
								cccid = cids[i];
								
								// Changing the city drops the district's name, id and label, then
								// opens the district picker for the new city.
								ddd = dddid = "";
								tv_city.setText(ccc);
								tv_district.setText("");
								
								dialog.dismiss();
								DDialog(cccid);
							}
						}).show();
			} else {
				cur.close();
				phelp.close();
				showToast(ppp + "没有开通任何服务区域");
			}
		}
	}

	/**
	 * Queries with the city id and level argument 3; choosing a district ends the chain without
	 * opening another dialog.
	 */
	protected void DDialog(String s) {
		MyHelper phelp = new MyHelper(this);
		Cursor cur = phelp.select(s, 3);
		if (cur == null) {
			phelp.close();
			showToast(ppp + ccc + "没有开通任何服务区域");
		} else {
			int c = cur.getCount();
			darray = new String[c];
			dids = new String[c];
			if (c > 0) {
				for (int i = 0; i < c; i++) {
					cur.moveToPosition(i);
					darray[i] = cur.getString(1);
					dids[i] = cur.getString(2);
				}
				cur.close();
				phelp.close();
				new AlertDialog.Builder(this).setTitle("选择区县")
						.setCancelable(true)
						.setItems(darray, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int i) {
								ddd = darray[i];
								dddid = dids[i];
								tv_district.setText(ddd);
								dialog.dismiss();
							}
						}).show();
			} else {
				cur.close();
				phelp.close();
				showToast(ppp + ccc + "没有开通任何服务区域");
			}
		}

	}
	
	/**
	 * Resolves each stored id to its name through selectP, selectC and selectD, taking column 1 of
	 * the first row. A city is looked up only under a province, and a district only under a city;
	 * lower labels are cleared when a level has no id. One helper serves all three lookups and is
	 * closed at the end.
	 */
	private void toLocation(){
		if(!TextUtils.isEmpty(pppid)){
			MyHelper help = new MyHelper(this);
			Cursor curp = help.selectP(pppid);
			if(curp != null){
				int cp = curp.getCount();
				if(cp > 0){
					curp.moveToPosition(0);
					ppp = curp.getString(1);
					tv_province.setText(ppp);
				}
				curp.close();
			}
			if(!TextUtils.isEmpty(cccid)){
				Cursor curc = help.selectC(cccid);
				if(curc != null){
					int cc = curc.getCount();
					if(cc > 0){
						curc.moveToPosition(0);
						ccc = curc.getString(1);
						tv_city.setText(ccc);
					}
					curc.close();
				}
				if(!TextUtils.isEmpty(dddid)){
					Cursor curd = help.selectD(dddid);
					if(curd != null){
						int cd = curd.getCount();
						if(cd > 0){
							curd.moveToPosition(0);
							ddd = curd.getString(1);
							tv_district.setText(ddd);
						}
						curd.close();
					}
				}else{
					tv_district.setText("");
				}
			}else{
				tv_city.setText("");
				tv_district.setText("");
			}
			help.close();
		}else{
			tv_province.setText("");
			tv_city.setText("");
			tv_district.setText("");
		}
	}
	
	/**
	 * A single Toast is reused, so a new message replaces the visible one instead of queuing
	 * behind it.
	 */
	private void showToast(String msg) {
		if (mToast == null) {
			mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the screen with the same slide animation as the back button and returns
		// false instead of passing the key on.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
