/*
 * The header's content view has its height driven by touch. While the top row is showing, a
 * downward drag grows the header. A release above mRefreshHeight holds the header open, sets
 * mPullRefreshing and calls onRefresh until stopRefresh collapses it. The footer works separately:
 * a tap sets mPullLoading and calls onLoadMore until stopLoadMore resets it. Each flag blocks a
 * second request of its kind while one is running.
 */
package com.bralalia.xiaohuagongchang.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bralalia.xiaohuagongchang.R;

/**
 * A ListView with one header row that is pulled down to refresh, and a footer row that is tapped
 * to load more.
 */
public class XListView extends ListView {
	/** Pulling moves the header by the finger's distance divided by this. */
	private static final float OFFSET_RADIO = 1.8f;
	private IXListViewListener mListener;
	private View mHeaderContent;
	private TextView mHeaderHint, mHeaderTime, mFooterHint;
	/**
	 * This is 60dp in pixels, so density 2 gives 120px. Releasing with the header taller than this
	 * starts a refresh.
	 */
	private int mRefreshHeight;
	private boolean mEnablePullRefresh, mEnablePullLoad, mPullRefreshing, mPullLoading;
	/**
	 * -1 means no drag is in progress, so a MOVE event without a prior DOWN gives a delta of 0.
	 */
	private float mLastY = -1;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(R.layout.xlistview_header, null);
		mHeaderContent = header.findViewById(R.id.xlistview_header_content);
		mHeaderHint = (TextView) header.findViewById(R.id.xlistview_header_hint_textview);
		mHeaderTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		addHeaderView(header);
		mFooterHint = (TextView) inflater.inflate(R.layout.xlistview_footer, null);
		mFooterHint.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag ignores further taps until stopLoadMore clears it.
				if (mEnablePullLoad && !mPullLoading && mListener != null) {
					mPullLoading = true;
					mFooterHint.setText(R.string.xlistview_header_hint_loading);
					mListener.onLoadMore();
				}
			}
		});
		addFooterView(mFooterHint);
		mRefreshHeight = (int) (60 * getResources().getDisplayMetrics().density);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		mFooterHint.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void setXListViewListener(IXListViewListener listener) {
		mListener = listener;
	}

	public void stopRefresh() {
		// This acts only while a refresh is running. The flag is cleared first, so setHeaderHeight
		// shows the normal hint.
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		mPullLoading = false;
		mFooterHint.setText(R.string.xlistview_footer_hint_normal);
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(getContext().getString(R.string.xlistview_header_last_time) + time);
	}

	private int getHeaderHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setHeaderHeight(int height) {
		ViewGroup.LayoutParams lp = mHeaderContent.getLayoutParams();
		// A drag back up past zero is clamped to a height of 0.
		lp.height = Math.max(0, height);
		mHeaderContent.setLayoutParams(lp);
		// The loading hint has priority. Otherwise the hint says ready once the requested height
		// passes mRefreshHeight.
		mHeaderHint.setText(mPullRefreshing ? R.string.xlistview_header_hint_loading
				: height > mRefreshHeight ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = mLastY < 0 ? 0 : ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// Pulling applies only at the top of the list, with the header already open or the
			// finger moving down. A 90px drag adds 90 / 1.8 = 50px of header.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				setHeaderHeight((int) (getHeaderHeight() + deltaY / OFFSET_RADIO));
				// Consuming the move keeps the list from scrolling while the header is being
				// pulled.
				return true;
			}
			break;
		default:
			mLastY = -1;
			// On release or cancel at density 2, a 130px header is above 120, so it snaps to 120
			// and onRefresh runs. Otherwise, when no refresh is running, the header collapses to
			// 0.
			if (mEnablePullRefresh && !mPullRefreshing && getHeaderHeight() > mRefreshHeight) {
				mPullRefreshing = true;
				setHeaderHeight(mRefreshHeight);
				if (mListener != null) {
					mListener.onRefresh();
				}
			} else if (!mPullRefreshing) {
				setHeaderHeight(0);
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}
}
