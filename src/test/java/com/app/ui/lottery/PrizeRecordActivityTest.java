/*
 * Drives the lottery screens in Robolectric and checks what they show against the server's own
 * answers. One test makes twelve draws, opens the prize records from the shake screen's record
 * button, and compares rows, paging and the share flow with the server's record list. The other
 * opens the explanation page from the explain button and checks its rows against the server's gift
 * list. Each test builds a fresh ShakeActivity through shake() and uses follow to get the activity
 * that screen started.
 */
package com.app.ui.lottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;

import com.app.result.UserInfo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.ymlinyi360.android.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The prize records (from the shake screen's record button), their paging and sharing; the explanation. */
@RunWith(RobolectricTestRunner.class)
public class PrizeRecordActivityTest extends PointsTestBase {

	/**
	 * Runs the activity through setup (create, start, resume) with an explicit intent, so each
	 * call returns a new, resumed ShakeActivity.
	 */
	private static ShakeActivity shake() {
		return Robolectric
				.buildActivity(ShakeActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShakeActivity.class))
				.setup().get();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void recordsPageAndShare() throws Exception {
		// Twelve draws leave twelve records, and the server list asked for with size 20 holds all
		// of them, so the twelfth entry exists for the paging check below.
		UserInfo user = richUser(500);
		for (int i = 0; i < 12; i++) {
			call("yyygift/lottery");
		}
		List<Map<String, Object>> all = (List<Map<String, Object>>) call("yyygift/lotteryrecord", "page", "1", "size", "20")
				.get("results");
		ShakeActivity shake = shake();
		shake.findViewById(R.id.record).performClick();
		final PrizeRecordActivity a = follow(shake, PrizeRecordActivity.class);
		final PullToRefreshListView list = (PullToRefreshListView) a.findViewById(R.id.listView);
		// Only ten of the twelve records show at first, and the first row matches the server's
		// first record, so the screen's first load is one page of ten in the server's order.
		waitUntil(() -> rows(list) == 10);
		assertEquals(all.get(0).get("title"), text(row(list, 0), R.id.title));
		assertEquals(all.get(0).get("createTime"), text(row(list, 0), R.id.time));

		// A pull with false appends the next page (10 + 2 = 12 rows). A pull with true reloads
		// from the first page and drops back to 10.
		pull(list, false);
		waitUntil(() -> rows(list) == 12);
		assertEquals(all.get(11).get("title"), text(row(list, 11), R.id.title));
		pull(list, true);
		waitUntil(() -> rows(list) == 10);

		// Share: the grid of platforms under the server's share title and the user's link.
		a.findViewById(R.id.btn_share).performClick();
		// The share field exists only once the share dialog is built after the click, so it is
		// looked up after this wait.
		waitUntil(() -> a.findViewById(R.id.txt_sharedContent) != null);
		EditText content = (EditText) a.findViewById(R.id.txt_sharedContent);
		assertEquals("UU临沂摇一摇 http://share-host.example/share.php?type=6&id=" + user.getUserID(), "" + content.getText());
		// The text is edited before a platform is picked, so the post must carry the edited text
		// and not the default one.
		content.setText("一起来摇 " + content.getText());
		GridView grid = find(a.getWindow().getDecorView(), GridView.class);
		assertEquals(6, grid.getAdapter().getCount());
		// Grid item 2 is the QQ platform, as the platform check on the post asserts.
		grid.performItemClick(grid.getAdapter().getView(2, null, grid), 2, 2);
		waitUntil(() -> "分享成功".equals(toast()));
		// The newest post is the last one in the share service's list, and that is the post this
		// click produced.
		List<SocializeEntity> posts = UMServiceFactory.getUMSocialService("com.umeng.share").getPosts();
		SocializeEntity post = posts.get(posts.size() - 1);
		assertEquals(SHARE_MEDIA.QQ, post.getPlatform());
		assertEquals("" + content.getText(), post.getShareContent());
	}

	@Test
	public void explanationListsThePrizes() throws Exception {
		loginAs(phone());
		ShakeActivity shake = shake();
		shake.findViewById(R.id.explain).performClick();
		final ExplainActivity a = follow(shake, ExplainActivity.class);
		final PullToRefreshListView list = (PullToRefreshListView) a.findViewById(R.id.listView);
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> gifts = (List<Map<String, Object>>) call("yyygift/list").get("results");
		// The list counts as loaded once it has one row per gift the server returns, and the index
		// column counts from 1.
		waitUntil(() -> rows(list) == gifts.size());
		assertTrue(gifts.size() > 1);
		for (int i = 0; i < gifts.size(); i++) {
			assertEquals("" + (i + 1), text(row(list, i), R.id.index));
			assertEquals(gifts.get(i).get("title"), text(row(list, i), R.id.title));
			assertEquals(gifts.get(i).get("titleLocal"), text(row(list, i), R.id.desc));
		}
		// A refresh pull reloads the list instead of appending, so the row count stays equal to
		// the gift count.
		pullAndWaitForLoad(list, true);
		assertEquals(gifts.size(), rows(list));
	}
}
