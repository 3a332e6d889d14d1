/*
 * Robolectric tests of MyListActivity, which is started with an intent action plus "title" and
 * "type" extras and fills its pull-to-refresh list from the server. Each test logs in a fresh
 * number, creates its data through call, opens the screen and waits for rows, since loading
 * finishes asynchronously. The tests check paging by pulls, deleting a favourite in edit mode, and
 * returning while a load is still running. The rental test deletes the listings it created in a
 * finally block.
 */
package com.app.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;

import com.app.AppTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** My favourites and my published listings, opened as the My tab's menus open them. */
@RunWith(RobolectricTestRunner.class)
public class MyListActivityTest extends AppTestBase {

	/**
	 * Returns the controller without running any lifecycle step, so a caller can decide when setup
	 * happens, as the favourites test does through leaveWhileLoading.
	 */
	private static ActivityController<MyListActivity> build(String action, String title, String type) {
		return Robolectric.buildActivity(MyListActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyListActivity.class).setAction(action)
						.putExtra("title", title).putExtra("type", type));
	}

	/**
	 * Runs the full setup before returning the activity, so the first load has already been
	 * started.
	 */
	private static MyListActivity open(String action, String title, String type) {
		return build(action, title, type).setup().get();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void publishedRentalsPagedByPulls() throws Exception {
		loginAs("13900060001");
		StringBuilder ids = new StringBuilder();
		// Eleven rentals is one more than the first page of ten, so the next-page pull has exactly
		// one row to add. The ids are joined with a trailing comma and sent in a single delete
		// call.
		for (int i = 1; i <= 11; i++) {
			ids.append(((Map<String, Object>) call("zufang/add", "title", "出租" + i, "village", "小区", "square", "50",
					"rentprice", "800", "contactname", "王", "area", "37").get("results")).get("id")).append(',');
		}
		try {
			MyListActivity my = open("MyHouse", "我的租房", "房产");
			final PullToRefreshListView list = (PullToRefreshListView) my.findViewById(R.id.listView);
			assertEquals("我的租房", text(my, R.id.tv_title));
			waitUntil(() -> rows(list) == 10);
			// The list shows newest first, so the last rental added is row 0.
			assertEquals("出租11", text(row(list, 0), R.id.title));
			// By the asserted counts, a pull with false appends the next page (10 to 11 rows), and
			// a pull with true reloads from page one (back to 10).
			pull(list, false);
			waitUntil(() -> rows(list) == 11);
			pull(list, true);
			waitUntil(() -> rows(list) == 10);
		} finally {
			// This runs even when an assertion fails, so the eleven rentals never outlast the
			// test.
			call("zufang/deletezufang", "ids", ids.toString());
		}
	}

	@Test
	public void favouritesDeletedInEditMode() throws Exception {
		loginAs("13900060002");
		// Two favourites of target type 1 give the two rows waited for below.
		call("user/addmycollection", "targettype", "1", "targetid", "1");
		call("user/addmycollection", "targettype", "1", "targetid", "2");
		MyListActivity my = open("MyFavor", "我的新房", "收藏");
		final PullToRefreshListView list = (PullToRefreshListView) my.findViewById(R.id.listView);
		waitUntil(() -> rows(list) == 2);
		// The delete control stays hidden until edit mode is switched on.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.del).getVisibility());
		my.findViewById(R.id.btn_edit).performClick();
		View del = row(list, 0).findViewById(R.id.del);
		assertEquals(View.VISIBLE, del.getVisibility());
		del.performClick();
		waitUntil(() -> rows(list) == 1);
		assertEquals("删除成功", toast());
		// Checks the server as well as the list: one favourite of type 1 is left.
		assertEquals(1, ((List<?>) call("user/mycollection", "actiontype", "2", "targettype", "1").get("results")).size());

		// Left while the list loads, then back: the load ends and its dialog goes.
		final ActivityController<MyListActivity> again = build("MyFavor", "我的新房", "收藏");
		// The setup method reference is what starts the load; the helper receives it as the step
		// to run before leaving.
		leaveWhileLoading(again, again::setup);
		waitUntil(() -> rows((PullToRefreshListView) again.get().findViewById(R.id.listView)) == 1);
		assertFalse(dialogShows());
	}
}
