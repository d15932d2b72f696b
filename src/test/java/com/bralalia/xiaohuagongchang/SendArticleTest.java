/*
 * Tests the article composer, the about page and the feedback screen against the back end. compose
 * opens SendArticleActivity for a guid with text filled in; pick answers the add_pic dialog and
 * the request it starts, item 1 giving a content picker and item 0 the camera. Results are checked
 * in the server's IMAGE and WORD feeds, and the camera path relies on MediaScanner to turn its
 * output file into a Uri.
 */
package com.bralalia.xiaohuagongchang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.bralalia.xiaohuagongchang.ui.AboutActivity;
import com.bralalia.xiaohuagongchang.ui.FeedbackActivity;
import com.bralalia.xiaohuagongchang.ui.SendArticleActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class SendArticleTest extends AppTest {

	/** The device's media scanner, which the camera request asks for a content Uri of its output file. */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private SendArticleActivity compose(String guid, String content) {
		SendArticleActivity send = Robolectric.buildActivity(SendArticleActivity.class,
				new Intent().putExtra("guid", guid)).setup().get();
		((EditText) send.findViewById(R.id.content)).setText(content);
		return send;
	}

	/** Picks the picture with the select_avatar item given, and answers its request with data. */
	private Intent pick(SendArticleActivity send, int item, Intent data) {
		send.findViewById(R.id.add_pic).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Choosing an item starts an activity for a result; that request is taken and answered
		// with RESULT_OK at once.
		shadowOf(dialog).clickOnItem(item);
		Intent request = shadowOf(send).getNextStartedActivityForResult().intent;
		shadowOf(send).receiveResult(request, Activity.RESULT_OK, data);
		return request;
	}

	@Test
	public void anArticleWithAGalleryPictureShowsInTheImageFeed() throws Exception {
		String guid = register()[0];
		SendArticleActivity send = compose(guid, "a joke with a picture");
		Uri picture = Uri.parse("content://media/external/images/1");
		// The picked Uri reads as the user's avatar bytes, a real picture from the server.
		shadowOf(send.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(fetch("avatar/" + guid, null)));
		assertEquals(Intent.ACTION_GET_CONTENT, pick(send, 1, new Intent().setData(picture)).getAction());
		send.send(null);
		waitFor(send::isFinishing);
		assertEquals(send.getString(R.string.send_article_ok), ShadowToast.getTextOfLatestToast());
		String image = call("q?t=IMAGE&page=1", null);
		assertTrue(image.contains("a joke with a picture"));
		// imgURL is absolute, so stripping the base url leaves the path that fetch expects.
		String imgURL = image.split("imgURL=\"")[1].split("\"")[0];
		assertTrue(fetch(imgURL.substring(url.length()), null).length > 0);
	}

	@Test
	public void tooShortAnArticleShowsTheHintAndACameraPictureIsSent() throws Exception {
		String guid = register()[0];
		SendArticleActivity send = compose(guid, "abc");
		send.send(null);
		// Three characters are too short: the error view shows, and no url log means nothing was
		// sent.
		assertEquals(View.VISIBLE, send.findViewById(R.id.e).getVisibility());
		assertTrue(ShadowLog.getLogsForTag("url").isEmpty());

		// Registers MediaScanner under the media authority so the camera request can get a Uri for
		// its file.
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
		File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/temp.png");
		send.findViewById(R.id.add_pic).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// With no photo file, the camera result leads to the e_save toast.
		photo.delete();
		shadowOf(send).receiveResult(shadowOf(send).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
		assertEquals(send.getString(R.string.e_save), ShadowToast.getTextOfLatestToast());
		// Writing a real picture there lets the second camera result succeed.
		Files.write(photo.toPath(), fetch("avatar/" + guid, null));
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, pick(send, 0, new Intent()).getAction());
		((EditText) send.findViewById(R.id.content)).setText("abcd");
		// Four characters are enough where three were not.
		send.send(null);
		waitFor(send::isFinishing);
		assertTrue(call("q?t=IMAGE&page=1", null).contains("abcd"));
	}

	@Test
	public void anArticleWithoutAPictureShowsInTheWordFeed() throws Exception {
		SendArticleActivity send = compose(register()[0], "only words here");
		send.send(null);
		waitFor(send::isFinishing);
		assertEquals(View.GONE, send.findViewById(R.id.e).getVisibility());
		assertTrue(call("q?t=WORD&page=1", null).contains("only words here"));
		// An article without a picture leaves the IMAGE feed with no items.
		assertTrue(call("q?t=IMAGE&page=1", null).contains("<items></items>"));
	}

	@Test
	public void theAboutPageLoadsTheServersPage() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		String page = shadowOf((WebView) about.findViewById(R.id.webView1)).getLastLoadedUrl();
		// The WebView loads about.jsp from the server's base url, which answers HTML.
		assertEquals(url + "/about.jsp", page);
		assertTrue(call(page.substring(url.length()), null).contains("<html>"));
	}

	@Test
	public void feedbackReachesTheServer() throws Exception {
		FeedbackActivity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		feedback.submit(null);
		// An empty form only shows the e_feed_backcontent toast.
		assertEquals(feedback.getString(R.string.e_feed_backcontent), ShadowToast.getTextOfLatestToast());
		((EditText) feedback.findViewById(R.id.contact)).setText("ann@example.org");
		((EditText) feedback.findViewById(R.id.content)).setText("more jokes please");
		feedback.submit(null);
		waitFor(feedback::isFinishing);
		assertEquals(feedback.getString(R.string.send_feedback_ok), ShadowToast.getTextOfLatestToast());
		// The server records contact then content for each feedback.
		assertArrayEquals(new String[] { "ann@example.org", "more jokes please" }, server.feedbacks.get(0));
	}
}
