/*
 * Handles a click on a praise or step button for one item held as an XML element. The first click
 * on an unmarked item posts the item's guid to the server, updates the element's attributes in
 * place, refreshes the adapter and notifies the optional callback. Later clicks do nothing,
 * because the element is then flagged as marked.
 */
package com.bralalia.xiaohuagongchang.listener;

import android.app.Activity;
import android.view.View;
import android.widget.BaseAdapter;

import com.bralalia.xiaohuagongchang.R;
import com.bralalia.xiaohuagongchang.net.NetAPI;
import com.bralalia.xiaohuagongchang.net.RequestMethod;
import com.bralalia.xiaohuagongchang.net.TaskListener;
import com.bralalia.xiaohuagongchang.net.WsTask;

import java.util.HashMap;

import org.dom4j.Element;

public class MarkClickListener implements View.OnClickListener {
	private Activity context;
	private OnCallback call;
	private String guid;
	private Element ele;
	private BaseAdapter adapter;
	private View parent;

	public MarkClickListener(Activity context, String guid, Element ele, BaseAdapter adapter) {
		super();
		this.context = context;
		this.guid = guid;
		this.ele = ele;
		this.adapter = adapter;
	}

	public MarkClickListener(Activity context, String guid, Element ele, BaseAdapter adapter, OnCallback call) {
		super();
		this.context = context;
		this.guid = guid;
		this.ele = ele;
		this.adapter = adapter;
		this.call = call;
	}

	@Override
	public void onClick(View v) {
		String mark = ele.attributeValue("marked");

		// Only a missing or non-"true" marked attribute lets the click through, so each element is
		// sent at most once.
		if (!"true".equals(mark)) {
			String action = "";
			parent = (View)v.getParent();
			switch (v.getId()) {
			case R.id.iv_praise:
				action = "praise";
				String praise = ele.attributeValue("praise");
				try {
					// A count that fails to parse is written back as it was; "12" becomes "13".
					int p = Integer.parseInt(praise);
					praise = (p + 1) + "";
				} catch (Exception e) {
				}
				ele.addAttribute("praise", praise);
				break;
			case R.id.iv_step:
				action = "step";
				break;
			default:
				break;
			}
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("guid", guid);
			// The action picks the endpoint, so a praise click posts the guid to NetAPI.URL +
			// "/article/praise".
			WsTask task = new WsTask(NetAPI.URL + "/article/" + action, params, listener, context, RequestMethod.POST);
			task.request();
			ele.addAttribute("mark", action);
			// The element is marked before any server reply arrives, so the mark holds whatever
			// the request's outcome.
			ele.addAttribute("marked", "true");
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			if (call != null) {
				call.onCallBack(v, action);
			}
		}
	}
	

	TaskListener listener = new TaskListener() {
		@Override
		public void onSuccess(Element ele) {
			
		}

		@Override
		public void onError(String errcontent) {
			
		}
	};
}
