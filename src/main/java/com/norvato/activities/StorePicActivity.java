/*
 * Lets the user replace up to three store photos and submit the new set to the server. On creation
 * getdata fetches the current photos, shows them in image1–image3 and keeps their server ids in
 * oid1–oid3. Tapping an image sets flag and the file name AVA, then ADialog starts the camera or
 * the gallery. onActivityResult compresses the result, writes it to UIDATA.SDPATH + AVA, and toUp
 * uploads that file and stores the returned id in the pid field for that slot. The confirm button
 * runs toSend, which posts the ids of all three slots. flag and AVA link the click, the activity
 * result and the upload callback, so they are saved across recreation.
 */
package com.norvato.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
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
 * 店铺照片
 */
public class StorePicActivity extends Activity implements View.OnClickListener{

	/**
	 * Result code passed to setResult after a successful submit, so the caller can tell this
	 * screen changed the photos.
	 */
	private final int STOREPIC = 22;
	private final String APP = "https://www.store-photos.example/";
	private final String USERID = "&userid=";
	private final String Coding = "utf-8";
	/**
	 * Each request URL is APP + one of these query strings + USERID + the stored userid +
	 * GetKey.getkey(). urls is used by toSend, url1 by getdata and url2 by toUp.
	 */
	private final String urls = "?action=app&do=updateimage&type=0"; // 请求连接
	private final String url1 = "?action=app&do=onimage&type=0"; // 请求连接
	private final String url2 = "?action=app&do=image"; // 请求连接

	/**
	 * Request codes that onActivityResult matches to tell a camera result from a gallery pick.
	 */
	private final int PHOTOHRAPH = 8;// 拍照
	private final int PHOTOZOOM = 9;// 相册选图
	private final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * File name under UIDATA.SDPATH that the chosen picture is written to and uploaded from.
	 * onClick resets it for each slot, so every slot uses its own file.
	 */
	private String AVA = "storepic.jpg";

	private ImageButton ibtn_back;
	private Button btn_ok;

	private SmartImageView image1,image2,image3;
	/**
	 * Last compressed picture. It is shown in the slot after a successful upload and recycled in
	 * onDestroy.
	 */
	private Bitmap photo = null;
	private final String SP_NAME = "norvato";
	private final String USERid = "userid";
	private SharedPreferences shared;
	private String userid="";

	private Toast mToast;
	private RequestQueue mQueue;
	/**
	 * Response body shared by the upload and submit handlers. Each handler clears it in onStart
	 * and again in onFinish.
	 */
	private String result = "";
	private Dialog dialog = null;
	
	private ToastUtils tu;
	/**
	 * pid ids come from uploads in this session, and oid ids belong to the photos loaded by
	 * getdata. toSend uses the oid when the matching pid is empty.
	 */
	private String pid1 = "" , pid2 = "" , pid3 = "";
	private String oid1 = "" , oid2 = "" , oid3 = "";
	/**
	 * Selected slot, 1 to 3. On upload success any other value updates no slot.
	 */
	private int flag = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 拍照时界面可能被系统回收：重建后仍换选中的那张图
		if (savedInstanceState != null) {
			// The camera result can arrive after the activity has been recreated. Restoring flag
			// and AVA means the same file is read back and the same slot gets the upload.
			flag = savedInstanceState.getInt("flag", flag);
			AVA = savedInstanceState.getString("ava", AVA);
		}
		setContentView(R.layout.activity_changepic);
		ActionBar actionBar = getActionBar();
		actionBar.hide();
		init();
		getdata();
	}

	/**
	 * 初始化
	 */
	private void init() {
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		image1 = (SmartImageView) findViewById(R.id.image1);
		image1.setOnClickListener(this);

		image2 = (SmartImageView) findViewById(R.id.image2);
		image2.setOnClickListener(this);

		image3 = (SmartImageView) findViewById(R.id.image3);
		image3.setOnClickListener(this);

		// Each image is made square with side equal to the screen width minus 32dp. For example, a
		// 1080px-wide screen at density 3 gives 1080 - 96 = 984px.
		int wid = (getResources().getDisplayMetrics().widthPixels - DensityUtil
				.dip2px(this, 32));
		android.view.ViewGroup.LayoutParams lp1 = image1.getLayoutParams();
		lp1.width = wid;
		lp1.height = wid;
		image1.setLayoutParams(lp1);

		android.view.ViewGroup.LayoutParams lp2 = image2.getLayoutParams();
		lp2.width = wid;
		lp2.height = wid;
		image2.setLayoutParams(lp2);

		android.view.ViewGroup.LayoutParams lp3 = image3.getLayoutParams();
		lp3.width = wid;
		lp3.height = wid;
		image3.setLayoutParams(lp3);

		shared = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		mQueue = Volley.newRequestQueue(this);
	}
	private void getdata() {
		String url = url1;
		// url1 is a non-empty constant, so this branch always runs.
		if (!TextUtils.isEmpty(url)) {
			userid = shared.getString(USERid, "");
			// userid is read from preferences on every request rather than kept from an earlier
			// one.
			url = APP + url1 + USERID + userid + GetKey.getkey();
			tu = new ToastUtils(StorePicActivity.this);
			// The long toast stays up while the request runs. Both the success and error listeners
			// cancel it.
			tu.showToastAlong();
			StringRequest stringRequest = new StringRequest(url,
					new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							// "100" is a plain-text reply, so it is checked before any JSON
							// parsing. It opens MainActivity with extra "to" = 1 but does not
							// finish this screen.
							if (response.equals("100")) {
								// 黑名单
								showToast("您已加入黑名单");
								Intent it = new Intent(StorePicActivity.this,
										MainActivity.class);
								it.putExtra("to", 1);
								startActivity(it);
							} else if (!TextUtils.isEmpty(response)
									&& !response.equals("null")
									&& !response.equals("{}")) {
								try {
									// The reply must be a JSON array of objects holding "image"
									// and "image_id". Only the first three entries are read, one
									// per slot. A missing key throws JSONException, which is
									// logged and leaves the later slots unfilled.
									JSONArray jsonArr = new JSONArray(response);
									int len = jsonArr.length();
									if (len > 0) {
										JSONObject jsonObj = jsonArr
												.getJSONObject(0);
										String picurl1 = jsonObj
												.getString("image");
										// An empty URL or the literal text "null" shows the
										// add-picture placeholder instead of loading.
										if (TextUtils.isEmpty(picurl1)
												|| picurl1.equals("null")) {
											image1.setImageResource(R.drawable.icon_addpic2);
										} else {
											image1.setImageUrl(picurl1,R.drawable.icon_addpic2,R.drawable.icon_addpic2);
										}
										oid1 = jsonObj.getString("image_id");
									}
									
									if (len > 1) {
										JSONObject jsonObj = jsonArr
												.getJSONObject(1);
										String picurl2 = jsonObj
												.getString("image");
										if (TextUtils.isEmpty(picurl2)
												|| picurl2.equals("null")) {
											image2.setImageResource(R.drawable.icon_addpic2);
										} else {
											image2.setImageUrl(picurl2,R.drawable.icon_addpic2,R.drawable.icon_addpic2);
										}
										oid2 = jsonObj.getString("image_id");
									}
									
									if (len > 2) {
										JSONObject jsonObj = jsonArr
												.getJSONObject(2);
										String picurl3 = jsonObj
												.getString("image");
										if (TextUtils.isEmpty(picurl3)
												|| picurl3.equals("null")) {
											image3.setImageResource(R.drawable.icon_addpic2);
										} else {
											image3.setImageUrl(picurl3,R.drawable.icon_addpic2,R.drawable.icon_addpic2);
										}
										oid3 = jsonObj.getString("image_id");
									}
								} catch (JSONException e) {
									Log.e("json", "==>" + e.getMessage());
								}
							} else {
								showToast("没有相关店铺照片");
							}
							// The JSON catch sits inside this listener, so the toast is cancelled
							// after every reply, including ones that fail to parse.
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
			// The activity is the tag, so mQueue.cancelAll(this) in onDestroy drops this request
			// if it is still pending.
			stringRequest.setTag(this);
			mQueue.add(stringRequest);
		}
	}

	/**
	 * 上传
	 */
	private void toUp() {
		// With no compressed picture, nothing is uploaded.
		if (photo != null) {
			String url = url2;
			if (!TextUtils.isEmpty(url)) {
				RequestParams params = new RequestParams();
				// The file on disk is uploaded, not the in-memory bitmap. onActivityResult must
				// finish writing the file before calling this.
				File file = new File(UIDATA.SDPATH + AVA);
				try {
					params.put("image", file);
				} catch (FileNotFoundException e) {
					Log.e("pic", "==>" + e.toString());
					// If the file cannot be attached, the method returns without sending any
					// request.
					return;
				}
				userid = shared.getString(USERid, "");
				url = APP + url2 + USERID + userid+ GetKey.getkey();
				tu = new ToastUtils(StorePicActivity.this , "正在上传");
				HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
					@Override
					public void onStart() {
						super.onStart();
						result = "";
						tu.showToastAlong();
					}
					
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						// A success callback with any status other than 200 is ignored without a
						// toast.
						if (statusCode == 200) {
							try {
								result = new String(responseBody, Coding);
							} catch (UnsupportedEncodingException e) {
								Log.i("upload error", "-->" + e.toString());
							}
							if (!TextUtils.isEmpty(result)
									&& !result.equals("null")
									&& !result.equals("{}")) {
										// "001" and "002" show error toasts and "100" redirects to
										// MainActivity. Any other non-empty body is taken as the
										// new image id for the selected slot.
										if (result.equals("001")) {
											showToast("参数错误");
										} else if (result.equals("002")) {
											showToast("上传失败！");
										} else if (result.equals("100")) {
											// 黑名单
											showToast("您已加入黑名单");
											Intent it = new Intent(StorePicActivity.this, MainActivity.class);
											it.putExtra("to", 1);
											startActivity(it);
										} else {
											// flag is read when the reply arrives, not when the
											// upload was started.
											if (flag == 1) {
												pid1 = result;
												image1.setImageBitmap(photo);
											} else if (flag == 2) {
												pid2 = result;
												image2.setImageBitmap(photo);
											} else if (flag == 3) {
												pid3 = result;
												image3.setImageBitmap(photo);
											}
										}
									} else {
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
				});
			}
		}
	}

	/**
	 * 提交
	 */
	private void toSend() {
		String url = urls;
		if (!TextUtils.isEmpty(url)) {
			// Slots without a new upload fall back to their loaded id. These assignments overwrite
			// the pid fields, so the fallback values remain after this call.
			if(TextUtils.isEmpty(pid1)){
				pid1 = oid1;
			}
			if(TextUtils.isEmpty(pid2)){
				pid2 = oid2;
			}
			if(TextUtils.isEmpty(pid3)){
				pid3 = oid3;
			}
			// Ids are joined in slot order. For example, pid1 empty with oid1 "7", pid2 "15" and
			// slot 3 having neither gives "7,15,".
			String sts = pid1+","+pid2+","+pid3;
			RequestParams params = new RequestParams();
			params.put("id", sts);
			userid = shared.getString(USERid, "");
			url = APP + urls + USERID + userid + GetKey.getkey();
			tu = new ToastUtils(StorePicActivity.this , "正在修改");
			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {
				@Override
				public void onStart() {
					super.onStart();
					result = "";
					tu.showToastAlong();
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
					if (statusCode == 200) {
						try {
							result = new String(responseBody, Coding);
						} catch (UnsupportedEncodingException e) {
							Log.i("license", "-->" + e.toString());
						}
						// Only "000" counts as success. It returns STOREPIC with the original
						// intent, then closes with the slide animation.
						if (result.equals("000")) {
							// 修改成功
							showToast("修改成功");
							Intent it = getIntent();
							setResult(STOREPIC, it);
							finish();
							overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
						} else if (result.equals("001")) {
							showToast("未登录");
						} else if (result.equals("002")) {
							showToast("修改失败！");
						} else if (result.equals("100")) {
							// 黑名单
							showToast("您已加入黑名单");
							Intent it = new Intent(StorePicActivity.this,MainActivity.class);
							it.putExtra("to", 1);
							startActivity(it);
						} else {
							// 修改失败
							showToast("修改失败！");
						}
					}
				}
				@Override
				public void onFailure(Throwable error) {
					Log.e("license", "==>" + error.toString());
					showToast(getResources().getString(R.string.http_client_false));
				}
				@Override
				public void onFinish() {
					super.onFinish();
					tu.cancel();
					result = "";
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_back:
			// 返回
			finish();
			overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			break;
		case R.id.btn_ok:
			// 提交
			if(TextUtils.isEmpty(pid1)&&TextUtils.isEmpty(pid2)&&TextUtils.isEmpty(pid3)){
				showToast("至少更换一张，新的图片");
				break;
			}
			toSend();
			break;
		case R.id.image1:
			// The slot and file name are set before the dialog opens, because the camera, the
			// result handler and the upload all read them later.
			flag = 1;
			AVA = "storepic1.jpg";
			ADialog();
			break;
		case R.id.image2:
			flag = 2;
			AVA = "storepic2.jpg";
			ADialog();
			break;
		case R.id.image3:
			flag = 3;
			AVA = "storepic3.jpg";
			ADialog();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The camera was told to write to SDPATH + AVA. The file is read back, compressed, written
		// over as JPEG at quality 100, then uploaded.
		if (requestCode == PHOTOHRAPH && resultCode == Activity.RESULT_OK) {
			File picture = new File(UIDATA.SDPATH + AVA);
			Uri mCutUri = Uri.fromFile(picture);
			//进行压缩
			ImageCompress imageCompress = new ImageCompress();
			ImageCompress.CompressOptions options = new ImageCompress.CompressOptions();
			options.uri = mCutUri;
			photo =  imageCompress.compressFromUri(this , options);
			try {
				File ff = new File(UIDATA.SDPATH + AVA);
				// Any existing file is deleted before the stream writes the compressed copy.
				if (ff.exists()) {
					ff.delete();
				}
				FileOutputStream out = new FileOutputStream(ff);
				try {
					// If compressFromUri returns null, this throws NullPointerException, which the
					// generic catch logs, and toUp is not called.
					photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
				} finally {
					out.close();
				}
				toUp();
			} catch (FileNotFoundException e) {
				Log.e("not found", "==>" + e.toString());
			} catch (IOException e) {
				Log.e("io", "==>" + e.toString());
			} catch (Exception e) {
				Log.e("[Android]", e.getMessage());
				Log.e("[Android]", "目录为：" + mCutUri);
			}
		}

		// A gallery pick is accepted whenever data is present. The chosen URI is compressed and
		// saved to the same SDPATH + AVA path, so toUp handles camera and gallery images the same
		// way.
		if (data != null && requestCode == PHOTOZOOM) {
			Uri mCutUri = data.getData();
			//进行压缩
			ImageCompress imageCompress = new ImageCompress();
			ImageCompress.CompressOptions options = new ImageCompress.CompressOptions();
			options.uri = mCutUri;
			photo =  imageCompress.compressFromUri(this , options);
			try {
				File ff = new File(UIDATA.SDPATH + AVA);
				if (ff.exists()) {
					ff.delete();
				}
				FileOutputStream out = new FileOutputStream(ff);
				try {
					photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
				} finally {
					out.close();
				}
				toUp();
			} catch (FileNotFoundException e) {
				Log.e("not found", "==>" + e.toString());
			} catch (IOException e) {
				Log.e("io", "==>" + e.toString());
			} catch (Exception e) {
				Log.e("[Android]", e.getMessage());
				Log.e("[Android]", "目录为：" + mCutUri);
			}
		}
	}

	/**
	 * 选择拍照或相册的对话框
	 */
	@SuppressLint("InflateParams")
	protected void ADialog() {
		// The dialog is kept in a field so both option listeners can dismiss it before starting
		// the next activity.
		View v = LayoutInflater.from(this).inflate(R.layout.view_avatar, null);
		LinearLayout ll_photo = (LinearLayout) v.findViewById(R.id.ll_photo);
		LinearLayout ll_album = (LinearLayout) v.findViewById(R.id.ll_album);
		dialog = new AlertDialog.Builder(this).setCancelable(true).setView(v)
				.create();
		ll_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 拍照
				dialog.dismiss();
				try {
					// The UIDATA directory is created if isFileExist reports it missing, before
					// the camera is given an output file inside it. An IOException is logged, and
					// no activity is started.
					if (!UIDATA.isFileExist("")) {
						UIDATA.createSDDir("");
					}
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
							.fromFile(new File(UIDATA.SDPATH
									+ AVA)));
					startActivityForResult(intent, PHOTOHRAPH);
				} catch (IOException e) {
					Log.e("isFileExist", "==>" + e.getMessage());
				}
			}
		});
		ll_album.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 相册
				dialog.dismiss();
				try {
					if (!UIDATA.isFileExist("")) {
						UIDATA.createSDDir("");
					}
					Intent intent = new Intent(Intent.ACTION_PICK, null);
					intent.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							IMAGE_UNSPECIFIED);
					startActivityForResult(intent, PHOTOZOOM);
				} catch (IOException e) {
					Log.e("isFileExist", "==>" + e.getMessage());
				}
			}
		});
		dialog.show();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read in onCreate.
		outState.putInt("flag", flag);
		outState.putString("ava", AVA);
	}

	@Override
	protected void onDestroy() {
		// mQueue is created in init, but it is checked because onDestroy can run without a successful
		// onCreate.
		if (mQueue != null) {
			// Cancels the getdata request by its tag and stops the queue's threads.
			mQueue.cancelAll(this);
			mQueue.stop();
		}
		if (null != photo) {
			// The last bitmap is recycled so its pixel memory is freed when the screen closes.
			photo.recycle();
			photo = null;
		}
		super.onDestroy();
	}

	private void showToast(String msg) {
		// One Toast is reused, so a new message replaces the one on screen instead of queueing
		// behind it.
		if (mToast == null) {
			mToast = Toast.makeText(StorePicActivity.this, msg,
					Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);// 屏幕居中
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key closes the screen with the same slide animation as the back button. It
		// returns false instead of passing the event to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
}
