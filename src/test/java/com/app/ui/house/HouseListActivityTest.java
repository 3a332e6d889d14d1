/*
 * Robolectric tests of HouseListActivity, the rental list, run against listings the tests add
 * through zufang/add with ListingTestBase.add. Each test opens the list with a title extra that
 * only its own listings' titles contain. expectRows then polls for up to ten seconds until the
 * shown titles equal the expected order. The first test covers the count, paging by pulls, title
 * search and the detail screen. The second taps each filter popup and checks which of three
 * listings the server returns.
 */
package com.app.ui.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rentals (zufang/list): the count, paging by pulls, search, every filter, a row's detail. */
@RunWith(RobolectricTestRunner.class)
public class HouseListActivityTest extends ListingTestBase {

	/**
	 * Going by the results below, the title extra acts as the list's search text: only listings
	 * whose titles contain it are shown.
	 */
	private HouseListActivity open(String title) {
		return Robolectric.buildActivity(HouseListActivity.class, new Intent().putExtra("title", title)).setup().get();
	}

	@Test
	public void countPagesSearchAndDetail() throws Exception {
		loginAs("13770070001");
		List<String> all = new ArrayList<String>();
		// Twelve listings with rents of 100 to 1200. Each title is inserted at the front of all,
		// so all runs newest first (I7租浏览12 first), the order the list shows.
		for (int i = 1; i <= 12; i++) {
			add("zufang/add", "I7租浏览" + i, "rentprice", "" + (100 * i), "type", "2", "sharertype", "次卧",
					"livepoint", "暖气,空调,");
			all.add(0, "I7租浏览" + i);
		}
		HouseListActivity a = open("I7租浏览");
		PullToRefreshListView list = a.findViewById(R.id.listView);
		expectRows(list, all.subList(0, 10).toArray(new String[0]));
		assertEquals("共有租房房源12个", text(a, R.id.count));
		// Judging by the rows expected, pulling with false loads page two and gives all 12, and
		// pulling with true refreshes back to the first 10.
		pullAndWaitForLoad(list, false);
		expectRows(list, all.toArray(new String[0]));
		pullAndWaitForLoad(list, true);
		expectRows(list, all.subList(0, 10).toArray(new String[0]));
		// Titles containing I7租浏览1 are numbers 1, 10, 11 and 12, shown newest first, so the count
		// becomes 4.
		type(a, R.id.tv_title, "I7租浏览1");
		a.findViewById(R.id.search).performClick();
		expectRows(list, "I7租浏览12", "I7租浏览11", "I7租浏览10", "I7租浏览1");
		assertEquals("共有租房房源4个", text(a, R.id.count));

		ListView rows = list.getRefreshableView();
		// Position 1 of the refreshable view's adapter opens the detail of I7租浏览12, the first
		// title in the search result.
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.layout).performClick();
		// The detail activity is built from the intent that the row's click started.
		final HouseDetailActivity d = Robolectric.buildActivity(HouseDetailActivity.class,
				shadowOf(a).getNextStartedActivity()).setup().get();
		waitUntil(() -> text(d, R.id.name).length() > 0);
		// 1200元/月 is listing 12's rent, 100 × 12. The contact is add's default 王先生 followed by the
		// logged-in phone number.
		assertEquals("I7租浏览12 1200元/月 王先生  13770070001", text(d, R.id.name) + " " + text(d, R.id.price) + " "
				+ text(d, R.id.contact));
		StringBuilder info = new StringBuilder();
		// The info group's children are TextViews. Their texts are joined with newlines so that
		// one check can span two lines.
		for (int i = 0; i < ((ViewGroup) d.findViewById(R.id.info)).getChildCount(); i++) {
			info.append(((TextView) ((ViewGroup) d.findViewById(R.id.info)).getChildAt(i)).getText()).append('\n');
		}
		// type 2 with sharertype 次卧 shows as 合租（次卧）. The layout 2室1厅1卫 and the area 山东 临沂 兰山区 come
		// from add's defaults (rooms 2/1/1, area 371302), and livepoint 暖气,空调, is shown as 暖气、空调.
		assertTrue(info.toString(), info.toString().contains("出租方式：合租（次卧）\n户型：2室1厅1卫")
				&& info.toString().contains("区域：山东 临沂 兰山区") && info.toString().contains("房屋配套：暖气、空调"));
	}

	@Test
	public void filtersChangeWhatTheServerReturns() throws Exception {
		loginAs("13770070002");
		// A is add's defaults otherwise (area 371302, 南, 精装修, type 1). B and C differ from it and
		// from each other in rooms, rent, area, fitting and share type, so each filter below keeps
		// a known subset.
		add("zufang/add", "I7租筛A", "roomnumber", "1", "rentprice", "400", "source", "经纪人");
		add("zufang/add", "I7租筛B", "roomnumber", "2", "rentprice", "1200", "area", "371311", "diriection", "北",
				"fittingstatu", "毛坯", "type", "2", "sharertype", "主卧");
		add("zufang/add", "I7租筛C", "roomnumber", "3", "rentprice", "2500", "area", "371312",
				"fittingstatu", "简单装修", "type", "2", "sharertype", "次卧");
		HouseListActivity a = open("I7租筛");
		PullToRefreshListView list = a.findViewById(R.id.listView);
		View more = a.findViewById(R.id.more);
		expectRows(list, "I7租筛C", "I7租筛B", "I7租筛A");

		// Only B carries area 371311, so 罗庄区 leaves B alone.
		pickArea(a.findViewById(R.id.area), "罗庄区");
		expectRows(list, "I7租筛B");
		assertEquals("罗庄区", text(a, R.id.area));
		cancelArea(a.findViewById(R.id.area), "河东区"); // a cancelled pick leaves the filter as it was
		// 三居 with the area filter still on 罗庄区 matches nothing: C has three rooms but lies in
		// another district.
		filter(a.findViewById(R.id.type), "三居");
		expectRows(list);
		filter(a.findViewById(R.id.type), "不限");
		// Picking no district (null) clears the area filter, and the tab label returns to 区域.
		pickArea(a.findViewById(R.id.area), null);
		expectRows(list, "I7租筛C", "I7租筛B", "I7租筛A");
		assertEquals("区域", text(a, R.id.area));
		filter(a.findViewById(R.id.type), "两居");
		expectRows(list, "I7租筛B");
		assertEquals("两居", text(a, R.id.type));
		filter(a.findViewById(R.id.type), "不限");
		filter(a.findViewById(R.id.price), "2000-3000元/月");
		expectRows(list, "I7租筛C");
		assertEquals("2000-3000元/月", text(a, R.id.price));
		filter(a.findViewById(R.id.price), "不限");
		// Row 0 of more is the sort. 租金由低到高 orders A (400), B (1200), C (2500).
		more(more, 0, "租金由低到高");
		expectRows(list, "I7租筛A", "I7租筛B", "I7租筛C");
		// Each pair is an option for rows 1 to 4 of more and the only listing it keeps: 北 keeps B,
		// 简单装修 keeps C, 主卧 keeps B and 经纪人 keeps A. Each is reset with 不限 before the next.
		String[][] options = { { "北", "B" }, { "简单装修", "C" }, { "主卧", "B" }, { "经纪人", "A" } };
		for (int row = 1; row <= 4; row++) {
			more(more, row, options[row - 1][0]);
			expectRows(list, "I7租筛" + options[row - 1][1]);
			more(more, row, "不限");
			expectRows(list, "I7租筛A", "I7租筛B", "I7租筛C");
		}

		// full keeps whole flats only: A has the default type 1, while B and C are type 2.
		CheckBox full = a.findViewById(R.id.full);
		full.performClick();
		expectRows(list, "I7租筛A");
		more.performClick(); // no share types offered while only whole flats are shown
		PopupWindow morePopup = popup();
		ListView rows = morePopup.getContentView().findViewById(R.id.listView);
		// Row 3 opens no option list while full is on, so the same more popup is still the latest
		// one.
		rows.performItemClick(rows.getAdapter().getView(3, null, rows), 3, 3);
		assertSame(morePopup, popup());
		morePopup.dismiss();
		// part unchecks full and shows the shared flats B and C. A second tap on part clears it
		// and all three listings return.
		a.findViewById(R.id.part).performClick();
		assertFalse(full.isChecked());
		expectRows(list, "I7租筛B", "I7租筛C");
		a.findViewById(R.id.part).performClick();
		expectRows(list, "I7租筛A", "I7租筛B", "I7租筛C");
	}
}
