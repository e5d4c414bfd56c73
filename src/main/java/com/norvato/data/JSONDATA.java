/*
 * Pairs of key lists for each list screen: each ...1 array names the server's JSON fields and each
 * ...2 array the map keys an adapter reads. Every ...2 refers to the very same array as its ...1,
 * and FinanceDetail shares FinanceList's array.
 */
package com.norvato.data;

//列表数据：…1 为服务器JSON的字段名，…2 为适配器读取的Map键名，一一对应（两者相同）
public class JSONDATA {
	/** 接单列表（GetOrderAdapter） */
	public static final String[] GetOrder1 = { "id", "order", "time", "address", "remark",
			"goods", "distance", "storename", "isStore", "price", "bid", "yourbid", "url",
			"isqiang", "status", "proportion" };
	/**
	 * This is the same array object, not a copy, so changing an element changes both lists.
	 */
	public static final String[] GetOrder2 = GetOrder1;
	/** 发单列表（SendOrderAdapter），list 为竞标店铺的JSON数组 */
	public static final String[] SendOrder1 = { "id", "order", "time", "address", "goods",
			"storename", "isStore", "price", "bid", "url", "status", "list" };
	public static final String[] SendOrder2 = SendOrder1;
	/** 竞标店铺列表（StoreListAdapter） */
	public static final String[] StoreList1 = { "id", "name", "address", "price", "distance",
			"bid", "isStore", "isbid", "rating", "tel" };
	public static final String[] StoreList2 = StoreList1;
	/** 资金记录（FinanceAdapter） */
	public static final String[] FinanceList1 = { "order", "time", "negative", "money" };
	public static final String[] FinanceList2 = FinanceList1;
	/** 资金流水（BillListAdapter），与资金记录同样的字段 */
	public static final String[] FinanceDetail1 = FinanceList1;
	public static final String[] FinanceDetail2 = FinanceDetail1;
}
