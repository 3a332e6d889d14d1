/*
 * Tests the discount list and a discount opened from a user's message. The first test publishes
 * old discounts until the server holds eleven, then checks the count line, the ten-row first page
 * and the load-more footer. The second sends the user a message of type 4 and follows it to the
 * discount's detail page. The @After method withdraws everything published in a test, so the seed
 * count holds for the next test.
 */
package com.app.ui.preferential;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.app.AppTestBase;
import com.app.ui.user.MyMessageListActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Discounts (HomeFragment menu_btn_5) and one discount opened from a message. */
@RunWith(RobolectricTestRunner.class)
public class PreferentialActivityTest extends AppTestBase {

	private final List<Integer> published = new ArrayList<Integer>();

	@After
	public void withdraw() {
		for (int id : published) {
			server.withdraw("youhui", id);
		}
	}

	@SuppressWarnings("unchecked")
	static int youhuiTotal() {
		// Asks for one item with count-all set and reads countRow from extraInfo, which is the
		// server's total and not the page size.
		return (Integer) ((Map<String, Object>) call("youhui/list", "page", "1", "size", "1", "iscountall", "1")
				.get("extraInfo")).get("countRow");
	}

	@Test
	public void countsAndPagesByTheFooter() throws Exception {
		// Publishes only the shortfall: with 8 existing discounts, i runs 8, 9, 10 and three are
		// added to reach 11.
		for (int i = youhuiTotal(); i < 11; i++) {
			published.add(server.publish("youhui", "title", "旧优惠" + i, "newhouseID", 1, "photos", "",
					"content", "<p>旧优惠</p>", "createTime", "2002-01-01 00:00:00"));
		}
		PreferentialActivity a = Robolectric.buildActivity(PreferentialActivity.class).setup().get();
		final PullToRefreshListView list = (PullToRefreshListView) a.findViewById(R.id.listView);
		final TextView more = (TextView) a.findViewById(R.id.btnLoadMore);
		waitUntil(() -> rows(list) == 10);
		assertEquals("共有专属优惠11个", text(a.getWindow().getDecorView(), R.id.total_text));
		assertEquals("加载更多", more.getText().toString());
		assertEquals("罗庄名邸 首付分期", text(row(list, 0), R.id.title));

		// A second tap while the page loads is ignored: the page is added once.
		more.performClick();
		// The second tap lands while the first page load is still running. waitForTasks lets any
		// extra load finish, so a count still at 11 shows the page was added once.
		more.performClick();
		waitUntil(() -> rows(list) == 11);
		waitForTasks();
		assertEquals(11, rows(list));
		// With all eleven loaded, the footer switches to its all-loaded text.
		assertEquals("已加载全部", more.getText().toString());
	}

	@Test
	public void opensADiscountFromAMessage() throws Exception {
		String phone = phone();
		loginAs(phone);
		server.sendMessage(phone, 4, "1", "专属优惠", "滨河花园认筹享9.8折");
		MyMessageListActivity messages = Robolectric.buildActivity(MyMessageListActivity.class).setup().get();
		final PullToRefreshListView list = (PullToRefreshListView) messages.findViewById(R.id.listView);
		waitUntil(() -> rows(list) == 2);
		// The user has two messages and their order is not fixed, so the row is chosen by its
		// text.
		View row = text(row(list, 0), R.id.tvContent).equals("滨河花园认筹享9.8折") ? row(list, 0) : row(list, 1);
		row.findViewById(R.id.layout_msg).performClick();
		Intent open = shadowOf(messages).getNextStartedActivity();
		assertEquals(PreferentialDetailActivity.class.getName(), open.getComponent().getClassName());

		final PreferentialDetailActivity d = Robolectric.buildActivity(PreferentialDetailActivity.class, open).setup().get();
		// The detail page reveals its scroll view only once the discount has loaded. Then the
		// title, content and image are checked.
		waitUntil(() -> d.findViewById(R.id.mScrollView).getVisibility() == View.VISIBLE);
		View w = d.getWindow().getDecorView();
		assertEquals("滨河花园 认筹享9.8折", text(w, R.id.title));
		assertEquals("即日起认筹滨河花园，缴纳2万元认筹金即可享受总价9.8折优惠。", text(w, R.id.content));
		assertEquals(View.VISIBLE, d.findViewById(R.id.image).getVisibility());
	}
}
