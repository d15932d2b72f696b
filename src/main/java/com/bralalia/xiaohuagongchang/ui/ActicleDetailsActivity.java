/*
 * Shows one article and lets the user praise it, step on it or comment on it. onCreate reads the
 * article guid from the intent and asks /article/details for it. listener then fills the views
 * from the attributes of the answer's item element and adds one row per reply. It also hands that
 * element to a MarkClickListener, and markCallback redraws the tapped icon and the counts.
 * commentClick posts to /article/comment, and commentListener appends the new reply locally
 * instead of reloading. The article field is the state these share: it stays null until the
 * details load succeeds.
 */
package com.bralalia.xiaohuagongchang.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralalia.xiaohuagongchang.R;
import com.bralalia.xiaohuagongchang.listener.MarkClickListener;
import com.bralalia.xiaohuagongchang.listener.OnCallback;
import com.bralalia.xiaohuagongchang.net.NetAPI;
import com.bralalia.xiaohuagongchang.net.RequestMethod;
import com.bralalia.xiaohuagongchang.net.TaskListener;
import com.bralalia.xiaohuagongchang.net.WsTask;
import com.bralalia.xiaohuagongchang.utils.Utils;

import java.util.HashMap;

import org.dom4j.Element;

public class ActicleDetailsActivity extends Activity {
	private Activity context;
	private String guid;
	/**
	 * The item element of the details answer. showInfo reads it, so showInfo must not run before
	 * onSuccess has set it.
	 */
	private Element article;
	private ImageView mAvatar, mImg, mPraise, mStep;
	private TextView mNickname, mContent, mInfo;
	private LinearLayout mReplys;
	private EditText mReplyContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_details);
		context = this;
		// The guid extra is the article key for both the details request and every comment
		// request.
		guid = getIntent().getStringExtra("guid");

		mAvatar = (ImageView) findViewById(R.id.iv_avatar);
		mNickname = (TextView) findViewById(R.id.tv_nickname);
		mContent = (TextView) findViewById(R.id.tv_content);
		mImg = (ImageView) findViewById(R.id.iv_article);
		mInfo = (TextView) findViewById(R.id.tv_info);
		mPraise = (ImageView) findViewById(R.id.iv_praise);
		mStep = (ImageView) findViewById(R.id.iv_step);
		mReplys = (LinearLayout) findViewById(R.id.replys);
		mReplyContent = (EditText) findViewById(R.id.reply_content);
		findViewById(R.id.btn_comment).setOnClickListener(commentClick);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("guid", guid);
		new WsTask(NetAPI.URL + "/article/details", params, listener, context).requestWithLoading();
	}

	TaskListener listener = new TaskListener() {
		@Override
		public void onSuccess(Element res) {
			// A null answer, or one with no item element, goes down the error path, which only
			// shows e_load; the views keep their layout defaults.
			if (res == null || res.element("item") == null) {
				onError(null);
				return;
			}
			article = res.element("item");
			Utils.loadBitMap(mAvatar, article.attributeValue("ownerAvatar"), true);
			mNickname.setText(article.attributeValue("ownerNickname"));
			mContent.setText(article.attributeValue("content"));
			String imgURL = article.attributeValue("imgURL");
			// A missing imgURL, or any URL containing "no_photo", hides the picture, so a
			// text-only article shows no empty image box.
			if (imgURL == null || imgURL.indexOf("no_photo") != -1) {
				mImg.setVisibility(View.GONE);
			} else {
				mImg.setVisibility(View.VISIBLE);
				Utils.loadBitMap(mImg, imgURL, false);
			}
			showInfo();
			// One listener serves both icons. It is built only after article is set because that
			// element is passed to it, and markCallback hears which mark was made.
			MarkClickListener mark = new MarkClickListener(context, guid, article, null, markCallback);
			mPraise.setOnClickListener(mark);
			mStep.setOnClickListener(mark);
			// Each reply child becomes one row, appended in document order.
			for (Element reply : article.elements("reply")) {
				addReply(reply.attributeValue("ownerAvatar"), reply.attributeValue("content"));
			}
		}

		@Override
		public void onError(String errcontent) {
			Toast.makeText(context, getString(R.string.e_load), Toast.LENGTH_LONG).show();
		}
	};

	OnCallback markCallback = new OnCallback() {
		@Override
		public void onCallBack(View caller, String obj) {
			// Any value other than "praise" is taken as a step; in both cases showInfo then
			// re-reads the counts from article.
			if ("praise".equals(obj)) {
				mPraise.setImageResource(R.drawable.praise1);
			} else {
				mStep.setImageResource(R.drawable.step1);
			}
			showInfo();
		}
	};

	private void showInfo() {
		// praise=3 and count=5 give "3个赞，5个评论"; a missing attribute prints as "null".
		mInfo.setText(article.attributeValue("praise") + "个赞，" + article.attributeValue("count") + "个评论");
	}

	private void addReply(String avatarURL, String content) {
		// The row is inflated without a parent and added at the end, so a new comment lands below
		// the loaded ones.
		View view = getLayoutInflater().inflate(R.layout.reply_items_layout, null);
		Utils.loadBitMap((ImageView) view.findViewById(R.id.reply_iv_avatar), avatarURL, true);
		((TextView) view.findViewById(R.id.reply_tv_content)).setText(content);
		mReplys.addView(view);
	}

	View.OnClickListener commentClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String content = mReplyContent.getText().toString();
			// Only a zero-length box is refused; whitespace-only text passes and is sent.
			if (Utils.isEmpty(content)) {
				Toast.makeText(context, getString(R.string.e_content), Toast.LENGTH_LONG).show();
			} else {
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("guid", guid);
				// Reads the stored guid preference, which is "" when none was stored, for example
				// when logged out.
				params.put("userGuid", Utils.getGuid(context));
				params.put("content", content);
				new WsTask(NetAPI.URL + "/article/comment", params, commentListener, context, RequestMethod.POST)
						.requestWithLoading();
			}
		}
	};

	TaskListener commentListener = new TaskListener() {
		@Override
		public void onSuccess(Element res) {
			Toast.makeText(context, getString(R.string.send_comment_ok), Toast.LENGTH_LONG).show();
			// The avatar preference is "" when unset, and then no image load starts for the new
			// row. The text is read from the box again before it is cleared.
			addReply(Utils.getProperty(context, "avatarURL"), mReplyContent.getText().toString());
			mReplyContent.setText("");
		}

		@Override
		public void onError(String errcontent) {
			Toast.makeText(context, getString(R.string.send_comment_failed), Toast.LENGTH_LONG).show();
		}
	};

	public void onBack(View v) {
		finish();
	}
}
