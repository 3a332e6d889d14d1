/*
 * Tests the news detail page against a news item published before each test and withdrawn after
 * it. open builds the page with the item's id and waits for the page's task to finish. comments
 * and served read the comment list on screen and on the server. The tests cover the header and
 * praise, posting and paging comments, praise and replies that need a login, rows reused for a
 * comment without replies, deleting only one's own comment, sharing, and leaving the page while a
 * request is still out.
 */
package com.app.ui.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.app.AppTestBase;
import com.app.app.ExitApplication;
import com.app.utils.UserInfoUtils;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.ymlinyi360.android.R;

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

/** One news item (opened from the news list with its id): praise, comments, replies, delete, share. */
@RunWith(RobolectricTestRunner.class)
public class PropertyDetailActivityTest extends AppTestBase {

	/**
	 * Id of the item published for the running test, passed to every server call and to the page's
	 * intent.
	 */
	private int news;

	@Before
	public void publish() {
		// viewTimes starts at 7, and the page shows 8, so opening the page counts as one view.
		news = server.publish("news", "title", "新政解读", "source", "临沂日报", "contentLabel", "限购放开",
				"content", "<p>限购放开</p>", "photos", "/files/news.png", "viewTimes", 7);
	}

	@After
	public void withdraw() {
		server.withdraw("news", news);
	}

	ActivityController<PropertyDetailActivity> open() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PropertyDetailActivity.class).putExtra("id", "" + news);
		final ActivityController<PropertyDetailActivity> c = Robolectric.buildActivity(PropertyDetailActivity.class, intent).setup();
		// The page keeps its current AsyncTask in task, and a load counts as done only when that
		// task is FINISHED. The tests wait the same way after each reload.
		waitUntil(() -> c.get().task.getStatus() == AsyncTask.Status.FINISHED);
		return c;
	}

	static ListView comments(PropertyDetailActivity d) {
		return (ListView) d.findViewById(R.id.mlistView);
	}

	/** Comments the news as the logged-in user; returns the comment id. */
	@SuppressWarnings("unchecked")
	String comment(String content) {
		// The id from the comment result is turned into a string for comparison with the server
		// list.
		return "" + ((Map<String, Object>) call("news/comment", "newsid", "" + news, "content", content).get("results")).get("id");
	}

	@SuppressWarnings("unchecked")
	List<Map<String, Object>> served() {
		// A page size of 50 fetches every comment these tests make in one call.
		return (List<Map<String, Object>>) call("news/getcommentlist", "newsid", "" + news, "page", "1", "size", "50").get("results");
	}

	@Test
	@SuppressWarnings("unchecked")
	public void readsPraisesAndComments() throws Exception {
		loginAs(phone());
		final PropertyDetailActivity d = open().get();
		View w = d.getWindow().getDecorView();
		assertEquals("新政解读 临沂日报 8", text(w, R.id.title_name) + " " + text(w, R.id.source_text) + " " + text(w, R.id.tv_watch_count));
		assertEquals(View.VISIBLE, d.findViewById(R.id.top).getVisibility());
		// The content is shown in a single WebView inside ll_web.
		assertEquals(1, ((ViewGroup) d.findViewById(R.id.ll_web)).getChildCount());
		assertEquals(WebView.class, ((ViewGroup) d.findViewById(R.id.ll_web)).getChildAt(0).getClass());

		// The praise count is looked up inside the page header, because each comment row has its
		// own view with the same id.
		final TextView praise = (TextView) d.findViewById(R.id.rl_comment_m).findViewById(R.id.tv_zancount);
		assertEquals("0", praise.getText().toString());
		praise.performClick();
		waitUntil(() -> "1".equals(praise.getText().toString()));
		// A praise shows a "+1" animation text and reaches the server's praiseCount.
		assertEquals("+1", text(w, R.id.tvanimationmain));
		assertEquals(1, ((Map<String, Object>) call("news/getonenewsdetail", "id", "" + news).get("results")).get("praiseCount"));

		// The reply count opens the input. After a comment is sent, the input hides and the count
		// and first row update.
		d.findViewById(R.id.tv_replycount).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.ll_txt_comment).getVisibility());
		type(d, R.id.txt_reply, "支持新政");
		d.findViewById(R.id.btnReply).performClick();
		waitUntil(() -> rows(comments(d)) == 1);
		assertEquals("评论成功！", toast());
		assertEquals("1", text(w, R.id.tv_replycount));
		assertEquals(View.GONE, d.findViewById(R.id.ll_txt_comment).getVisibility());
		assertEquals("支持新政", text(row(comments(d), 0), R.id.tvDesc));
		assertEquals("支持新政", served().get(0).get("content"));
	}

	@Test
	public void seesMoreCommentsPageByPage() throws Exception {
		loginAs(phone());
		// Thirteen comments are more than one page of ten.
		for (int i = 1; i <= 13; i++) {
			comment("评论" + i);
		}
		final PropertyDetailActivity d = open().get();
		assertEquals(10, rows(comments(d)));
		View more = d.findViewById(R.id.btn_seemore);
		// Clicks one, two and three leave 10, 13 and 13 rows. After the last page, the button
		// shows its all-loaded text.
		int[] expected = { 10, 13, 13 };
		for (int n : expected) {
			more.performClick();
			waitUntil(() -> d.task.getStatus() == AsyncTask.Status.FINISHED);
			assertEquals(n, rows(comments(d)));
		}
		assertEquals("已加载全部评论", ((TextView) more).getText().toString());
		// The newest comment comes first, so the first comment posted is the last row.
		assertEquals("评论1", text(row(comments(d), 12), R.id.tvDesc));

		row(comments(d), 0).findViewById(R.id.tv_pingluncount).performClick();
		type(d, R.id.txt_reply, "同问");
		d.findViewById(R.id.btnReply).performClick();
		waitUntil(() -> "评论成功！".equals(toast()) && d.task.getStatus() == AsyncTask.Status.FINISHED);
		assertEquals(10, rows(comments(d))); // reloaded from page 1, no comment twice
	}

	@Test
	@SuppressWarnings("unchecked")
	public void praisesAndRepliesToACommentOnceLoggedIn() throws Exception {
		loginAs(phone());
		String commentId = comment("房价会降吗");
		// Clearing the stored user makes the page open logged out. Praise and reply on a row then
		// only show the not-logged-in toast and open no input.
		UserInfoUtils.clearUserInfo(RuntimeEnvironment.getApplication());
		ActivityController<PropertyDetailActivity> c = open();
		final PropertyDetailActivity d = c.get();
		View row = row(comments(d), 0);
		String author = text(row, R.id.tvTitle);
		row.findViewById(R.id.tv_zancount).performClick();
		assertEquals("您尚未登录！", toast());
		// Resetting the toasts keeps the second check from passing on the first toast.
		ShadowToast.reset();
		row.findViewById(R.id.tv_pingluncount).performClick();
		assertEquals("您尚未登录！", toast());
		assertEquals(View.GONE, d.findViewById(R.id.ll_txt_comment).getVisibility());

		loginAs(phone());
		// A pause and resume lets the page pick up the new login.
		c.pause().resume();
		final TextView praise = (TextView) row.findViewById(R.id.tv_zancount);
		praise.performClick();
		waitUntil(() -> "1".equals(praise.getText().toString()));
		row.findViewById(R.id.tv_pingluncount).performClick();
		EditText reply = (EditText) d.findViewById(R.id.txt_reply);
		assertEquals(View.VISIBLE, d.findViewById(R.id.ll_txt_comment).getVisibility());
		assertEquals("回复" + author, reply.getHint().toString());
		reply.setText("不会");
		// The send action of the keyboard posts the reply the same way the button does.
		reply.onEditorAction(EditorInfo.IME_ACTION_SEND);
		waitUntil(() -> "评论成功！".equals(toast()) && d.task.getStatus() == AsyncTask.Status.FINISHED);
		ListView replies = (ListView) row(comments(d), 0).findViewById(R.id.subListView);
		assertEquals("不会", text(replies.getAdapter().getView(0, null, replies), R.id.tv_more_content));

		Map<String, Object> saved = served().get(0);
		// The server holds the comment with one praise and one reply, and the reply is the first
		// entry of sonTwo.
		assertEquals(commentId + " 1 1", saved.get("id") + " " + saved.get("praiseCount") + " " + saved.get("replyCount"));
		assertEquals("不会", ((List<Map<String, Object>>) saved.get("sonTwo")).get(0).get("content"));

		// A comment with no reply, drawn into the replied one's recycled row, shows no replies.
		comment("有学区吗");
		// The page's comment order is not fixed, so the index of the replied comment is found by
		// its text.
		ListView list = comments(open().get());
		int replied = "房价会降吗".equals(text(row(list, 0), R.id.tvDesc)) ? 0 : 1;
		// Draws the comment without replies into the replied comment's row as convertView, with
		// positions offset by the header count. The reused row must hide the reply list.
		View recycled = list.getAdapter().getView(1 - replied + list.getHeaderViewsCount(), row(list, replied), list);
		assertEquals("有学区吗", text(recycled, R.id.tvDesc));
		assertEquals(View.GONE, recycled.findViewById(R.id.subListView).getVisibility());
	}

	@Test
	public void deletesOnlyOnesOwnComment() throws Exception {
		// Each login uses a new phone, so the second user owns only the second comment, which
		// shows first.
		loginAs(phone());
		comment("别人的评论");
		loginAs(phone());
		comment("我的评论");
		final PropertyDetailActivity d = open().get();
		final ListView list = comments(d);
		assertEquals("2", text(d.getWindow().getDecorView(), R.id.tv_replycount));
		// A long press on someone else's comment opens no dialog.
		longPress(list, 1);
		assertNull(dialog());

		longPress(list, 0);
		final AlertDialog confirm = dialog();
		assertEquals("确定要删除吗？", message(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The result dialog replaces the confirmation. The page then drops the row, updates the
		// count, and the server keeps one comment.
		waitUntil(() -> dialog() != confirm);
		assertEquals("删除成功", message(dialog()));
		assertEquals(1, rows(list));
		assertEquals("别人的评论", text(row(list, 0), R.id.tvDesc));
		assertEquals("1", text(d.getWindow().getDecorView(), R.id.tv_replycount));
		assertEquals(1, served().size());

		// Left while a delete runs: no result dialog opens on the closed screen.
		comment("又一条评论");
		// Another comment is posted before the page opens, so row 0 belongs to this user and can
		// be deleted.
		final ActivityController<PropertyDetailActivity> c = open();
		longPress(comments(c.get()), 0);
		final AlertDialog ask = dialog();
		final boolean[] finished = { false };
		// The flag is set once any request tagged with the _DELETE suffix finishes. |= keeps it
		// set when later requests finish.
		ExitApplication.getHttpRequestQueues().addRequestFinishedListener(r -> finished[0] |= r.getTag().toString().endsWith("_DELETE"));
		// The confirmation and the destroy run inside server.hold, so the delete's reply can only
		// come after the page is gone.
		server.hold(() -> {
			ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			c.pause().stop().destroy();
		});
		waitUntil(() -> finished[0]);
		// The confirmation is still the latest dialog, so no result dialog opened.
		assertEquals(ask, dialog());
	}

	@Test
	public void sharesTheNewsWithItsLink() throws Exception {
		final PropertyDetailActivity d = open().get();
		// The dialog seen before the click is kept, so the share dialog is detected as a different
		// one.
		final View before = dialogPlus(d);
		d.findViewById(R.id.btn_share).performClick();
		waitUntil(() -> dialogPlus(d) != before);
		View dialog = dialogPlus(d);
		// The share link carries type 5 and the news id. The post must carry the link both in its
		// text and as its web site.
		String link = "http://api.share-site.example/share.php?type=5&id=" + news;
		assertEquals("新政解读 " + link, text(dialog, R.id.txt_sharedContent));
		GridView grid = find(dialog, GridView.class);
		// Grid item 2 is the QQ platform, as the check on the last post asserts.
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
		waitUntil(() -> "分享成功".equals(toast()));
		SocializeEntity post = UMServiceFactory.getUMSocialService("com.umeng.share").getLastPost();
		assertEquals(SHARE_MEDIA.QQ, post.getPlatform());
		assertEquals("新政解读 " + link, post.getShareContent());
		assertEquals(link, post.getAppWebSite());

		// Left while the share text loads, then back: the platforms open and the loading dialog goes.
		final ActivityController<PropertyDetailActivity> again = open();
		// A new page is opened for the second share check, and its dialog is noted before leaving.
		final PropertyDetailActivity left = again.get();
		final View none = dialogPlus(left);
		leaveWhileLoading(again, () -> left.findViewById(R.id.btn_share).performClick());
		waitUntil(() -> dialogPlus(left) != none);
		// The platforms dialog opened after the return, and no loading dialog is left showing.
		assertFalse(dialogShows());
	}

	/** A long press on a list row, as the list reports it. */
	static void longPress(ListView list, int position) {
		// Calls the list's long-click listener directly with the row's view, passing the position
		// as both position and id.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
	}
}
