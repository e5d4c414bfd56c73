// 代替 com.yeyclude.tools.JSONResolve（库不可得）：把JSON数组逐条解析为Map，按第一组名称取字段
// （缺少的字段为 ""，JSON null 为 "null"，嵌套数组为其JSON文字），以第二组名称为键，追加到给定的
// 列表（没有则新建）；numberofadd 为本次追加的条数，解析出错时只记日志，之前的条目保留。
package com.yeyclude.tools;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JSONResolve {
	private List<Map<String, Object>> listItems;
	private int added = 0;

	public JSONResolve(String json, String[] names, String[] keys) {
		this(json, names, keys, null);
	}

	public JSONResolve(String json, String[] names, String[] keys, List<Map<String, Object>> list) {
		listItems = list != null ? list : new ArrayList<Map<String, Object>>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				Map<String, Object> map = new HashMap<String, Object>();
				for (int j = 0; j < names.length; j++) {
					map.put(keys[j], item.optString(names[j]));
				}
				listItems.add(map);
				added++;
			}
		} catch (JSONException e) {
			Log.e("json", "==>" + e.getMessage());
		}
	}

	public List<Map<String, Object>> getlistItems() {
		return listItems;
	}

	public int numberofadd() {
		return added;
	}
}
