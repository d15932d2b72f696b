/*
 * Stand-in for the Tencent open SDK's QQ sign-in (no registry serves the SDK, and sign-in services
 * are not rebuilt). It asks no user and reaches no server: login completes at once with a new
 * session, as the SDK does once a user has agreed.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.auth.QQToken;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
	private final QQToken token;

	private Tencent(String appId) {
		token = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public boolean isSessionValid() {
		return token.getAccessToken() != null;
	}

	public QQToken getQQToken() {
		return token;
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		token.setAccessToken(UUID.randomUUID().toString().replace("-", ""), "7776000");
		token.setOpenId(UUID.nameUUIDFromBytes((token.getAppId() + scope).getBytes()).toString());
		try {
			JSONObject session = new JSONObject();
			session.put("ret", 0);
			session.put("access_token", token.getAccessToken());
			session.put("openid", token.getOpenId());
			session.put("expires_in", "7776000");
			listener.onComplete(session);
		} catch (JSONException e) {
			listener.onError(new UiError(-1, e.getMessage(), null));
		}
		return 0;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
