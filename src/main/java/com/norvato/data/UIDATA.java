/*
 * Holds app-wide constants: the app's directory on external storage, labels for the two payout
 * methods and the hourly delivery slots. Its helpers check for or create paths under that
 * directory.
 */
package com.norvato.data;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

//公用数据
public class UIDATA {
	/** 本应用在存储卡上的目录 */
	public static final String SDPATH = Environment.getExternalStorageDirectory() + "/norvato/";
	/** 微信APP_ID（占位，尚未申请） */
	public static final String APP_ID = "wx0000000000000000";
	/** 收款方式：0 支付宝，1 银行卡 */
	public static final String[] BINDINGS = { "支付宝", "银行卡" };
	/** 配送时段，从06:00起每小时一段，下标为 小时 - 6 */
	public static final String[] TIMES = { "06:00-07:00", "07:00-08:00", "08:00-09:00",
			"09:00-10:00", "10:00-11:00", "11:00-12:00", "12:00-13:00", "13:00-14:00",
			"14:00-15:00", "15:00-16:00", "16:00-17:00", "17:00-18:00", "18:00-19:00",
			"19:00-20:00", "20:00-21:00", "21:00-22:00", "22:00-23:00" };

	//判断目录下的文件是否存在
	public static boolean isFileExist(String fileName) {
		// fileName is appended to SDPATH, which already ends in a slash; exists is also true when
		// the path is a directory.
		return new File(SDPATH + fileName).exists();
	}

	//在目录下创建文件夹
	public static void createSDDir(String dirName) throws IOException {
		File dir = new File(SDPATH + dirName);
		// Succeeds when the directory already exists; a plain file at that path makes mkdirs fail
		// and raises an IOException.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("无法创建目录：" + dir);
		}
	}
}
