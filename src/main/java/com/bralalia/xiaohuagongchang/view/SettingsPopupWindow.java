/*
 * Builds a popup menu from the bottomdialog layout whose content depends on the login state saved
 * as the guid, name and avatarURL properties. The constructor reads those properties once, fills
 * in the name and avatar and shows logout only when logged in. It then sizes the window and makes
 * touches above pop_layout close it. One shared click listener routes each menu item: profile and
 * sending an article go to login when logged out, about and feedback open their screens, and
 * logout clears the three properties.
 */
package com.bralalia.xiaohuagongchang.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bralalia.xiaohuagongchang.R;
import com.bralalia.xiaohuagongchang.ui.AboutActivity;
import com.bralalia.xiaohuagongchang.ui.FeedbackActivity;
import com.bralalia.xiaohuagongchang.ui.LoginActivity;
import com.bralalia.xiaohuagongchang.ui.SendArticleActivity;
import com.bralalia.xiaohuagongchang.ui.UseInfoActivity;
import com.bralalia.xiaohuagongchang.utils.AvatarUtil;
import com.bralalia.xiaohuagongchang.utils.Utils;

/**
 * 底部弹出窗口
 */
public class SettingsPopupWindow extends PopupWindow
{
	private Activity mContext;
	private View mMenuView;
	/**
	 * Set in the constructor from the stored properties; the click listener reads it to choose
	 * between login and the target screen.
	 */
	private boolean logined = false;
	private String guid;

	public SettingsPopupWindow(Activity context, View.OnClickListener itemsOnClick)
	{
		super(context);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.bottomdialog, null);
		LinearLayout my = (LinearLayout) mMenuView.findViewById(R.id.my);
		Button logout = (Button) mMenuView.findViewById(R.id.logout);
		Button send = (Button) mMenuView.findViewById(R.id.send_article);
		Button about = (Button) mMenuView.findViewById(R.id.about);
		Button feedBack = (Button) mMenuView.findViewById(R.id.feed_back);

		// listener is a field initializer, which runs after super(context) and before this body,
		// so it is already set here.
		my.setOnClickListener(listener);
		logout.setOnClickListener(listener);
		send.setOnClickListener(listener);
		about.setOnClickListener(listener);
		feedBack.setOnClickListener(listener);

		this.guid = Utils.getProperty(context, "guid");
		String name = Utils.getProperty(context, "name");
		String avatarURL = Utils.getProperty(context, "avatarURL");
		// Being logged in needs both a non-empty guid and a non-empty name; if either is missing,
		// logout is hidden and the name and avatar views keep their layout defaults.
		if (Utils.isEmpty(this.guid) || Utils.isEmpty(name)){
			logout.setVisibility(View.GONE);			
		} else
		{
			TextView tvName = (TextView)my.findViewById(R.id.my_name);
			tvName.setText(name);
			ImageView img = (ImageView) my.findViewById(R.id.my_avatar);
			// A locally saved avatar for the current guid is tried first; otherwise the image is
			// loaded from avatarURL.
			Bitmap avatar = AvatarUtil.loadAvatar(Utils.getGuid(mContext));
			if (avatar!=null){
				img.setImageBitmap(avatar);
			}else{
            	Utils.loadAvatar(mContext, img, avatarURL, true);
			}
			Utils.loadAvatar(mContext, img, avatarURL, true);
			logined = true;
			logout.setVisibility(View.VISIBLE);			
		}

		// The width is half the screen plus 50 px, so a 1080 px display gives 590.
		int w = context.getWindowManager().getDefaultDisplay().getWidth();
		// 设置弹出窗体的View
		this.setContentView(mMenuView);
		// 设置弹出窗体的宽
		this.setWidth(w / 2 + 50);
		// 设置弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置弹出窗体可点击
		this.setFocusable(true);
		// 设置弹出窗体动画效果
		this.setAnimationStyle(R.style.mystyle);
		// 实例化一个ColorDrawable颜色为透明
		ColorDrawable dw = new ColorDrawable(Color.TRANSPARENT);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);

		// A touch that ends above the top of pop_layout dismisses the popup. Returning true
		// consumes every touch on the root view.
		mMenuView.setOnTouchListener(new View.OnTouchListener()
		{

			@Override
			@SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event)
			{

				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
					if (y < height)
					{
						dismiss();
					}
				}
				return true;
			}
		});

	}

	View.OnClickListener listener = new View.OnClickListener()
	{

		@Override
		public void onClick(View v)
		{
			switch (v.getId())
			{
			case R.id.my:
				dismiss();
				Intent it = new Intent();
				if (!logined){
			         it.setClass(mContext, LoginActivity.class);
				}else{
		         	 // The stored guid goes with the intent so the profile screen shows the
		         	 // signed-in user.
		         	 it.putExtra("guid", guid);
			         it.setClass(mContext, UseInfoActivity.class);
				}
		         mContext.startActivity(it);
				break;
			case R.id.send_article:
				Intent it1 = new Intent();
				if (!logined){
			         it1.setClass(mContext, LoginActivity.class);
				}else{
					it1.putExtra("guid", guid);
			         it1.setClass(mContext, SendArticleActivity.class);
				}
		         mContext.startActivity(it1);
		         dismiss();
				break;
			case R.id.about:
				Intent itAbout = new Intent(mContext, AboutActivity.class);
				mContext.startActivity(itAbout);
				dismiss();
				break;
			case R.id.feed_back:
				Intent itFeed = new Intent(mContext, FeedbackActivity.class);
				mContext.startActivity(itFeed);
				dismiss();
				break;
			case R.id.logout:
				dismiss();
				// Logout empties the three stored properties, so the next window built sees a
				// logged-out user.
				Utils.setProperty(mContext, "guid", "");
				Utils.setProperty(mContext, "avatarURL", "");
				Utils.setProperty(mContext, "name", "");
				Toast.makeText(mContext, mContext.getString(R.string.logout_ok), Toast.LENGTH_LONG).show();
				
				break;
			default:
				break;
			}
			
		}
	};

}
