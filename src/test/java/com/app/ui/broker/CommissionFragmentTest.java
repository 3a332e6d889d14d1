/*
 * Robolectric tests of the commission tab (rdo_tab2) of BrokerMainActivity. They cover its paged
 * list, the row binding, the opening of a detail, the area popup, the sort groups and "locate me".
 * open() stores the activity and its list in fields that titles() and the tests then read.
 * Buildings added to the shared server data are removed in finally blocks, so the next test again
 * sees the three seeded ones.
 */
package com.app.ui.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.Spinner;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CommissionFragmentTest extends BrokerTestBase {

	/**
	 * The seeded buildings, in the order the unsorted list shows them.
	 */
	private static final List<String> ALL = Arrays.asList("滨河花园", "北城新苑", "罗庄名邸");

	/**
	 * Set by open() or directly by a test, and read by titles().
	 */
	private BrokerMainActivity a;
	private PullToRefreshListView list;

	/** Opens the commission tab of the broker screen and waits for its first page. */
	private void open(int rows) throws Exception {
		// The tab must be clicked after setup; the list view looked up next is the one inside that
		// tab.
		a = Robolectric.buildActivity(BrokerMainActivity.class).setup().get();
		click(a, R.id.rdo_tab2);
		list = (PullToRefreshListView) a.findViewById(R.id.listView);
		// Waits on the row count the caller expects, because the first page arrives
		// asynchronously.
		waitUntil(() -> rowTexts(list, R.id.tvtitle).size() == rows);
	}

	private List<String> titles() {
		return rowTexts(list, R.id.tvtitle);
	}

	@Test
	public void listShowsBuildingsAndARowOpensItsDetail() throws Exception {
		open(3);
		assertEquals(ALL, titles());
		// Prices and commission come from the same rows as the titles, in the same order.
		assertEquals(Arrays.asList("7200元/㎡", "5600元/㎡", "4300元/㎡"), rowTexts(list, R.id.tvmoney));
		assertEquals("3000", rowTexts(list, R.id.tv_yongjin).get(0));
		// Position 3 skips the header and hits the third row, so both extras equal 3.
		tapRow(list.getRefreshableView(), 3);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(CommissionDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("Commission", intent.getAction());
		assertEquals(3, intent.getIntExtra("id", 0));
		assertEquals(3, intent.getIntExtra("newHouseId", 0));
	}

	@Test
	public void pullsPageThroughTheList() throws Exception {
		List<Integer> added = new ArrayList<Integer>();
		try {
			for (int i = 0; i < 10; i++) {
				// Each add returns the new id, kept so the finally block can remove it even if an
				// assertion fails.
				added.add(server.addCommissionBuilding("新盘" + i, "371312", "6000元/㎡", "住宅", "1000"));
			}
			// With 13 buildings the first page holds 10 rows, so page size 10 is what this count
			// checks.
			open(10);
			pull(list, false);
			// Pulling up fetches page 2, which has the remaining 3 rows: 10 + 3 = 13.
			waitUntil(() -> titles().size() == 13);
			assertEquals("新盘0", titles().get(12));
			// Page 3 is empty: the rows stay and the next pull up asks for page 3 again.
			pull(list, false);
			waitUntil(() -> !list.isRefreshing());
			assertEquals(13, titles().size());
			for (int i = 10; i < 18; i++) {
				added.add(server.addCommissionBuilding("新盘" + i, "371312", "6000元/㎡", "住宅", "1000"));
			}
			pull(list, false);
			// There are now 21 buildings, and page 3 holds only the 21st, so the list grows from
			// 13 to 14. The 7 new rows that fall into page 2 are not fetched again.
			waitUntil(() -> titles().size() == 14);
			pull(list, true);
			// Pulling down reloads page 1 alone, dropping back to 10 rows.
			waitUntil(() -> titles().size() == 10);
			assertEquals(ALL, titles().subList(0, 3));
			// A commission sort, low to high, goes on in that order on the next page.
			sort(a, 1, 0);
			// Commission ascending: 罗庄名邸 comes first.
			waitUntil(() -> titles().size() == 10 && "罗庄名邸".equals(titles().get(0)));
			pull(list, false);
			waitUntil(() -> titles().size() == 20);
			// 罗庄名邸 is at 0 and the 18 added rows at 1000 are at 1..18, so 北城新苑 is last on page 2
			// and 滨河花园 falls to page 3.
			assertEquals("北城新苑", titles().get(19));
		} finally {
			for (int id : added) {
				server.removeCommissionBuilding(id);
			}
		}
	}

	@Test
	public void areaPopupFiltersByDistrict() throws Exception {
		open(3);
		click(a, R.id.ll_broke_location);
		Spinner province = (Spinner) popup().getContentView().findViewById(R.id.provience);
		Spinner city = (Spinner) popup().getContentView().findViewById(R.id.city);
		Spinner district = (Spinner) popup().getContentView().findViewById(R.id.district);
		// idle() runs the looper so the spinners' cascaded selections are applied before they are
		// read.
		idle();
		assertEquals("山东", province.getSelectedItem());
		assertEquals("临沂", city.getSelectedItem());
		district.setSelection(2);
		idle();
		assertEquals("罗庄区", district.getSelectedItem());
		popup().getContentView().findViewById(R.id.sure).performClick();
		waitUntil(() -> titles().size() == 1);
		assertEquals("罗庄名邸", titles().get(0));
		assertEquals("罗庄区", text(a, R.id.tv_mlocation));
	}

	@Test
	public void areaPopupCancelAndAllKeepTheFilterShown() throws Exception {
		// A building in 济南 with no commission yet.
		int jinan = server.addCommissionBuilding("泉城花园", "370102", "9000元/㎡", "住宅", "");
		try {
			open(4);
			// A recycled row bound to it shows no commission of the row before.
			View recycled = row(list, 0);
			// Rebinding the first row's view to the fifth adapter position (header counted) checks
			// that the adapter clears the commission field when it is empty.
			list.getRefreshableView().getAdapter().getView(4, recycled, list.getRefreshableView());
			// An empty commission leaves only the space added by the concatenation.
			assertEquals("泉城花园 ", text(recycled, R.id.tvtitle) + " " + text(recycled, R.id.tv_yongjin));
			// 北京 picked and cancelled: the spinners' choices filter nothing.
			click(a, R.id.ll_broke_location);
			pick((Spinner) popup().getContentView().findViewById(R.id.provience), "北京");
			popup().getContentView().findViewById(R.id.cannel).performClick();
			// A full refresh after the cancel still brings all 4 rows, so the spinner choices were
			// not applied as a filter.
			pullAndWaitForLoad(list, true);
			assertEquals(4, titles().size());
			// The label keeps its default text because nothing was confirmed.
			assertEquals("区域", text(a, R.id.tv_mlocation));
			pickArea(a.findViewById(R.id.ll_broke_location), "罗庄区");
			waitUntil(() -> titles().size() == 1);
			// 山东 › 全部 after a district: the list is of 山东, as the label says.
			click(a, R.id.ll_broke_location);
			pick((Spinner) popup().getContentView().findViewById(R.id.city), "全部");
			popup().getContentView().findViewById(R.id.sure).performClick();
			waitUntil(() -> titles().size() == 4);
			assertEquals("山东", text(a, R.id.tv_mlocation));
		} finally {
			server.removeCommissionBuilding(jinan);
		}
	}

	@Test
	public void aLoadGoesOnWhenTheScreenIsLeft() throws Exception {
		final ActivityController<BrokerMainActivity> c = Robolectric.buildActivity(BrokerMainActivity.class).setup();
		// The tab click, which starts the first load, is the action during which the screen is
		// left.
		leaveWhileLoading(c, () -> click(c.get(), R.id.rdo_tab2));
		a = c.get();
		list = (PullToRefreshListView) a.findViewById(R.id.listView);
		waitUntil(() -> titles().size() == 3);
		assertFalse(dialogShows());
	}

	@Test
	public void sortGroupsOrderAndFilterTheList() throws Exception {
		open(3);
		// Arguments are a sort group index and an option index within it. Each call replaces the
		// previous order; the last group also filters, leaving one row.
		sort(a, 2, 1);
		waitUntil(() -> titles().equals(Arrays.asList("罗庄名邸", "北城新苑", "滨河花园")));
		sort(a, 0, 0);
		waitUntil(() -> titles().equals(Arrays.asList("滨河花园", "北城新苑", "罗庄名邸")));
		sort(a, 1, 0);
		waitUntil(() -> titles().equals(Arrays.asList("罗庄名邸", "北城新苑", "滨河花园")));
		sort(a, 3, 3);
		waitUntil(() -> titles().equals(Arrays.asList("罗庄名邸")));
	}

	@Test
	public void locateMeFiltersByTheDistrictFound() throws Exception {
		open(3);
		LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
		// With location off, no load starts and the toast below is shown at once, so no wait is
		// needed.
		shadowOf(lm).setLocationEnabled(false);
		click(a, R.id.btn_refresh);
		assertEquals("请先开启定位服务！", toast());

		shadowOf(lm).setLocationEnabled(true);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The app.location property moves the located point away from the default one. It is
		// cleared in finally so that later tests locate at the default again.
		System.setProperty("app.location", "35.0035,118.2905");
		try {
			click(a, R.id.btn_refresh);
			waitUntil(() -> titles().equals(Arrays.asList("罗庄名邸")));
			assertEquals("罗庄区", text(a, R.id.tv_mlocation));
		} finally {
			System.clearProperty("app.location");
		}
	}
}
