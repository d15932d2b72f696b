/*
 * Runs one HTTP request on a background thread and turns the XML reply into listener calls.
 * onPreExecute appends GET parameters to the URL as a query string. doInBackground calls NetAPI
 * and posts the raw reply to a Handler, or posts an empty message on failure. The Handler parses
 * the text, reports an err child as an error or the res child as a success, and then dismisses the
 * optional dialog.
 */
package com.bralalia.xiaohuagongchang.net;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

@SuppressWarnings("deprecation")
class NetAsyncTask extends AsyncTask<Element, Integer, Void> {
	private String url;
	private HashMap<String, String> params;
	private TaskListener listener;
	private Dialog dialog = null;
	private int method = RequestMethod.GET;

	public NetAsyncTask(String url, HashMap<String, String> params,
			TaskListener listener) {
		super();
		this.url = url;
		this.params = params;
		this.listener = listener;
	}

	public NetAsyncTask(String url, HashMap<String, String> params,
			TaskListener listener, Dialog dialog) {
		super();
		this.url = url;
		this.params = params;
		this.listener = listener;
		this.dialog = dialog;
	}

	public NetAsyncTask(String url, HashMap<String, String> params,
			TaskListener listener, Dialog dialog, int method) {
		super();
		this.url = url;
		this.params = params;
		this.listener = listener;
		this.dialog = dialog;
		this.method = method;
	}

	@Override
	protected void onPreExecute() {
		try {
			// Example: params {guid=a b} give "&guid=a+b", the leading "&" is cut, and the URL
			// becomes url + "?guid=a+b". Pair order follows HashMap iteration, and an empty map
			// leaves the URL unchanged.
			if (method == RequestMethod.GET && params != null) {
				Set<String> keySet = params.keySet();
				Iterator<String> iterator = keySet.iterator();
				String temp = "";
				while (iterator.hasNext()) {
					String key = iterator.next();
					temp += "&" + key + "=" + URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8");
				}
				if (temp.length() > 0) {
					temp = temp.substring(1);
					url += "?" + temp;
				}
			}
		} catch (Exception e) {
			// A failed encoding does not stop the task; doInBackground still runs with the URL
			// unchanged.
			handler.sendEmptyMessage(0);
			e.printStackTrace();
		}
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Element... params) {
		try {
			String result;

			// Any method value other than GET is sent as POST.
			if (method == RequestMethod.GET) {
				result = NetAPI.doGet(url);
			} else {
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				if (this.params != null) {
					for (String key : this.params.keySet()) {
						nvps.add(new BasicNameValuePair(key, this.params
								.get(key)));
					}
				}
				result = NetAPI.doPost(url, nvps);
			}

			Message msg = new Message();
			msg.obj = result;
			handler.sendMessage(msg);

		} catch (Exception e) {
			e.printStackTrace();
			handler.sendEmptyMessage(0);
		}
		return null;
	}

	/**
	 * Created during construction, so the Handler is tied to the Looper of the thread that builds
	 * the task, and listener calls run there rather than on the worker thread.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Document doc;
			try {
				String result = (String) msg.obj;
				// Non-XML text, such as NetAPI's "Error Response:" string, fails here and reaches
				// onError with the parser's message.
				doc = DocumentHelper.parseText(result);
			} catch (Exception e) {
				if (dialog != null) {
					dialog.dismiss();
				}
				if (listener != null) {
					listener.onError(e.getMessage());
				}

				e.printStackTrace();
				return;
			}
			Element root = doc.getRootElement();
			Element err = root.element("err");

			if (listener != null) {
				if (err != null) {
					listener.onError(err.getText());
				} else {
					// onSuccess receives null when the root has neither an err nor a res child.
					Element temp = root.element("res");
					listener.onSuccess(temp);
				}
			}

			// Checking isShowing avoids dismissing a dialog that is no longer on screen.
			if (dialog != null && dialog.isShowing()) {
				try {
					dialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			super.handleMessage(msg);
		}
	};

	class Result {
		TaskListener listener;
		Element ele;
	}
}
