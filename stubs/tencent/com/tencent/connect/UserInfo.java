/*
 * Stand-in for the Tencent open SDK's user-info request (see com.tencent.tauth.Tencent): it answers
 * from the session alone, with the signed-in user's openid and a nickname made from it.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(IUiListener listener) {
		if (token.getAccessToken() == null) {
			listener.onError(new UiError(100030, "no session", null));
			return;
		}
		try {
			JSONObject info = new JSONObject();
			info.put("ret", 0);
			info.put("openid", token.getOpenId());
			info.put("nickname", "QQ" + token.getOpenId().substring(0, 8));
			listener.onComplete(info);
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage(), null));
		}
	}
}
