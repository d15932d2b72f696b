/*
 * Tests the article details screen against the local server. open taps the first row of the hot
 * feed in MainActivity and builds the details activity from the intent that tap starts. It then
 * waits until the article content is shown. One test checks the loaded fields, existing replies,
 * praise counted once, and a posted comment. The other checks that an empty comment sends nothing
 * and that a comment without a stored guid fails.
 */
package com.bralalia.xiaohuagongchang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.bralalia.xiaohuagongchang.ui.ActicleDetailsActivity;
import com.bralalia.xiaohuagongchang.ui.MainActivity;
import com.bralalia.xiaohuagongchang.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class DetailsTest extends AppTest {

	/** Taps the first row of the hot feed and opens the details it asks for. */
	private ActicleDetailsActivity open() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView hot = feed(main, 0);
		// Each test starts on an empty server, so exactly one row means the single article the
		// test sent.
		waitFor(() -> rows(hot) == 1);
		// Position 1 is the first article, because the list header takes position 0.
		hot.performItemClick(row(hot, 0), 1, 1);
		Intent it = shadowOf(main).getNextStartedActivity();
		ActicleDetailsActivity details = Robolectric.buildActivity(ActicleDetailsActivity.class, it).setup().get();
		waitFor(() -> !text(details, R.id.tv_content).isEmpty());
		return details;
	}

	@Test
	public void aTappedRowOpensWithCommentsTakesPraiseOnceAndAComment() throws Exception {
		String[] user = register();
		send(user[0], "details joke", false);
		// Takes the first guid attribute of the NEW feed, which is the article just sent.
		String guid = call("q?t=NEW&page=1", null).split("guid=\"")[1].split("\"")[0];
		call("article/comment", "guid=" + guid + "&userGuid=" + user[0] + "&content=first");
		// Storing the guid makes the activity comment as this user.
		Utils.setProperty(RuntimeEnvironment.getApplication(), "guid", user[0]);
		ActicleDetailsActivity details = open();
		assertEquals("details joke", text(details, R.id.tv_content));
		assertEquals(user[1], text(details, R.id.tv_nickname));
		assertEquals(View.GONE, details.findViewById(R.id.iv_article).getVisibility());
		ViewGroup replys = (ViewGroup) details.findViewById(R.id.replys);
		assertEquals("first", text(replys.getChildAt(0), R.id.reply_tv_content));

		details.findViewById(R.id.iv_praise).performClick();
		// The second tap is expected not to add another praise, as the "1个赞" check below shows.
		details.findViewById(R.id.iv_praise).performClick();
		assertEquals("1个赞，1个评论", text(details, R.id.tv_info));
		ImageView praise = (ImageView) details.findViewById(R.id.iv_praise);
		assertEquals(R.drawable.praise1, shadowOf(praise.getDrawable()).getCreatedFromResId());

		((EditText) details.findViewById(R.id.reply_content)).setText("second");
		details.findViewById(R.id.btn_comment).performClick();
		waitFor(() -> replys.getChildCount() == 2);
		assertEquals(details.getString(R.string.send_comment_ok), ShadowToast.getTextOfLatestToast());
		assertEquals("second", text(replys.getChildAt(1), R.id.reply_tv_content));
		// The server's totals must show one praise and both comments.
		assertTrue(call("q?t=HOT&page=1", null).contains("praise=\"1\" count=\"2\""));
	}

	@Test
	public void anEmptyCommentSaysSoAndALoggedOutOneFails() throws Exception {
		send(register()[0], "details joke", false);
		ActicleDetailsActivity details = open();
		// The test treats an unchanged count of "url" log entries as proof that no request went
		// out.
		int requests = ShadowLog.getLogsForTag("url").size();
		details.findViewById(R.id.btn_comment).performClick();
		assertEquals(details.getString(R.string.e_content), ShadowToast.getTextOfLatestToast());
		assertEquals(requests, ShadowLog.getLogsForTag("url").size());

		((EditText) details.findViewById(R.id.reply_content)).setText("anonymous");
		// No guid is stored in this test, so userGuid is empty and the server is expected to
		// refuse the comment.
		details.findViewById(R.id.btn_comment).performClick();
		waitFor(() -> details.getString(R.string.send_comment_failed).equals(ShadowToast.getTextOfLatestToast()));
	}
}
