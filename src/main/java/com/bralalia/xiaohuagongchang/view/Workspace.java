package com.bralalia.xiaohuagongchang.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Lays its children side by side, one screen wide each, and shows one of them. A horizontal swipe
 * of a quarter of the width moves to the next or previous one.
 */
public class Workspace extends ViewGroup {
	/** The mode reported when a swipe, not a caller, chose the screen. */
	public static final int SCROLL_MODE_SWIPE = 0;
	private OnScrollListener mListener;
	private int mCurrentScreen;
	private float mDownX, mDownY;
	private int mTouchSlop;

	public Workspace(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).layout(i * width, 0, (i + 1) * width, b - t);
		}
		scrollTo(mCurrentScreen * width, 0);
	}

	public void setCurrentScreen(int screen, int mode) {
		mCurrentScreen = screen;
		scrollTo(screen * getWidth(), 0);
		if (mListener != null) {
			mListener.onScroll(screen, mode);
		}
	}

	/** With notifyNow, the listener hears of the current screen at once. */
	public void setOnScrollListener(OnScrollListener listener, boolean notifyNow) {
		mListener = listener;
		if (notifyNow) {
			listener.onScroll(mCurrentScreen, SCROLL_MODE_SWIPE);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			float dx = Math.abs(ev.getX() - mDownX);
			return dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX();
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			scrollTo((int) (mCurrentScreen * getWidth() - dx), 0);
			break;
		default:
			int screen = mCurrentScreen;
			if (dx < -getWidth() / 4) {
				screen++;
			} else if (dx > getWidth() / 4) {
				screen--;
			}
			setCurrentScreen(Math.max(0, Math.min(getChildCount() - 1, screen)), SCROLL_MODE_SWIPE);
			break;
		}
		return true;
	}

	public interface OnScrollListener {
		public void onScroll(float screenFraction, int mode);
	}
}
