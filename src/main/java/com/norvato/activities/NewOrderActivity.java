/*
 * Collects a delivery order on one screen, uploads a reference picture and posts the order to the
 * server. A picture is chosen through ADialog; onActivityResult compresses it and rewrites it to
 * one file, and toUp uploads that file and stores the returned id in pic. Date, time and the
 * three-level region come from dialogs that write string fields directly, while the text inputs
 * are read only when the confirm button is tapped. onClick then validates the fields in a fixed
 * order and calls toNew, which finishes the screen with NEWORDER as the result code on a success
 * reply. Both requests share the result field and the tu progress toast.
 */
package com.norvato.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;

/**
 * 发布订单界面
 */
public class NewOrderActivity extends Activity implements OnClickListener {

    /**
     * A single reused toast: showToast creates it once and afterwards only swaps the text, so a
     * new message replaces the one on screen instead of queueing behind it.
     */
    private Toast mToast;
    /**
     * matter1 formats full dates for btn_date and the nowdate comparison; matter2 gives the
     * two-digit hour that TimeDialog uses to drop past slots.
     */
    private SimpleDateFormat matter1, matter2;
    /**
     * The time the screen was set up. It supplies today's date and the earliest day the date
     * picker allows.
     */
    private Date nd;
    private SharedPreferences shared;
    /**
     * Passed as the "to" extra to MainActivity when a server reply is 100.
     */
    private final int LOGIN = 0x01;
    /**
     * Result code handed back to the caller after an order is submitted successfully.
     */
    private final int NEWORDER = 0x0b;
    /**
     * Request codes for the camera and gallery activities; onActivityResult branches on them.
     */
    private final int PHOTOHRAPH = 8;
    private final int PHOTOZOOM = 9;
    private final String IMAGE_UNSPECIFIED = "image/*";
    /**
     * Name of the single image file under UIDATA.SDPATH. The camera writes to it, both picture
     * paths overwrite it with the compressed JPEG, and toUp uploads it.
     */
    private String AVA = "goods.jpg";
    /**
     * The last compressed picture. toUp returns early while it is null, and onDestroy recycles it.
     */
    private Bitmap photo = null;
    /**
     * Base address. Each request URL is this plus a query string, the user id from preferences and
     * GetKey.getkey().
     */
    private final String APP = "https://www.flowershop.example/";
    private final String USERID = "&userid=";
    private final String Coding = "utf-8";
    private final String url1 = "?action=app&do=addorder";
    private final String url2 = "?action=app&do=addorderimage";
    private final String SP_NAME = "norvato";
    /**
     * Key under which the user id is read, before each request, from the preferences file named by
     * SP_NAME.
     */
    private final String USERid = "userid";
    private String userid = "";
    /**
     * Chooser dialog built by ADialog, kept in a field so that its option listeners can dismiss
     * it.
     */
    private Dialog dialog = null;
    /**
     * Response text shared by both request handlers. onStart and onFinish reset it to empty, so
     * one reply does not carry over into the next request.
     */
    private String result = "";
    private ImageButton ibtn_back, ibtn_sw, ibtn_goods;
    private EditText et_goods, et_old, et_want, et_income, et_tel, et_address,
            et_contents, et_signature, et_tel2, et_remark;
    private Button btn_date, btn_time, btn_province, btn_city, btn_district,
            btn_ok;
    private final String mode1 = "yyyy-MM-dd", mode2 = "HH";
    /**
     * Form values sent by toNew. The text ones are copied from the inputs in onClick; date, time,
     * the region ids and their names ppp, ccc and ddd are set by the dialogs; pic is the image id
     * returned by toUp.
     */
    private String date = "", nowdate = "", time = "", pic = "", goods = "", old = "", want = "", income = "", tel = "", address = "", contents = "", signup = "", tel2 = "", remark = "", provinceid = "", cityid = "", districtid = "",
                 ppp = "", ccc = "", ddd = "";
    /**
     * times backs the time dialog list and is replaced on each TimeDialog call. The p, c and d
     * arrays are parallel name/id pairs filled from the local database by the region dialogs, so
     * index i of a name array matches index i of its id array.
     */
    private String[] times = UIDATA.TIMES, parray = null, pids = null, carray = null, cids = null, darray = null, dids = null;
    private ToastUtils tu;
    /**
     * Public flag, sent as ispublic 1 or 0. ibtn_sw toggles it, and it starts on.
     */
    private boolean isOpen = true;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_neworder);
        ActionBar actionBar = getActionBar();
        // The action bar is hidden; navigation back goes through ibtn_back and the back key.
        actionBar.hide();
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        ibtn_back = (ImageButton) findViewById(R.id.ibtn_back);
        ibtn_back.setOnClickListener(this);
        ibtn_sw = (ImageButton) findViewById(R.id.ibtn_sw);
        ibtn_sw.setOnClickListener(this);
        ibtn_goods = (ImageButton) findViewById(R.id.ibtn_goods);
        ibtn_goods.setOnClickListener(this);
        et_goods = (EditText) findViewById(R.id.et_goods);
        et_old = (EditText) findViewById(R.id.et_old);
        et_want = (EditText) findViewById(R.id.et_want);
        btn_date = (Button) findViewById(R.id.btn_date);
        btn_date.setOnClickListener(this);
        btn_time = (Button) findViewById(R.id.btn_time);
        btn_time.setOnClickListener(this);
        et_income = (EditText) findViewById(R.id.et_income);
        et_tel = (EditText) findViewById(R.id.et_tel);
        btn_province = (Button) findViewById(R.id.btn_province);
        btn_province.setOnClickListener(this);
        btn_city = (Button) findViewById(R.id.btn_city);
        btn_city.setOnClickListener(this);
        btn_district = (Button) findViewById(R.id.btn_district);
        btn_district.setOnClickListener(this);
        et_address = (EditText) findViewById(R.id.et_address);
        et_contents = (EditText) findViewById(R.id.et_contents);
        et_signature = (EditText) findViewById(R.id.et_signature);
        et_tel2 = (EditText) findViewById(R.id.et_tel2);
        et_remark = (EditText) findViewById(R.id.et_remark);
        btn_ok = (Button) findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(this);
        // Makes the picture button a square as wide as the screen minus DensityUtil.dip2px of 24.
        // For example, a 1080 px wide screen with dip2px returning 72 gives 1008 by 1008.
        int width = this.getResources().getDisplayMetrics().widthPixels
                - DensityUtil.dip2px(this, 24);
        ViewGroup.LayoutParams para = ibtn_goods.getLayoutParams();
        para.width = width;
        para.height = width;
        ibtn_goods.setLayoutParams(para);
        shared = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        matter1 = new SimpleDateFormat(mode1);
        matter2 = new SimpleDateFormat(mode2);
        nd = new Date();
        // Preselects today. nowdate keeps that value so the time button can tell whether the
        // chosen day is still today.
        date = matter1.format(nd);
        nowdate = date;
        btn_date.setText(date);
        // Seeds the date picker's initial year, zero-based month and day.
        Calendar dateAndTime = Calendar.getInstance(Locale.CHINA);
        mYear = dateAndTime.get(Calendar.YEAR);
        mMonth = dateAndTime.get(Calendar.MONTH);
        mDay = dateAndTime.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Uploads the picture file as the multipart field image. It needs photo to be set and the file
     * already written by onActivityResult. Any reply other than empty, null, {}, 001, 002 or 100
     * is taken as the image id. That id goes into pic and the picture appears on ibtn_goods, which
     * is what lets onClick pass its picture check.
     */
    private void toUp() {
        if (TextUtils.isEmpty(url2))
            return;
        if (photo == null)
            return;
        RequestParams params = new RequestParams();
        File picture = new File(UIDATA.SDPATH + AVA);
        try {
            params.put("image", picture);
        } catch (FileNotFoundException e1) {
            Log.e("pic", "==>" + e1.toString());
            return;
        }
        // The user id is read again on each request, so the value current at request time is used.
        userid = shared.getString(USERid, "");
        String url = APP + url2 + USERID + userid
                + GetKey.getkey();
        // Creates a new progress toast for each request; onStart shows it and onFinish cancels it.
        tu = new ToastUtils(this, "正在上传");
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    byte[] responseBody) {
                // Only status 200 is examined; any other status reaching onSuccess shows nothing.
                if (statusCode == 200) {
                    try {
                        // If the charset is unsupported, result stays at the empty value set in
                        // onStart, and the next check reports failure.
                        result = new String(responseBody, Coding);
                    } catch (UnsupportedEncodingException e1) {
                        Log.i("upload error", "-->" + e1.toString());
                    }
                    if (TextUtils.isEmpty(result) || result.equals("null")
                            || result.equals("{}")) {
                        showToast("上传失败！");
                        return;
                    }
                    if (result.equals("001")) {
                        showToast("上传失败！");
                        return;
                    } else if (result.equals("002")) {
                        showToast("上传失败！");
                        return;
                    } else if (result.equals("100")) {
                        // Reply 100 shows a notice and opens MainActivity with LOGIN as the "to"
                        // extra; this screen is not finished here.
                        showToast("您已加入黑名单");
                        Intent it = new Intent(NewOrderActivity.this,
                                MainActivity.class);
                        it.putExtra("to", LOGIN);
                        startActivity(it);
                    }
                    else {
                        // The bitmap is shown only once the server has accepted it. A failed
                        // upload leaves the earlier image and pic unchanged.
                        pic = result;
                        ibtn_goods.setImageBitmap(photo);
                        ibtn_goods.setBackground(null);
                    }
                }
            }

            @Override
            public void onFailure(Throwable e) {
                // Transport errors are logged and show the shared http_client_false string; pic is
                // left as it was.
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

    /**
     * Posts every form field plus the region ids, the uploaded image id and the public flag.
     * Callers must validate first, because toNew itself checks only the url constant. Reply 000
     * means success; 001 and 002 show messages; 100 sends the user to MainActivity; anything else
     * shows the generic failure.
     */
    private void toNew() {
        if (TextUtils.isEmpty(url1))
            return;
        RequestParams params = new RequestParams();
        params.put("regiona", provinceid);
        params.put("regionb", cityid);
        params.put("regionc", districtid);
        params.put("imageid", pic);
        params.put("description", goods);
        params.put("price", old);
        params.put("memberprice", want);
        params.put("orderdate", date);
        params.put("ordertime", time);
        params.put("username", income);
        params.put("mobile", tel);
        params.put("address", address);
        params.put("recontent", contents);
        params.put("rename", signup);
        params.put("usermobile", tel2);
        params.put("remark", remark);
        // ispublic follows the ibtn_sw switch: on sends 1, off sends 0.
        if(isOpen){
            params.put("ispublic", "1");
        }else{
            params.put("ispublic", "0");
        }
        userid = shared.getString(USERid, "");
        String url = APP + url1 + USERID + userid
                + GetKey.getkey();
        tu = new ToastUtils(this, "正在提交");
        HttpUtil.post(url, params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] headers,
                    byte[] responseBody) {
                if (statusCode == 200) {
                    try {
                        result = new String(responseBody, Coding);
                    } catch (UnsupportedEncodingException e1) {
                        Log.i("new", "-->" + e1.toString());
                    }
                    if (TextUtils.isEmpty(result) || result.equals("null")
                            || result.equals("{}")) {
                        showToast("提交失败！");
                        return;
                    }
                    // On success the launching intent is returned with NEWORDER as the result
                    // code, and the screen closes with the same slide animation as the back
                    // button.
                    if (result.equals("000")) {
                        showToast("新单提交成功");
                        Intent it = NewOrderActivity.this.getIntent();
                        setResult(NEWORDER, it);
                        NewOrderActivity.this.finish();
                        overridePendingTransition(R.anim.push_right_in,
                                R.anim.push_right_out);
                    } else if (result.equals("001")) {
                        showToast("未登录");
                    } else if (result.equals("002")) {
                        showToast("提交失败！");
                    }else if (result.equals("100")) {
                        showToast("您已加入黑名单");
                        Intent it = new Intent(NewOrderActivity.this,
                                MainActivity.class);
                        it.putExtra("to", LOGIN);
                        startActivity(it);
                    }
                    else
                        showToast("提交失败！");
                }
            }

            @Override
            public void onFailure(Throwable e) {
                Log.e("new", "==>" + e.toString());
                showToast(getResources()
                        .getString(R.string.http_client_false));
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
     * One click handler for every button, dispatched by view id.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ibtn_back:
            finish();
            overridePendingTransition(R.anim.push_right_in,
                    R.anim.push_right_out);
            break;

        case R.id.btn_ok:
            // The text inputs are copied into fields here, just before validation, so toNew sends
            // what is on screen at the moment of the tap.
            goods = et_goods.getText().toString();
            old = et_old.getText().toString();
            want = et_want.getText().toString();
            income = et_income.getText().toString();
            tel = et_tel.getText().toString();
            address = et_address.getText().toString();
            contents = et_contents.getText().toString();
            signup = et_signature.getText().toString();
            tel2 = et_tel2.getText().toString();
            remark = et_remark.getText().toString();
            // Checks run in this order and stop at the first failure with one toast: picture,
            // description, original price, wanted price, date, time, recipient, recipient phone
            // and its format, all three region ids, address.
            if (TextUtils.isEmpty(pic)) {
                showToast("请上传参考图片");
                return;
            }
            if (TextUtils.isEmpty(goods)) {
                showToast("请输入商品详细信息");
                return;
            }
            if (TextUtils.isEmpty(old)) {
                showToast("请输入原价");
                return;
            }
            if (TextUtils.isEmpty(want)) {
                showToast("请输入您的意向价格");
                return;
            }
            if (TextUtils.isEmpty(date)) {
                showToast("请选择配送日期");
                return;
            }
            if (TextUtils.isEmpty(time)) {
                showToast("请选择配送时间");
                return;
            }
            if (TextUtils.isEmpty(income)) {
                showToast("请输入收花人");
                return;
            }
            if (TextUtils.isEmpty(tel)) {
                showToast("请输入收花人联系电话");
                return;
            }
            if (!CheckValue.isMobileNO(tel)) {
                showToast("联系电话格式错误");
                return;
            }
            if (TextUtils.isEmpty(provinceid)
                    || TextUtils.isEmpty(cityid)
                    || TextUtils.isEmpty(districtid)) {
                showToast("请选择配送区域");
                return;
            }
            if (TextUtils.isEmpty(address)) {
                showToast("请输入详细地址");
                return;
            }
            // The second phone is optional; its format is checked only when it is filled in.
            if (!TextUtils.isEmpty(tel2)) {
                if (!CheckValue.isMobileNO(tel2)) {
                    showToast("订花人电话格式错误");
                    return;
                }
            }
            toNew();
            break;

        case R.id.ibtn_goods:
            ADialog();
            break;

        // date
        case R.id.btn_date:
            showDialog(1);
            break;

        case R.id.btn_time:
            // A time slot needs a date. For today, TimeDialog(2) drops slots whose hour has
            // passed; any later date gets the full list.
            if (!TextUtils.isEmpty(date)) {
                if (nowdate.equals(date))
                    TimeDialog(2);
                else
                    TimeDialog(1);
            } else {
                showToast("请先选择配送日期");
                return;
            }
            break;

        case R.id.btn_province:
            PDialog();
            break;

        case R.id.btn_city:
            // City and district taps do nothing until the level above is chosen, because their
            // queries take the parent id.
            if (TextUtils.isEmpty(provinceid))
                return;
            CDialog(provinceid);
            break;

        case R.id.btn_district:
            if (TextUtils.isEmpty(cityid))
                return;
            DDialog(cityid);
            break;
            
        case R.id.ibtn_sw:
            // Flips the public flag and its icon together, so the icon tracks the value toNew will
            // send.
            if(isOpen){
                ibtn_sw.setImageResource(R.drawable.switch_off);
                isOpen = false;
            }else{
                ibtn_sw.setImageResource(R.drawable.switch_on);
                isOpen = true;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Initial values for the date picker, set in init and overwritten in onDateSet.
     */
    private int mYear, mMonth, mDay;
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                int dayOfMonth) {
            String mm, dd;
            mYear = year;
            // monthOfYear is zero-based, so values 0 to 8 are months 1 to 9 and need a leading
            // zero. For example, monthOfYear 2 and day 5 give "-03-05".
            if (monthOfYear <= 8) {
                mMonth = monthOfYear + 1;
                mm = "0" + mMonth;
            } else {
                mMonth = monthOfYear + 1;
                mm = String.valueOf(mMonth);
            }
            if (dayOfMonth <= 9) {
                mDay = dayOfMonth;
                dd = "0" + mDay;
            } else {
                mDay = dayOfMonth;
                dd = String.valueOf(mDay);
            }
            // date has the same yyyy-MM-dd shape as matter1's output, so it equals nowdate when
            // today is picked again.
            date = String.valueOf(mYear) + "-" + mm + "-" + dd;
            btn_date.setText(date);
            // Clears the time because the allowed slots depend on the day, so the user must pick a
            // slot again.
            time = "";
            btn_time.setText(time);
        }
    };

    /**
     * Builds the dialog for showDialog(1); any other id returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == 1) {
            DatePickerDialog dl = new DatePickerDialog(this,
                    mDateSetListener, mYear, mMonth, mDay);
            DatePicker dp = dl.getDatePicker();
            // Days before the screen was opened cannot be chosen.
            dp.setMinDate(nd.getTime());
            dialog = dl;
        }
        return dialog;
    }

    /**
     * With i == 2, the leading entries of UIDATA.TIMES are skipped, the count being the current
     * hour minus 6; any other i shows the full list.
     */
    protected void TimeDialog(int i) {
        if (i == 2) {
            String[] ts = UIDATA.TIMES;
            int l = ts.length;
            Date d = new Date();
            String h = matter2.format(d);
            // Drops a leading zero from the HH text before parsing, so "09" becomes "9".
            if (h.substring(0, 1).equals("0"))
                h = h.substring(1);
            int t = Integer.parseInt(h);
            // After hour 22 the dialog is not shown, and a toast appears instead.
            if (t > 22) {
                showToast("请选择明天进行配送");
                return;
            }
            
            // Before hour 6 nothing is skipped.
            if (t < 6)
                t = 6;
            // Worked case: at hour 14, num is 8, so times gets l - 8 entries copied from ts[8]
            // onward.
            int num = t - 6;
            times = new String[l - (t - 6)];
            int k = 0;
            for (int j = num; j < l; j++) {
                times[k] = ts[j];
                k++;
            }
        } else {
            times = UIDATA.TIMES;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                NewOrderActivity.this);
        builder.setTitle("选择时间").setCancelable(true)
                .setItems(times, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which indexes the times array just built, so the chosen label is the
                        // filtered entry.
                        time = times[which];
                        btn_time.setText(time);
                        dialog.dismiss();
                    }
                }).show();
        return;
    }

    /**
     * Offers camera or gallery. Either option dismisses the chooser, creates the SD directory when
     * UIDATA.isFileExist reports it missing, and starts an activity whose result onActivityResult
     * handles.
     */
    @SuppressLint("InflateParams")
    protected void ADialog() {
        View avaView = LayoutInflater.from(this).inflate(
                R.layout.view_avatar, null);
        LinearLayout ll_photo = (LinearLayout) avaView
                .findViewById(R.id.ll_photo);
        LinearLayout ll_album = (LinearLayout) avaView
                .findViewById(R.id.ll_album);
        AlertDialog.Builder DialogBuilder = new AlertDialog.Builder(NewOrderActivity.this).setView(avaView);
        dialog = DialogBuilder.create();
        ll_photo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                try {
                    if (!UIDATA.isFileExist("")) {
                        UIDATA.createSDDir("");
                    }
                    Intent openCameraIntent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    // The camera writes straight to the shared image file, so its result is read
                    // from that file rather than from the returned intent.
                    openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            Uri.fromFile(new File(UIDATA.SDPATH + AVA)));
                    startActivityForResult(openCameraIntent, PHOTOHRAPH);
                } catch (IOException e) {
                    Log.e("isFileExist", "==>" + e.getMessage());
                }
            }
        });
        ll_album.setOnClickListener(new OnClickListener() {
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
     * Loads provinces from the local database, taking column 1 as the label and column 2 as the
     * id. A null cursor or zero rows ends with a toast and no dialog. Picking a province opens
     * CDialog for it, so the three levels are chosen in one chain.
     */
    protected void PDialog() {
        MyHelper phelp = new MyHelper(this);
        Cursor cur = phelp.select();
        if (cur == null) {
            phelp.close();
            showToast("系统没有开通任何服务区域");
            return;
        } else {
            final int c = cur.getCount();
            parray = new String[c];
            pids = new String[c];
            if (c > 0) {
                for (int i = 0; i < c; i++) {
                    cur.moveToPosition(i);
                    parray[i] = cur.getString(1);
                    pids[i] = cur.getString(2);
                }
            } else {
                // In the empty case the cursor and helper are closed before returning as well.
                cur.close();
                phelp.close();
                showToast("系统没有开通任何服务区域");
                return;
            }
            cur.close();
            phelp.close();
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                NewOrderActivity.this);
        builder.setTitle("选择省份")
                .setItems(parray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ppp = parray[which];
                        provinceid = pids[which];
                        // A new province invalidates the lower levels. Their ids and labels are
                        // cleared, so onClick's region check fails until they are picked again.
                        cityid = "";
                        districtid = "";
                        btn_city.setText(cityid);
                        btn_district.setText(districtid);
                        btn_province.setText(ppp);
                        dialog.dismiss();
                        CDialog(provinceid);
                    }
                }).show();
        return;
    }

    /**
     * Same pattern as PDialog for the cities under province id s; the message for an empty result
     * is prefixed with the province name ppp.
     */
    protected void CDialog(String s) {
        MyHelper phelp = new MyHelper(this);
        Cursor cur = phelp.select(s,2);
        if (cur == null) {
            phelp.close();
            showToast(ppp + "没有开通任何服务区域");
            return;
        } else {
            final int c = cur.getCount();
            carray = new String[c];
            cids = new String[c];
            if (c > 0) {
                for (int i = 0; i < c; i++) {
                    cur.moveToPosition(i);
                    carray[i] = cur.getString(1);
                    cids[i] = cur.getString(2);
                }
            } else {
                cur.close();
                phelp.close();
                showToast(ppp + "没有开通任何服务区域");
                return;
            }
            cur.close();
            phelp.close();
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                NewOrderActivity.this);
        builder.setTitle("选择城市")
                .setItems(carray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ccc = carray[which];
                        cityid = cids[which];
                        // Choosing a city clears only the district, then chains to DDialog.
                        districtid = "";
                        btn_city.setText(ccc);
                        btn_district.setText(districtid);
                        dialog.dismiss();
                        DDialog(cityid);
                    }
                }).show();
        return;
    }

    /**
     * Last level: lists the districts under city id s and only records the choice, without
     * chaining further.
     */
    protected void DDialog(String s) {
        MyHelper phelp = new MyHelper(this);
        Cursor cur = phelp.select(s,3);
        if (cur == null) {
            phelp.close();
            showToast(ppp + ccc + "没有开通任何服务区域");
            return;
        } else {
            final int c = cur.getCount();
            darray = new String[c];
            dids = new String[c];
            if (c > 0) {
                for (int i = 0; i < c; i++) {
                    cur.moveToPosition(i);
                    darray[i] = cur.getString(1);
                    dids[i] = cur.getString(2);
                }
            } else {
                cur.close();
                phelp.close();
                showToast(ppp + ccc + "没有开通任何服务区域");
                return;
            }
            cur.close();
            phelp.close();
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(
                NewOrderActivity.this);
        builder.setTitle("选择区县")
                .setItems(darray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ddd = darray[which];
                        districtid = dids[which];
                        btn_district.setText(ddd);
                        dialog.dismiss();
                    }
                }).show();
        return;
    }

    /**
     * Both picture paths compress the image through ImageCompress, overwrite the shared file with
     * that bitmap as JPEG quality 100, and then call toUp, so the compressed version is what gets
     * uploaded.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri;
        // Camera result: the image is read from the file the camera wrote, not from data, which is
        // why this branch sits outside the data != null check.
        if (requestCode == PHOTOHRAPH && resultCode == Activity.RESULT_OK) {
            File picture = new File(UIDATA.SDPATH + AVA);
            uri = Uri.fromFile(picture);
            ImageCompress mImageCompress = new ImageCompress();
            ImageCompress.CompressOptions options = new ImageCompress.CompressOptions();
            options.uri = uri;
            photo = mImageCompress.compressFromUri(this, options);
            try {
                File f = new File(UIDATA.SDPATH + AVA);
                if (f.exists()) {
                    // The old file is removed before writing, so the upload reads only the new
                    // JPEG.
                    f.delete();
                }
                FileOutputStream out = new FileOutputStream(f);
                try {
                    photo.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    out.flush();
                } finally {
                    out.close();
                }
                // The upload starts only after the stream is closed, so the file is complete when
                // it is read.
                toUp();
            } catch (FileNotFoundException e) {
                Log.e("not found", "==>" + e.toString());
            } catch (IOException ex) {
                Log.e("io", "==>" + ex.toString());
            } catch (Exception e) {
                // Any other failure, such as a null bitmap from compression reaching
                // photo.compress, is logged together with the source uri.
                Log.e("[Android]", e.getMessage());
                Log.e("[Android]", "目录为：" + uri);
            }
        }
        // Gallery results carry the picked image uri in data; a result with no data is ignored.
        if (data != null) {
            switch (requestCode) {
            case PHOTOZOOM:
                uri = data.getData();
                ImageCompress mImageCompress = new ImageCompress();
                ImageCompress.CompressOptions options = new ImageCompress.CompressOptions();
                options.uri = uri;
                photo = mImageCompress.compressFromUri(this, options);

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
                } catch (IOException ex) {
                    Log.e("io", "==>" + ex.toString());
                } catch (Exception e) {
                    Log.e("[Android]", e.getMessage());
                    Log.e("[Android]", "目录为：" + uri);
                }
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Frees the bitmap's pixels when the screen is destroyed.
        if (photo != null) {
            photo.recycle();
            photo = null;
        }
        super.onDestroy();
    }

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
        boolean k = true;
        // The back key closes the screen with the same slide animation as ibtn_back. Other keys
        // go to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.push_right_in,
                    R.anim.push_right_out);
            k = false;
        }
        // For the back key k is false, so the && skips super and false is returned; other keys
        // return super's answer.
        return k && super.onKeyDown(keyCode, event);
    }

}
