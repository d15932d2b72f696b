/*
 * Fronts NetAsyncTask, checking connectivity through Utils before starting a request in the given
 * method, or GET by default. request runs without any UI. requestWithLoading shows a LoadingView
 * dialog and hands it to the task, so the reply dismisses it.
 */
package com.bralalia.xiaohuagongchang.net;

import android.app.Activity;
import android.app.Dialog;

import com.bralalia.xiaohuagongchang.utils.Utils;
import com.bralalia.xiaohuagongchang.view.LoadingView;

import java.util.HashMap;

public class WsTask {
	private String url;
	private HashMap<String, String> params;
	private TaskListener listener;
	private Dialog dialog;
	private Activity context;
	private int method = RequestMethod.GET;

	protected WsTask() {
	}

	public WsTask(String url, HashMap<String, String> params,
			TaskListener listener, Activity context) {
		super();
		this.url = url;
		this.params = params;
		this.listener = listener;
		this.context = context;
	}

	public WsTask(String url, HashMap<String, String> params,
			TaskListener listener, Activity context, int method) {
		super();
		this.url = url;
		this.params = params;
		this.listener = listener;
		this.context = context;
		this.method = method;
	}

	public void request() {
		if (Utils.isOpenNetwork(context)) {
			new NetAsyncTask(url, params, listener, null, method).execute();
		} else if (listener != null) {
			Utils.notNet(context);
		}
	}

	public void requestWithLoading() {
		// The dialog is created on the first call and reused by later calls on the same WsTask.
		if (dialog == null) {
			LoadingView lv = new LoadingView(context);
			dialog = lv.show();
		}

		if (Utils.isOpenNetwork(context)) {
			new NetAsyncTask(url, params, listener, dialog, method).execute();
		} else if (listener != null) {
			Utils.notNet(context);
			// When offline with a listener set, the dialog is dismissed here at once, since no
			// task will close it.
			dialog.dismiss();
		}
	}
}
