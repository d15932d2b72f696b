/*
 * Signs a user in, either with a username and password sent to the app's server or through the
 * Tencent QQ SDK. The button handler checks both fields and posts them through WsTask. The shared
 * listener then reads the server's reply and, on success, stores the account fields with
 * Utils.setProperty and closes the screen. The QQ path calls Tencent.login, reads the token and
 * openid from its JSON reply, and asks the SDK for the user's profile, which is only logged.
 * onActivityResult must hand results to the Tencent instance for that login callback to fire.
 */
package com.bralalia.xiaohuagongchang.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.connect.UserInfo;
import com.tencent.tauth.IRequestListener;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tencent.utils.HttpUtils;
import com.bralalia.xiaohuagongchang.R;
import com.bralalia.xiaohuagongchang.net.NetAPI;
import com.bralalia.xiaohuagongchang.net.TaskListener;
import com.bralalia.xiaohuagongchang.net.WsTask;
import com.bralalia.xiaohuagongchang.utils.Containts;
import com.bralalia.xiaohuagongchang.utils.Utils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.apache.http.conn.ConnectTimeoutException;
import org.dom4j.Element;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	// 账号
	private EditText mUser;
	// 密码
	private EditText mPwd;
	// 登录
	private Button mLogin;
	/**
	 * Set to this in onCreate; the listeners use it as the Context for toasts, stored properties
	 * and the request.
	 */
	private Activity context;
	private TextView e;
	private String accessToken;
	/**
	 * Created in onCreate with the app ID, before any click can reach QQLogin or onActivityResult.
	 */
	private Tencent mTencent;
	/**
	 * Handles the reply to the /user/login request. A body of exactly "0" means the login was
	 * rejected; any other body is read as guid|name|avatarURL.
	 */
	TaskListener listener = new TaskListener() {

		@Override
		public void onSuccess(Element res) {
			String result = res.getText();
			if (!"0".equals(result)) {
				Toast.makeText(context,
						getString(R.string.login_success),
						Toast.LENGTH_LONG).show();
				// Limit -1 keeps empty trailing fields, so "abc|Tom|" still splits into three
				// parts with an empty avatar URL. The reply must hold at least three fields.
				String[] split = result.split("\\|", -1);
				Utils.setProperty(context, "guid", split[0]);
				// The avatar is fetched from the third field as soon as the reply arrives, before
				// the name and URL are stored.
				Utils.loadAvatar(context, null, split[2], true);
				Utils.setProperty(context, "name", split[1]);
				Utils.setProperty(context, "avatarURL", split[2]);
				// Closing this screen returns to the activity below it in the back stack.
				finish();
			} else {
				e.setText(getString(R.string.login_failed));
			}
		}

		@Override
		public void onError(String errcontent) {
			// Transport or server errors show a different message from a rejected login.
			e.setText(getString(R.string.login_failed1));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity_layout);
		context = this;
		mTencent = Tencent.createInstance(Containts.APP_ID, getApplicationContext());
		setUpview();
		setControl();
	}

	private void setControl() {
		mLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String user = mUser.getText().toString();
				String pwd = mPwd.getText().toString();
				// The username is checked before the password, so when both are empty only the
				// username message shows.
				if (Utils.isEmpty(user)) {
					e.setText(getString(R.string.null_name));
				} else if (Utils.isEmpty(pwd)) {
					e.setText(getString(R.string.null_pwd));
				} else {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("username", user);
					map.put("password", pwd);
					// The reply comes back to listener above, with context as the activity the
					// request is tied to.
					new WsTask(NetAPI.URL + "/user/login", map, listener, context)
							.requestWithLoading();
				}
			}
		});
	}

	private void setUpview() {
		mUser = (EditText) findViewById(R.id.et_user);
		mPwd = (EditText) findViewById(R.id.ed_pwd);
		mLogin = (Button) findViewById(R.id.login);
		e = (TextView) findViewById(R.id.e);
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(getString(R.string.login));
	}

	public void onBack(View v) {
		finish();
	}

	public void QQLogin(View view) {
		// When the SDK already holds a valid session, a tap does nothing, so no profile fetch
		// runs.
		if (!mTencent.isSessionValid()) {
			mTencent.login(this, Containts.QQ_SCOPE, new IUiListener() {

				@Override
				public void onError(UiError error) {
					showResult("e", error.errorMessage);
				}

				@Override
				public void onCancel() {
					showResult("s", "c");
				}

				@Override
				public void onComplete(Object response) {
					showResult("onCompete", response.toString());
					try {
						JSONObject jsonObject = new JSONObject(
								response.toString());
						String accessToken = jsonObject
								.getString("access_token");
						String openid = jsonObject.getString("openid");
						System.out
								.println("start get info============================");
						// The profile is requested only after both keys are parsed. A missing key
						// throws JSONException, which is printed and ends the flow here.
						getUserInfoInThread(accessToken, openid);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	/**
	 * String.valueOf turns a null message into the text "null" before it is logged under the given
	 * tag.
	 */
	public void showResult(String interfaceName, String info) {
		Log.i(interfaceName, String.valueOf(info));
	}

	public void toRegister(View v) {
		Intent it = new Intent(context, RegisterActivity.class);
		startActivity(it);
		// Finishing here removes the login screen, so leaving the register screen does not come
		// back to it.
		finish();
	}
	/**
	 * Logs the message of each request failure under the tag "e" and a successful JSON reply under
	 * "res".
	 */
	private class BaseApiListener implements IRequestListener {

		@Override
		public void onComplete(JSONObject response) {
			showResult("res", response.toString());
		}

		@Override
		public void onConnectTimeoutException(ConnectTimeoutException e) {
			showResult("e", e.getMessage());
		}

		@Override
		public void onHttpStatusException(HttpUtils.HttpStatusException e) {
			showResult("e", e.getMessage());
		}

		@Override
		public void onIOException(IOException e) {
			showResult("e", e.getMessage());
		}

		@Override
		public void onJSONException(JSONException e) {
			showResult("e", e.getMessage());
		}

		@Override
		public void onMalformedURLException(MalformedURLException e) {
			showResult("e", e.getMessage());
		}

		@Override
		public void onNetworkUnavailableException(
				HttpUtils.NetworkUnavailableException e) {
			showResult("e", e.getMessage());
		}

		@Override
		public void onSocketTimeoutException(SocketTimeoutException e) {
			showResult("e", e.getMessage());
		}

		@Override
		public void onUnknowException(Exception e) {
			showResult("e", e.getMessage());
		}
		
	}
	/**
	 * Prints the stack trace for every kind of failure and prints a successful reply to standard
	 * output.
	 */
	IRequestListener requestListener=new IRequestListener() {
		
		@Override
		public void onUnknowException(Exception e) {
			showException(e);
		}
		
		@Override
		public void onSocketTimeoutException(SocketTimeoutException e) {
			showException(e);
		}
		
		@Override
		public void onNetworkUnavailableException(HttpUtils.NetworkUnavailableException e) {
			showException(e);
		}
		
		@Override
		public void onMalformedURLException(MalformedURLException e) {
			showException(e);
		}
		
		@Override
		public void onJSONException(JSONException e) {
			showException(e);
		}
		
		@Override
		public void onIOException(IOException e) {
			showException(e);
		}
		
		@Override
		public void onHttpStatusException(HttpUtils.HttpStatusException e) {
			showException(e);
		}
		
		@Override
		public void onConnectTimeoutException(ConnectTimeoutException e) {
			showException(e);
		}
		
		@Override
		public void onComplete(JSONObject response) {
			System.out.println("result:"+response.toString());
		}
	};
	public void getUserInfoInThread(final String access_token, final String openID) {
		// The profile request uses the token the Tencent instance holds after login. Its reply
		// goes to BaseUiListener, which only logs it.
		UserInfo mUserInfo = new UserInfo(context, mTencent.getQQToken());
		mUserInfo.getUserInfo(new BaseUiListener());
		System.out.println("======================");
	}
	public void showException(Exception e) {
		e.printStackTrace();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The QQ login screen reports back through this method; without this forwarding, the
		// listener given to Tencent.login would not be called.
		mTencent.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Logs each outcome of the profile request: cancel, completion (the response is cast to
	 * JSONObject), and errors with their code, message and detail.
	 */
	private class BaseUiListener implements IUiListener {

		@Override
		public void onCancel() {
			showResult("onCancel", "");
		}

		@Override
		public void onComplete(Object response) {
			showResult("response", ((JSONObject)response).toString());
		}

		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			showResult("onError:", "code:" + e.errorCode + ", msg:"
					+ e.errorMessage + ", detail:" + e.errorDetail);
		}

	}
}
