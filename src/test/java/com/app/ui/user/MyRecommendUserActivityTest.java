/*
 * Registers two users who name the logged-in user as referrer, using a fresh SMS code for each
 * from server.lastCode. It then opens MyRecommendUserActivity and checks the total label, the rows
 * (newest first) and the server profile. Finally it checks that the back button finishes the
 * screen with RESULT_OK.
 */
package com.app.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.app.AppTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The users I referred, opened from the My tab: their total and rows. */
@RunWith(RobolectricTestRunner.class)
public class MyRecommendUserActivityTest extends AppTestBase {

	@Test
	@SuppressWarnings("unchecked")
	public void totalAndRowsOfReferredUsers() throws Exception {
		loginAs("13900090001");
		for (String tel : new String[] { "13900090002", "13900090003" }) {
			call("system/sendverifycode", "telephone", tel);
			call("user/register", "telephone", tel, "password", "x", "verifycode", server.lastCode(tel),
					"referrerTelephone", "13900090001");
		}
		MyRecommendUserActivity referred = Robolectric.buildActivity(MyRecommendUserActivity.class).setup().get();
		// The total label fills in asynchronously, so the row count is only read after this wait.
		waitUntil(() -> "当前共有2人".equals(text(referred, R.id.tv_total)));
		PullToRefreshListView list = (PullToRefreshListView) referred.findViewById(R.id.listView);
		assertEquals(2, rows(list));
		View newest = row(list, 0);
		assertEquals("13900090003", text(newest, R.id.tv_phone));
		assertTrue(text(newest, R.id.tv_date).length() > 0);
		// Even with two referrals, the profile's refereesCount is asserted to stay 0.
		assertEquals(0, ((Number) ((Map<String, Object>) call("user/getmyinfo").get("results")).get("refereesCount")).intValue());
		referred.findViewById(R.id.btnLeft).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(referred).getResultCode());
		assertTrue(referred.isFinishing());
	}
}
