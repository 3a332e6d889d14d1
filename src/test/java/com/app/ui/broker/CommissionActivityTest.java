/*
 * Robolectric tests of CommissionActivity when it is started with the action "fromAdv". They check
 * that its building list loads, that "locate me" narrows the list to the located district, that a
 * row opens its detail and that sorting and the area popup reload the list. Loads end
 * asynchronously, so each action is followed by waitUntil on the rows before anything is asserted.
 */
package com.app.ui.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.widget.Spinner;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CommissionActivityTest extends BrokerTestBase {

	@Test
	public void fromAMessageListsBuildingsNearMe() throws Exception {
		// As the message list starts it for a message of type 19.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), CommissionActivity.class).setAction("fromAdv");
		// setup() takes the activity through its start-up calls, so the first list load is already
		// running when this returns.
		CommissionActivity a = Robolectric.buildActivity(CommissionActivity.class, start).setup().get();
		assertEquals("佣金楼盘", text(a, R.id.tv_title));
		final PullToRefreshListView list = (PullToRefreshListView) a.findViewById(R.id.listView);
		// The three seeded buildings in their default order; waitUntil polls until the load has
		// been applied.
		waitUntil(() -> rowTexts(list, R.id.tvtitle).equals(Arrays.asList("滨河花园", "北城新苑", "罗庄名邸")));

		// Locate me, at the default position in 兰山区.
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
		// Both the location service and the GPS provider must be on. With location off,
		// btn_refresh only shows a toast and loads nothing (see CommissionFragmentTest).
		shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		click(a, R.id.btn_refresh);
		// The district found at the default position leaves out 罗庄名邸, so two of the three rows
		// stay.
		waitUntil(() -> rowTexts(list, R.id.tvtitle).equals(Arrays.asList("滨河花园", "北城新苑")));
		assertEquals("兰山区", text(a, R.id.tv_mlocation));

		// Position 0 is the pull-to-refresh header, so position 2 is the second row, 北城新苑, whose
		// id 2 is passed on.
		tapRow(list.getRefreshableView(), 2);
		Intent detail = shadowOf(a).getNextStartedActivity();
		assertEquals(CommissionDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(2, detail.getIntExtra("id", 0));

		// The four sort groups of the broker tab: commission, low to high.
		sort(a, 1, 0);
		// Commission low to high puts 北城新苑 before 滨河花园, the reverse of the located list.
		waitUntil(() -> rowTexts(list, R.id.tvtitle).equals(Arrays.asList("北城新苑", "滨河花园")));
	}

	@Test
	public void leftWhileLoadingThenAllOfTheProvince() throws Exception {
		Intent start = new Intent(RuntimeEnvironment.getApplication(), CommissionActivity.class).setAction("fromAdv");
		final ActivityController<CommissionActivity> c = Robolectric.buildActivity(CommissionActivity.class, start);
		// The controller's setup runs as the action during which the screen is left and returned
		// to.
		leaveWhileLoading(c, c::setup);
		final CommissionActivity a = c.get();
		final PullToRefreshListView list = (PullToRefreshListView) a.findViewById(R.id.listView);
		waitUntil(() -> rows(list) == 3);
		// Once the load has ended after the return, no progress dialog may still be showing.
		assertFalse(dialogShows());

		pickArea(a.findViewById(R.id.ll_broke_location), "罗庄区");
		waitUntil(() -> rows(list) == 1);
		// 山东 › 全部 after a district: all of 山东, as the label says.
		click(a, R.id.ll_broke_location);
		// Choosing 全部 for the city, with the province still 山东, widens the list back to the whole
		// province.
		pick((Spinner) popup().getContentView().findViewById(R.id.city), "全部");
		popup().getContentView().findViewById(R.id.sure).performClick();
		waitUntil(() -> rows(list) == 3);
		assertEquals("山东", text(a, R.id.tv_mlocation));
	}
}
