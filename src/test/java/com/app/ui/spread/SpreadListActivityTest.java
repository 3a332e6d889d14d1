/*
 * Tests the promotion mission screens for the user given by phone(). The first test adds 9
 * missions so the list holds 11 and checks a page of 10, then a second page through load-more. It
 * opens the known mission for a result, enrols, and passes the result back to update the row. It
 * then checks that a fresh detail shows the enrolled state; its finally block removes the missions
 * it added. The second test checks that opening a detail lowers the unseen-missions count by one
 * and leaves unseen asks alone, and that sharing posts text starting with the mission title.
 */
package com.app.ui.spread;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.app.ui.lottery.PointsTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Promotion missions (MyFragment spread): the list, its paging, a mission's detail, enrolling, sharing. */
@RunWith(RobolectricTestRunner.class)
public class SpreadListActivityTest extends PointsTestBase {

	/**
	 * Title of the mission the tests look for; waiting for it shows the detail has finished
	 * loading.
	 */
	private static final String MISSION = "下载UU临沂合作应用";

	/**
	 * Builds the detail for the given id and blocks until the title has loaded, so callers can
	 * read other fields right away.
	 */
	private static SpreadDetailActivity detail(String id) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SpreadDetailActivity.class).putExtra("id", id);
		final SpreadDetailActivity d = Robolectric.buildActivity(SpreadDetailActivity.class, intent).setup().get();
		waitUntil(() -> text(d, R.id.title).equals(MISSION));
		return d;
	}

	@Test
	public void pageOpenAndEnrol() throws Exception {
		loginAs(phone());
		List<Integer> added = new ArrayList<Integer>();
		try {
			// Nine more plus the missions already on the server make the 11 asserted in the total
			// line.
			for (int i = 0; i < 9; i++) {
				added.add(server.addMission("新任务" + i));
			}
			SpreadListActivity a = Robolectric.buildActivity(SpreadListActivity.class,
					new Intent(RuntimeEnvironment.getApplication(), SpreadListActivity.class)).setup().get();
			final PullToRefreshListView list = (PullToRefreshListView) a.findViewById(R.id.listView);
			waitUntil(() -> rows(list) == 10);
			assertEquals("共有推广任务11个", text(a, R.id.total_text));
			assertEquals("加载更多", text(a, R.id.btnLoadMore));
			// A second tap while the page loads is ignored: the page is added once.
			a.findViewById(R.id.btnLoadMore).performClick();
			a.findViewById(R.id.btnLoadMore).performClick();
			waitUntil(() -> rows(list) == 11);
			waitForTasks();
			assertEquals(11, rows(list));
			assertEquals("已加载全部", text(a, R.id.btnLoadMore));

			// Scans every loaded row; the last match wins, and at stays -1 when no row matches.
			int at = -1;
			for (int i = 0; i < rows(list); i++) {
				if (text(row(list, i), R.id.title).equals(MISSION)) {
					at = i;
				}
			}
			assertEquals("未报名", text(row(list, at), R.id.state));
			// Passes at + 1 as both position and id, one more than the row index used by row().
			list.getRefreshableView().performItemClick(null, at + 1, at + 1);
			ShadowActivity.IntentForResult opened = shadowOf(a).getNextStartedActivityForResult();
			// The list starts the detail with request code 1000; receiveResult below hands back
			// the same intent so the list can match the result.
			assertEquals(1000, opened.requestCode);
			final SpreadDetailActivity d = Robolectric.buildActivity(SpreadDetailActivity.class, opened.intent).setup().get();
			waitUntil(() -> text(d, R.id.title).equals(MISSION));
			assertEquals("大小：12M", text(d, R.id.size));
			assertEquals("下载并注册合作应用即可获得30金币。", text(d, R.id.content));

			d.findViewById(R.id.join).performClick();
			waitUntil(() -> d.isFinishing());
			assertEquals("报名成功", toast());
			assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
			// Hands the detail's result back to the list, which is what turns the row's state to
			// enrolled.
			shadowOf(a).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(d).getResultIntent());
			assertEquals("已报名", text(row(list, at), R.id.state));

			// Once enrolled, the detail says so and its button does nothing.
			SpreadDetailActivity again = detail(opened.intent.getStringExtra("id"));
			waitUntil(() -> text(again, R.id.join).equals("已报名"));
			// performClick returns false when the view has no click listener, so false here shows
			// the button was left without one.
			assertFalse(again.findViewById(R.id.join).performClick());
		} finally {
			for (int id : added) {
				server.removeMission(id);
			}
		}
	}

	@Test
	public void openingLogsTheMissionAndSharing() throws Exception {
		loginAs(phone());
		// Counts are read before the detail opens so the change can be checked as a difference.
		int missions = ((Number) call("mission/getmissionunlookcount").get("results")).intValue();
		int asks = ((Number) call("ask/getaskunlookcount").get("results")).intValue();
		final SpreadDetailActivity d = detail("1");
		// The click log is an AsyncTask: wait until it is through.
		waitForTasks();
		assertEquals(missions - 1, ((Number) call("mission/getmissionunlookcount").get("results")).intValue());
		assertEquals(asks, ((Number) call("ask/getaskunlookcount").get("results")).intValue());

		d.findViewById(R.id.share).performClick();
		waitUntil(() -> d.findViewById(R.id.txt_sharedContent) != null);
		EditText content = (EditText) d.findViewById(R.id.txt_sharedContent);
		// The share text is the mission title, a space, then a share link ending in the mission
		// id.
		assertEquals(MISSION + " http://api.share-host.example/share.php?type=7&id=1", "" + content.getText());
		GridView grid = find(d.getWindow().getDecorView(), GridView.class);
		// Clicking the first entry of the share grid posts the text and brings the success toast.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		waitUntil(() -> "分享成功".equals(toast()));
		// The Umeng service records the posts made; the last one must begin with the mission
		// title.
		List<SocializeEntity> posts = UMServiceFactory.getUMSocialService("com.umeng.share").getPosts();
		assertTrue(posts.get(posts.size() - 1).getShareContent().startsWith(MISSION));
	}
}
