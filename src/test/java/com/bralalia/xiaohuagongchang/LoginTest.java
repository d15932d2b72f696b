/*
 * Tests the login and register screens under Robolectric against a running back end. submit fills
 * both fields and clicks R.id.login, and any result that comes after the request is awaited with
 * waitFor rather than read at once. Success is judged by the stored guid and avatarURL and by
 * MainActivity's menu popup; failure by the text in R.id.e and an empty stored guid.
 */
package com.bralalia.xiaohuagongchang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.bralalia.xiaohuagongchang.ui.LoginActivity;
import com.bralalia.xiaohuagongchang.ui.MainActivity;
import com.bralalia.xiaohuagongchang.ui.RegisterActivity;
import com.bralalia.xiaohuagongchang.utils.AvatarUtil;
import com.bralalia.xiaohuagongchang.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class LoginTest extends AppTest {

	/**
	 * Used for RegisterActivity as well, so both layouts must share the et_user, ed_pwd and login
	 * ids.
	 */
	private static <T extends Activity> T submit(Class<T> screen, String name, String password) {
		T activity = Robolectric.buildActivity(screen).setup().get();
		((EditText) activity.findViewById(R.id.et_user)).setText(name);
		((EditText) activity.findViewById(R.id.ed_pwd)).setText(password);
		activity.findViewById(R.id.login).performClick();
		return activity;
	}

	private static void waitForError(Activity activity, String text) throws Exception {
		// Waits for an exact match because the message only appears once the request has answered.
		waitFor(() -> text.equals(text(activity, R.id.e)));
	}

	@Test
	public void loginKeepsTheUserAndTheirAvatarForTheMenu() throws Exception {
		String[] user = register();
		LoginActivity login = submit(LoginActivity.class, user[1], "pw");
		// Login counts as done only once the screen finishes and an avatar is saved for the guid;
		// asserting the stored properties earlier could race the request.
		waitFor(() -> login.isFinishing() && AvatarUtil.loadAvatar(user[0]) != null);
		assertEquals(user[0], Utils.getGuid(login));
		assertEquals(user[2], Utils.getProperty(login, "avatarURL"));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.set).performClick();
		// Clicking set shows a PopupWindow, which the application shadow returns as the latest one
		// shown.
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals(user[1], text(menu.getContentView(), R.id.my_name));
		assertTrue(((ImageView) menu.getContentView().findViewById(R.id.my_avatar)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void emptyFieldsAndAWrongPasswordSaySo() throws Exception {
		String name = register()[1];
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.null_name), text(submit(LoginActivity.class, "", "pw"), R.id.e));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.null_pwd), text(submit(LoginActivity.class, name, ""), R.id.e));
		// No url log means both empty-field errors came without any request.
		assertTrue(ShadowLog.getLogsForTag("url").isEmpty());
		LoginActivity login = submit(LoginActivity.class, name, "wrong");
		waitForError(login, login.getString(R.string.login_failed));
		assertEquals("", Utils.getGuid(login));
	}

	@Test
	public void noServerSaysLoginFailed() throws Exception {
		// With the server down the app shows login_failed1, not the login_failed of a wrong
		// password.
		server.stop();
		LoginActivity login = submit(LoginActivity.class, "ann", "pw");
		waitForError(login, login.getString(R.string.login_failed1));
	}

	@Test
	public void qqLoginRunsThroughToTheUserInfo() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.qqlogin).performClick();
		assertTrue(ShadowLog.getLogsForTag("onCompete").get(0).msg.contains("access_token"));
		assertTrue(ShadowLog.getLogsForTag("response").get(0).msg.contains("nickname"));
	}

	@Test
	public void registerKeepsTheNewUser() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.toRegister(null);
		assertEquals(RegisterActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// An ampersand and a non-ASCII character in the name must survive form encoding to the
		// server and back, as the stored name and the later login show.
		RegisterActivity register = submit(RegisterActivity.class, "bob & 安", "pw");
		waitFor(register::isFinishing);
		assertEquals("bob & 安", Utils.getProperty(register, "name"));
		LoginActivity again = submit(LoginActivity.class, "bob & 安", "pw");
		waitFor(again::isFinishing);
	}

	@Test
	public void aTakenNameShowsTheServersMessage() throws Exception {
		String name = register()[1];
		RegisterActivity register = submit(RegisterActivity.class, name, "pw");
		// The server's own message is shown as it is, so the expected text embeds the taken name.
		waitForError(register, "用户名 " + name + " 已被注册");
		assertEquals("", Utils.getGuid(register));
	}
}
