/*
 * Checks MyHelper's region import. The bundled region file is read and inserted, then queried by
 * level and parent id and by single id. A second test imports one good batch and then a batch with
 * a city that lacks a list, and expects nothing of the second batch to be stored.
 */
package com.norvato;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.norvato.tools.RegionString;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyHelperTest {

	/**
	 * Reads the row count and closes the cursor, so each query is released before the next.
	 */
	private int count(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}

	/**
	 * Reads the catename column of the first row; the cursor must have at least one row.
	 */
	private String name(Cursor c) {
		c.moveToFirst();
		String s = c.getString(c.getColumnIndex("catename"));
		c.close();
		return s;
	}

	@Test
	public void importsEachLevelUnderItsParent() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// read as SplashActivity reads it
		String s = RegionString.getString(context.getResources().openRawResource(R.raw.region));
		JSONArray provinces = new JSONObject(s).getJSONArray("list");
		MyHelper helper = new MyHelper(context);
		helper.insertAll(provinces);

		// select() with no arguments returns exactly as many rows as there are provinces.
		assertEquals(provinces.length(), count(helper.select()));
		assertEquals(provinces.length(), count(helper.select("0", 1)));
		assertEquals("广东", name(helper.selectP("6")));
		// Against the bundled data: province 6 has two cities and city 77 has three districts.
		assertEquals(2, count(helper.select("6", 2)));
		assertEquals("深圳", name(helper.selectC("77")));
		assertEquals(3, count(helper.select("77", 3)));
		assertEquals("南山区", name(helper.selectD("701")));
		// Districts sit under cities, not provinces, so level 3 under province 6 is empty.
		assertEquals(0, count(helper.select("6", 3)));
		helper.closeDB();
	}

	@Test
	public void cityWithoutListLeavesTablesUnchanged() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		MyHelper helper = new MyHelper(context);
		// First batch: a province with one city whose list is empty, which is expected to be kept.
		helper.insertAll(new JSONArray("[{\"region_id\":\"1\",\"region_name\":\"A\",\"list\":[{\"region_id\":\"10\",\"region_name\":\"B\",\"list\":[]}]}]"));
		// Second batch: city 21 has no list key, and the asserts below expect the whole batch,
		// including city 20 and district 200, to be absent.
		helper.insertAll(new JSONArray("[{\"region_id\":\"2\",\"region_name\":\"C\",\"list\":"
				+ "[{\"region_id\":\"20\",\"region_name\":\"D\",\"list\":[{\"region_id\":\"200\",\"region_name\":\"E\"}]},"
				+ "{\"region_id\":\"21\",\"region_name\":\"F\"}]}]"));
		// Only province 1 from the first batch remains, so province 2 is absent as well.
		assertEquals(1, count(helper.select()));
		assertEquals(0, count(helper.selectC("20")));
		assertEquals(0, count(helper.selectD("200")));
		assertEquals(1, count(helper.selectC("10")));
		helper.closeDB();
	}
}
