/*
 * Receives the clicked view and the action string after a mark.
 */
package com.bralalia.xiaohuagongchang.listener;

import android.view.View;

public interface OnCallback {
	public void onCallBack(View caller, String obj);
}
