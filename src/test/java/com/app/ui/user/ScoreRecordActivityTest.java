/*
 * Eleven registrations (numbers 13900071010 to 13900071020) name the logged-in user as referrer,
 * so the gold log holds one registration entry plus eleven rewards. The screen shows the server's
 * gold and a first page of ten entries. A next-page pull adds the other two, and a refresh pull
 * returns to ten.
 */
package com.app.ui.user;

import static org.junit.Assert.assertEquals;

import com.app.AppTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Gold history (here: a registration and eleven referral rewards) opened from the My tab's record button: the gold and the log, paged by pulls. */
@RunWith(RobolectricTestRunner.class)
public class ScoreRecordActivityTest extends AppTestBase {

	@Test
	public void goldAndItsHistoryPagedByPulls() throws Exception {
		loginAs("13900070001");
		for (int i = 10; i <= 20; i++) {
			String tel = "139000710" + i;
			call("system/sendverifycode", "telephone", tel);
			call("user/register", "telephone", tel, "password", "x", "verifycode", server.lastCode(tel),
					"referrerTelephone", "13900070001");
		}
		loginAs("13900070001");
		ScoreRecordActivity record = Robolectric.buildActivity(ScoreRecordActivity.class).setup().get();
		// The gold shown must match the server's balance after all eleven rewards.
		assertEquals("" + server.gold("13900070001"), text(record, R.id.gold));
		final PullToRefreshListView list = (PullToRefreshListView) record.findViewById(R.id.listView);
		waitUntil(() -> rows(list) == 10);
		// The newest entry, at row 0, shows "+10".
		assertEquals("+10", text(row(list, 0), R.id.tv_score));
		pull(list, false);
		waitUntil(() -> rows(list) == 12);
		pull(list, true);
		waitUntil(() -> rows(list) == 10);
	}
}
