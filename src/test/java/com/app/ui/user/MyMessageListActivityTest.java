/*
 * Robolectric tests of MyMessageListActivity. Messages are injected with
 * server.sendMessage(telephone, kind, target id, label, content). A new account already holds one
 * message: the first test sees two rows after one send, and the delete test sees one row after
 * none. Unread state is read in two places, as an ImageSpan in a row's title and as messageCount
 * from user/getmyinfo. The tests tap rows to open the screen each message kind leads to, then
 * long-press to delete and check how paging recovers afterwards.
 */
package com.app.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import com.app.AppTestBase;
import com.app.ui.broker.CommissionDetailActivity;
import com.app.ui.newhouse.NewHouseDetailActivity;
import com.app.ui.uumall.UUMallDetailActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** My messages, opened from the My tab: unread marks, a tap opens what the message names, delete. */
@RunWith(RobolectricTestRunner.class)
public class MyMessageListActivityTest extends AppTestBase {

	/**
	 * A row counts as unread only when its title is a Spanned holding at least one ImageSpan; a
	 * plain String title reads as read.
	 */
	private static boolean unread(View row) {
		CharSequence title = ((TextView) row.findViewById(R.id.tvTitle)).getText();
		return title instanceof Spanned && ((Spanned) title).getSpans(0, title.length(), ImageSpan.class).length > 0;
	}

	@SuppressWarnings("unchecked")
	private static int unreadOnServer() {
		// Returns the server's unread count from the profile, which does not depend on what the
		// list currently shows.
		return ((Number) ((Map<String, Object>) call("user/getmyinfo").get("results")).get("messageCount")).intValue();
	}

	@Test
	public void tapOpensWhatTheMessageNamesAndMarksItRead() throws Exception {
		loginAs("13900080001");
		// Kind 1 with target "2" opens NewHouseDetailActivity with an int extra id of 2, as
		// asserted below.
		server.sendMessage("13900080001", 1, "2", "新房", "新房开盘啦");
		ActivityController<MyMessageListActivity> c = Robolectric.buildActivity(MyMessageListActivity.class).setup();
		final PullToRefreshListView list = (PullToRefreshListView) c.get().findViewById(R.id.listView);
		// Two rows: the message just sent, plus the welcome message the account starts with, which
		// is row 1.
		waitUntil(() -> rows(list) == 2);
		View newest = row(list, 0);
		assertEquals("新房开盘啦", text(newest, R.id.tvContent));
		assertTrue(unread(newest));
		newest.findViewById(R.id.layout_msg).performClick();
		Intent house = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(NewHouseDetailActivity.class.getName(), house.getComponent().getClassName());
		assertEquals(2, house.getIntExtra("id", 0));
		row(list, 1).findViewById(R.id.layout_msg).performClick();
		Intent welcome = shadowOf(c.get()).getNextStartedActivity();
		assertEquals(MyMessageWebDetailActivity.class.getName(), welcome.getComponent().getClassName());
		assertEquals("欢迎", welcome.getStringExtra("title"));
		assertTrue(welcome.getStringExtra("content").startsWith("<p>"));
		// Both taps mark their messages read on the server; the wait allows for requests still in
		// flight.
		waitUntil(() -> unreadOnServer() == 0);
		// The row marks change only after pause and resume, so the list takes the read state from
		// a reload.
		c.pause().resume();
		waitUntil(() -> !unread(row(list, 0)) && !unread(row(list, 1)));

		// A mall and a commission message are marked read by the message's id, not the record's.
		server.sendMessage("13900080001", 22, "9001", "提成", "提成到账");
		// Sent last, the kind-24 message sits at row 0 and opens UUMallDetailActivity. The kind-22
		// message at row 1 opens CommissionDetailActivity.
		server.sendMessage("13900080001", 24, "9002", "商城", "新品上架");
		c.pause().resume();
		// Four rows, and two unread, because the first two were already marked read.
		waitUntil(() -> rows(list) == 4 && unreadOnServer() == 2);
		row(list, 0).findViewById(R.id.layout_msg).performClick();
		assertEquals(UUMallDetailActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		row(list, 1).findViewById(R.id.layout_msg).performClick();
		assertEquals(CommissionDetailActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
		waitUntil(() -> unreadOnServer() == 0);
	}

	@Test
	public void longPressDeletesTheMessage() throws Exception {
		// A fresh account shows only its starting message, so the list empties after the delete.
		loginAs("13900080002");
		MyMessageListActivity messages = Robolectric.buildActivity(MyMessageListActivity.class).setup().get();
		final PullToRefreshListView list = (PullToRefreshListView) messages.findViewById(R.id.listView);
		waitUntil(() -> rows(list) == 1);
		row(list, 0).findViewById(R.id.layout_msg).performLongClick();
		AlertDialog confirm = dialog();
		assertEquals("您确定要删除该消息吗?", message(confirm));
		ok(confirm);
		waitUntil(() -> "删除成功".equals(toast()));
		waitUntil(() -> rows(list) == 0);
		assertTrue(((List<?>) call("user/messagelist").get("results")).isEmpty());
		// The delete leaves the screen open.
		assertFalse(messages.isFinishing());
	}

	@Test
	public void deleteAfterTheSecondPageReloadsFromPageOne() throws Exception {
		loginAs("13900080003");
		// 31 messages plus the starting one make 32. The first page shows 30, and the next-page
		// pull adds the last 2.
		for (int i = 1; i <= 31; i++) {
			server.sendMessage("13900080003", 1, "2", "新房", "消息" + i);
		}
		MyMessageListActivity messages = Robolectric.buildActivity(MyMessageListActivity.class).setup().get();
		final PullToRefreshListView list = (PullToRefreshListView) messages.findViewById(R.id.listView);
		waitUntil(() -> rows(list) == 30);
		pull(list, false);
		waitUntil(() -> rows(list) == 32);
		row(list, 0).findViewById(R.id.layout_msg).performLongClick();
		ok(dialog());
		waitUntil(() -> "删除成功".equals(toast()));
		// After deleting the newest row ("消息31"), the list reloads from page one rather than
		// keeping 31 rows. That gives 30 rows with "消息30" on top.
		waitUntil(() -> rows(list) == 30 && "消息30".equals(text(row(list, 0), R.id.tvContent)));
	}
}
