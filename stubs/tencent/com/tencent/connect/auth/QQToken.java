/* Stand-in for the Tencent open SDK's session of a signed-in QQ user (see com.tencent.tauth.Tencent). */
package com.tencent.connect.auth;

public class QQToken {
	private final String appId;
	private String accessToken, openId;

	public QQToken(String appId) {
		this.appId = appId;
	}

	public String getAppId() {
		return appId;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken, String expiresIn) {
		this.accessToken = accessToken;
	}

	public String getOpenId() {
		return openId;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}
}
