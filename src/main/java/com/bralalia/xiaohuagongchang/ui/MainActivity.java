/*
 * Shows five swipeable article tabs, checks for an app update and opens a settings popup. init
 * builds one ArticleListview per tab and adds their views to the Workspace in the same order as
 * the tab labels. A single index from 0 to 4 therefore selects a label in tabs, a page in tabViews
 * and a screen in the Workspace. Tab taps and swipes both end in initTab, which highlights the
 * label and loads that page's data. onCreate also sends the device ID to /appStart and offers an
 * update when the reply names a newer version.
 */
package com.bralalia.xiaohuagongchang.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralalia.xiaohuagongchang.R;
import com.bralalia.xiaohuagongchang.net.NetAPI;
import com.bralalia.xiaohuagongchang.net.TaskListener;
import com.bralalia.xiaohuagongchang.net.Type;
import com.bralalia.xiaohuagongchang.net.WsTask;
import com.bralalia.xiaohuagongchang.utils.Utils;
import com.bralalia.xiaohuagongchang.view.ArticleListview;
import com.bralalia.xiaohuagongchang.view.SettingsPopupWindow;
import com.bralalia.xiaohuagongchang.view.Workspace;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dom4j.Element;

public class MainActivity extends Activity {

	private boolean isOpen = false;
	/**
	 * A new popup is built on each showMenuWindow call; menuOnClick dismisses the most recent one.
	 */
	SettingsPopupWindow menuWindow;// 菜单栏
	private ImageView settings, add;
	private Workspace mWorkspace;
	private int mCurSel;
	private TextView mRemen, mJinhua, mZuixin, mChuntu, mChunwen;
	private int mViewCount;
	private LinearLayout[] mImageViews;
	private Activity mContext;
	private Resources res;
	private List<TextView> tabs = new ArrayList<TextView>();
	/**
	 * Filled in init with each page view's id mapped to its tab index.
	 */
	private HashMap<Integer, Integer> tabsId = new HashMap<Integer, Integer>();
	private List<ArticleListview> tabViews = new ArrayList<ArticleListview>();
	/**
	 * Passed to setCurrentScreen when a tab is tapped; onScroll checks for it to tell tap-driven
	 * scrolls from swipes.
	 */
	private static final int SCROLL_MODE_SELECTED = 1;
	TaskListener listener = new TaskListener() {
		@Override
		public void onSuccess(Element res) {
			// The reply text is parsed as a float version. For example, a server reply of "1.2"
			// against an installed 1.1 shows the dialog, while an equal or lower value shows
			// nothing. Text that is not a number throws NumberFormatException.
			float newversion = Float.valueOf(res.getText());
			if (newversion > Utils.getAppVersion(mContext)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(mContext.getString(R.string.tips));
				builder.setMessage(mContext.getString(R.string.new_version));
				// The update_now button starts the download; the waiting button does nothing
				// beyond closing the dialog.
				builder.setNegativeButton(mContext.getString(R.string.update_now),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Utils.downloadAndInstal(mContext);
							}
						});
				builder.setPositiveButton(mContext.getString(R.string.waiting),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});
				builder.show();
			}
		}

		@Override
		public void onError(String errcontent) {

		}
	};
	View.OnClickListener mTabClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The tag set in init is the tab index.
			int position = (Integer) v.getTag();
			// initTab runs here, so onScroll skips it for the selected-mode scroll that follows.
			initTab(position);
			mWorkspace.setCurrentScreen(position, SCROLL_MODE_SELECTED);
		}
	};
	private View.OnClickListener menuOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			menuWindow.dismiss();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.activity_main);
		init();
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("deviceID", Utils.getDeviceId(this));
		new WsTask(NetAPI.URL + "/appStart", params, listener, this).request();
	}

	@SuppressLint("NewApi")
	private void init() {
		res = getResources();
		mRemen = (TextView) findViewById(R.id.remen);
		mJinhua = (TextView) findViewById(R.id.jinghua);
		mZuixin = (TextView) findViewById(R.id.zuixin);
		mChuntu = (TextView) findViewById(R.id.chuntu);
		mChunwen = (TextView) findViewById(R.id.chunwen);
		mRemen.setOnClickListener(mTabClickListener);
		mJinhua.setOnClickListener(mTabClickListener);
		mZuixin.setOnClickListener(mTabClickListener);
		mChuntu.setOnClickListener(mTabClickListener);
		mChunwen.setOnClickListener(mTabClickListener);
		// The tags must match the order in which tabs, tabViews and the Workspace children are
		// added.
		mRemen.setTag(0);
		mJinhua.setTag(1);
		mZuixin.setTag(2);
		mChuntu.setTag(3);
		mChunwen.setTag(4);
		tabs.add(mRemen);
		tabs.add(mJinhua);
		tabs.add(mZuixin);
		tabs.add(mChuntu);
		tabs.add(mChunwen);
		mWorkspace = (Workspace) findViewById(R.id.detail_workspace);
		ArticleListview a1 = new ArticleListview(Type.HOT, mContext);
		View viewa1 = a1.createView();
		tabViews.add(a1);
		tabsId.put(viewa1.getId(), 0);

		ArticleListview a2 = new ArticleListview(Type.ESSENCE, mContext);
		View viewa2 = a2.createView();
		tabViews.add(a2);
		tabsId.put(viewa2.getId(), 1);

		ArticleListview a3 = new ArticleListview(Type.NEW, mContext);
		View viewa3 = a3.createView();
		tabViews.add(a3);
		tabsId.put(viewa3.getId(), 2);

		ArticleListview a4 = new ArticleListview(Type.IMAGE, mContext);
		View viewa4 = a4.createView();
		tabViews.add(a4);
		tabsId.put(viewa4.getId(), 3);

		ArticleListview a5 = new ArticleListview(Type.WORD, mContext);
		View viewa5 = a5.createView();
		tabViews.add(a5);
		tabsId.put(viewa5.getId(), 4);

		// The Workspace screen order follows this add order, which matches the tag indices.
		mWorkspace.addView(viewa1);
		mWorkspace.addView(viewa2);
		mWorkspace.addView(viewa3);
		mWorkspace.addView(viewa4);
		mWorkspace.addView(viewa5);
		mWorkspace.setOnScrollListener(new Workspace.OnScrollListener() {

			@Override
			public void onScroll(float screenFraction, int mode) {
				// Rounds the scroll fraction to the nearest screen: 2.4 gives 2 and 2.5 gives 3.
				int position = Math.round(screenFraction);
				// Tap-driven scrolls are skipped because the click handler has already called
				// initTab.
				if (mode != SCROLL_MODE_SELECTED) {
					initTab(position);
				}
			}
		}, true);
		// Highlights the first tab and loads its data at start-up.
		initTab(0);
		settings = (ImageView) findViewById(R.id.set);
		add = (ImageView) findViewById(R.id.add);
		settings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showMenuWindow(mContext);
			}
		});
	}

	private void initTab(int position) {
		// The position must be from 0 to 4; any other value makes the list throw
		// IndexOutOfBoundsException.
		TextView tv = tabs.get(position);
		// Every label is reset to black first, so only the selected one stays highlighted.
		for (TextView t : tabs) {
			t.setTextColor(Color.BLACK);
		}
		tv.setTextColor(res.getColor(R.color.topic_color));

		ArticleListview a = tabViews.get(position);
		// Called on every selection, including when the current tab is selected again.
		a.initData();
	}

	public void showMenuWindow(Activity context) {
		menuWindow = new SettingsPopupWindow(mContext, menuOnClick);
		View parent = findViewById(R.id.set);
		// The popup drops down below the settings icon, offset 10 px right and 10 px down.
		menuWindow.showAsDropDown(parent, 10, 10);
	}

	/**
	 * Two presses of Back within waitTime milliseconds close the screen; touchTime holds the time
	 * of the last press that showed the hint.
	 */
	long waitTime = 2000;
	long touchTime = 0;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			showMenuWindow(null);
		} else if (event.getAction() == KeyEvent.ACTION_DOWN
				&& KeyEvent.KEYCODE_BACK == keyCode) {
			long currentTime = System.currentTimeMillis();
			// touchTime starts at 0, so the first press always shows the hint. For example, a
			// press at 10000 ms shows the hint; a press at 11500 ms (1500 < 2000) finishes; a
			// press at 12500 ms would instead show the hint again and reset the time.
			if ((currentTime - touchTime) >= waitTime) {
				Toast.makeText(this, getString(R.string.repress), Toast.LENGTH_SHORT)
						.show();
				touchTime = currentTime;
			} else {
				finish();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}

		// Menu and Back are consumed here; all other keys go to the default handling.
		return true;
	}
}
