/*
 * Callback interface whose one method receives the new view's int.
 */
package com.bralalia.xiaohuagongchang.view;

public interface OnViewChangeListener {
    void OnViewChange(int newView);
}
