/*
 * Sends every GET and POST through one static AsyncHttpClient. Each method only forwards its
 * arguments, and getClient returns that same shared instance.
 */
package com.norvato.tools;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class HttpUtil {
	private static AsyncHttpClient client = new AsyncHttpClient();

	static {
		// 1000*16 gives 16000 ms. It is set once when the class loads, so it applies to every
		// request made here.
		client.setTimeout(1000*16);
	}

	public static void get(String urlString,
			AsyncHttpResponseHandler asyncHttpResponseHandler) {
		client.get(urlString, asyncHttpResponseHandler);
	}

	public static void get(String urlString, RequestParams params,
			AsyncHttpResponseHandler asyncHttpResponseHandler) {
		client.get(urlString, params, asyncHttpResponseHandler);
	}

	public static void post(String urlString, RequestParams params,
			AsyncHttpResponseHandler asyncHttpResponseHandler) {
		client.post(urlString, params, asyncHttpResponseHandler);
	}

	public static void get(String uString, BinaryHttpResponseHandler bHandler) {
		client.get(uString, bHandler);
	}

	public static AsyncHttpClient getClient() {
		return client;
	}


}
