/*
 * Checks the second-hand list against listings the test adds to the server under a unique title
 * prefix. The list is opened with that prefix as its search title. The first test checks a page of
 * 10, a pull that loads the rest, a narrower search and the detail a row opens. The second applies
 * the area, type, price and more filters one at a time, resetting each to show all three listings,
 * so every result traces back to a single filter.
 */
package com.app.ui.secondary;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ui.house.ListingTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Second-hand homes (ershoufang/list): the count, paging, search, every filter, a row's detail. */
@RunWith(RobolectricTestRunner.class)
public class SecondaryListActivityTest extends ListingTestBase {

	/**
	 * The title extra becomes the list's search text, so only listings whose title contains it are
	 * shown.
	 */
	private SecondaryListActivity open(String title) {
		return Robolectric.buildActivity(SecondaryListActivity.class, new Intent().putExtra("title", title)).setup().get();
	}

	@Test
	public void countPagesSearchAndDetail() throws Exception {
		loginAs("13770070021");
		String[] all = new String[11];
		// Listing i is priced i × 100000. all is filled in reverse, so all[0] is listing 11,
		// matching the order the list is expected to show.
		for (int i = 1; i <= 11; i++) {
			add("ershoufang/add", "I7二浏览" + i, "lowestprice", "" + (i * 100000));
			all[11 - i] = "I7二浏览" + i;
		}
		SecondaryListActivity a = open("I7二浏览");
		PullToRefreshListView list = a.findViewById(R.id.listView);
		// Only the first 10 arrive on the first page; the pull then loads the eleventh.
		expectRows(list, java.util.Arrays.copyOf(all, 10));
		assertEquals("共有二手房房源11个", text(a, R.id.count));
		pullAndWaitForLoad(list, false);
		expectRows(list, all);
		type(a, R.id.tv_title, "I7二浏览1");
		a.findViewById(R.id.search).performClick();
		// The search text also matches listings 10 and 11, so three rows remain.
		expectRows(list, "I7二浏览11", "I7二浏览10", "I7二浏览1");
		assertEquals("共有二手房房源3个", text(a, R.id.count));

		ListView rows = list.getRefreshableView();
		// Adapter position 1 opens listing 11, whose price of 1100000 appears on the detail as
		// 110万元.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.layout).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		final SecondaryDetailActivity d = Robolectric.buildActivity(SecondaryDetailActivity.class, intent).setup().get();
		waitUntil(() -> text(d, R.id.name).length() > 0);
		assertEquals("I7二浏览11 110万元", text(d, R.id.name) + " " + text(d, R.id.price));
	}

	@Test
	public void filtersChangeWhatTheServerReturns() throws Exception {
		loginAs("13770070022");
		add("ershoufang/add", "I7二筛A", "roomnumber", "1", "lowestprice", "150000", "square", "60", "houseage", "1");
		add("ershoufang/add", "I7二筛B", "roomnumber", "2", "lowestprice", "450000", "square", "100", "houseage", "8",
				"diriection", "北", "fittingstatu", "毛坯", "source", "经纪人", "content", "学区房", "area", "371311");
		add("ershoufang/add", "I7二筛C", "roomnumber", "3", "lowestprice", "1200000", "square", "160", "houseage", "12",
				"fittingstatu", "简单装修", "area", "371312");
		SecondaryListActivity a = open("I7二筛");
		PullToRefreshListView list = a.findViewById(R.id.listView);
		TextView area = a.findViewById(R.id.area);
		TextView more = a.findViewById(R.id.more);
		// Listings show in reverse order of adding: C, B, A.
		expectRows(list, "I7二筛C", "I7二筛B", "I7二筛A");

		// B alone survives the district pick.
		pickArea(area, "罗庄区");
		expectRows(list, "I7二筛B");
		assertEquals("罗庄区", area.getText().toString());
		cancelArea(area, "河东区"); // a cancelled pick leaves the filter as it was
		filter(a.findViewById(R.id.type), "三居");
		// Filters stack: with the district still set, this type choice leaves no row.
		expectRows(list);
		filter(a.findViewById(R.id.type), "不限");
		// A null pick clears the district, bringing all three listings back.
		pickArea(area, null);
		expectRows(list, "I7二筛C", "I7二筛B", "I7二筛A");

		filter(a.findViewById(R.id.type), "三居");
		expectRows(list, "I7二筛C");
		filter(a.findViewById(R.id.type), "不限");
		filter(a.findViewById(R.id.price), "40-50万元");
		expectRows(list, "I7二筛B");
		assertEquals("40-50万元/套", text(a, R.id.price));
		filter(a.findViewById(R.id.price), "不限");
		// The first entry in the more menu sorts by total price ascending: A 150000, B 450000, C
		// 1200000.
		more(more, 0, "总价由低到高");
		expectRows(list, "I7二筛A", "I7二筛B", "I7二筛C");
		// Each pair is an option for more-menu rows 1 to 6 and the one listing it should leave.
		// For example, 150-200平米 keeps only C (square 160), and 2年以下 keeps only A (houseage 1).
		String[][] options = { { "北", "B" }, { "简单装修", "C" }, { "150-200平米", "C" }, { "经纪人", "B" }, { "学区房", "B" },
				{ "2年以下", "A" } };
		for (int row = 1; row <= 6; row++) {
			more(more, row, options[row - 1][0]);
			expectRows(list, "I7二筛" + options[row - 1][1]);
			// Resetting the row after each check stops filters from stacking into the next pass.
			more(more, row, "不限");
			expectRows(list, "I7二筛A", "I7二筛B", "I7二筛C");
		}
	}
}
