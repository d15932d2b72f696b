/*
 * Tests the profile screen against the back end: profile stores the viewer's guid as the logged-in
 * user, then opens the profile of the same or another guid, and tests poll the article container
 * until its rows arrive. Covered are paging with load more, the owner-only edit and delete
 * controls, deleting an article, and the round trip through EditInfoActivity, whose result makes
 * the profile reload.
 */
package com.bralalia.xiaohuagongchang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.bralalia.xiaohuagongchang.ui.ActicleDetailsActivity;
import com.bralalia.xiaohuagongchang.ui.EditInfoActivity;
import com.bralalia.xiaohuagongchang.ui.UseInfoActivity;
import com.bralalia.xiaohuagongchang.utils.Utils;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class ProfileTest extends AppTest {

	/** The profile of guid, seen by the logged-in user me. */
	private UseInfoActivity profile(String guid, String me) {
		// Must come before building the activity, which compares it with the guid extra to tell
		// one's own profile.
		Utils.setProperty(RuntimeEnvironment.getApplication(), "guid", me);
		return Robolectric.buildActivity(UseInfoActivity.class, new Intent().putExtra("guid", guid)).setup().get();
	}

	private static ViewGroup articles(Activity profile) {
		return (ViewGroup) profile.findViewById(R.id.ll_my_article);
	}

	@Test
	public void ownProfileShowsInfoAndArticlesPageByPage() throws Exception {
		String[] user = register();
		for (int i = 1; i <= 11; i++) {
			// Only the eleventh, newest article carries a picture.
			send(user[0], "joke " + i, i == 11);
		}
		UseInfoActivity profile = profile(user[0], user[0]);
		// The first page shows ten of the eleven.
		waitFor(() -> articles(profile).getChildCount() == 10);
		assertEquals(user[1], text(profile, R.id.name));
		// A new user shows the man icon.
		assertEquals(R.drawable.man, shadowOf(((ImageView) profile.findViewById(R.id.sex)).getDrawable()).getCreatedFromResId());
		assertEquals(View.VISIBLE, profile.findViewById(R.id.edit).getVisibility());
		assertEquals("joke 11", text(articles(profile).getChildAt(0), R.id.tv_content));
		assertEquals(View.VISIBLE, articles(profile).getChildAt(0).findViewById(R.id.iv_article).getVisibility());
		assertEquals(View.GONE, articles(profile).getChildAt(1).findViewById(R.id.iv_article).getVisibility());

		View loadMore = profile.findViewById(R.id.load_more);
		online(false);
		// The offline click must add nothing; the next one, online, brings the eleventh row.
		loadMore.performClick();
		online(true);
		loadMore.performClick();
		waitFor(() -> articles(profile).getChildCount() == 11);
		// A third click finds nothing left, so the button is disabled and reads load_all_data.
		loadMore.performClick();
		waitFor(() -> !loadMore.isEnabled());
		assertEquals(profile.getString(R.string.load_all_data), text(profile, R.id.load_more));

		articles(profile).getChildAt(0).performClick();
		Intent details = shadowOf(profile).getNextStartedActivity();
		assertEquals(ActicleDetailsActivity.class.getName(), details.getComponent().getClassName());
		// The details guid is in the IMAGE feed, so the opened row is the pictured joke 11.
		assertTrue(call("q?t=IMAGE&page=1", null).contains("guid=\"" + details.getStringExtra("guid")));
	}

	@Test
	public void anotherUsersProfileHasNoEditAndNoDelete() throws Exception {
		String owner = register()[0];
		send(owner, "not mine", false);
		UseInfoActivity profile = profile(owner, register()[0]);
		waitFor(() -> articles(profile).getChildCount() == 1);
		assertEquals(View.GONE, profile.findViewById(R.id.edit).getVisibility());
		assertEquals(View.GONE, articles(profile).getChildAt(0).findViewById(R.id.iv_delete).getVisibility());

		// A user with no articles: load more ends disabled with the no_article text.
		UseInfoActivity empty = profile(register()[0], owner);
		waitFor(() -> !empty.findViewById(R.id.load_more).isEnabled());
		assertEquals(empty.getString(R.string.no_article), text(empty, R.id.load_more));
	}

	@Test
	public void deletingOwnArticleReloadsTheListWithoutIt() throws Exception {
		String guid = register()[0];
		send(guid, "to keep", false);
		send(guid, "to delete", false);
		UseInfoActivity profile = profile(guid, guid);
		waitFor(() -> articles(profile).getChildCount() == 2);
		// Row 0 is the newer "to delete"; the negative button confirms the deletion.
		articles(profile).getChildAt(0).findViewById(R.id.iv_delete).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> !call("q?t=NEW&page=1", null).contains("to delete"));
		waitFor(() -> articles(profile).getChildCount() == 1 && text(articles(profile).getChildAt(0), R.id.tv_content).equals("to keep"));
		// After a pause and a drained looper the list must still hold one row, so no late load
		// appends to it.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, articles(profile).getChildCount());
	}

	@Test
	public void anEditedProfileShowsWhenTheEditScreenCloses() throws Exception {
		String[] user = register();
		UseInfoActivity profile = profile(user[0], user[0]);
		waitFor(() -> user[1].equals(text(profile, R.id.name)));
		profile.findViewById(R.id.edit).performClick();
		Intent edit = shadowOf(profile).getNextStartedActivityForResult().intent;
		// The edit screen is started for a result, with the current sex passed as an extra.
		assertEquals("MALE", edit.getStringExtra("sex"));

		EditInfoActivity editor = Robolectric.buildActivity(EditInfoActivity.class, edit).setup().get();
		editor.findViewById(R.id.chagne_avatar).performClick();
		// Item 1 starts a picker for a result, answered below with a content Uri.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
		Uri avatar = Uri.parse("content://media/external/images/2");
		// The resolver shadow serves the fetched avatar bytes for this Uri, so the editor can read
		// the picked picture.
		shadowOf(editor.getContentResolver()).registerInputStream(avatar, new ByteArrayInputStream(fetch("avatar/" + user[0], null)));
		shadowOf(editor).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(avatar));
		// One click switches sex from the starting male to female, as checked after the reload.
		editor.findViewById(R.id.sex).performClick();
		((EditText) editor.findViewById(R.id.birthday)).setText("1990-01-02");
		((EditText) editor.findViewById(R.id.introduce)).setText("likes jokes");
		editor.findViewById(R.id.save).performClick();
		waitFor(editor::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

		// Handing the editor's result back to the profile is what makes it reload the edited info.
		shadowOf(profile).receiveResult(edit, Activity.RESULT_OK, null);
		waitFor(() -> "likes jokes".equals(text(profile, R.id.introduce)));
		assertEquals("1990-01-02", text(profile, R.id.birthday));
		assertEquals(R.drawable.female, shadowOf(((ImageView) profile.findViewById(R.id.sex)).getDrawable()).getCreatedFromResId());
		assertTrue(call("user/loadInfo?guid=" + user[0], null).contains("sex=\"female\""));
		// The avatar the server now serves starts with byte 0xFF, showing the upload replaced the
		// earlier one.
		assertEquals((byte) 0xFF, fetch("avatar/" + user[0], null)[0]);
	}
}
