/*
 * Tests MainActivity under Robolectric against the back end: articles are created first through
 * helpers, then the screen is started and its feed lists are polled with waitFor until their rows
 * arrive. Feed index 0 is the hot list, 3 the picture tab and 4 the words tab, each one page of
 * the swipeable workspace. Other tests cover the set-button menu for logged-out and logged-in
 * users, the double back press, the offline toast and the version check with its download and
 * install intent.
 */
package com.bralalia.xiaohuagongchang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bralalia.xiaohuagongchang.ui.AboutActivity;
import com.bralalia.xiaohuagongchang.ui.FeedbackActivity;
import com.bralalia.xiaohuagongchang.ui.LoginActivity;
import com.bralalia.xiaohuagongchang.ui.MainActivity;
import com.bralalia.xiaohuagongchang.ui.SendArticleActivity;
import com.bralalia.xiaohuagongchang.ui.UseInfoActivity;
import com.bralalia.xiaohuagongchang.utils.AvatarUtil;
import com.bralalia.xiaohuagongchang.utils.Utils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTest {

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startShowsTheHotFeedMostPraisedFirst() throws Exception {
		String guid = register()[0];
		send(guid, "praised joke", false);
		send(guid, "newer joke", false);
		// The NEW feed is newest first; piece 2 of the split is the text after the second guid
		// attribute, which belongs to the earlier-sent "praised joke".
		String praised = call("q?t=NEW&page=1", null).split("guid=\"")[2].split("\"")[0];
		call("article/praise", "guid=" + praised);
		ListView hot = feed(start(), 0);
		waitFor(() -> rows(hot) == 2);
		assertEquals("praised joke", text(row(hot, 0), R.id.tv_content));
		// One praise and no comments, after the single praise call.
		assertEquals("1个赞，0个评论", text(row(hot, 0), R.id.tv_info));
		ImageView avatar = (ImageView) row(hot, 0).findViewById(R.id.iv_avatar);
		// The avatar image is set after the row is shown, hence the wait.
		waitFor(() -> avatar.getDrawable() != null);
	}

	@Test
	public void tabClickAndSwipeLoadTheirOwnFeed() throws Exception {
		String guid = register()[0];
		send(guid, "only words", false);
		send(guid, "with a picture", true);
		MainActivity main = start();
		TextView imageTab = (TextView) main.findViewById(R.id.chuntu);
		imageTab.performClick();
		ListView image = feed(main, 3);
		waitFor(() -> rows(image) == 1);
		assertEquals("with a picture", text(row(image, 0), R.id.tv_content));
		assertEquals(View.VISIBLE, row(image, 0).findViewById(R.id.iv_article).getVisibility());
		assertEquals(main.getResources().getColor(R.color.topic_color), imageTab.getCurrentTextColor());

		View workspace = main.findViewById(R.id.detail_workspace);
		int w = workspace.getWidth();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			// DOWN at 90% of the width, then MOVE and UP at 10%, make a leftward swipe of 80% of
			// the width that moves from page 3 to page 4; for a width of 480 that is x 432 then
			// 48.
			float x = action == MotionEvent.ACTION_DOWN ? w * 0.9f : w * 0.1f;
			workspace.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100, 0));
		}
		ListView word = feed(main, 4);
		waitFor(() -> rows(word) == 1);
		assertEquals("only words", text(row(word, 0), R.id.tv_content));
		assertEquals(View.GONE, row(word, 0).findViewById(R.id.iv_article).getVisibility());
		// Each page is one workspace width, so page 4 sits at a scroll of 4 × w.
		assertEquals(4 * w, workspace.getScrollX());
		assertEquals(main.getResources().getColor(R.color.topic_color),
				((TextView) main.findViewById(R.id.chunwen)).getCurrentTextColor());
		// List 1 was never reached, so it stays empty: a list only loads when its tab is shown.
		assertEquals(0, rows(feed(main, 1)));
	}

	@Test
	public void loadMoreAppendsTheNextPageAndRefreshReplaces() throws Exception {
		String guid = register()[0];
		// The first load shows ten of these, leaving one for load more.
		for (int i = 1; i <= 11; i++) {
			send(guid, "joke " + i, false);
		}
		ListView hot = feed(start(), 0);
		waitFor(() -> rows(hot) == 10);
		View more = hot.findViewById(R.id.xlistview_footer_hint_textview);
		// An offline click must load nothing; idling the main looper drains what it posted before
		// going online again.
		online(false);
		more.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		online(true);
		more.performClick();
		waitFor(() -> rows(hot) == 11);
		// With no praise anywhere the hot order stays newest first, so the eleventh row is the
		// first joke sent.
		assertEquals("joke 1", text(row(hot, 10), R.id.tv_content));

		send(guid, "joke 12", false);
		pull(hot);
		// A refresh replaces the rows: still ten, with the new joke on top, rather than twelve.
		waitFor(() -> rows(hot) == 10 && text(row(hot, 0), R.id.tv_content).equals("joke 12"));
		online(false);
		pull(hot);
		// Runs at most nine queued tasks, stopping as soon as the offline refresh has emptied the
		// rows.
		for (int i = 0; i < 9 && rows(hot) > 0; i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// getCount includes the list's header and footer views, so 2 means no article rows remain.
		assertEquals(2, hot.getCount());
	}

	private static void pull(ListView list) {
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP }) {
			// Presses at y 2 and drags to y 400, a downward pull of 398 pixels from the top of the
			// list.
			list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 2, action == MotionEvent.ACTION_DOWN ? 2 : 400, 0));
		}
	}

	@Test
	public void praiseAndStepCountOnceAndMarkTheRow() throws Exception {
		String guid = register()[0];
		send(guid, "to step", false);
		send(guid, "to praise", false);
		ListView hot = feed(start(), 0);
		waitFor(() -> rows(hot) == 2);
		View row = row(hot, 0);
		row.findViewById(R.id.iv_praise).performClick();
		row.findViewById(R.id.iv_praise).performClick();
		row(hot, 1).findViewById(R.id.iv_step).performClick();
		// Polls the server's ESSENCE feed until "to praise" shows praise 1 and comes before "to
		// step", proving the double click counted once and the step arrived.
		waitFor(() -> call("q?t=ESSENCE&page=1", null).matches(".*to praise\" praise=\"1\".*to step.*"));
		assertEquals("1个赞，0个评论", text(row(hot, 0), R.id.tv_info));
		ImageView praise = (ImageView) row(hot, 0).findViewById(R.id.iv_praise);
		// The praised row's icon switches to the praise1 drawable and the stepped row's to step1.
		assertEquals(R.drawable.praise1, shadowOf(praise.getDrawable()).getCreatedFromResId());
		View stepped = row(hot, 1);
		ImageView step = (ImageView) stepped.findViewById(R.id.iv_step);
		assertEquals(R.drawable.step1, shadowOf(step.getDrawable()).getCreatedFromResId());
		hot.getAdapter().getView(1, stepped, hot);
		assertEquals(R.drawable.step, shadowOf(step.getDrawable()).getCreatedFromResId());
	}

	private PopupWindow menu(MainActivity main) {
		main.findViewById(R.id.set).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private Intent choose(MainActivity main, int item) {
		menu(main).getContentView().findViewById(item).performClick();
		// Each call takes the next started intent, so every choose sees only the screen its own
		// click opened.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void menuSendsALoggedOutUserToLogin() throws Exception {
		MainActivity main = start();
		assertEquals(LoginActivity.class.getName(), choose(main, R.id.my).getComponent().getClassName());
		assertEquals(LoginActivity.class.getName(), choose(main, R.id.send_article).getComponent().getClassName());
		assertEquals(AboutActivity.class.getName(), choose(main, R.id.about).getComponent().getClassName());
		assertEquals(FeedbackActivity.class.getName(), choose(main, R.id.feed_back).getComponent().getClassName());
		// The logout item stays hidden while no one is logged in.
		assertEquals(View.GONE, menu(main).getContentView().findViewById(R.id.logout).getVisibility());
	}

	@Test
	public void menuOfALoggedInUserOpensTheProfileAndLogsOut() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		String[] user = register();
		// The login state is written before the screen starts, so MainActivity sees a logged-in
		// user from creation.
		Utils.setProperty(app, "guid", user[0]);
		Utils.setProperty(app, "name", user[1]);
		Utils.setProperty(app, "avatarURL", user[2]);
		MainActivity main = start();
		assertEquals(user[1], text(menu(main).getContentView(), R.id.my_name));
		waitFor(() -> AvatarUtil.loadAvatar(user[0]) != null);
		Intent my = choose(main, R.id.my);
		assertEquals(UseInfoActivity.class.getName(), my.getComponent().getClassName());
		// The profile screen receives the user's guid as an extra.
		assertEquals(user[0], my.getStringExtra("guid"));
		assertEquals(SendArticleActivity.class.getName(), choose(main, R.id.send_article).getComponent().getClassName());

		choose(main, R.id.logout);
		// Logging out clears the stored guid, after which the menu behaves as for a logged-out
		// user.
		assertEquals("", Utils.getGuid(app));
		assertEquals(main.getString(R.string.logout_ok), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, menu(main).getContentView().findViewById(R.id.logout).getVisibility());
		assertEquals(LoginActivity.class.getName(), choose(main, R.id.my).getComponent().getClassName());
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() {
		MainActivity main = start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(main.getString(R.string.repress), ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		// Both presses happen at once, well within two seconds, so the second finishes the screen.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}

	@Test
	public void offlineNothingIsSentAndTheToastShows() throws Exception {
		online(false);
		send(register()[0], "unseen", false);
		MainActivity main = start();
		// The sleep and idle let any background task post its result before the checks.
		Thread.sleep(300);
		shadowOf(main.getMainLooper()).idle();
		assertEquals(main.getString(R.string.no_net), ShadowToast.getTextOfLatestToast());
		assertEquals(0, rows(feed(main, 0)));
		// No url log shows the feed made no request.
		assertTrue(ShadowLog.getLogsForTag("url").isEmpty());
	}

	@Test
	public void aNewerServerVersionOffersTheUpdateAndInstallsIt() throws Exception {
		// The app offers an update for 1.1 but not for the 1.0 of the last test.
		server.version = "1.1";
		server.apk = new byte[] { 'P', 'K', 3, 4 };
		MainActivity main = start();
		waitFor(() -> main.getString(R.string.new_version).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The negative button starts the download here, announced by the start_download toast.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> main.getString(R.string.start_download).equals(ShadowToast.getTextOfLatestToast()));
		Intent[] install = new Intent[1];
		waitFor(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals("application/vnd.android.package-archive", install[0].getType());
		// The file the install intent points to must hold exactly the bytes the server served.
		assertArrayEquals(server.apk, Files.readAllBytes(new File(install[0].getData().getPath()).toPath()));
	}

	@Test
	public void theSameServerVersionOffersNoUpdate() throws Exception {
		start();
		// Waits for the version answer to be logged, then sleeps and idles so any dialog it caused
		// would already be shown.
		waitFor(() -> ShadowLog.getLogsForTag("Result").stream().anyMatch(log -> log.msg.contains("<res>1.0</res>")));
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		// An empty message means no new_version dialog came from the answer.
		assertEquals("", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
