/*
 * Lets the user view and replace one license image stored on a server. onCreate sizes a square
 * image view and loads the current image URL with a Volley GET. Tapping the image opens a
 * camera-or-gallery dialog. onActivityResult compresses the chosen picture, writes it as a JPEG to
 * UIDATA.SDPATH + AVA, and toUp posts that file; a successful reply is kept in pid. The confirm
 * button works only once pid is set, and toSend then posts pid. A "000" reply returns STORELICENSE
 * to the caller and closes the screen. Every request URL carries the user id read from shared
 * preferences, and both upload handlers share the field result.
 */
package com.norvato.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.norvato.R;
import com.norvato.data.UIDATA;
import com.norvato.tools.GetKey;
import com.norvato.tools.HttpUtil;
import com.norvato.tools.ImageCompress;
import com.norvato.views.ToastUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.image.SmartImageView;
import com.yeyclude.tools.DensityUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 营业执照
 */
@SuppressLint("InflateParams")
public class StoreLicenseActivity extends Activity implements
		View.OnClickListener {

	private ImageButton ibtn_back;
	private Button btn_ok;
	/**
	 * Both shows the current license image and, when tapped, opens the picture-source dialog.
	 */
	private SmartImageView image;

	/** 登录请求码 */
	private final int LOGIN = 1;
	/** 营业执照请求码 */
	private final int STORELICENSE = 21;

	/** 链接共用部分 */
	private final String APP = "https://www.flowershop.example/";
	/** 用户id */
	private final String USERID = "&userid=";
	/** 编码格式 */
	private final String Coding = "utf-8";
	/** 图片提交地址 */
	private final String urls = "?action=app&do=updateimage&type=1";
	/** 图片获取地址 */
	private final String url1 = "?action=app&do=onimage&type=1";

	/** 图片上传地址 */
	private final String url2 = "?action=app&do=image";

	/**
	 * The request codes for the camera and the gallery; onActivityResult uses them to pick the
	 * branch.
	 */
	private final int PHOTOHRAPH = 8;// 拍照
	private final int PHOTOZOOM = 9; // 相册
	private final String IMAGE_UNSPECIFIED = "image/*";
	/** 图片名称 */
	private String AVA = "license.jpg";
	/** 上传图片 */
	private Bitmap photo = null;

	private SharedPreferences shared;
	private final String SP_NAME = "norvato";
	private final String USERid = "userid";
	private String userid = "";// 用户id

	private ToastUtils tu;
	private Toast mToast;
	/**
	 * Shared by the toUp and toSend handlers; each handler clears it in onStart and again in
	 * onFinish.
	 */
	private String result = "";

	private Dialog dialog = null;

	/**
	 * Stays empty until an upload reply is accepted; onClick refuses the confirm button while it
	 * is empty.
	 */
	private String pid = "";// 图片id

	private RequestQueue mQueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changelicense);
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		init();
		getdata();
	}

	private void init() {
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		image = (SmartImageView) findViewById(R.id.image);
		image.setOnClickListener(this);

		// The view is made square and inset from the screen width; for a 1080 px screen where
		// dip2px returns 96, it becomes 984 by 984.
		int width = getResources().getDisplayMetrics().widthPixels
				- DensityUtil.dip2px(this, 32);
		ViewGroup.LayoutParams params = image.getLayoutParams();
		params.width = width;
		params.height = width;
		image.setLayoutParams(params);

		shared = this.getSharedPreferences(SP_NAME, Activity.MODE_PRIVATE);
		// Requests from getdata go through this queue and are tagged with this activity, so
		// onDestroy can cancel them.
		mQueue = Volley.newRequestQueue(this);
	}

	private void getdata() {
		if (TextUtils.isEmpty(url1))
			return;
		// The user id is read again from preferences before each request rather than cached once.
		userid = shared.getString(USERid, "");

		// The URL is built from the base, the action query, "&userid=" plus the id, then whatever
		// GetKey.getkey() returns.
		String strUrl = APP + url1 + USERID + userid + GetKey.getkey();
		tu = new ToastUtils(this);
		// The loading toast stays up until either the response or the error callback cancels it.
		tu.showToastAlong();
		StringRequest stringRequest = new StringRequest(strUrl,
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						if (result.equals("100")) {
							showToast("您已加入黑名单");
							Intent it = new Intent(StoreLicenseActivity.this,
									MainActivity.class);
							it.putExtra("to", LOGIN);
							StoreLicenseActivity.this.startActivity(it);
						} else {
							// An empty reply, "null" or "[]" leaves the view untouched; otherwise
							// only the first array element's "image" field is used.
							if (!TextUtils.isEmpty(result)
									&& !result.equals("null")
									&& !result.equals("[]")) {
								try {
									JSONArray array = new JSONArray(result);
									if (array.length() > 0) {
										JSONObject json = array.getJSONObject(0);
										String pic = json.getString("image");
										// The placeholder drawable is used both while loading and
										// on load failure, and also when the field is empty or
										// "null".
										if (!TextUtils.isEmpty(pic)
												&& !pic.equals("null"))
											image.setImageUrl(pic,
													R.drawable.icon_addpic2,
													R.drawable.icon_addpic2);
										else
											image.setImageResource(R.drawable.icon_addpic2);
									}
								} catch (JSONException e) {
									// A JSON error is only logged; tu.cancel() below still runs
									// because it sits outside the try.
									Log.e("json", "==>" + e.getMessage());
								}

							}
						}
						tu.cancel();
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d("error", "==>" + error.toString());
						tu.cancel();
						showToast(getResources().getString(
								R.string.http_client_false));
					}
				});
		// The tag is what mQueue.cancelAll(this) in onDestroy matches on.
		stringRequest.setTag(this);
		mQueue.add(stringRequest);
	}

	/**
	 * Sends the JPEG file written by onActivityResult as the multipart field "image". If the file
	 * cannot be opened, no request is made.
	 */
	private void toUp() {
		if (photo == null)
			return;
		if (TextUtils.isEmpty(url2))
			return;

		File file = new File(UIDATA.SDPATH + AVA);
		RequestParams params = new RequestParams();
		try {
			params.put("image", file);
		} catch (FileNotFoundException e) {
			Log.e("pic", "==>" + e.toString());
			return;
		}

		userid = shared.getString(USERid, "");

		String strUrl = APP + url2 + USERID + userid + GetKey.getkey();
		tu = new ToastUtils(this, "正在上传");
		// The handler runs onStart first, which clears result and shows the toast, then onSuccess
		// or onFailure, and finally onFinish, which hides the toast.
		HttpUtil.post(strUrl, params, new AsyncHttpResponseHandler() {
			// 成功返回
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// A non-200 status reaching onSuccess shows no message at all.
				if (statusCode == 200) {
					try {
						// If decoding fails, result stays "" and the reply falls through to the
						// "上传失败！" branch.
						result = new String(responseBody, Coding);
					} catch (UnsupportedEncodingException e) {
						Log.i("upload error", "-->" + e.toString());
					}
					// "001", "002" and "100" are error replies. Any other non-empty reply is taken
					// as the new image id.
					if (!TextUtils.isEmpty(result) && !result.equals("null") && !result.equals("{}")) {
						if (result.equals("001")) {
							showToast("参数错误");
						} else if (result.equals("002")) {
							showToast("上传失败！");
						} else if (result.equals("100")) {
							showToast("您已加入黑名单");
							Intent it = new Intent(StoreLicenseActivity.this,
									MainActivity.class);
							it.putExtra("to", LOGIN);
							StoreLicenseActivity.this.startActivity(it);
						} else {
							// For example, a reply of "57" makes pid "57" and enables the confirm
							// button. Only now is the local bitmap shown.
							pid = result;
							image.setImageBitmap(photo);
						}
					}else {
						showToast("上传失败！");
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

	/**
	 * Posts pid as "id" to the update action, linking the uploaded image to the user's license.
	 */
	private void toSend() {
		if (TextUtils.isEmpty(urls))
			return;

		RequestParams params = new RequestParams();
		params.put("id", pid);
		userid = shared.getString(USERid, "");

		String strUrl = APP + urls + USERID + userid + GetKey.getkey();
		tu = new ToastUtils(this, "正在修改");
		HttpUtil.post(strUrl, params, new AsyncHttpResponseHandler() {
			// 成功返回
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				if (statusCode == 200) {
					try {
						result = new String(responseBody, Coding);
					} catch (UnsupportedEncodingException e) {
						Log.i("license", "-->" + e.toString());
					}
					// Only "000" counts as success. "001", "002", "100" and any other reply each
					// show their own message and keep the screen open.
					if (result.equals("000")) {
						showToast("修改成功");
						Intent it = StoreLicenseActivity.this.getIntent();
						// The result is sent back with the same intent that started this activity.
						StoreLicenseActivity.this.setResult(STORELICENSE, it);
						StoreLicenseActivity.this.finish();
						StoreLicenseActivity.this.overridePendingTransition(
								R.anim.push_right_in, R.anim.push_right_out);
					} else if (result.equals("001")) {
						showToast("未登录");
					} else if (result.equals("002")) {
						showToast("修改失败！");
					} else if (result.equals("100")) {
						showToast("您已加入黑名单");
						Intent it = new Intent(StoreLicenseActivity.this,
								MainActivity.class);
						it.putExtra("to", LOGIN);
						StoreLicenseActivity.this.startActivity(it);
					} else {
						showToast("修改失败！");
					}
				}
			}

			@Override
			public void onFailure(Throwable error) {
				Log.e("license", "==>" + error.toString());
				showToast(getResources().getString(
						R.string.http_client_false));
			}

			@Override
			public void onFinish() {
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

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ibtn_back:
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			break;
		case R.id.btn_ok:
			// Without a successful upload there is no id to send, so the user is asked to pick an
			// image first.
			if (TextUtils.isEmpty(pid)) {
				showToast("请选择或更换图片");
				return;
			}
			toSend();
			break;
		case R.id.image:
			ADialog();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera branch ignores data, since the photo was written to the known EXTRA_OUTPUT
		// path. It runs only on RESULT_OK.
		if (requestCode == PHOTOHRAPH && resultCode == RESULT_OK) {
			File file = new File(UIDATA.SDPATH + AVA);
			Uri uri = Uri.fromFile(file);

			ImageCompress mImageCompress = new ImageCompress();
			ImageCompress.CompressOptions options = new ImageCompress.CompressOptions();
			options.uri = uri;
			// The file is deleted and rewritten with the compressed bitmap, so toUp uploads the
			// compressed version and not the raw camera output.
			photo = mImageCompress.compressFromUri(this, options);
			try {
				File f = new File(UIDATA.SDPATH + AVA);
				if (f.exists()) {
					f.delete();
				}
				FileOutputStream fo = new FileOutputStream(f);
				try {
					photo.compress(Bitmap.CompressFormat.JPEG, 100, fo);
					fo.flush();
				} finally {
					fo.close();
				}
				toUp();// 上传图片
			} catch (FileNotFoundException e) {
				Log.e("not found", "==>" + e.toString());
			} catch (IOException e) {
				Log.e("io", "==>" + e.toString());
			} catch (Exception e) {
				Log.e("[Android]", e.getMessage());
				Log.e("[Android]", "目录为：" + uri);
			}
		}
		// The gallery branch needs the picked URI from data, so it checks that data is non-null
		// instead of checking resultCode.
		if (data != null) {
			if (requestCode == PHOTOZOOM) {
				Uri uri = data.getData();

				ImageCompress mImageCompress = new ImageCompress();
				ImageCompress.CompressOptions options = new ImageCompress.CompressOptions();
				options.uri = uri;
				photo = mImageCompress.compressFromUri(this, options);
				try {
					File f = new File(UIDATA.SDPATH + AVA);
					if (f.exists()) {
						f.delete();
					}
					FileOutputStream fo = new FileOutputStream(f);
					try {
						photo.compress(Bitmap.CompressFormat.JPEG, 100, fo);
						fo.flush();
					} finally {
						fo.close();
					}
					toUp();// 上传图片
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

	/**
	 * 显示选择图片窗口（拍照或相册）
	 */
	protected void ADialog() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View avaView = inflater.inflate(R.layout.view_avatar, null);
		LinearLayout ll_photo = (LinearLayout) avaView
				.findViewById(R.id.ll_photo);
		LinearLayout ll_album = (LinearLayout) avaView
				.findViewById(R.id.ll_album);

		dialog = new AlertDialog.Builder(this).setCancelable(true)
				.setView(avaView).create();
		ll_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					// The storage directory is checked and created before the camera is given a
					// file path there; an IOException skips launching the camera.
					if (!UIDATA.isFileExist("")) {
						UIDATA.createSDDir("");
					}

					Intent openCameraIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// 指定调用相机拍照后照片的储存路径
					openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(UIDATA.SDPATH + AVA)));
					StoreLicenseActivity.this.startActivityForResult(openCameraIntent,
							PHOTOHRAPH);
				} catch (IOException e) {
					Log.e("isFileExist", "==>" + e.getMessage());
				}
			}
		});
		ll_album.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					if (!UIDATA.isFileExist("")) {
						UIDATA.createSDDir("");
					}
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							IMAGE_UNSPECIFIED);// "image/*"
					StoreLicenseActivity.this.startActivityForResult(intent,
							PHOTOZOOM);
				} catch (IOException e) {
					Log.e("isFileExist", "==>" + e.getMessage());
				}
			}
		});
		dialog.show();
	}

	@Override
	protected void onDestroy() {
		// Cancels this activity's pending Volley requests and stops the queue before the bitmap is
		// recycled.
		if (mQueue != null) {
			mQueue.cancelAll(this);
			mQueue.stop();
		}
		if (photo != null) {
			photo.recycle();
			photo = null;
		}
		super.onDestroy();
	}

	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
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
		// The hardware back key closes the screen with the same slide animation as the on-screen
		// back button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
