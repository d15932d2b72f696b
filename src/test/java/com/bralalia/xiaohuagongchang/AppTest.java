package com.bralalia.xiaohuagongchang;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** Starts the back-end replacement once and points the app's URL setting at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static BackendServer server;
	protected static String url;

	static {
		try {
			server = new BackendServer(0).start();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		url = "http://127.0.0.1:" + server.port() + "/";
		System.setProperty("xiaohuagongchang.url", url);
	}

	/** Each test starts with an empty server on the same port. */
	@Before
	public void emptyServer() throws Exception {
		server.stop();
		server = new BackendServer(server.port()).start();
	}

	private static NetworkInfo network;

	/** Takes the device's network away, or gives back the one taken. */
	protected static void online(boolean on) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (!on) {
			network = cm.getActiveNetworkInfo();
		}
		shadowOf(cm).setActiveNetworkInfo(on ? network : null);
	}

	/** Runs the main looper until the check holds, while requests finish on their own threads. */
	protected static void waitFor(Callable<Boolean> check) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (check.call()) {
				return;
			}
			Thread.sleep(10);
		}
		fail("timed out");
	}

	/** A request of the test's own, with form as the POST body when it is given. */
	protected static String call(String path, String form) throws Exception {
		return new String(fetch(path, form), "UTF-8");
	}

	protected static byte[] fetch(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			OutputStream out = c.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		InputStream in = c.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (int b = in.read(); b != -1; b = in.read()) {
			body.write(b);
		}
		return body.toByteArray();
	}

	/** Registers a new user and answers guid|name|avatarURL. */
	protected static String[] register() throws Exception {
		String res = call("user/register?username=u" + UUID.randomUUID().toString().substring(0, 8) + "&password=pw", null);
		return res.substring(res.indexOf("<res>") + 5, res.indexOf("</res>")).split("\\|");
	}

	protected static void send(String guid, String content, boolean picture) throws Exception {
		call("article/appSend", "guid=" + guid + "&content=" + URLEncoder.encode(content, "UTF-8") + (picture ? "&picture=YWJj" : ""));
	}

	/** The feed list of a tab of MainActivity, and its rows without the header and footer. */
	protected static ListView feed(Activity main, int tab) {
		return (ListView) ((ViewGroup) main.findViewById(R.id.detail_workspace)).getChildAt(tab);
	}

	protected static int rows(ListView list) {
		return list.getAdapter().getCount() - 2;
	}

	protected static View row(ListView list, int index) {
		return list.getAdapter().getView(index + 1, null, list);
	}

	protected static String text(Object parent, int id) {
		View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
		return ((TextView) view).getText().toString();
	}
}
