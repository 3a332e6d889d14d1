/*
 * Robolectric tests of BuyHouseListActivity, the logged-in user's buy wishes. They cover paging,
 * opening a wish in BuyHouseActivity to change it, delete mode, and leaving screens while they
 * load. wishes() posts records the same way the form does; detail() reads one record back so each
 * change can be checked against the server. The helpers are static so that BuyHouseActivityTest
 * can reuse them.
 */
package com.app.ui.buyhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.app.AppTestBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** My buy wishes (MyFragment, "publish" tab): pages, one opened and changed, one deleted. */
@RunWith(RobolectricTestRunner.class)
public class BuyHouseListActivityTest extends AppTestBase {

	/** Wishes 楼盘1..楼盘n of the logged-in user, sent as the form sends them (area 兰山区). */
	static void wishes(int n) {
		// Posted in order 1..n, so the list, newest first, starts at 楼盘n.
		for (int i = 1; i <= n; i++) {
			call("buyhousing/add", "username", "王先生", "telephone", "13900000000", "buytype", "2", "area", "371302",
					"intenthouse", "楼盘" + i, "expecttype", "1", "housetype", "3", "price", "2", "square", "3", "remark", "");
		}
	}

	static String title(PullToRefreshListView list, int index) {
		// Rows are read by index among the list's data rows.
		return text(row(list, index), R.id.tv_title);
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> detail(String id) {
		// The detail route wraps the single record in "results".
		return (Map<String, Object>) call("buyhousing/detail", "id", id).get("results");
	}

	@Test
	public void pagesAndOpensOneToChangeIt() throws Exception {
		loginAs(phone());
		wishes(21);
		BuyHouseListActivity a = Robolectric.buildActivity(BuyHouseListActivity.class).setup().get();
		final PullToRefreshListView list = (PullToRefreshListView) a.findViewById(R.id.listView);
		// 21 wishes with 20 per page: the first page holds 楼盘21 down to 楼盘2.
		waitUntil(() -> rows(list) == 20);
		assertEquals("楼盘21", title(list, 0));
		pull(list, false);
		// Page 2 holds only the oldest, 楼盘1, at index 20.
		waitUntil(() -> rows(list) == 21);
		assertEquals("楼盘1", title(list, 20));
		pull(list, true);
		// Pull down reloads page 1; the wait also covers the end of the refresh, so the tap below
		// acts on a settled list.
		waitUntil(() -> rows(list) == 20 && !list.isRefreshing());

		// Position 1, after the header, is the newest wish, 楼盘21.
		tapRow(list.getRefreshableView(), 1);
		Intent open = shadowOf(a).getNextStartedActivity();
		assertEquals("Edit", open.getAction());
		String id = open.getStringExtra("hid");
		assertEquals("楼盘21", detail(id).get("intentHouse"));

		final BuyHouseActivity edit = BuyHouseActivityTest.open(open);
		final EditText house = (EditText) edit.findViewById(R.id.txt_neededhouse);
		// The record loads asynchronously into the form.
		waitUntil(() -> "楼盘21".equals(house.getText().toString()));
		assertEquals("临沂 兰山区", BuyHouseActivityTest.text(edit, R.id.txt_wantedarea));
		// The codes sent by wishes() come back as their option labels.
		assertEquals("改善置业 新房 三室 50-80万 90-120平米", BuyHouseActivityTest.text(edit, R.id.txt_wantedtype) + " "
				+ BuyHouseActivityTest.text(edit, R.id.txt_expectedtype) + " " + BuyHouseActivityTest.text(edit, R.id.txt_houseselect)
				+ " " + BuyHouseActivityTest.text(edit, R.id.txt_price) + " " + BuyHouseActivityTest.text(edit, R.id.txt_size));
		// An opened wish is read-only until 修改 is pressed.
		assertFalse(house.isEnabled());
		Button right = (Button) edit.findViewById(R.id.btnRight);
		assertEquals("修改", right.getText().toString());
		// The first press switches to edit mode, and the button reads 保存.
		right.performClick();
		assertEquals("保存", right.getText().toString());
		assertTrue(house.isEnabled());
		house.setText("楼盘21东区");
		// Row 3 of the price wheel is 120万以上, as in the form test.
		BuyHouseActivityTest.pick(edit, R.id.txt_price, R.id.id_mwheelview, 3);
		right.performClick();
		waitUntil(() -> "保存成功！".equals(toast()));
		assertEquals("修改", right.getText().toString());
		assertFalse(house.isEnabled());
		Map<String, Object> saved = detail(id);
		// The area was not touched, so it keeps the code from wishes().
		assertEquals("楼盘21东区 120万以上 371302", saved.get("intentHouse") + " " + saved.get("priceLocal") + " " + saved.get("areaThird"));

		// Left while the list, then the record, loads, and back: each load ends and its dialog goes.
		final ActivityController<BuyHouseListActivity> again = Robolectric.buildActivity(BuyHouseListActivity.class);
		// Leaving during the list load, then during the record load, checks that each load still
		// finishes after the return.
		leaveWhileLoading(again, again::setup);
		waitUntil(() -> rows((PullToRefreshListView) again.get().findViewById(R.id.listView)) == 20);
		assertFalse(dialogShows());
		final ActivityController<BuyHouseActivity> reopen = Robolectric.buildActivity(BuyHouseActivity.class, open);
		leaveWhileLoading(reopen, reopen::setup);
		waitUntil(() -> "楼盘21东区".equals(text(reopen.get(), R.id.txt_neededhouse)));
		assertFalse(dialogShows());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void deletesOneInEditMode() throws Exception {
		loginAs(phone());
		wishes(2);
		BuyHouseListActivity a = Robolectric.buildActivity(BuyHouseListActivity.class).setup().get();
		final PullToRefreshListView list = (PullToRefreshListView) a.findViewById(R.id.listView);
		waitUntil(() -> rows(list) == 2);
		// Delete buttons stay hidden until edit mode.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.del).getVisibility());
		Button right = (Button) a.findViewById(R.id.btnRight);
		right.performClick();
		assertEquals("完成", right.getText().toString());
		waitUntil(() -> row(list, 0).findViewById(R.id.del).getVisibility() == View.VISIBLE);
		// In edit mode each row shows its delete button in place of the arrow.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.tvArrow).getVisibility());

		row(list, 0).findViewById(R.id.del).performClick();
		final AlertDialog confirm = dialog();
		assertEquals("确定要删除吗？", message(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The confirm dialog is replaced by the result dialog once the delete request returns.
		waitUntil(() -> dialog() != confirm);
		assertEquals("删除成功", message(dialog()));
		// The row is already gone from the list when the result dialog shows, without a reload.
		assertEquals(1, rows(list));
		// The newer 楼盘2 was row 0 and was deleted, so 楼盘1 is left.
		assertEquals("楼盘1", title(list, 0));
		List<Map<String, Object>> left = (List<Map<String, Object>>) call("buyhousing/list", "page", "1", "size", "20").get("results");
		assertEquals(1, left.size());
		assertEquals("楼盘1", left.get(0).get("intentHouse"));
	}
}
