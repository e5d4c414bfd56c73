/*
 * Runs a merchant sign-up screen that collects a phone number, verification code, password,
 * contact, shop name, a three-level region pick and up to three photos, then posts them to the
 * server. Photos come from the camera or gallery through onActivityResult, are rewritten into a
 * file named by AVA, and are uploaded at once by toUp, which keeps the returned string in the
 * image slot chosen by flag. The region dialogs chain province to city to district, and each new
 * choice clears the levels below it. The three request handlers share the result field and the
 * waiting toast tu. A successful registration stores userid, username and password in shared
 * preferences and hands the caller result code REGISTER.
 */
package com.norvato.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norvato.MyHelper;
import com.norvato.R;
import com.norvato.data.UIDATA;
import com.norvato.tools.GetKey;
import com.norvato.tools.HttpUtil;
import com.norvato.tools.ImageCompress;
import com.norvato.views.ToastUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.yeyclude.tools.CheckValue;
import com.yeyclude.tools.DensityUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

public class RegisterActivity extends Activity implements View.OnClickListener {
	/**
	 * Result code passed to setResult after a successful registration, together with the go extra
	 * chosen in Dialog.
	 */
	private final int REGISTER = 2;
	/**
	 * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
	 */
	private final int PHOTOHRAPH = 8;// 拍照
	private final int PHOTOZOOM = 9;// 相册
	private final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * File name under UIDATA.SDPATH for the image being taken; onClick switches it per slot so
	 * each of the three photos has its own file, and it is saved across recreation.
	 */
	private String AVA = "store.jpg";
	private ImageButton ibtn_back, ibtn_check, ibtn_license, ibtn_store,
			ibtn_owner;
	private Button btn_code, btn_register, btn_province, btn_city, btn_district;
	private TextView tv_terms;
	private EditText et_username, et_password, et_again, et_code, et_contact,
			et_shopname, et_address;
	private Bitmap photo = null;
	private final String APP = "https://www.shop-market.example/";
	private final String Coding = "utf-8";// 使用utf-8编码
	/**
	 * Each request URL is APP followed by one of these query strings and then GetKey.getkey().
	 */
	private final String urls = "?action=app&do=reg";
	private final String url1 = "?action=app&do=code";
	private final String url2 = "?action=app&do=image";
	private final String SP_NAME = "norvato";
	private final String USERNAME = "username", PASSWORD = "password",
			JIGUANG = "jiguang";
	private final String USERid = "userid";
	/**
	 * result holds the raw response text and is shared by all three request handlers; each handler
	 * clears it in both onStart and onFinish.
	 */
	private String userid = "", result = "";// 返回的信息
	// SharedPreferences保存用户状态
	private SharedPreferences shared;
	private SharedPreferences.Editor editor;
	// 提示等待
	private ToastUtils tu;
	private Toast mToast;
	// 消息
	private String username = "", password = "", again = "", code = "",
			contact = "", shopname = "", address = "", provinceid = "",
			cityid = "", districtid = "", storepic = "", licensepic = "",
			ownerpic = "";
	/**
	 * Agreement checkbox state; it starts true, so registration is allowed until the user unticks
	 * it.
	 */
	private boolean ischeck = true;
	// 弹出框
	private String ppp = "", ccc = "", ddd = "";
	/**
	 * Parallel name and id arrays filled by the region dialogs; the list listeners read both by
	 * the clicked index, so each name must sit at the same index as its id.
	 */
	private String[] parray = null, pids = null, carray = null, cids = null,
			darray = null, dids = null;
	/**
	 * Holds whichever of the image-source or post-registration dialogs was built last, so the
	 * inner listeners can dismiss it.
	 */
	private Dialog dialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 拍照时界面可能被系统回收：重建后仍换选中的那张图
		if (savedInstanceState != null) {
			// The field initializer for flag has already run here, so 1 is the fallback when the
			// key is missing; the keys match those written in onSaveInstanceState.
			flag = savedInstanceState.getInt("flag", flag);
			AVA = savedInstanceState.getString("ava", AVA);
		}
		setContentView(R.layout.activity_register);
		ActionBar actionBar = this.getActionBar();
		actionBar.hide();
		init();
	}

	/**
	 * Binds every view, routes all clicks to onClick, sizes the three photo buttons as squares and
	 * opens the preferences that registration later writes.
	 */
	private void init() {
		ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
		ibtn_back.setOnClickListener(this);
		ibtn_check = (ImageButton) findViewById(R.id.ibtn_check);
		ibtn_check.setOnClickListener(this);
		ibtn_license = (ImageButton) findViewById(R.id.ibtn_license);
		ibtn_license.setOnClickListener(this);
		ibtn_store = (ImageButton) findViewById(R.id.ibtn_store);
		ibtn_store.setOnClickListener(this);
		ibtn_owner = (ImageButton) findViewById(R.id.ibtn_owner);
		ibtn_owner.setOnClickListener(this);
		btn_register = (Button) findViewById(R.id.btn_register);
		btn_register.setOnClickListener(this);
		btn_code = (Button) findViewById(R.id.btn_code);
		btn_code.setOnClickListener(this);
		tv_terms = (TextView) findViewById(R.id.tv_terms);
		tv_terms.setOnClickListener(this);
		btn_province = (Button) findViewById(R.id.btn_province);
		btn_province.setOnClickListener(this);
		btn_city = (Button) findViewById(R.id.btn_city);
		btn_city.setOnClickListener(this);
		btn_district = (Button) findViewById(R.id.btn_district);
		btn_district.setOnClickListener(this);
		et_username = (EditText) findViewById(R.id.et_username);
		et_password = (EditText) findViewById(R.id.et_password);
		et_again = (EditText) findViewById(R.id.et_again);
		et_code = (EditText) findViewById(R.id.et_code);
		et_contact = (EditText) findViewById(R.id.et_contact);
		et_shopname = (EditText) findViewById(R.id.et_shopname);
		et_address = (EditText) findViewById(R.id.et_address);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		// The photo buttons are as wide as the screen less 32 dp, and square; for a 1080 px screen
		// where 32 dp converts to 96 px, each becomes 984 by 984.
		int width = dm.widthPixels - DensityUtil.dip2px(this, 32);
		ViewGroup.LayoutParams imgParams1 = ibtn_license.getLayoutParams();
		imgParams1.width = width;
		imgParams1.height = width;
		ibtn_license.setLayoutParams(imgParams1);
		ViewGroup.LayoutParams imgParams2 = ibtn_store.getLayoutParams();
		imgParams2.width = width;
		imgParams2.height = width;
		ibtn_store.setLayoutParams(imgParams2);
		ViewGroup.LayoutParams imgParams3 = ibtn_owner.getLayoutParams();
		imgParams3.width = width;
		imgParams3.height = width;
		ibtn_owner.setLayoutParams(imgParams3);

		// editor is kept for the registration success handler, which commits userid, username and
		// password through it.
		shared = getSharedPreferences(SP_NAME, MODE_PRIVATE);
		editor = shared.edit();
	}

	// 验证码
	private void toCode() {
		if (!TextUtils.isEmpty(url1)) {
			// Only the mobile number is sent; username was read and checked in onClick just before
			// this call.
			RequestParams params_code = new RequestParams();
			params_code.put("mobile", username);
			String url = APP + url1 + GetKey.getkey();
			tu = new ToastUtils(RegisterActivity.this, "正在获取验证码");
			// The reply is a plain code string: 000 starts the resend countdown, 100 closes the
			// screen after its toast, the other listed codes show their message, and anything else
			// asks the user to retry.
			HttpUtil.post(url, params_code, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					// Non-200 statuses reach no branch, so the user only sees the waiting toast
					// close in onFinish.
					if (statusCode == 200) {
						try {
							// If decoding fails, result keeps the empty value set in onStart and
							// falls through to the retry message.
							result = new String(responseBody, Coding);
						} catch (UnsupportedEncodingException e) {
							Log.i("字节流编码输出", "-->失败" + e.toString());
						}
						if (result.equals("000")) {
							// A 60000 ms timer ticking every 1000 ms disables btn_code and shows
							// the seconds left, then re-enables the button.
							TimeCount time = new TimeCount(60000, 1000, btn_code);// 构造CountDownTimer对象
							time.start();
						} else if (result.equals("001")) {
							showToast("请输入正确的手机号码");
						} else if (result.equals("002")) {
							showToast("请十分钟后再次获取验证码");
						} else if (result.equals("004")) {
							showToast("您已注册，不能重复注册");
						} else if (result.equals("100")) {
							showToast("该手机号码已加入黑名单");
							finish();
						} else {
							showToast("发送失败，请再次获取验证");
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Log.e("验证码", "==>" + e.toString());
					showToast(getResources().getString(
							R.string.http_client_false));
				}

				@Override
				public void onFinish() {
					super.onFinish();
					// onFinish runs after both success and failure, so the waiting toast is
					// cancelled either way.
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

	// 注册
	private void toRegister() {
		if (!TextUtils.isEmpty(urls)) {
			// All form fields and the three uploaded image strings go in one post; imagec may
			// still be empty because onClick does not require the owner photo.
			RequestParams params = new RequestParams();
			// 不可为空
			params.put("mobile", username);
			params.put("code", code);
			params.put("password", password);
			params.put("realname", contact);
			params.put("storename", shopname);
			params.put("address", address);
			// 三联选择
			params.put("regiona", provinceid);
			params.put("regionb", cityid);
			params.put("regionc", districtid);
			// 三图
			params.put("imagea", storepic);
			params.put("imageb", licensepic);
			params.put("imagec", ownerpic);
			// 极光
			String regid = shared.getString(JIGUANG, "");
			params.put("regid", regid);
			String url = APP + urls + GetKey.getkey();
			tu = new ToastUtils(RegisterActivity.this, "正在注册");
			HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] responseBody) {
					if (statusCode == 200) {
						try {
							result = new String(responseBody, Coding);
						} catch (UnsupportedEncodingException e) {
							Log.i("字节流编码输出", "-->失败" + e.toString());
						}
						// An empty or literal null body is ignored without any message.
						if (!TextUtils.isEmpty(result)
								&& !result.equals("null")) {
							if (result.equals("001")) {
								showToast("请输入正确的手机号码");
							} else if (result.equals("002")) {
								showToast("该手机号码已被注册过");
							} else if (result.equals("003")) {
								showToast("请输入密码");
							} else if (result.equals("004")) {
								showToast("验证码错误");
							} else if (result.equals("005")) {
								showToast("联系人为空");
							} else if (result.equals("006")) {
								showToast("店铺名为空");
							} else if (result.equals("007")) {
								showToast("详细地址为空");
							} else if (result.equals("008")) {
								showToast("店铺地址为空");
							} else if (result.equals("009")) {
								showToast("店铺图片或者营业执照为空");
							} else if (result.equals("100")) {
								showToast("该手机号码已加入黑名单");
								finish();
							} else {
								// 保存
								userid = result;
								editor.putString(USERid, userid);// 保存userid
								editor.putString(USERNAME, username);
								editor.putString(PASSWORD, password);
								// commit writes synchronously, so the stored credentials exist
								// before Dialog lets the user leave.
								editor.commit();
								Dialog();
							}
						}
					}
				}

				@Override
				public void onFailure(Throwable e) {
					Log.e("reg", "==>" + e.toString());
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
	}

	private void toUp() {
		if (!TextUtils.isEmpty(url2)) {
			// Nothing is uploaded when no bitmap was decoded; the file sent is the one
			// onActivityResult just rewrote under the current AVA name.
			if (photo != null) {
				RequestParams params = new RequestParams();
				File picture = new File(UIDATA.SDPATH + AVA);
				try {
					// put throws FileNotFoundException when the file is absent; the upload is then
					// skipped with only a log entry.
					params.put("image", picture);
				} catch (FileNotFoundException e) {
					Log.e("pic", "==>" + e.toString());
					return;
				}
				String url = APP + url2 + GetKey.getkey();
				tu = new ToastUtils(RegisterActivity.this, "正在上传…");
				HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						if (statusCode == 200) {
							try {
								result = new String(responseBody, Coding);
							} catch (UnsupportedEncodingException e) {
								Log.i("upload error", "-->" + e.toString());
							}
							// Empty, null and {} replies all count as a failed upload.
							if (!TextUtils.isEmpty(result)
									&& !result.equals("null")
									&& !result.equals("{}")) {
								if (result.equals("001")) {
									showToast("参数错误");
								} else if (result.equals("002")) {
									showToast("上传失败！");
								} else if (result.equals("100")) {
									showToast("该手机号码已加入黑名单");
									finish();
								} else {
									// flag still names the slot chosen before the picker opened,
									// so the returned string and the preview go to the matching
									// button; after tapping ibtn_license, for example, flag is 2
									// and licensepic receives the reply.
									if (flag == 1) {
										storepic = result;
										ibtn_store.setImageBitmap(photo);
										ibtn_store.setBackground(null);
									} else if (flag == 2) {
										licensepic = result;
										ibtn_license.setImageBitmap(photo);
										ibtn_license.setBackground(null);
									} else if (flag == 3) {
										ownerpic = result;
										ibtn_owner.setImageBitmap(photo);
										ibtn_owner.setBackground(null);
									}

								}
							} else {
								showToast("上传失败！");
							}
						}
					}

					@Override
					public void onFailure(Throwable e) {
						Log.e("pic", "==>" + e.toString());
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
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ibtn_back:
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		// Only the phone number is read here, and the code request is sent only after it passes
		// both checks.
		case R.id.btn_code:
			username = et_username.getText().toString();
			if (TextUtils.isEmpty(username)) {
				showToast("请输入手机号码");
			} else if (!CheckValue.isMobileNO(username)) {
				showToast("手机号码格式错误");
			} else {
				toCode();
			}
			break;
		case R.id.tv_terms:
			Intent it1 = new Intent(RegisterActivity.this, TermsActivity.class);
			it1.putExtra("from", "terms");
			startActivity(it1);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.ibtn_check:
			if (ischeck) {
				ischeck = false;
				ibtn_check.setImageResource(R.drawable.check_off);
			} else {
				ischeck = true;
				ibtn_check.setImageResource(R.drawable.check_on);
			}
			break;
		case R.id.btn_register:
			// Fields are copied into the shared strings first because toRegister posts those
			// strings, not the views.
			code = et_code.getText().toString();
			password = et_password.getText().toString();
			again = et_again.getText().toString();
			contact = et_contact.getText().toString();
			shopname = et_shopname.getText().toString();
			address = et_address.getText().toString();
			username = et_username.getText().toString();
			// Checks run in this order and only the first failure is shown; the owner photo is not
			// required.
			if (TextUtils.isEmpty(username)) {
				showToast("请输入手机号码");
			} else if (!CheckValue.isMobileNO(username)) {
				showToast("手机号码格式错误");
			} else if (TextUtils.isEmpty(code)) {
				showToast("请输入验证码");
			} else if (TextUtils.isEmpty(password)) {
				showToast("请输入密码");
			} else if (password.length() < 6) {
				showToast("密码长度小于6");
			} else if (!password.equals(again)) {
				showToast("密码不一致");
			} else if (TextUtils.isEmpty(contact)) {
				showToast("请输入联系人");
			} else if (TextUtils.isEmpty(shopname)) {
				showToast("请输入店铺名称");
			} else if (TextUtils.isEmpty(provinceid)
					|| TextUtils.isEmpty(cityid)
					|| TextUtils.isEmpty(districtid)) {
				showToast("请选择店铺地址");
			} else if (TextUtils.isEmpty(address)) {
				showToast("请输入详细地址");
			} else if (TextUtils.isEmpty(storepic)) {
				showToast("请上传店铺图片");
			} else if (TextUtils.isEmpty(licensepic)) {
				showToast("请上传营业执照或房屋租赁合同");
			} else if (!ischeck) {
				showToast("请先阅读并同意《本平台商户使用合作协议》");
			} else {
				toRegister();
			}
			break;
		case R.id.btn_province:
			PDialog();
			break;
		case R.id.btn_city:
			// The city and district buttons do nothing until the level above has an id.
			if (!TextUtils.isEmpty(provinceid)) {
				CDialog(provinceid);
			}
			break;
		case R.id.btn_district:
			if (!TextUtils.isEmpty(cityid)) {
				DDialog(cityid);
			}
			break;
		case R.id.ibtn_store:
			// Each photo button sets the target file name and slot before ADialog, because
			// onActivityResult and toUp read both later.
			AVA = "store.jpg";
			flag = 1;
			ADialog();
			break;
		case R.id.ibtn_license:
			AVA = "license.jpg";
			flag = 2;
			ADialog();
			break;
		case R.id.ibtn_owner:
			AVA = "owner.jpg";
			flag = 3;
			ADialog();
			break;
		}
	}

	// 时间
	private class TimeCount extends CountDownTimer {
		/**
		 * Counts down on the given button: each tick disables it and shows whole seconds left, so
		 * 42500 ms left shows 42秒, and onFinish re-enables it with a retry label.
		 */
		private Button bt;

		public TimeCount(long millisInFuture, long countDownInterval, Button btn) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
			bt = btn;
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			bt.setText("重新验证");
			bt.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			bt.setClickable(false);
			bt.setText(millisUntilFinished / 1000 + "秒");
		}
	}

	/**
	 * Shown after a successful registration and not cancellable, so the user must pick a button;
	 * both buttons finish with result REGISTER and set the intent's go extra to now or next.
	 */
	@SuppressLint("InflateParams")
	protected void Dialog() {
		dialog = new AlertDialog.Builder(RegisterActivity.this)
				.setCancelable(false).setMessage("为了快速审核通过，请继续完善店铺信息")
				.setPositiveButton("去完善", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int arg1) {
								dialog.dismiss();
								// The launching intent is reused as the result data, with only the
								// go extra added.
								Intent it = getIntent();
								it.putExtra("go", "now");
								setResult(REGISTER, it);
								finish();
								overridePendingTransition(
										R.anim.push_right_in,
										R.anim.push_right_out);
							}
						})
				.setNegativeButton("下次再完善",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int arg1) {
								// 不经历界面，就返回
								dialog.dismiss();
								Intent it = getIntent();
								it.putExtra("go", "next");
								setResult(REGISTER, it);
								finish();
								overridePendingTransition(
										R.anim.push_right_in,
										R.anim.push_right_out);
							}
						}).create();
		dialog.show();
	}

	/**
	 * Image slot being filled: 1 store, 2 license, 3 owner, as set in onClick and read by toUp.
	 */
	private int flag = 1;

	/**
	 * Offers camera or gallery; both paths make sure the image directory exists first, and an
	 * IOException from that step stops the launch with only a log entry.
	 */
	@SuppressLint("InflateParams")
	protected void ADialog() {
		View avaView = LayoutInflater.from(RegisterActivity.this).inflate(
				R.layout.view_avatar, null);
		LinearLayout ll_photo = (LinearLayout) avaView
				.findViewById(R.id.ll_photo);
		LinearLayout ll_album = (LinearLayout) avaView
				.findViewById(R.id.ll_album);
		dialog = new AlertDialog.Builder(RegisterActivity.this).setView(
				avaView).create();
		// 拍摄
		ll_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					boolean sdCardExist = UIDATA.isFileExist("");
					if (!sdCardExist) {
						UIDATA.createSDDir("");
					}
					Intent openCameraIntent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// The camera writes straight to SDPATH plus AVA, which is why onActivityResult
					// reads that path rather than the returned intent.
					openCameraIntent.putExtra(
							MediaStore.EXTRA_OUTPUT,
							Uri.fromFile(new File(UIDATA.SDPATH + AVA)));
					startActivityForResult(openCameraIntent, PHOTOHRAPH);
				} catch (IOException e) {
					Log.e("isFileExist", "==>" + e.getMessage());
				}
			}
		});
		// 从相册选择
		ll_album.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				try {
					boolean sdCardExist = UIDATA.isFileExist("");
					if (!sdCardExist) {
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

	/**
	 * Camera results need RESULT_OK, while gallery results need non-null data; in both cases the
	 * image is decoded through ImageCompress into photo, written back as a quality 100 JPEG to
	 * SDPATH plus AVA, and uploaded by toUp.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 拍摄
		if (requestCode == PHOTOHRAPH && resultCode == RESULT_OK) {
			// 设置文件保存路径
			File picture = new File(UIDATA.SDPATH + AVA);
			Uri uri = Uri.fromFile(picture);
			ImageCompress compress = new ImageCompress();
			ImageCompress.CompressOptions options = new ImageCompress.CompressOptions();
			options.uri = uri;
			photo = compress.compressFromUri(this, options);
			try {
				File f = new File(UIDATA.SDPATH + AVA);
				// Deleting and then opening a new stream replaces any earlier image for this slot,
				// including the camera output that was just decoded.
				if (f.exists()) {
					f.delete();
				}
				FileOutputStream out = new FileOutputStream(f);
				try {
					photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
					out.flush();
				} finally {
					// finally closes the stream even if compress throws.
					out.close();
				}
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

		if (data != null) {
			// 相册
			if (requestCode == PHOTOZOOM) {
				Uri uri = data.getData();
				ImageCompress compress = new ImageCompress();
				ImageCompress.CompressOptions options = new ImageCompress.CompressOptions();
				options.uri = uri;
				photo = compress.compressFromUri(this, options);
				try {
					File f = new File(UIDATA.SDPATH + AVA);
					if (f.exists()) {
						f.delete();
					}
					FileOutputStream out = new FileOutputStream(f);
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
					Log.e("[Android]", "目录为：" + uri);
				}
			}
		}
	}

	// 省、市、区
	protected void PDialog() {
		// Loads provinces from the local helper; column 1 is the display name and column 2 the id,
		// copied into parallel arrays before the cursor closes.
		MyHelper phelp = new MyHelper(RegisterActivity.this);
		Cursor cur = phelp.select();
		if (cur == null) {
			phelp.close();
			showToast("系统没有开通任何服务区域");
		} else {
			int c = cur.getCount();
			parray = new String[c];
			pids = new String[c];
			// An empty cursor is treated like a null one: everything is closed and the same
			// message is shown.
			if (c > 0) {
				for (int i = 0; i < c; i++) {
					cur.moveToPosition(i);
					parray[i] = cur.getString(1);
					pids[i] = cur.getString(2);
				}
				cur.close();
				phelp.close();
				// 弹出框
				new AlertDialog.Builder(RegisterActivity.this)
						.setTitle("选择省份")
						.setItems(parray,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Choosing a province clears the city and district ids and
										// labels, since they belonged to the old province, then
										// opens the city list.
										ppp = parray[which];
										provinceid = pids[which];
										cityid = "";
										districtid = "";
										btn_city.setText("");
										btn_district.setText("");
										btn_province.setText(ppp);
										// 显示市
										dialog.dismiss();
										CDialog(provinceid);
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
	 * Same pattern as PDialog for the cities under province id s; picking one clears the district
	 * and opens the district list.
	 */
	protected void CDialog(String s) {
		MyHelper phelp = new MyHelper(RegisterActivity.this);
		Cursor cur = phelp.select(s, 2);
		if (cur == null) {
			phelp.close();
			// ppp is the last chosen province name, placed before the message.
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
				// 弹出框
				new AlertDialog.Builder(RegisterActivity.this)
						.setTitle("选择城市")
						.setItems(carray,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										ccc = carray[which];
										cityid = cids[which];
										districtid = "";
										btn_city.setText(ccc);
										btn_district.setText("");
										dialog.dismiss();
										// 区县
										DDialog(cityid);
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
	 * Last level of the chain; choosing a district sets districtid and opens nothing further.
	 */
	protected void DDialog(String s) {
		MyHelper phelp = new MyHelper(RegisterActivity.this);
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
				// 弹出框
				new AlertDialog.Builder(RegisterActivity.this)
						.setTitle("选择区县")
						.setItems(darray,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										ddd = darray[which];
										districtid = dids[which];
										btn_district.setText(ddd);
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

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the slot and file name so a picker result that arrives after recreation still goes
		// to the right photo.
		outState.putInt("flag", flag);
		outState.putString("ava", AVA);
	}

	@Override
	protected void onDestroy() {
		// Frees the pixel memory of the last decoded photo when the screen is destroyed.
		if (photo != null) {
			photo.recycle();
			photo = null;
		}
		super.onDestroy();
	}

	// 复用同一个Toast
	private void showToast(String msg) {
		// One Toast is created on first use and then reused, so a new message replaces the one on
		// screen instead of queueing behind it.
		if (mToast == null) {
			mToast = Toast.makeText(RegisterActivity.this, msg,
					Toast.LENGTH_SHORT);
			mToast.setGravity(Gravity.CENTER, 0, 0);
		} else {
			mToast.setText(msg);
		}
		mToast.show();
	}

	// 返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For the back key the screen finishes with the slide-out animation and good becomes
		// false, so the && skips super.onKeyDown and false is returned; other keys return the
		// superclass result.
		boolean good = true;
		if (keyCode == KeyEvent.KEYCODE_BACK) {// 监控/拦截/屏蔽返回键
			finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			good = false;
		}
		return good && super.onKeyDown(keyCode, event);
	}
}
