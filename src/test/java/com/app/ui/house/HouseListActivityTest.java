package com.app.ui.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.Spinner;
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

	private HouseListActivity open(String title) {
		return Robolectric.buildActivity(HouseListActivity.class, new Intent().putExtra("title", title)).setup().get();
	}

	/** A whole flat in 兰山区, a shared 主卧 in 罗庄区 and a shared 次卧 in 河东区, newest last. */
	private void threeRentals(String word) {
		add("zufang/add", word + "A", "roomnumber", "1", "rentprice", "400", "area", "371302", "source", "经纪人");
		add("zufang/add", word + "B", "roomnumber", "2", "rentprice", "1200", "area", "371311", "diriection", "北",
				"fittingstatu", "毛坯", "type", "2", "sharertype", "主卧");
		add("zufang/add", word + "C", "roomnumber", "3", "rentprice", "2500", "area", "371312",
				"fittingstatu", "简单装修", "type", "2", "sharertype", "次卧");
	}

	@Test
	public void countPagesAndSearch() throws Exception {
		loginAs("13770070001");
		List<String> all = new ArrayList<String>();
		for (int i = 1; i <= 12; i++) {
			add("zufang/add", "I7租浏览" + i);
			all.add(0, "I7租浏览" + i);
		}
		HouseListActivity a = open("I7租浏览");
		PullToRefreshListView list = a.findViewById(R.id.listView);
		expectRows(list, all.subList(0, 10).toArray(new String[0]));
		assertEquals("共有租房房源12个", ((TextView) a.findViewById(R.id.count)).getText().toString());

		pull(list, true);
		expectRows(list, all.toArray(new String[0]));
		pull(list, false);
		expectRows(list, all.subList(0, 10).toArray(new String[0]));

		((TextView) a.findViewById(R.id.tv_title)).setText("I7租浏览1");
		a.findViewById(R.id.search).performClick();
		expectRows(list, "I7租浏览12", "I7租浏览11", "I7租浏览10", "I7租浏览1");
		assertEquals("共有租房房源4个", ((TextView) a.findViewById(R.id.count)).getText().toString());
	}

	@Test
	public void areaPickersFilterByDistrict() throws Exception {
		loginAs("13770070002");
		threeRentals("I7租区域");
		HouseListActivity a = open("I7租区域");
		PullToRefreshListView list = a.findViewById(R.id.listView);
		TextView tab = a.findViewById(R.id.area);
		expectRows(list, "I7租区域C", "I7租区域B", "I7租区域A");

		tab.performClick();
		PopupWindow p = popup();
		pick((Spinner) p.getContentView().findViewById(R.id.provience), "山东");
		pick((Spinner) p.getContentView().findViewById(R.id.city), "临沂");
		pick((Spinner) p.getContentView().findViewById(R.id.district), "罗庄区");
		p.getContentView().findViewById(R.id.sure).performClick();
		expectRows(list, "I7租区域B");
		assertEquals("罗庄区", tab.getText().toString());
		assertFalse(p.isShowing());

		tab.performClick();
		p = popup();
		pick((Spinner) p.getContentView().findViewById(R.id.provience), "全国");
		p.getContentView().findViewById(R.id.sure).performClick();
		expectRows(list, "I7租区域C", "I7租区域B", "I7租区域A");
		assertEquals("区域", tab.getText().toString());
	}

	@Test
	public void tabsMoreAndRentKindFilter() throws Exception {
		loginAs("13770070003");
		threeRentals("I7租筛选");
		HouseListActivity a = open("I7租筛选");
		PullToRefreshListView list = a.findViewById(R.id.listView);
		TextView rooms = a.findViewById(R.id.type);
		TextView price = a.findViewById(R.id.price);
		TextView more = a.findViewById(R.id.more);
		expectRows(list, "I7租筛选C", "I7租筛选B", "I7租筛选A");

		filter(rooms, "两居");
		expectRows(list, "I7租筛选B");
		assertEquals("两居", rooms.getText().toString());
		filter(rooms, "不限");
		expectRows(list, "I7租筛选C", "I7租筛选B", "I7租筛选A");
		assertEquals("户型", rooms.getText().toString());
		filter(price, "2000-3000元/月");
		expectRows(list, "I7租筛选C");
		assertEquals("2000-3000元/月", price.getText().toString());
		filter(price, "不限");

		more(more, 0, "租金由低到高");
		expectRows(list, "I7租筛选A", "I7租筛选B", "I7租筛选C");
		more(more, 1, "北");
		expectRows(list, "I7租筛选B");
		more(more, 1, "不限");
		more(more, 2, "简单装修");
		expectRows(list, "I7租筛选C");
		more(more, 2, "不限");
		more(more, 3, "主卧");
		expectRows(list, "I7租筛选B");
		more(more, 3, "不限");
		more(more, 4, "个人");
		expectRows(list, "I7租筛选B", "I7租筛选C");
		more(more, 4, "不限");

		CheckBox full = a.findViewById(R.id.full);
		CheckBox part = a.findViewById(R.id.part);
		full.performClick();
		expectRows(list, "I7租筛选A");
		// the share-type row offers nothing while only whole flats are shown
		more.performClick();
		PopupWindow morePopup = popup();
		android.widget.ListView rows = morePopup.getContentView().findViewById(R.id.listView);
		rows.performItemClick(rows.getAdapter().getView(3, null, rows), 3, 3);
		assertSame(morePopup, popup());
		morePopup.dismiss();
		part.performClick();
		assertFalse(full.isChecked());
		expectRows(list, "I7租筛选B", "I7租筛选C");
		part.performClick();
		expectRows(list, "I7租筛选A", "I7租筛选B", "I7租筛选C");
	}

	@Test
	public void rowOpensDetail() throws Exception {
		loginAs("13770070004");
		add("zufang/add", "I7租详情", "rentprice", "1500", "type", "2", "sharertype", "次卧", "livepoint", "暖气,空调,");
		HouseListActivity a = open("I7租详情");
		PullToRefreshListView list = a.findViewById(R.id.listView);
		expectRows(list, "I7租详情");
		android.widget.ListView rows = list.getRefreshableView();
		rows.getAdapter().getView(1, null, rows).findViewById(R.id.layout).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(HouseDetailActivity.class.getName(), intent.getComponent().getClassName());

		HouseDetailActivity d = Robolectric.buildActivity(HouseDetailActivity.class, intent).setup().get();
		final TextView name = d.findViewById(R.id.name);
		waitUntil(() -> name.getText().length() > 0);
		assertEquals("I7租详情", name.getText().toString());
		assertEquals("1500元/月", ((TextView) d.findViewById(R.id.price)).getText().toString());
		String info = infoText(d.findViewById(R.id.info));
		assertTrue(info, info.contains("出租方式：合租（次卧）") && info.contains("区域：山东 临沂 兰山区")
				&& info.contains("房屋配套：暖气、空调"));
		assertEquals("王先生  13770070004", ((TextView) d.findViewById(R.id.contact)).getText().toString());
	}

	static String infoText(android.view.View info) {
		StringBuilder sb = new StringBuilder();
		android.view.ViewGroup g = (android.view.ViewGroup) info;
		for (int i = 0; i < g.getChildCount(); i++) {
			sb.append(((TextView) g.getChildAt(i)).getText()).append('\n');
		}
		return sb.toString();
	}
}
