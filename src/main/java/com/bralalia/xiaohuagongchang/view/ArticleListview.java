/*
 * Shows one category of articles in a pull-to-refresh list backed by XML elements from the server.
 * createView inflates the layout and wires the list, adapter and item clicks, and initData then
 * triggers the first load once. Refresh and load-more post work to the Handler, adjust page and
 * call loadData, which sends a WsTask with loadListener as its callback. On success the listener
 * appends the returned item elements to datas and notifies the adapter. datas is shared by the
 * adapter, the click handler and the loaders, and adapter stays null until createView runs, so
 * createView must come before any load result.
 */
package com.bralalia.xiaohuagongchang.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralalia.xiaohuagongchang.R;
import com.bralalia.xiaohuagongchang.listener.MarkClickListener;
import com.bralalia.xiaohuagongchang.net.NetAPI;
import com.bralalia.xiaohuagongchang.net.TaskListener;
import com.bralalia.xiaohuagongchang.net.Type;
import com.bralalia.xiaohuagongchang.net.WsTask;
import com.bralalia.xiaohuagongchang.ui.ActicleDetailsActivity;
import com.bralalia.xiaohuagongchang.ui.UseInfoActivity;
import com.bralalia.xiaohuagongchang.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

@SuppressLint("InflateParams")
public class ArticleListview implements XListView.IXListViewListener
{
	XListView listview;
	private ArticleAdapter adapter;
	private View view;
	/**
	 * Category sent as the request parameter t; the constructor replaces this HOT default.
	 */
	private String type = Type.HOT;
	/**
	 * Set by the first initData call so later calls do not load again.
	 */
	private boolean inited = false;
	private Handler mHandler = null;
	/**
	 * Page number sent to the server. Refresh resets it to 1, and load-more adds 1 before each
	 * request; a request that is not sent or fails takes it back by 1.
	 */
	private int page = 1;
	/**
	 * Item elements in display order; adapter position p shows datas.get(p).
	 */
	private List<Element> datas = new ArrayList<Element>();
	private Activity context;

	public ArticleListview(String type, Activity context)
	{
		this.type = type;
		this.context = context;
		mHandler = new Handler();
	}

	public View createView()
	{
		view = context.getLayoutInflater().inflate(R.layout.article_list_view,
				null);
		listview = (XListView) view.findViewById(R.id.listview);
		adapter = new ArticleAdapter();
		listview.setAdapter(adapter);
		listview.setPullRefreshEnable(true);
		listview.setPullLoadEnable(true);
		listview.setXListViewListener(this);
		// The clicked position is taken as one past the data index, so index 3 opens datas.get(2).
		// A position with no item, such as 0 giving -1, throws, and the catch drops the click.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index,
					long id)
			{
				try
				{
					Intent it = new Intent(context,
							ActicleDetailsActivity.class);
					it.putExtra("guid",
							datas.get(index - 1).attributeValue("guid"));
					context.startActivity(it);
				} catch (Exception ex)
				{

				}
			}
		});
		return view;
	}

	/**
	 * Opens the profile screen for the given owner guid; the avatar and nickname listeners in
	 * getView call it.
	 */
	public void toUserInfo(String guid)
	{
		Intent it = new Intent(context, UseInfoActivity.class);
		it.putExtra("guid", guid);
		context.startActivity(it);
	}

	public void initData()
	{
		if (!inited)
		{
			inited = true;
			loadData();
		}
	}

	private void loadData()
	{
		// Offline, no request is sent, datas is left as it is and page goes back to the last page
		// asked for, so the next load-more asks for this page again.
		if (Utils.isOpenNetwork(context))
		{
			// The request sends the category as t and the current page as a decimal string, for
			// example page=3.
			HashMap<String, String> p = new HashMap<>();
			p.put("t", type);
			p.put("page", "" + page);
			new WsTask(NetAPI.URL + "/q", p, loadListener, context).requestWithLoading();
		} else
		{
			page--;
			Utils.notNet(context);
		}
	}

	TaskListener loadListener = new TaskListener()
	{
		@Override
		public void onSuccess(Element res)
		{
			// A null response, a missing items child or an empty one all take this branch: a toast
			// is shown, datas is untouched and page keeps its value.
			if (res == null || res.element("items") == null
					|| res.element("items").elements().size() == 0)
			{
				Toast.makeText(context,
						context.getString(R.string.please_send), Toast.LENGTH_LONG).show();
			} else
			{
				// New items are appended, so load-more extends the list; refresh clears datas
				// before asking for page 1.
				datas.addAll(res.element("items").elements());
				adapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onError(String errcontent)
		{
			// Errors are logged and the list is not changed; page goes back as offline does.
			page--;
			Log.i("err", "" + errcontent);
		}
	};

	/**
	 * Ends both the pull-refresh and load-more indicators and stamps the refresh time. Both
	 * callers run it before the request is sent, so the indicators stop without waiting for data.
	 */
	private void onLoad()
	{
		listview.stopRefresh();
		listview.stopLoadMore();
		listview.setRefreshTime(Utils.nowDate());
	}

	@Override
	public void onRefresh()
	{
		// A zero delay still runs the reset after the current event returns, on the Handler's
		// thread. Because page is set to 1 and datas is cleared first, the list shows empty until
		// page 1 arrives.
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				onLoad();
				page = 1;
				datas.clear();
				adapter.notifyDataSetChanged();
				loadData();
			}
		}, 0);
	}

	@Override
	public void onLoadMore()
	{
		mHandler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				onLoad();
				// page is raised before loading, so after pages 1 and 2 load-more asks for 3.
				// loadData or onError lowers it again if that request is not sent or fails.
				page++;
				loadData();
			}
		}, 0);
	}

	public static class Article implements Serializable
	{
		public Element ele;
	}

	class ArticleAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return datas.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View existingView, ViewGroup parent)
		{
			ArticleHolder holder;

			// The child lookups run only when a row is first inflated; reused rows take their
			// holder from the tag.
			if (existingView == null)
			{
				existingView = context.getLayoutInflater().inflate(
						R.layout.article_list_view_item, null);
				holder = new ArticleHolder();
				holder.avatar = (ImageView) existingView
						.findViewById(R.id.iv_avatar);
				holder.nickname = (TextView) existingView
						.findViewById(R.id.tv_nickname);
				holder.info = (TextView) existingView.findViewById(R.id.tv_info);
				holder.content = (TextView) existingView
						.findViewById(R.id.tv_content);
				holder.img = (ImageView) existingView
						.findViewById(R.id.iv_article);
				holder.praise = (ImageView) existingView
						.findViewById(R.id.iv_praise);
				holder.step = (ImageView) existingView
						.findViewById(R.id.iv_step);
				existingView.setTag(holder);
			} else
			{
				holder = (ArticleHolder) existingView.getTag();
			}
			// Rows are recycled, so every field and listener below is set again for each position,
			// not only when the row is inflated.
			Element ele = datas.get(position);
			final String avatar = ele.attributeValue("ownerAvatar");
			Utils.loadBitMap(holder.avatar, avatar, true);
			holder.nickname.setText(ele.attributeValue("ownerNickname"));
			holder.info.setText(ele.attributeValue("praise") + "个赞，"
					+ ele.attributeValue("count") + "个评论");
			holder.content.setText(ele.attributeValue("content"));
			String imgURL = ele.attributeValue("imgURL");
			// Rows with no imgURL, or one containing no_photo, hide the picture. The else branch
			// sets VISIBLE again because a recycled row may have been hidden.
			if (imgURL == null || imgURL.indexOf("no_photo") != -1)
			{
				holder.img.setVisibility(View.GONE);
			}
			else{
				holder.img.setVisibility(View.VISIBLE);
				Utils.loadBitMap(holder.img, imgURL, false);
			}
			String guid = ele.attributeValue("guid");
			final String mark = ele.attributeValue("mark");

			// mark picks the highlighted icon: "praise" lights the praise icon, any other non-null
			// value lights the step icon, and null leaves both plain.
			if (mark != null)
			{
				if ("praise".equals(mark))
				{
					holder.praise.setImageResource(R.drawable.praise1);
					holder.step.setImageResource(R.drawable.step);
				} else
				{
					holder.praise.setImageResource(R.drawable.praise);
					holder.step.setImageResource(R.drawable.step1);
				}
			} else{
				holder.praise.setImageResource(R.drawable.praise);
				holder.step.setImageResource(R.drawable.step);
			}
			// Both icons get a MarkClickListener given the row's guid, its element and this
			// adapter.
			holder.praise.setOnClickListener(new MarkClickListener(context,
					guid,ele,this));
			holder.step.setOnClickListener(new MarkClickListener(context, guid,ele,this));

			// ownerGuid is final so the anonymous listener can capture it; tapping the avatar or
			// nickname opens that owner's profile.
			final String ownerGuid = ele.attributeValue("ownerGuid");
			
			View.OnClickListener toUserListener = new View.OnClickListener()
			{
              @Override
			public void onClick(View v)
              {
            	  toUserInfo(ownerGuid);
              }
			};
            holder.avatar.setOnClickListener(toUserListener);
            holder.nickname.setOnClickListener(toUserListener);
			return existingView;
		}
	}

	final class ArticleHolder
	{
		ImageView avatar;
		TextView nickname;
		TextView info;
		TextView content;
		ImageView img;
		ImageView praise;
		ImageView step;

	}
}
