/*
 * Runs the mall list screen against the test server's three seeded items, logged in as the base
 * class's phone user. open builds the screen and waits for its first load. shows polls until the
 * rows match the given titles. pick opens a filter tab's popup and clicks a line by its text. One
 * test covers search, filters, order, the detail, and leaving while loading. The other adds nine
 * items to check paging in tens.
 */
package com.app.ui.uumall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;

import com.app.ui.lottery.PointsTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The UU mall (HomeFragment menu_btn_8): words, categories, sales and price order, paging, an item's detail. */
@RunWith(RobolectricTestRunner.class)
public class UUMallActivityTest extends PointsTestBase {

	/**
	 * Set by open and read by shows and pick, so open must run first.
	 */
	private UUMallActivity a;
	private PullToRefreshListView list;

	private void open() throws Exception {
		a = Robolectric.buildActivity(UUMallActivity.class, new Intent(RuntimeEnvironment.getApplication(), UUMallActivity.class))
				.setup().get();
		list = (PullToRefreshListView) a.findViewById(R.id.listView);
		// The total line is filled only once the first page has answered, so rows can be read
		// after this.
		waitUntil(() -> text(a, R.id.total_text).length() > 0);
	}

	/** Waits for the list to show exactly these titles, in order. */
	private void shows(String... titles) throws Exception {
		waitUntil(() -> {
			// Counts first, so a partly loaded list fails this round and is retried, instead of
			// reading a row past the end.
			if (rows(list) != titles.length) {
				return false;
			}
			for (int i = 0; i < titles.length; i++) {
				if (!titles[i].equals(text(row(list, i), R.id.tvtitle))) {
					return false;
				}
			}
			return true;
		});
	}

	/** Opens a tab's popup and picks one of its lines. */
	private void pick(int tab, String line) {
		((RadioButton) a.findViewById(tab)).performClick();
		PopupWindow popup = popup();
		ListView lines = (ListView) popup.getContentView().findViewById(R.id.listView);
		for (int i = 0; i < lines.getAdapter().getCount(); i++) {
			// Matches the adapter item's string form, so the item's text must equal the line as
			// given.
			if (line.equals("" + lines.getAdapter().getItem(i))) {
				// Goes through the list's own item-click path with a freshly made row view, so the
				// screen's listener receives position i.
				lines.performItemClick(lines.getAdapter().getView(i, null, lines), i, i);
				return;
			}
		}
		// Fails at once, rather than leaving a later shows to time out.
		throw new AssertionError(line + " not offered");
	}

	@Test
	public void searchFilterAndOrder() throws Exception {
		loginAs(phone());
		open();
		// Default order of the three items. Load more already reads as all loaded, since three fit
		// in a page of ten.
		shows("品牌电饭煲", "双人自助餐券", "电影票一张");
		assertEquals("共有商品3个", text(a, R.id.total_text));
		assertEquals("已加载全部", text(a, R.id.btnLoadMore));
		assertEquals("库存20件", text(row(list, 0), R.id.tv_stock));
		assertEquals("300", text(row(list, 0), R.id.tv_jinbi));

		// Two words with a space between still find the one title holding both.
		type(a, R.id.tv_title, "电影 票");
		a.findViewById(R.id.search).performClick();
		shows("电影票一张");
		// Cleared so the later filters run over every item, not the search result.
		type(a, R.id.tv_title, "");

		pick(R.id.category, "美食餐饮");
		shows("双人自助餐券");
		// Category goes back to all first; otherwise the price order would sort a single item.
		pick(R.id.category, "全部");
		pick(R.id.price, "从低到高");
		shows("电影票一张", "双人自助餐券", "品牌电饭煲");
		pick(R.id.sellcount, "从高到底");
		// The order differs from the price order, so the newest sort choice is the one applied.
		shows("双人自助餐券", "品牌电饭煲", "电影票一张");

		// A row opens the item's detail.
		list.getRefreshableView().performItemClick(null, 1, 1);
		// Position 1 opened 双人自助餐券, the first row of the sales order, so list positions here run
		// one ahead of the rows.
		UUMallDetailActivity detail = follow(a, UUMallDetailActivity.class);
		assertEquals("fromList", detail.getIntent().getAction());
		waitUntil(() -> text(detail, R.id.tvtitle).equals("双人自助餐券"));
		assertEquals("200金币", text(detail, R.id.tv_jinbi));
		assertEquals("库存50件", text(detail, R.id.tv_stock));
		assertEquals("立即换购", text(detail, R.id.btn_exchange));

		// The detail, then the list, left while they load, then back: each load ends and its dialog goes.
		final ActivityController<UUMallDetailActivity> item = Robolectric.buildActivity(UUMallDetailActivity.class,
				detail.getIntent());
		leaveWhileLoading(item, item::setup);
		waitUntil(() -> text(item.get(), R.id.tvtitle).equals("双人自助餐券"));
		assertFalse(dialogShows());
		// A second list screen goes through the same leave and return.
		final ActivityController<UUMallActivity> again = Robolectric.buildActivity(UUMallActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), UUMallActivity.class));
		leaveWhileLoading(again, again::setup);
		// Waits for the full total, so the load after the return is the one checked.
		waitUntil(() -> text(again.get(), R.id.total_text).equals("共有商品3个"));
		assertFalse(dialogShows());
	}

	@Test
	public void pagesOfTen() throws Exception {
		loginAs(phone());
		// Ids of the items added here, removed in finally so the other test still sees three items
		// even if this one fails.
		List<Integer> added = new ArrayList<Integer>();
		try {
			for (int i = 0; i < 9; i++) {
				// Nine new plus three seeded make twelve, two more than a page of ten.
				added.add(server.addMallItem("新品" + i, 1, 10 + i, 0));
			}
			open();
			waitUntil(() -> rows(list) == 10);
			assertEquals("共有商品12个", text(a, R.id.total_text));
			assertEquals("加载更多", text(a, R.id.btnLoadMore));
			a.findViewById(R.id.btnLoadMore).performClick();
			// Load more appends the second page, two rows, to the ten.
			waitUntil(() -> rows(list) == 12);
			assertEquals("已加载全部", text(a, R.id.btnLoadMore));
			pull(list, true);
			// The pull reloads from the first page only, so the count drops back to ten and the
			// first seeded item leads again.
			waitUntil(() -> rows(list) == 10);
			assertTrue(text(row(list, 0), R.id.tvtitle).equals("品牌电饭煲"));
		} finally {
			for (int id : added) {
				server.removeMallItem(id);
			}
		}
	}
}
