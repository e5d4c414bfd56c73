/*
 * Runs the main screen: a four-tab bottom menu swaps one fragment at a time into a single
 * container, and each tab switch first checks that a user id is stored, sending the user to login
 * if not. When the application object reports a first run, it also asks the server for its app
 * version and offers an update dialog if the installed version name differs. Camera or picked
 * images returned through onActivityResult are compressed, rewritten to one fixed JPEG file and
 * uploaded with the order id held by the application object. The field num tracks the current tab
 * across clicks and new intents. The back key needs two presses within three seconds to finish.
 */
package com.norvato.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norvato.MyApp;
import com.norvato.R;
import com.norvato.data.UIDATA;
import com.norvato.fragments.FinanceFragment;
import com.norvato.fragments.GetFragment;
import com.norvato.fragments.SetFragment;
import com.norvato.fragments.TransferFragment;
import com.norvato.tools.GetKey;
import com.norvato.tools.HttpUtil;
import com.norvato.tools.ImageCompress;
import com.norvato.views.ToastUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements View.OnClickListener {
	/**
	 * Request codes matched in onActivityResult: PHOTOHRAPH needs only RESULT_OK and reads the
	 * fixed file, while PHOTOZOOM needs a non-null Intent carrying the picked image URI.
	 */
	private final int PHOTOHRAPH = 8;// 拍照
	private final int PHOTOZOOM = 9; // 选择
	/**
	 * File name appended to UIDATA.SDPATH; every image result overwrites this one path, and toUp
	 * uploads whatever is stored there.
	 */
	private String AVA = "getorder.jpg";
	/**
	 * Last compressed bitmap; toUp uploads only while it is non-null, and onDestroy recycles it.
	 */
	private Bitmap photo = null;

	// 标识代码
	private final int GETORDER = 4, TRANSFER = 5, FINANCE = 6, SET = 7,
			EXIT = 12, LOGIN = 1;
	// 主界面菜单
	// 订单、转单、盈余、设置
	private LinearLayout ll_order, ll_forward, ll_finance, ll_set;
	private TextView tv_order, tv_forward, tv_finance, tv_set;
	private ImageView iv_order, iv_forward, iv_finance, iv_set;

	private Toast mToast;
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	// 4个Fragment
	private GetFragment getorder;
	private TransferFragment transfer;
	private FinanceFragment finance;
	private SetFragment set;

	/**
	 * Base URL for both requests, e.g. upload for order 123 and user u7 builds APP + url1 + "123"
	 * + "&userid=u7" + GetKey.getkey(), i.e. "...?action=app&do=addeimage&orderid=123&userid=u7"
	 * followed by the key.
	 */
	private final String APP = "https://www.service.example/";
	/**
	 * Charset used to turn the upload response bytes into text.
	 */
	private final String Coding = "utf-8";// 响应数据的编码格式
	private final String USERID = "&userid=";
	private final String urls = "?action=app&do=app", url1 = "?action=app&do=addeimage&orderid=";
	private RequestQueue mQueue;
	/**
	 * Upload response text shared by the callbacks; onStart and onFinish both reset it so an
	 * earlier upload's reply is never reread.
	 */
	private String result = "";

	private final String SP_NAME = "norvato";
	private final String PASSWORD = "password", USERid = "userid";
	private String userid = "";
	private MyApp app;
	private boolean isFirst = true;
	/**
	 * Shared by the update dialog and showDialog; each call replaces the reference with a new
	 * dialog.
	 */
	private Dialog dialog = null;
	private String appversion = "";
	// 是否退出
	private boolean isExit = false;
	/**
	 * Current tab code, starting at GETORDER; onClick compares against it so tapping the active
	 * tab does nothing.
	 */
	private int num = GETORDER;
	/**
	 * Created anew for each upload, shown in onStart and cancelled in onFinish.
	 */
	private ToastUtils tu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		init();
	}

	private void init() {
		// 主界面菜单
		ll_order = (LinearLayout) findViewById(R.id.ll_order);
		ll_order.setOnClickListener(this);
		tv_order = (TextView) findViewById(R.id.tv_order);
		iv_order = (ImageView) findViewById(R.id.iv_order);
		ll_forward = (LinearLayout) findViewById(R.id.ll_forward);
		ll_forward.setOnClickListener(this);
		tv_forward = (TextView) findViewById(R.id.tv_forward);
		iv_forward = (ImageView) findViewById(R.id.iv_forward);
		ll_finance = (LinearLayout) findViewById(R.id.ll_finance);
		ll_finance.setOnClickListener(this);
		tv_finance = (TextView) findViewById(R.id.tv_finance);
		iv_finance = (ImageView) findViewById(R.id.iv_finance);
		ll_set = (LinearLayout) findViewById(R.id.ll_set);
		ll_set.setOnClickListener(this);
		tv_set = (TextView) findViewById(R.id.tv_set);
		iv_set = (ImageView) findViewById(R.id.iv_set);

		// Volley queue used only for the version check; requests carry this activity as tag so
		// onDestroy can cancel them.
		mQueue = Volley.newRequestQueue(this);
		app = (MyApp) getApplication();
		isFirst = app.getFirst();
		// urls is a non-empty constant, so only isFirst decides; the flag is written back to the
		// application before the request is sent, so later creations skip the check even if this
		// request fails.
		if (isFirst && !TextUtils.isEmpty(urls)) {
			isFirst = false;
			app.setFirst(isFirst);
			try {
				// If the version lookup throws, appversion stays empty and any non-empty server
				// version will differ, so the dialog still appears.
				appversion = getVersionName();
			} catch (Exception e) {
				Log.e("getversion", "==>" + e.toString());
			}
			// 判断软件版本是否和服务中设置的一样
			String url = APP + urls + GetKey.getkey();
			StringRequest stringRequest = new StringRequest(url,
					new Response.Listener<String>() {

						@Override
						public void onResponse(String result) {
							// A blank body, the literal "null" or "{}" is ignored; a missing
							// app_version or app_url key throws JSONException, which is only
							// logged.
							if (!TextUtils.isEmpty(result)
									&& !result.equals("null")
									&& !result.equals("{}")) {
								try {
									JSONObject json = new JSONObject(result);
									String serveVersion = json
											.getString("app_version");
									final String vurl = json.getString("app_url");
									if (!TextUtils.isEmpty(serveVersion)
											&& !serveVersion.equals("null")) {
										// Plain string inequality, not an ordering: "1.2" against
										// "1.2.0" shows the dialog, and so does a server version
										// older than the installed one.
										if (!appversion.equals(serveVersion)) {
											Dialog(vurl);
										}
									}
								} catch (JSONException e) {
									Log.e("json", "-->失败" + e.getMessage());
								}
							}
						}
					}, new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e("error", "==>" + error.toString());
						}
					});
			stringRequest.setTag(this);
			mQueue.add(stringRequest);
		}
		// Tab selection does not wait for the asynchronous version check.
		selectTab();
	}

	private void selectTab() {
		// Reads the "to" extra, defaulting to GETORDER; e.g. to=1 clears credentials and opens
		// login, while an unknown value such as 3 falls to the order tab.
		num = getIntent().getIntExtra("to", GETORDER);
		switch (num) {
		case GETORDER:
			OnTabSelected(GETORDER);
			break;
		case TRANSFER:
			OnTabSelected(TRANSFER);
			break;
		case FINANCE:
			OnTabSelected(FINANCE);
			break;
		case SET:
			OnTabSelected(SET);
			break;
		case LOGIN:
			toLogin();
			break;
		case EXIT:
			toExit();
			break;
		default:
			OnTabSelected(GETORDER);
			break;
		}
	}

	// 去登录
	private void toLogin() {
		// Credentials are blanked with commit, which writes synchronously, before the login screen
		// starts and this activity finishes.
		shared = getSharedPreferences(SP_NAME, MODE_PRIVATE);
		editor = shared.edit();
		editor.putString(USERid, "");
		editor.putString(PASSWORD, "");
		editor.commit();
		Intent it = new Intent(this, LoginActivity.class);
		startActivity(it);
		finish();
	}

	// 退出
	private void toExit() {

	}

	private void OnTabSelected(int num) {
		// Every selection rereads the stored user id; an empty one opens login and finishes here
		// without drawing any tab.
		shared = getSharedPreferences(SP_NAME, MODE_PRIVATE);
		userid = shared.getString(USERid, "");
		if (TextUtils.isEmpty(userid)) {
			Intent it = new Intent(this, LoginActivity.class);
			startActivity(it);
			finish();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		} else {
			switch (num) {
			case GETORDER:
				// Order and transfer fragments are rebuilt on each selection; finance is reused
				// unless the recharge flag is set, and settings is always reused once created.
				getorder = new GetFragment();
				FragmentTransaction transaction = getSupportFragmentManager()
						.beginTransaction();
				transaction.replace(R.id.fragment_container, getorder);
				transaction.commit();
				this.num = GETORDER;
				// 订单
				iv_order.setImageResource(R.drawable.icon_order_on);
				tv_order.setTextColor(getResources().getColor(R.color.color_top));
				ll_order.setBackgroundColor(getResources().getColor(R.color.color_bg));
				// 转单
				iv_forward.setImageResource(R.drawable.icon_forward);
				tv_forward.setTextColor(0xFF808080);
				ll_forward.setBackgroundColor(Color.WHITE);
				// 盈余
				iv_finance.setImageResource(R.drawable.icon_finance);
				tv_finance.setTextColor(0xFF808080);
				ll_finance.setBackgroundColor(Color.WHITE);
				// 设置
				iv_set.setImageResource(R.drawable.icon_set);
				tv_set.setTextColor(0xFF808080);
				ll_set.setBackgroundColor(Color.WHITE);
				break;
			case TRANSFER:
				transfer = new TransferFragment();
				FragmentTransaction newTransaction = getSupportFragmentManager()
						.beginTransaction();
				newTransaction.replace(R.id.fragment_container, transfer);
				newTransaction.commit();
				this.num = TRANSFER;
				// 订单
				iv_order.setImageResource(R.drawable.icon_order);
				tv_order.setTextColor(0xFF808080);
				ll_order.setBackgroundColor(Color.WHITE);
				iv_forward.setImageResource(R.drawable.icon_forward_on);
				tv_forward.setTextColor(getResources().getColor(R.color.color_top));
				ll_forward.setBackgroundColor(getResources().getColor(R.color.color_bg));
				iv_finance.setImageResource(R.drawable.icon_finance);
				tv_finance.setTextColor(0xFF808080);
				ll_finance.setBackgroundColor(Color.WHITE);
				iv_set.setImageResource(R.drawable.icon_set);
				tv_set.setTextColor(0xFF808080);
				ll_set.setBackgroundColor(Color.WHITE);
				break;
			case FINANCE:
				if (finance == null) {
					finance = new FinanceFragment();
				} else {
					// A set recharge flag forces a fresh finance fragment; the flag is not cleared
					// here.
					if (app.getRecharge()) {
						finance = new FinanceFragment();
					}
				}
				FragmentTransaction finftransaction = getSupportFragmentManager()
						.beginTransaction();
				finftransaction.replace(R.id.fragment_container, finance);
				finftransaction.commit();
				this.num = FINANCE;
				// 订单
				iv_order.setImageResource(R.drawable.icon_order);
				tv_order.setTextColor(0xFF808080);
				ll_order.setBackgroundColor(Color.WHITE);
				iv_forward.setImageResource(R.drawable.icon_forward);
				tv_forward.setTextColor(0xFF808080);
				ll_forward.setBackgroundColor(Color.WHITE);
				iv_finance.setImageResource(R.drawable.icon_finance_on);
				tv_finance.setTextColor(getResources().getColor(R.color.color_top));
				ll_finance.setBackgroundColor(getResources().getColor(R.color.color_bg));
				iv_set.setImageResource(R.drawable.icon_set);
				tv_set.setTextColor(0xFF808080);
				ll_set.setBackgroundColor(Color.WHITE);
				break;
			case SET:
				if (set == null) {
					set = new SetFragment();
				}
				FragmentTransaction setrantransaction = getSupportFragmentManager()
						.beginTransaction();
				setrantransaction.replace(R.id.fragment_container, set);
				setrantransaction.commit();
				this.num = SET;
				// 订单
				iv_order.setImageResource(R.drawable.icon_order);
				tv_order.setTextColor(0xFF808080);
				ll_order.setBackgroundColor(Color.WHITE);
				iv_forward.setImageResource(R.drawable.icon_forward);
				tv_forward.setTextColor(0xFF808080);
				ll_forward.setBackgroundColor(Color.WHITE);
				iv_finance.setImageResource(R.drawable.icon_finance);
				tv_finance.setTextColor(0xFF808080);
				ll_finance.setBackgroundColor(Color.WHITE);
				iv_set.setImageResource(R.drawable.icon_set_on);
				tv_set.setTextColor(getResources().getColor(R.color.color_top));
				ll_set.setBackgroundColor(getResources().getColor(R.color.color_bg));
				break;
			default:
				break;
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without setIntent, getIntent in selectTab would still return the intent that first
		// created the activity and ignore the new "to" extra.
		setIntent(intent);
		selectTab();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_order:
			if (num != GETORDER) {
				OnTabSelected(GETORDER);
			}
			break;
		case R.id.ll_forward:
			if (num != TRANSFER) {
				OnTabSelected(TRANSFER);
			}
			break;
		case R.id.ll_finance:
			if (num != FINANCE) {
				OnTabSelected(FINANCE);
			}
			break;
		case R.id.ll_set:
			if (num != SET) {
				OnTabSelected(SET);
			}
			break;
		default:
			break;
		}
	}

	// 更新对话框
	protected void Dialog(final String downloadUrl) {
		// Positive button opens the server-supplied app_url through ACTION_VIEW; the negative
		// button only dismisses.
		dialog = new AlertDialog.Builder(this)
				.setTitle("更新提示")
				.setMessage("是否立刻更新？")
				.setPositiveButton("立刻更新",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								Intent i = new Intent(Intent.ACTION_VIEW);
								i.setData(Uri.parse(downloadUrl));
								startActivity(i);
							}
						})
				.setNegativeButton("以后再说",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		dialog.show();
	}

	private void toUp() {
		// url1 is a non-empty constant, so the upload depends on photo having been set by
		// onActivityResult.
		if (!TextUtils.isEmpty(url1) && photo != null) {
			RequestParams params = new RequestParams();
			File picture = new File(UIDATA.SDPATH + AVA);
			try {
				// put throws FileNotFoundException when the fixed file is missing; the method then
				// returns without any request.
				params.put("image", picture);
			} catch (FileNotFoundException e) {
				Log.e("pic", "==>" + e.toString());
				return;
			}

			// 得到userid
			shared = getSharedPreferences(SP_NAME, MODE_PRIVATE);
			userid = shared.getString(USERid, "");
			MyApp app = (MyApp) getApplication();
			String orderid = app.getOrderid();
			// An empty or "null" order id skips the upload with no message to the user.
			if (!TextUtils.isEmpty(orderid) && !orderid.equals("null")) {
				String url = APP + url1 + orderid + USERID + userid
						+ GetKey.getkey();
				tu = new ToastUtils(this, "正在上传…");
				HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] header,
							byte[] responseBody) {
						// Only status 200 is read: "000" reports success, "001" a parameter error,
						// and every other body, including blank ones, reports failure.
						if (statusCode == 200) {
							try {
								result = new String(responseBody, Coding);
							} catch (UnsupportedEncodingException e) {
								Log.i("upload error", "-->" + e.toString());
							}
							if (!TextUtils.isEmpty(result)
									&& !result.equals("null")
									&& !result.equals("{}")) {
								if (result.equals("000")) {
									showDialog("上传成功");
								} else if (result.equals("001")) {
									showDialog("参数错误");
								} else if (result.equals("002")) {
									showDialog("上传失败！");
								} else {
									showDialog("上传失败！");
								}
							} else {
								showDialog("上传失败！");
							}
						}
					}

					@Override
					public void onFailure(Throwable error) {
						Log.e("pic", "==>" + error.toString());
						showToast(getResources().getString(
								R.string.http_client_false));
					}
					
					@Override
					public void onFinish() {
						// Runs after success or failure, hiding the progress toast and clearing
						// result.
						super.onFinish();
						tu.cancel();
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

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Camera path: the image at the fixed path is compressed, the old file deleted, then the
		// bitmap is written back to the same path as JPEG at quality 100 before upload.
		if (requestCode == PHOTOHRAPH && resultCode == RESULT_OK) {
			File picture = new File(UIDATA.SDPATH + AVA);
			Uri uri = Uri.fromFile(picture);
			ImageCompress compress = new ImageCompress();
			ImageCompress.CompressOptions options = new ImageCompress.CompressOptions();
			options.uri = uri;
			// If this returns null, photo.compress throws NullPointerException, which the last
			// catch logs, and toUp is never reached.
			photo = compress.compressFromUri(this, options);
			try {
				File outimg = new File(UIDATA.SDPATH + AVA);
				if (outimg.exists()) {
					outimg.delete();
				}
				FileOutputStream out = new FileOutputStream(outimg);
				try {
					photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
				} finally {
					// Closing in finally releases the stream even when compress or flush throws.
					out.close();
				}
				// 上传
				toUp();
			} catch (FileNotFoundException e) {
				Log.e("not found", "==>" + e.toString());
			} catch (IOException e) {
				Log.e("io", "==>" + e.toString());
			} catch (Exception e) {
				Log.e("[Android]", e.getMessage());
				Log.e("[Android]", "目录为：" + uri);
			}
		}
		// Picked-image path reads the content URI from the returned Intent, then follows the same
		// compress, rewrite and upload steps as the camera path.
		if (data != null) {
			if (requestCode == PHOTOZOOM) {
				Uri uri = data.getData();
				ImageCompress compress = new ImageCompress();
				ImageCompress.CompressOptions options = new ImageCompress.CompressOptions();
				options.uri = uri;
				photo = compress.compressFromUri(this, options);
				try {
					File outimg = new File(UIDATA.SDPATH + AVA);
					if (outimg.exists()) {
						outimg.delete();
					}
					FileOutputStream out = new FileOutputStream(outimg);
					try {
						photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
					} finally {
						out.close();
					}
					// 上传
					toUp();
				} catch (FileNotFoundException e) {
					Log.e("not found", "==>" + e.toString());
				} catch (IOException e) {
					Log.e("io", "==>" + e.toString());
				} catch (Exception e) {
					Log.e("[Android]", e.getMessage());
					Log.e("[Android]", "目录为：" + uri);
				}
			}
		}
	}

	// 显示提示对话框
	protected void showDialog(String str) {
		dialog = new AlertDialog.Builder(this).setTitle("提示")
				.setMessage(str).setPositiveButton("确定",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						}).create();
		dialog.show();
	}

	// 获取版本号
	private String getVersionName() throws Exception {
		// 获取packagemanager的实例
		PackageManager packageManager = getPackageManager();
		// getPackageName()是当前应用的包名
		PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),
				0);
		// getPackageInfo throws NameNotFoundException when the package is not found; it propagates
		// to the catch in init.
		return packInfo.versionName;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause below so the push library sees each resume and pause of this screen.
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	@Override
	protected void onDestroy() {
		if (mQueue != null) {
			// Cancels by the tag set on the version request, so a late reply cannot open an update
			// dialog on a destroyed activity.
			mQueue.cancelAll(this);
			mQueue.stop();
		}
		if (photo != null) {
			// Frees the bitmap's pixel memory; photo is nulled so nothing touches the recycled
			// bitmap.
			photo.recycle();
			photo = null;
		}
		super.onDestroy();

	}

	// 显示提示
	private void showToast(String str) {
		// One Toast is reused so rapid calls replace its text instead of queuing several toasts.
		if (mToast == null) {
			mToast = Toast.makeText(this, str, Toast.LENGTH_SHORT);
		} else {
			mToast.setText(str);
		}
		mToast.show();
	}

	// 定时重置退出标识
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			isExit = false;
		}
	};

	// 退出程序
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// First press sets the flag, shows the hint and schedules the reset; a second press
			// within 3000 ms finishes the activity.
			if (isExit == false) {
				isExit = true;
				String str = getBaseContext().getResources().getString(
						R.string.again_exit);
				showToast(str);
				handler.sendEmptyMessageDelayed(0, 3000);
			} else {
				finish();
				return false;
			}
		}
		// Back presses that do not finish are consumed by returning true; every other key goes to
		// the default handling.
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

}
