/*
 * Tests AboutMeActivity as opened from a reply message. openFromMessage has one user comment on an
 * item and a second user praise and reply to that comment. It then logs the first user back in,
 * taps the reply in MyMessageListActivity, and returns the opened screen once its comment row has
 * loaded. The tests check the header for a news item and for a new-house item, the comment row,
 * the header tap that opens the item, and that a recycled row of a comment without replies shows
 * none. The news a test publishes is kept in news and withdrawn afterwards.
 */
package com.app.ui.aboutme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.app.AppTestBase;
import com.app.ui.newhouse.NewHouseDetailActivity;
import com.app.ui.property.PropertyDetailActivity;
import com.app.ui.user.MyMessageListActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** "与我相关": opened from the message a reply to one's comment leaves. */
@RunWith(RobolectricTestRunner.class)
public class AboutMeActivityTest extends AppTestBase {

	/**
	 * 0 means this test published nothing, so withdraw has nothing to remove.
	 */
	private int news;

	@After
	public void withdraw() {
		if (news != 0) {
			server.withdraw("news", news);
		}
	}

	/**
	 * A comments the item (kind news or newhouse); B praises the comment and replies to it; A, logged
	 * in again, taps the message it got (after the welcome message). Returns the AboutMeActivity that opens, with its comment loaded.
	 */
	@SuppressWarnings("unchecked")
	static AboutMeActivity openFromMessage(String kind, String targetParam, String targetId) throws Exception {
		String a = phone();
		// The first user's id is kept so the second user's reply can be addressed to that user as
		// accepterid.
		String aId = loginAs(a).getUserID();
		Map<String, Object> comment = (Map<String, Object>) call(kind + "/comment", targetParam, targetId, "content", "离学校近吗").get("results");
		loginAs(phone());
		call(kind + "/praisecomment", "commentid", "" + comment.get("id"));
		call(kind + "/commentreply", "commentid", "" + comment.get("id"), "accepterid", aId, "content", "步行五分钟");
		loginAs(a);

		MyMessageListActivity messages = Robolectric.buildActivity(MyMessageListActivity.class).setup().get();
		final PullToRefreshListView list = (PullToRefreshListView) messages.findViewById(R.id.listView);
		// The list holds the welcome message and the reply in no fixed order, so the reply row is
		// picked by its text.
		waitUntil(() -> rows(list) == 2);
		View reply = row(list, 0);
		if (!text(reply, R.id.tvContent).contains("回复了您的评论")) {
			reply = row(list, 1);
		}
		assertEquals(true, text(reply, R.id.tvContent).endsWith("回复了您的评论：步行五分钟"));
		reply.findViewById(R.id.layout_msg).performClick();
		Intent open = shadowOf(messages).getNextStartedActivity();
		assertEquals(AboutMeActivity.class.getName(), open.getComponent().getClassName());
		final AboutMeActivity about = Robolectric.buildActivity(AboutMeActivity.class, open).setup().get();
		// The screen is returned only once its single comment row is there, so callers can assert
		// on it at once.
		waitUntil(() -> rows((PullToRefreshListView) about.findViewById(R.id.listView)) == 1);
		return about;
	}

	/** The comment row: content, praise count and praisers' avatars, reply count and the reply. */
	static void assertCommentRow(AboutMeActivity about) {
		View row = row((PullToRefreshListView) about.findViewById(R.id.listView), 0);
		// The content, the praise count and the reply count are joined into one string, so "1 1"
		// means one praise and one reply.
		assertEquals("离学校近吗 1 1", text(row, R.id.tvDesc) + " " + text(row, R.id.tv_zancount) + " " + text(row, R.id.tv_pingluncount));
		// A single avatar, the praiser's.
		assertEquals(1, ((ViewGroup) row.findViewById(R.id.grid_layout)).getChildCount());
		ListView replies = (ListView) row.findViewById(R.id.subListView);
		View reply = replies.getAdapter().getView(0, null, replies);
		assertEquals("步行五分钟", text(reply, R.id.tv_more_content));
		assertEquals(true, text(reply, R.id.tv_more_name).endsWith("："));
	}

	@Test
	public void showsTheNewsAndMyCommentWithItsPraiseAndReply() throws Exception {
		// The published title and contentLabel are what the screen's header shows below.
		news = server.publish("news", "title", "学区房新政", "source", "UU临沂", "contentLabel", "学区划分调整",
				"content", "<p>学区划分调整</p>", "photos", "/files/news.png");
		AboutMeActivity about = openFromMessage("news", "newsid", "" + news);
		View w = about.getWindow().getDecorView();
		assertEquals("学区房新政 学区划分调整", text(w, R.id.news_title_text) + " " + text(w, R.id.news_info_text));
		assertEquals(View.VISIBLE, about.findViewById(R.id.news_image).getVisibility());
		// News has no price, so the price text is hidden; a new house shows it.
		assertEquals(View.GONE, about.findViewById(R.id.news_price_text).getVisibility());
		assertCommentRow(about);

		about.findViewById(R.id.layout_top).performClick();
		Intent open = shadowOf(about).getNextStartedActivity();
		assertEquals(PropertyDetailActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("" + news, open.getStringExtra("id"));

		// A second comment, with no reply, drawn into the first one's recycled row shows no replies.
		call("news/comment", "newsid", "" + news, "content", "有车位吗");
		// The screen is rebuilt with the same intent so that it loads both comments.
		AboutMeActivity again = Robolectric.buildActivity(AboutMeActivity.class, about.getIntent()).setup().get();
		final PullToRefreshListView comments = (PullToRefreshListView) again.findViewById(R.id.listView);
		waitUntil(() -> rows(comments) == 2);
		// The two comments come back in either order, so replied is the index of the one that has
		// the reply.
		int replied = "离学校近吗".equals(text(row(comments, 0), R.id.tvDesc)) ? 0 : 1;
		ListView list = comments.getRefreshableView();
		// Draws the other comment into the replied comment's row. Adapter positions include the
		// list headers, so with replied=0 and one header the position is 1, reusing row 0.
		View recycled = list.getAdapter().getView(1 - replied + list.getHeaderViewsCount(), row(comments, replied), list);
		assertEquals("有车位吗", text(recycled, R.id.tvDesc));
		ListView replies = (ListView) recycled.findViewById(R.id.subListView);
		// Either the replies list is hidden or its adapter is empty; both mean that no stale reply
		// is left from the recycled row.
		assertTrue(replies.getVisibility() != View.VISIBLE || replies.getAdapter().getCount() == 0);
	}

	@Test
	public void showsTheNewHouseWithItsPriceAndOpensIt() throws Exception {
		// New house 1 comes from the stub data, so nothing is published and nothing needs
		// withdrawing.
		AboutMeActivity about = openFromMessage("newhouse", "newhouseid", "1");
		View w = about.getWindow().getDecorView();
		// A new-house header shows the average price and the sales status as well as the title.
		assertEquals("滨河花园 均价：7200元/㎡ 在售", text(w, R.id.news_title_text) + " " + text(w, R.id.news_price_text) + " "
				+ text(w, R.id.news_status_text));
		assertEquals(View.VISIBLE, about.findViewById(R.id.news_price_text).getVisibility());
		assertCommentRow(about);

		about.findViewById(R.id.layout_top).performClick();
		Intent open = shadowOf(about).getNextStartedActivity();
		assertEquals(NewHouseDetailActivity.class.getName(), open.getComponent().getClassName());
		// The new-house detail screen receives its id as an int extra, while news gets a string
		// "id".
		assertEquals(1, open.getIntExtra("id", 0));
	}
}
