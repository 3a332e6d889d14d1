/*
 * Robolectric tests of SecondCommentListActivity, the screen that lists the replies to one news
 * comment, run against a test server that each test seeds through API calls. A news item is
 * published before each test and withdrawn after it, so every comment made by commentWithReplies
 * belongs to a fresh item. commentWithReplies logs in as the comment's author and keeps that
 * user's id in the static authorId, then logs in as the replier to post the replies. build reads
 * authorId into the intent, so commentWithReplies must run before build or open. The tests then
 * click through the screen and poll with waitUntil until the asynchronous loads have finished.
 */
package com.app.ui.comment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.app.AppTestBase;
import com.app.utils.UserInfoUtils;
import com.ymlinyi360.android.R;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The replies to a news comment, opened from the news item's comment row as PropertyDetailActivity does. */
@RunWith(RobolectricTestRunner.class)
public class SecondCommentListActivityTest extends AppTestBase {

	/**
	 * Static so that the static build can read it. It holds the author set by the most recent
	 * commentWithReplies and is sent as the acceptedId extra.
	 */
	private static int authorId;
	/**
	 * Id of the news item published for the current test; publish replaces it before every test.
	 */
	private int news;

	@Before
	public void publish() {
		news = server.publish("news", "title", "楼市快讯", "source", "UU临沂", "contentLabel", "快讯", "content", "<p>快讯</p>");
	}

	/**
	 * Runs after each test, whether it passed or failed, so no test's news item outlives it.
	 */
	@After
	public void withdraw() {
		server.withdraw("news", news);
	}

	/** A comment on the news item with the given number of replies; returns its id. */
	@SuppressWarnings("unchecked")
	private int commentWithReplies(String author, String replier, int replies) {
		// The author logs in first. Their user id becomes the reply target (accepterid) here and
		// the activity's acceptedId in build.
		authorId = Integer.parseInt(loginAs(author).getUserID());
		// The new comment's id is taken from the results map of the news/comment reply.
		Map<String, Object> c = (Map<String, Object>) call("news/comment", "newsid", "" + news, "content", "好消息").get("results");
		int id = ((Number) c.get("id")).intValue();
		// From here on the replier is the logged-in user, both for the replies below and when the
		// activity opens.
		loginAs(replier);
		// Replies are numbered from 1, so with replies = 11 the contents run from 回复1 to 回复11. The
		// tests rely on 回复1 coming first.
		for (int i = 1; i <= replies; i++) {
			call("news/commentreply", "commentid", "" + id, "accepterid", "" + authorId, "content", "回复" + i);
		}
		return id;
	}

	private static ActivityController<SecondCommentListActivity> build(int commentId) {
		// authorId is read at this point, so the intent carries whichever author
		// commentWithReplies set last.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondCommentListActivity.class)
				.setAction("Property").putExtra("acceptedId", authorId).putExtra("commentId", commentId);
		// The controller is returned unstarted so that a caller such as leaveWhileLoading can
		// drive the lifecycle itself.
		return Robolectric.buildActivity(SecondCommentListActivity.class, intent);
	}

	private static SecondCommentListActivity open(int commentId) {
		// setup drives the activity through create, start and resume before it is returned.
		return build(commentId).setup().get();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void repliesPagedPraisedAndAnswered() throws Exception {
		// Eleven replies fill one page of ten and leave one row for the next page, so load-more
		// has exactly one row to add.
		int id = commentWithReplies("13900100001", "13900100002", 11);
		SecondCommentListActivity replies = open(id);
		final ListView list = (ListView) replies.findViewById(R.id.listView);
		waitUntil(() -> rows(list) == 10);
		assertEquals("好消息", text(replies, R.id.tvDesc));
		assertEquals("11", text(replies, R.id.tv_pingluncount));
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("回复1", text(row, R.id.tv_more_content));
		// Load-more appends page two: 10 + 1 = 11 rows.
		replies.findViewById(R.id.btnLoadMore).performClick();
		waitUntil(() -> rows(list) == 11);

		// The first tap praises the comment. The count goes from 0 to 1, and a +1 animation shows
		// until one second of main-looper time has passed.
		replies.findViewById(R.id.tv_zancount).performClick();
		waitUntil(() -> "1".equals(text(replies, R.id.tv_zancount)));
		assertEquals("+1", text(replies, R.id.animation));
		assertEquals(View.VISIBLE, replies.findViewById(R.id.animation).getVisibility());
		// Advancing the paused main looper by one second runs the delayed hide of the animation.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, replies.findViewById(R.id.animation).getVisibility());
		// A second tap withdraws the praise, so the count returns to 0 and the animation shows -1.
		replies.findViewById(R.id.tv_zancount).performClick();
		waitUntil(() -> "0".equals(text(replies, R.id.tv_zancount)));
		assertEquals("-1", text(replies, R.id.animation));

		replies.findViewById(R.id.tv_pingluncount).performClick();
		assertEquals(View.VISIBLE, replies.findViewById(R.id.ll_txt_comment).getVisibility());
		type(replies, R.id.txt_reply, "我也来说");
		replies.findViewById(R.id.btnReply).performClick();
		// After the reply the count reads 12 and page one is reloaded, so the list shows 10 rows
		// again instead of 11 plus the new reply.
		waitUntil(() -> "评论成功！".equals(toast()));
		assertEquals("12", text(replies, R.id.tv_pingluncount));
		waitUntil(() -> rows(list) == 10); // reloaded from page 1, no row twice
		assertEquals("", text(replies, R.id.txt_reply));
		// Page 2 at size 10 holds 回复11 and then the new reply, so index 1 is the text typed above.
		List<Map<String, Object>> page2 = (List<Map<String, Object>>) call("news/second", "newscommentid", "" + id,
				"page", "2", "size", "10").get("results");
		assertEquals("我也来说", page2.get(1).get("content"));

		// Back while the reply box is open only closes the box and leaves the activity running.
		replies.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, replies.findViewById(R.id.ll_txt_comment).getVisibility());
		assertFalse(replies.isFinishing());
	}

	@Test
	public void loggedOutUserIsToldToLogIn() throws Exception {
		int id = commentWithReplies("13900100003", "13900100004", 1);
		// The login is cleared after seeding, so the activity opens for a logged-out user.
		UserInfoUtils.clearUserInfo(RuntimeEnvironment.getApplication());
		SecondCommentListActivity replies = open(id);
		replies.findViewById(R.id.tv_zancount).performClick();
		assertEquals("您尚未登录！", toast());
		// Reset so that the next toast read comes from the second tap and not from the first.
		ShadowToast.reset();
		replies.findViewById(R.id.tv_pingluncount).performClick();
		assertEquals("您尚未登录！", toast());
		assertEquals(View.GONE, replies.findViewById(R.id.ll_txt_comment).getVisibility());
		// news/second is checked at two entries for this comment; neither logged-out tap may have
		// changed that.
		assertTrue(((List<?>) call("news/second", "newscommentid", "" + id).get("results")).size() == 2);

		// Left while the replies load, then back: the load ends and its dialog goes.
		final ActivityController<SecondCommentListActivity> again = build(id);
		// setup is handed to leaveWhileLoading, so the activity is left during its first load of
		// replies.
		leaveWhileLoading(again, again::setup);
		waitUntil(() -> rows((ListView) again.get().findViewById(R.id.listView)) == 1);
		assertFalse(dialogShows());
	}
}
