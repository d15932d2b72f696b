/*
 * Registers a new account. The button handler checks that the username and password are filled and
 * posts them to /user/register. The listener treats a reply containing "|" as success: it stores
 * the guid, name and avatar URL fields, then closes the screen. Any other reply text is shown as
 * the error.
 */
package com.bralalia.xiaohuagongchang.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bralalia.xiaohuagongchang.R;
import com.bralalia.xiaohuagongchang.net.NetAPI;
import com.bralalia.xiaohuagongchang.net.TaskListener;
import com.bralalia.xiaohuagongchang.net.WsTask;
import com.bralalia.xiaohuagongchang.utils.Utils;

import java.util.HashMap;

import org.dom4j.Element;

public class RegisterActivity extends Activity {
	// 账号
	private EditText mUser;
	// 密码
	private EditText mPwd;
	// 注册
	private Button mLogin;
	private Activity context;
	private TextView e;
	TaskListener listener = new TaskListener() {

		@Override
		public void onSuccess(Element res) {
			String result = res.getText();
			// Success is recognized by the presence of a "|" separator rather than a fixed failure
			// code, so the server's own message is displayed when registration is refused.
			if (result.indexOf("|") > -1) {
				Toast.makeText(context,
						getString(R.string.register_s), Toast.LENGTH_LONG)
						.show();
				// Limit -1 keeps empty trailing fields, and the reply needs three parts. For
				// example, "abc|Tom|pic" stores guid abc, name Tom and avatarURL pic. No avatar is
				// loaded here, unlike in the login flow.
				String[] split = result.split("\\|", -1);
				Utils.setProperty(context, "guid", split[0]);
				Utils.setProperty(context, "name", split[1]);
				Utils.setProperty(context, "avatarURL", split[2]);
				finish();
			} else {
				e.setText(result);
			}
		}

		@Override
		public void onError(String errcontent) {
			// A network or server failure shows a fixed message instead of reply text.
			e.setText(getString(R.string.register_failed));
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_activity_layout);
		context = this;
		setUpview();
		setControl();
	}

	private void setControl() {
		mLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String user = mUser.getText().toString();
				String pwd = mPwd.getText().toString();
				// The username is checked before the password, so with both empty only the
				// username message shows.
				if (Utils.isEmpty(user)) {
					e.setText(getString(R.string.null_name));
				} else if (Utils.isEmpty(pwd)) {
					e.setText(getString(R.string.null_pwd));
				} else {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("username", user);
					map.put("password", pwd);
					new WsTask(NetAPI.URL + "/user/register", map, listener, context)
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
		title.setText(getString(R.string.register));
	}

	public void onBack(View v) {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
