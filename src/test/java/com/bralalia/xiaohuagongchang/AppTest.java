package com.bralalia.xiaohuagongchang;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

	/** Runs the main looper until the check holds, while requests finish on their own threads. */
	protected static void waitFor(Callable<Boolean> check) throws Exception {
		for (int i = 0; i < 500; i++) {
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
		return body.toString("UTF-8");
	}

	/** Registers a new user and answers guid|name|avatarURL. */
	protected static String[] register() throws Exception {
		String res = call("user/register?username=u" + UUID.randomUUID().toString().substring(0, 8) + "&password=pw", null);
		return res.substring(res.indexOf("<res>") + 5, res.indexOf("</res>")).split("\\|");
	}

	protected static void send(String guid, String content) throws Exception {
		call("article/appSend", "guid=" + guid + "&content=" + URLEncoder.encode(content, "UTF-8"));
	}
}
