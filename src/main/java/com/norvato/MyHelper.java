/*
 * Keeps a local SQLite copy of a three-level region hierarchy in three tables of identical shape
 * (name, own id, parent id), one table per level. insertAll walks a nested JSON array inside one
 * transaction. It stores each top-level entry with parent "0", each second-level entry under its
 * parent's region_id and each third-level entry under its parent's id, so lookups can walk down by
 * parent id. The select methods return open cursors from getReadableDatabase, while insert and
 * insertAll share a writable handle kept in a field until closeDB.
 */
package com.norvato;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//本地数据库
public class MyHelper extends SQLiteOpenHelper {
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade, which drops all three tables with their
	 * data and recreates them empty.
	 */
	private static int DEFAULT_VERSION = 1;
	//数据库名称
	private static String DB_NAME = "norvato.db";
	//表名称
	private String TBL1 = "province_tbl";
	private String TBL2 = "city_tbl";
	private String TBL3 = "district_tbl";
	/**
	 * Writable handle opened on first use by insertAll or insert; the select methods use their own
	 * local handle instead.
	 */
	private SQLiteDatabase db;

	//定义带参数的构造器
	public MyHelper(Context context) {
		super(context, DB_NAME, null, DEFAULT_VERSION);
	}

	//创建db中的表
	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_TABLE1 = "create table if not exists " + TBL1	+ " ( _id integer primary key autoincrement , catename text , cateid text ,pid text )";
		db.execSQL(CREATE_TABLE1);
		String CREATE_TABLE2 = "create table if not exists " + TBL2	+ " ( _id integer primary key autoincrement , catename text , cateid text ,pid text )";
		db.execSQL(CREATE_TABLE2);
		String CREATE_TABLE3 = "create table if not exists " + TBL3	+ " ( _id integer primary key autoincrement , catename text , cateid text ,pid text )";
		db.execSQL(CREATE_TABLE3);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if(db == null) {
			db = getWritableDatabase();
		}
		// 删除所有表
		db.execSQL("DROP TABLE IF EXISTS " + TBL1);
		db.execSQL("DROP TABLE IF EXISTS " + TBL2);
		db.execSQL("DROP TABLE IF EXISTS " + TBL3);
		// 重新创建新表
		onCreate(db);
	}

	//插入所有数据
	public void insertAll(JSONArray arr) {
		int cl = 0;
		if(db == null) {
			db = getWritableDatabase();
		}
		// Any missing key, unparsable value or other exception is caught and logged before
		// setTransactionSuccessful runs, so endTransaction rolls back every row inserted so far
		// and the method never throws; a null arr fails the same way at arr.length().
		db.beginTransaction(); //开始事务
		try {
			cl = arr.length();
			for(int c = 0; c < cl; c++) {
				JSONObject jc = arr.getJSONObject(c);
				String cid = jc.getString("region_id");
				ContentValues cp = new ContentValues();  
				cp.put("catename", jc.getString("region_name")); 
				cp.put("cateid", cid); 
				cp.put("pid", "0"); //插入省数据到省表
				db.insert(TBL1, null, cp);
				//====================分割线
				String cList = jc.getString("list");
				// An empty "list", the literal string "null" or "[]" all mean no children.
				// Example: {"region_id":"1","region_name":"A","list":"[]"} stores one top-level
				// row with cateid "1" and pid "0" and nothing else.
				if(!TextUtils.isEmpty(cList) && !cList.equals("null") && !cList.equals("[]")) {
					JSONArray arrayx = new JSONArray(cList);
					int xl = arrayx.length();
					if(xl > 0) {
						for(int x = 0; x < xl; x++) {
							JSONObject jx = arrayx.getJSONObject(x);
							// "list" is read before the row is inserted, so a second-level entry
							// without a "list" key throws and rolls back the whole import.
							String xList = jx.getString("list");
							String xid = jx.getString("region_id");
							ContentValues cx = new ContentValues();  
							cx.put("catename", jx.getString("region_name")); 
							cx.put("cateid", xid); 
							cx.put("pid", cid); //插入市数据到市表
							db.insert(TBL2, null, cx); 
							//====================分割线
							if(!TextUtils.isEmpty(xList) && !xList.equals("null") && !xList.equals("[]")) {
								JSONArray arrayq = new JSONArray(xList);
								int ql = arrayq.length();
								if(ql > 0) {
									for(int q = 0; q < ql; q++) {
										JSONObject jq = arrayq.getJSONObject(q);
										ContentValues cq = new ContentValues();  
										cq.put("catename", jq.getString("region_name")); 
										cq.put("cateid", jq.getString("region_id")); 
										// Example: a third-level entry with region_id "303" under
										// a second-level entry with region_id "30" is stored with
										// cateid "303" and pid "30".
										cq.put("pid", xid); //插入区域数据到区域表
										db.insert(TBL3, null, cq); 
									}
								}
							}
						}
					}
				}
			}
			db.setTransactionSuccessful();//设置事务标志为成功
		} catch (JSONException e) {
			Log.e("json", "==>"+ e.getMessage());
		} catch (Exception e) {
			Log.e("Exception", "==>" + e.getMessage());
		} finally {
			db.endTransaction();
		}
	}
	
	//插入数据
	public void insert(String catename, String cateid, String pid, int t) {
		if(db == null) {
			db = getWritableDatabase();
		}
		ContentValues cv = new ContentValues();  
		cv.put("catename", catename); 
		cv.put("cateid", cateid); 
		cv.put("pid", pid); 
		// t picks the table: 1, 2 and 3 are the top, second and third level, and any other value
		// inserts nothing; this single insert runs outside any transaction.
		switch (t) {
		case 1:
			db.insert(TBL1, null, cv);
			break;
		case 2:
			db.insert(TBL2, null, cv);
			break;
		case 3:
			db.insert(TBL3, null, cv);
			break;
		default:
			break;
		}
	}
	
	//关闭数据库
	public void closeDB() {
		// Closes only the handle cached by insert or insertAll; if neither has run, nothing is
		// closed.
		if(db != null) {
			db.close();
		}
	}
	
	//查询数据
	public Cursor select(String pid, int t) {
		SQLiteDatabase db = getReadableDatabase();
		String TBL_NAME = "";
		// Returns the children of one parent; for example t = 2 with a top-level id lists the
		// second-level rows under it, and any t other than 1, 2 or 3 also uses the second-level
		// table. The caller must close the cursor.
		switch (t) {
		case 1:
			TBL_NAME = TBL1;
			break;
		case 2:
			TBL_NAME = TBL2;
			break;
		case 3:
			TBL_NAME = TBL3;
			break;
		default:
			TBL_NAME = TBL2;
			break;
		}
		String SELECTDATE = "SELECT * FROM " + TBL_NAME + " WHERE pid = ?";
		return db.rawQuery(SELECTDATE, new String[]{pid});
	}
	
	//查询省数据
	public Cursor selectP(String pid) {
		// The argument is matched against cateid, so this finds a top-level row by its own id
		// rather than its children.
		SQLiteDatabase db = getReadableDatabase();
		String SELECTDATE = "SELECT * FROM " + TBL1 + " WHERE cateid = ?";
		return db.rawQuery(SELECTDATE, new String[]{pid});
	}
	
	//查询市数据
	public Cursor selectC(String cid) {
		SQLiteDatabase db = getReadableDatabase();
		String SELECTDATE = "SELECT * FROM " + TBL2 + " WHERE cateid = ?";
		return db.rawQuery(SELECTDATE, new String[]{cid});
	}
	
	//查询区域数据
	public Cursor selectD(String did) {
		SQLiteDatabase db = getReadableDatabase();
		String SELECTDATE = "SELECT * FROM " + TBL3 + " WHERE cateid = ?";
		return db.rawQuery(SELECTDATE, new String[]{did});
	}
	
	//查询db中的数据
	public Cursor select() {
		SQLiteDatabase db = getReadableDatabase();
		// Every top-level row with all columns, with no ORDER BY.
		return db.query(TBL1, null,  null, null, null, null, null);
	}
	
}
