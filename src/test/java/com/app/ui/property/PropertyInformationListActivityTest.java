/*
 * Drives the news list screen against the test server. It tops the news up to 35 items, checks the
 * first page of 20 and the total line, then taps load-more twice. It then checks that the second
 * page brings the list to exactly 35 rows with the button showing all loaded. Last, tapping the
 * first row must start the detail screen with its id. Every item published is recorded in the
 * shared list, so the after-hook withdraws it whether the test passed or failed.
 */
package com.app.ui.property;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.app.AppTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** News (HomeFragment menu_btn_6): the count, pages of 20, a row opening its detail. */
@RunWith(RobolectricTestRunner.class)
public class PropertyInformationListActivityTest extends AppTestBase {

	/**
	 * Ids returned by server.publish during a test; withdraw walks them after the test so the
	 * server's news count returns to what it was.
	 */
	private final List<Integer> published = new ArrayList<Integer>();

	@After
	public void withdraw() {
		for (int id : published) {
			server.withdraw("news", id);
		}
	}

	/**
	 * Asks for a one-item page with iscountall set and reads countTotal from extraInfo. The test
	 * uses it to publish only the shortfall: a server holding 30 news gets 5 more.
	 */
	@SuppressWarnings("unchecked")
	static int newsTotal() {
		return (Integer) ((Map<String, Object>) call("news/getnewslist", "page", "1", "size", "1", "iscountall", "1")
				.get("extraInfo")).get("countTotal");
	}

	@Test
	public void countsPagesAndOpensOne() throws Exception {
		// 35 news in all: a full page of 20, then a last page of 15.
		for (int i = newsTotal(); i < 35; i++) {
			published.add(server.publish("news", "title", "旧资讯" + i, "source", "UU临沂", "contentLabel", "旧闻",
					"content", "<p>旧闻</p>", "photos", "", "createTime", "2001-01-01 00:00:00"));
		}
		PropertyInformationListActivity a = Robolectric.buildActivity(PropertyInformationListActivity.class).setup().get();
		final PullToRefreshListView list = (PullToRefreshListView) a.findViewById(R.id.list);
		final TextView more = (TextView) a.findViewById(R.id.btnLoadMore);
		// The first page loads asynchronously, so the test waits for 20 rows before reading the
		// total text.
		waitUntil(() -> rows(list) == 20);
		assertEquals("共有房产资讯35个", text(a, R.id.total_text));
		assertEquals("加载更多", more.getText().toString());
		assertEquals("临沂春季房展会本周末开幕", text(row(list, 0), R.id.title));

		// A second tap while the page loads is ignored: the page is added once.
		more.performClick();
		more.performClick();
		waitUntil(() -> rows(list) == 35);
		// Lets any request started by the second tap finish, so a duplicated page would show up in
		// the row count checked next.
		waitForTasks();
		assertEquals(35, rows(list));
		assertEquals("已加载全部", more.getText().toString());

		row(list, 0).performClick();
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals(PropertyDetailActivity.class.getName(), open.getComponent().getClassName());
		// Row 0 is an item already on the server, not one published above, and its detail is
		// opened with id 1.
		assertEquals("1", open.getStringExtra("id"));
	}
}
