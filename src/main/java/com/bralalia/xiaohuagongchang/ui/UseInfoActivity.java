/*
 * Shows one user's profile and a paged list of that user's articles, identified by the guid from
 * the launching intent. onCreate binds the views through setView, then fires two independent
 * requests: loadInfo fills the profile through listener, and loadMyArticle appends rows through
 * articleListener. page holds the page number of the latest article request. The load-more button
 * raises it, a failed request lowers it, and a delete resets it to 1. When the guid matches the
 * stored "guid" property, rows open the article details and offer delete, and the edit button is
 * shown. onEdit forwards the loaded profile values to EditInfoActivity, and returning from that
 * screen reloads the profile.
 */
package com.bralalia.xiaohuagongchang.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralalia.xiaohuagongchang.R;
import com.bralalia.xiaohuagongchang.net.NetAPI;
import com.bralalia.xiaohuagongchang.net.TaskListener;
import com.bralalia.xiaohuagongchang.net.WsTask;
import com.bralalia.xiaohuagongchang.utils.Utils;

import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

public class UseInfoActivity extends Activity {
	private Activity context;

	private String guid;

	private ImageView avatar, mSex, edit;
	private TextView mName, mBirthday, introduce;
	private String avatarURL, name, sex, birthday, intro;
	private LinearLayout myArticles;
	private Button mLoadMore;

	/**
	 * Page numbers start at 1, and this is shared by loadMyArticle, the load-more button,
	 * articleListener's error handler and delete.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.user_info_layout);
		context = this;

		setView();
		loadInfo();
		loadMyArticle();
	}

	private void loadMyArticle() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("guid", guid);
		// Sent as text, for example page 2 becomes "2".
		params.put("page", page + "");
		new WsTask(NetAPI.URL + "/article/myArticle", params, articleListener, context).requestWithLoading();
	}

	TaskListener articleListener = new TaskListener() {

		@Override
		public void onSuccess(Element res) {
			try {
				if (res != null) {
					// Each child of the items element is one article, with its fields held as
					// attributes. A response without items throws here, and the catch below shows
					// the no-article text.
					List<Element> eles = res.element("items").elements();
					if (eles.size() != 0) {
						for (final Element ele : eles) {
							View view = getLayoutInflater().inflate(R.layout.my_article_item, null);
							TextView cnt = (TextView) view.findViewById(R.id.tv_content);
							cnt.setText(ele.attributeValue("content"));

							String imgURL = ele.attributeValue("imgURL");
							ImageView img = (ImageView) view.findViewById(R.id.iv_article);
							// The image view is hidden when there is no URL or the URL contains
							// "no_photo".
							if (imgURL == null || imgURL.indexOf("no_photo") != -1) {
								img.setVisibility(View.GONE);
							} else {
								img.setVisibility(View.VISIBLE);
								Utils.loadBitMap(img, imgURL, false);
							}

							TextView info = (TextView) view.findViewById(R.id.tv_info);
							// Builds "N个赞，M个评论" from the praise and count attributes; a missing
							// attribute shows as "null".
							info.setText(ele.attributeValue("praise") + "个赞，" + ele.attributeValue("count") + "个评论");

							ImageView delete = (ImageView) view.findViewById(R.id.iv_delete);
							// Only the owner viewing their own list gets row clicks and delete.
							// For anyone else the delete icon is hidden and the row has no click
							// handler.
							if (guid != null && guid.equals(Utils.getProperty(context, "guid"))) {
								view.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										Intent it = new Intent(context, ActicleDetailsActivity.class);
										it.putExtra("guid", ele.attributeValue("guid"));
										context.startActivity(it);
									}
								});

								delete.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										AlertDialog.Builder builder = new AlertDialog.Builder(context);
										builder.setTitle(getString(R.string.tips));
										builder.setMessage(getString(R.string.delete_tips));
										builder.setNegativeButton(getString(R.string.delete),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														HashMap<String, String> params = new HashMap<String, String>();
														params.put("guid", ele.attributeValue("guid"));
														// The delete request has no listener. The list is
														// then cleared and reloaded from page 1, so the rows
														// and the page count start over.
														WsTask task = new WsTask(NetAPI.URL + "/article/delete",
																params, null, context);
														task.request();
														myArticles.removeAllViews();
														page = 1;
														loadMyArticle();
													}
												});
										builder.setPositiveButton(getString(R.string.cancle),
												new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
													}
												});
										builder.show();
									}
								});

							} else {
								delete.setVisibility(View.GONE);
							}

							myArticles.addView(view);
						}
					} else {
						// An empty page 1 means the user has no articles, and an empty later page
						// means everything is loaded. In both cases the button is disabled.
						if (page == 1) {
							mLoadMore.setText(getString(R.string.no_article));
						} else {
							mLoadMore.setText(getString(R.string.load_all_data));
						}
						mLoadMore.setEnabled(false);
					}
				}
			} catch (Exception e) {
				mLoadMore.setText(getString(R.string.no_article));
			}
		}

		@Override
		public void onError(String errcontent) {
			// Undoes the load-more increment so that the next tap asks for the same page again.
			page--;
		}
	};

	private void loadInfo() {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("guid", guid);

		WsTask task = new WsTask(NetAPI.URL + "/user/loadInfo", params, listener, context);
		task.requestWithLoading();
	}

	private void setView() {
		guid = getIntent().getStringExtra("guid");
		avatar = (ImageView) findViewById(R.id.avatar);

		mName = (TextView) findViewById(R.id.name);
		mSex = (ImageView) findViewById(R.id.sex);
		mBirthday = (TextView) findViewById(R.id.birthday);
		introduce = (TextView) findViewById(R.id.introduce);
		edit = (ImageView) findViewById(R.id.edit);
		// The edit button appears only when the shown profile belongs to the stored user.
		if (guid != null && guid.equals(Utils.getProperty(context, "guid"))) {
			edit.setVisibility(View.VISIBLE);
		}

		myArticles = (LinearLayout) findViewById(R.id.ll_my_article);
		mLoadMore = (Button) findViewById(R.id.load_more);

		mLoadMore.setOnClickListener(loadMoreListener);
	}

	View.OnClickListener loadMoreListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Offline no page is loaded, so the page stays for the next tap.
			if (Utils.isOpenNetwork(context)) {
				page++;
			}
			loadMyArticle();
		}
	};

	TaskListener listener = new TaskListener() {
		@Override
		public void onSuccess(Element res) {
			if (res != null && res.element("items") != null) {
				Element items = res.element("items");
				// Raw values are kept in fields so that onEdit can pass them to the edit screen.
				avatarURL = items.attributeValue("avatarURL");
				Utils.loadBitMap(avatar, avatarURL, true);

				name = items.attributeValue("name");
				mName.setText(name);

				birthday = items.attributeValue("birthday");
				mBirthday.setText(birthday);

				sex = items.attributeValue("sex");
				// Any value other than "male" in any letter case, including null, shows the female
				// icon.
				if ("male".equalsIgnoreCase(sex)) {
					mSex.setImageResource(R.drawable.man);
				} else {
					mSex.setImageResource(R.drawable.female);
				}

				intro = items.attributeValue("introduce");
				// An empty introduction leaves the layout's own text in place.
				if (!Utils.isEmpty(intro)) {
					introduce.setText(intro);
				}
			} else {
				// A response without items is treated as a failure and shows the load-failed
				// toast.
				onError(null);
			}

		}

		@Override
		public void onError(String errcontent) {
			Toast.makeText(context, getString(R.string.e_load), Toast.LENGTH_LONG).show();
		}
	};

	public void onEdit(View view) {
		Intent it = new Intent(context, EditInfoActivity.class);
		it.putExtra("guid", guid);
		it.putExtra("avatarURL", avatarURL);
		it.putExtra("name", name);
		// Sex is sent in upper case, for example "male" becomes "MALE", and defaults to "MALE" if
		// the profile has not loaded.
		it.putExtra("sex", sex == null ? "MALE" : sex.toUpperCase());
		it.putExtra("birthday", birthday);
		it.putExtra("intro", intro);
		startActivityForResult(it, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The profile is reloaded whatever the result code, so saved edits appear as soon as the
		// user returns.
		loadInfo();
	}

	public void onBack(View view) {
		finish();
	}
}
