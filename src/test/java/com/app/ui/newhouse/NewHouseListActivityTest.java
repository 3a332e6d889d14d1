/*
 * Checks the new-house list against the four seeded houses: the count line, paging past the end,
 * title search, each filter and sort, and that a row opens its detail page. It uses
 * ListingTestBase's expectRows, filter, pickArea, cancelArea and more. Each filter is set and then
 * reset to 不限 before the next, so every check starts from the full list.
 */
package com.app.ui.newhouse;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.app.ui.house.ListingTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** New houses (newhouse/getnewhouselist, the seed's four): the count, paging, search, every filter, a row's detail. */
@RunWith(RobolectricTestRunner.class)
public class NewHouseListActivityTest extends ListingTestBase {

	/**
	 * The four seeded houses in the server's default order, which is the order expectRows needs
	 * for the full list.
	 */
	private static final String[] ALL = { "滨河花园", "北城新苑", "罗庄名邸", "河东商务中心" };

	@Test
	public void countPagesSearchAndDetail() throws Exception {
		NewHouseListActivity a = Robolectric.buildActivity(NewHouseListActivity.class).setup().get();
		PullToRefreshListView list = a.findViewById(R.id.listView);
		expectRows(list, ALL);
		assertEquals("共有新房房源4个", text(a, R.id.count));
		pullAndWaitForLoad(list, false); // page 2 holds nothing more
		assertEquals(java.util.Arrays.asList(ALL), titles(list));
		// The search matches part of the title, and the count line follows the filtered result,
		// here 1.
		type(a, R.id.tv_title, "滨河");
		a.findViewById(R.id.search).performClick();
		expectRows(list, "滨河花园");
		assertEquals("共有新房房源1个", text(a, R.id.count));

		ListView rows = list.getRefreshableView();
		// The row's intent carries the NewHouse action, and the detail page built from it loads
		// the searched house's name, price, discount and status.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.layout).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals("NewHouse", intent.getAction());
		final NewHouseDetailActivity d = Robolectric.buildActivity(NewHouseDetailActivity.class, intent).setup().get();
		waitUntil(() -> text(d, R.id.name).length() > 0);
		assertEquals("滨河花园 均价：7200元/㎡ 9.8折 在售", text(d, R.id.name) + " " + text(d, R.id.price) + " "
				+ text(d, R.id.discount) + " " + text(d, R.id.sellstatus));
	}

	@Test
	public void filtersChangeWhatTheServerReturns() throws Exception {
		NewHouseListActivity a = Robolectric.buildActivity(NewHouseListActivity.class).setup().get();
		PullToRefreshListView list = a.findViewById(R.id.listView);
		View more = a.findViewById(R.id.more);
		expectRows(list, ALL);

		pickArea(a.findViewById(R.id.area), "罗庄区");
		expectRows(list, "罗庄名邸");
		assertEquals("罗庄区", text(a, R.id.area));
		cancelArea(a.findViewById(R.id.area), "河东区"); // a cancelled pick leaves the filter as it was
		filter(a.findViewById(R.id.type), "写字楼");
		// An office type combined with the 罗庄区 area matches no house, so the list is empty.
		expectRows(list);
		filter(a.findViewById(R.id.type), "不限");
		// Picking null clears the area filter.
		pickArea(a.findViewById(R.id.area), null);
		expectRows(list, ALL);

		filter(a.findViewById(R.id.type), "别墅");
		expectRows(list, "罗庄名邸");
		assertEquals("别墅", text(a, R.id.type));
		filter(a.findViewById(R.id.type), "不限");
		filter(a.findViewById(R.id.price), "4000-6000元/㎡");
		expectRows(list, "北城新苑", "罗庄名邸");
		assertEquals("4000-6000元/㎡", text(a, R.id.price));
		filter(a.findViewById(R.id.price), "不限");
		// Row 0 of the more menu sorts. "价格由低到高" reorders all four houses by price, and "默认排序"
		// restores the seed order.
		more(more, 0, "价格由低到高");
		expectRows(list, "罗庄名邸", "北城新苑", "滨河花园", "河东商务中心");
		more(more, 0, "默认排序");
		expectRows(list, ALL);
		// Each array holds a more-menu option, for rows 1 to 5, followed by the houses it should
		// leave.
		String[][] options = { { "五居以上", "罗庄名邸" }, { "已开盘", "滨河花园", "北城新苑", "河东商务中心" }, { "已入住", "北城新苑" },
				{ "豪华装修", "河东商务中心" }, { "待售", "罗庄名邸" } };
		for (int row = 1; row <= 5; row++) {
			more(more, row, options[row - 1][0]);
			expectRows(list, java.util.Arrays.copyOfRange(options[row - 1], 1, options[row - 1].length));
			more(more, row, "不限");
			expectRows(list, ALL);
		}

		// The discount toggle keeps only the two discounted houses. Clicking a toggle a second
		// time turns it off again.
		a.findViewById(R.id.discount_group).performClick();
		expectRows(list, "滨河花园", "罗庄名邸");
		// The tower opened five days ago, so it counts as opened this month only after the 5th. On
		// the 3rd, for example, it opened last month and no row is expected.
		a.findViewById(R.id.open_group).performClick();
		// opened this month: the seed's office tower opened five days ago
		expectRows(list, LocalDate.now().getDayOfMonth() > 5 ? new String[] { "河东商务中心" } : new String[0]);
		a.findViewById(R.id.open_group).performClick();
		expectRows(list, ALL);
	}
}
