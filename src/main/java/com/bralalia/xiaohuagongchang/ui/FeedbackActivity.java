/*
 * Sends user feedback. submit, which takes a View so it fits a click handler, refuses empty
 * content and otherwise posts the contact and content to /feedback. A success shows a toast and
 * closes the screen. A failure shows e_save and leaves the form filled.
 */
package com.bralalia.xiaohuagongchang.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bralalia.xiaohuagongchang.R;
import com.bralalia.xiaohuagongchang.net.NetAPI;
import com.bralalia.xiaohuagongchang.net.RequestMethod;
import com.bralalia.xiaohuagongchang.net.TaskListener;
import com.bralalia.xiaohuagongchang.net.WsTask;
import com.bralalia.xiaohuagongchang.utils.Utils;

import java.util.HashMap;

import org.dom4j.Element;

public class FeedbackActivity extends Activity {
	private Activity context;
	private EditText mContact, mContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_back_layout);
		context = this;
		mContact = (EditText) findViewById(R.id.contact);
		mContent = (EditText) findViewById(R.id.content);
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(getString(R.string.feed_back));
	}

	public void submit(View view) {
		String content = mContent.getText().toString();
		// Only content is required; the contact field may be sent blank.
		if (Utils.isEmpty(content)) {
			Toast.makeText(context, getString(R.string.e_feed_backcontent), Toast.LENGTH_LONG).show();
		} else {
			HashMap<String, String> params = new HashMap<String, String>();
			params.put("contact", mContact.getText().toString());
			params.put("content", content);
			new WsTask(NetAPI.URL + "/feedback", params, listener, context, RequestMethod.POST).requestWithLoading();
		}
	}

	TaskListener listener = new TaskListener() {
		@Override
		public void onSuccess(Element res) {
			Toast.makeText(context, getString(R.string.send_feedback_ok), Toast.LENGTH_LONG).show();
			// The screen closes only on success, so after a failure the typed text is still there
			// to resend.
			finish();
		}

		@Override
		public void onError(String errcontent) {
			Toast.makeText(context, getString(R.string.e_save), Toast.LENGTH_LONG).show();
		}
	};

	public void onBack(View v) {
		finish();
	}
}
