/*
 * Shows the server's about page in a WebView with JavaScript on and caching off, so each visit
 * reloads it; onBack closes the screen.
 */
package com.bralalia.xiaohuagongchang.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bralalia.xiaohuagongchang.R;
import com.bralalia.xiaohuagongchang.net.NetAPI;

@SuppressLint("SetJavaScriptEnabled")
public class AboutActivity extends Activity {
	private WebView mWebView;
	/**
	 * Built from NetAPI.URL when the class loads, so the page follows the same base URL override.
	 */
	private static String URL = NetAPI.URL + "/about.jsp";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);

		mWebView = (WebView) findViewById(R.id.webView1);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setJavaScriptEnabled(true);

		// 不使用缓存:
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);

		mWebView.loadUrl(URL);
	}

	/**
	 * Public with a single View parameter, the signature Android requires for a layout onClick
	 * handler.
	 */
	public void onBack(View v) {
		finish();
	}

}
