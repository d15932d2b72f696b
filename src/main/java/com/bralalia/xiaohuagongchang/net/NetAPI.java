/*
 * Wraps one shared Apache HttpClient for blocking GET and form-encoded POST calls against the
 * server base URL. The static client is built when the class loads, with 60-second connect and
 * read timeouts, an 8192-byte socket buffer, redirect following and a fixed user agent. doPost
 * returns the body on status 200 and otherwise an "Error Response:" line as text, while doGet
 * returns the body only on 200 and throws otherwise. Both block, so callers such as NetAsyncTask
 * run them on a background thread.
 */
package com.bralalia.xiaohuagongchang.net;

import android.util.Log;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class NetAPI {
	/**
	 * The base URL can be overridden through the xiaohuagongchang.url system property.
	 */
	public static final String URL = System.getProperty("xiaohuagongchang.url", "http://203.0.113.1/");

	private static HttpParams httpParams;
	private static HttpClient httpClient = getHttpClient();

	/**
	 * Each call replaces both static fields, so any later call swaps the client that doPost and
	 * doGet share.
	 */
	public static HttpClient getHttpClient() {
		httpParams = new BasicHttpParams();
		// 设置连接超时和 Socket 超时
		HttpConnectionParams.setConnectionTimeout(httpParams, 60 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 60 * 1000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		// 设置重定向
		HttpClientParams.setRedirecting(httpParams, true);
		// 设置 user agent
		String userAgent = "android/5.0 (android; U; android NT 5.1; zh-CN; rv:1.9.2) Gecko/20100115 android/3.6";
		HttpProtocolParams.setUserAgent(httpParams, userAgent);

		httpClient = new DefaultHttpClient(httpParams);
		return httpClient;
	}

	public static String doPost(String url, List<NameValuePair> params)
			throws Exception {
		HttpPost httpRequest = new HttpPost(url);
		
		Log.i("url", url);
		
		httpRequest.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));

		HttpResponse httpResponse = httpClient.execute(httpRequest);
		String strResult = null;

		// Non-200 replies are returned as text rather than thrown, so callers see them as an
		// ordinary result string.
		if (httpResponse.getStatusLine().getStatusCode() == 200) {
			strResult = EntityUtils.toString(httpResponse.getEntity());
		} else {
			strResult = "Error Response: "
					+ httpResponse.getStatusLine().toString();
		}

		// Aborting releases the request's connection, and closeExpiredConnections drops pooled
		// connections whose keep-alive has run out.
		httpRequest.abort();
		httpClient.getConnectionManager().closeExpiredConnections();
		Log.v("strResult", strResult);
		return strResult;

	}

	public static String doGet(String url) throws Exception {
		Log.i("url", url);
		
		HttpGet httpRequest = new HttpGet(url);
		
		HttpResponse httpResponse = httpClient.execute(httpRequest);
		if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			String strResult = EntityUtils.toString(httpResponse.getEntity());
			httpRequest.abort();
			Log.v("Result",strResult);
			return strResult;

		} else {
			Log.i("e", httpResponse.getStatusLine().toString());
			httpRequest.abort();
			throw new Exception("请求失败："
					+ httpResponse.getStatusLine().toString());
		}
	}
}
