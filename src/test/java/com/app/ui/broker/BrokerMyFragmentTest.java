/*
 * Checks the my tab of an approved broker and the screens it opens: status and counts, withdrawing
 * commission, the deal and recommendation lists, and the commission buildings with their detail.
 * openMyPage builds a fixed state on the stub server, two recommendations with one set to a deal,
 * and the screens must show numbers derived from it: 3000 commission, 2 recommendations, 1 deal.
 * Most child screens are built from the intent the my tab started and go through leaveWhileLoading
 * before their contents are checked.
 */
package com.app.ui.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BrokerMyFragmentTest extends BrokerTestBase {

	private String broker;
	/**
	 * Two fresh customer phones per test instance: customers[0] becomes the deal and customers[1]
	 * stays pending.
	 */
	private String[] customers = { phone(), phone() };
	private ActivityController<BrokerMainActivity> controller;
	private BrokerMainActivity a;

	/** An approved broker with two customers, one of them a deal at 滨河花园 (3000); opens the my tab. */
	private void openMyPage() throws Exception {
		broker = phone();
		becomeBroker(broker);
		// Building 1 is the one shown as 滨河花园, and the deal on it gives the 3000 commission.
		int deal = recommend("王一", customers[0], 1);
		recommend("王二", customers[1], 2);
		// Status 3 on the recommendation counts it as a deal.
		server.setDealStatus(deal, 3);
		controller = Robolectric.buildActivity(BrokerMainActivity.class).setup();
		a = controller.get();
		waitUntil(() -> BrokerMainActivityTest.shown(a) instanceof CommissionFragment);
		click(a, R.id.rdo_tab4);
		// Waits for the broker label, so the page's data has arrived before the tests read it.
		waitUntil(() -> text(a, R.id.tv_mystatus).equals("经纪人"));
	}

	/** Leaves as the back button does, so the next screen gets the one my-page fragment afresh. */
	@After
	public void close() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
	}

	/**
	 * row is the view id of a my-page entry, not a list position.
	 */
	private Intent openRow(int row) {
		click(a, row);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void myPageShowsStatusAndCounts() throws Exception {
		openMyPage();
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_mystatus_img).getVisibility());
		// The name is the one becomeBroker registered: 经纪人 followed by the phone from index 7 on.
		assertEquals("经纪人" + broker.substring(7), text(a, R.id.tvName));
		assertEquals(broker, text(a, R.id.tvPhone));
		// Commission, recommendation count and deal count, in that order.
		assertEquals("3000 2 1", text(a, R.id.tv_commission) + " " + text(a, R.id.tv_recommendcount) + " "
				+ text(a, R.id.tv_dealcount));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tv_dealcountStr).getVisibility());

		// Status 1 hides the broker badge and shows under review; status 3 then shows refused.
		server.setAgentStatus(broker, 1);
		controller.pause().resume();
		waitUntil(() -> text(a, R.id.tv_mystatus).equals("认证审核中"));
		assertEquals(View.GONE, a.findViewById(R.id.tv_mystatus_img).getVisibility());
		server.setAgentStatus(broker, 3);
		controller.pause().resume();
		waitUntil(() -> text(a, R.id.tv_mystatus).equals("认证审核不通过"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void withdrawPartOfMyCommission() throws Exception {
		openMyPage();
		Intent intent = openRow(R.id.ll_my_commission_my);
		// The my tab passes the commission on as a string extra.
		assertEquals("3000", intent.getStringExtra("mycommission"));
		// Left while it loads and back: the load ends.
		ActivityController<MyCommissionActivity> mc = Robolectric.buildActivity(MyCommissionActivity.class, intent);
		leaveWhileLoading(mc, mc::setup);
		final MyCommissionActivity m = mc.get();
		waitUntil(() -> text(m, R.id.tv_commission_total).equals("3000"));
		assertEquals("3000 3000", text(m, R.id.tv_mcommission) + " " + text(m, R.id.tv_commission_currmonth));
		assertFalse(dialogShows());

		click(m, R.id.btngetcommission);
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.txtNum)).setText("1000");
		ok(d);
		// 3000 minus the 1000 requested leaves 2000, both on screen and in the server's
		// tobeExtracted.
		waitUntil(() -> text(m, R.id.tv_mcommission).equals("2000"));
		assertEquals("提取申请已提交，请等待处理", toast());
		assertEquals("2000", ((Map<String, Object>) call("agent/mycommision").get("results")).get("tobeExtracted"));
	}

	@Test
	public void withdrawChecksTheAmount() throws Exception {
		becomeBroker(phone());
		// A broker with nothing earned, opened directly with a zero extra, is refused before any
		// dialog appears.
		Intent intent = new Intent().putExtra("mycommission", "0");
		final MyCommissionActivity none = Robolectric.buildActivity(MyCommissionActivity.class, intent).setup().get();
		waitUntil(() -> text(none, R.id.tv_commission_total).equals("0"));
		click(none, R.id.btngetcommission);
		assertEquals("当前没有可提取的佣金！", toast());

		// openMyPage logs in as another new broker, so the rest of the test runs with 3000 to
		// draw.
		openMyPage();
		final MyCommissionActivity m = Robolectric.buildActivity(MyCommissionActivity.class, openRow(R.id.ll_my_commission_my))
				.setup().get();
		waitUntil(() -> text(m, R.id.tv_commission_total).equals("3000"));
		click(m, R.id.btngetcommission);
		// Pressing OK with an empty amount is refused.
		ok(dialog());
		assertEquals("请输入需要提取的佣金！", toast());
		click(m, R.id.btngetcommission);
		((EditText) dialog().findViewById(R.id.txtNum)).setText("3000.5");
		// 3000.5 exceeds the 3000 available by 0.5, so it is refused.
		ok(dialog());
		assertEquals("您当前没有这么多佣金可提取，请重新输入！", toast());
		click(m, R.id.btngetcommission);
		((EditText) dialog().findViewById(R.id.txtNum)).setText(".");
		// A lone dot is treated like an empty amount.
		ok(dialog());
		assertEquals("请输入需要提取的佣金！", toast());
	}

	@Test
	public void myDealsAndMyRecommendationsByStatus() throws Exception {
		openMyPage();
		// Each list left while it loads and back: the load ends.
		ActivityController<MyDealCountActivity> dc = Robolectric.buildActivity(MyDealCountActivity.class, openRow(R.id.ll_my_commission_dealcount));
		leaveWhileLoading(dc, dc::setup);
		final MyDealCountActivity d = dc.get();
		final PullToRefreshListView deals = (PullToRefreshListView) d.findViewById(R.id.listView);
		// Only customers[0] reached a deal, so the list has one row.
		waitUntil(() -> rowTexts(deals, R.id.tv_phone).size() == 1);
		assertEquals("1 人", text(d, R.id.tv_dealcount));
		assertEquals(Arrays.asList(customers[0], "王一", "滨河花园 | 三室两厅", "成交"), Arrays.asList(rowTexts(deals, R.id.tv_phone).get(0),
				rowTexts(deals, R.id.tv_name).get(0), rowTexts(deals, R.id.tv_house).get(0), rowTexts(deals, R.id.tv_dealcount).get(0)));

		ActivityController<MyRecommendActivity> rc = Robolectric.buildActivity(MyRecommendActivity.class, openRow(R.id.ll_my_commission_recommend));
		leaveWhileLoading(rc, rc::setup);
		final MyRecommendActivity r = rc.get();
		final PullToRefreshListView recs = (PullToRefreshListView) r.findViewById(R.id.listView);
		// The later recommendation, customers[1], is listed first.
		waitUntil(() -> rowTexts(recs, R.id.tv_phone).equals(Arrays.asList(customers[1], customers[0])));
		assertEquals(Arrays.asList("待审", "成交"), rowTexts(recs, R.id.tv_name));
		((Spinner) r.findViewById(R.id.mSpinnerStatus)).setSelection(1);
		// Spinner entry 1 keeps only the pending customers[1]; entry 4 below keeps only the deal.
		waitUntil(() -> rowTexts(recs, R.id.tv_phone).equals(Arrays.asList(customers[1])));
		((Spinner) r.findViewById(R.id.mSpinnerStatus)).setSelection(4);
		waitUntil(() -> rowTexts(recs, R.id.tv_phone).equals(Arrays.asList(customers[0])));
	}

	@Test
	public void myCommissionBuildingsOpenTheirDetail() throws Exception {
		openMyPage();
		ActivityController<MyCommissionHouseActivity> hc = Robolectric.buildActivity(MyCommissionHouseActivity.class, openRow(R.id.ll_my_commission_house));
		leaveWhileLoading(hc, hc::setup);
		MyCommissionHouseActivity h = hc.get();
		final PullToRefreshListView list = (PullToRefreshListView) h.findViewById(R.id.listView);
		waitUntil(() -> rowTexts(list, R.id.tvtitle).equals(Arrays.asList("北城新苑", "滨河花园")));
		// Position 2 of the inner ListView is the second row, 滨河花园, with a header at 0; it opens
		// with action Commission and building id 1.
		tapRow(list.getRefreshableView(), 2);
		Intent intent = shadowOf(h).getNextStartedActivity();
		assertEquals("Commission", intent.getAction());
		assertEquals(1, intent.getIntExtra("id", 0));
		ActivityController<CommissionDetailActivity> dt = Robolectric.buildActivity(CommissionDetailActivity.class, intent);
		leaveWhileLoading(dt, dt::setup);
		final CommissionDetailActivity detail = dt.get();
		waitUntil(() -> text(detail, R.id.tvtitle).equals("滨河花园"));
		// The building's price per square metre as the stub server reports it.
		assertEquals("7200元/㎡", text(detail, R.id.tvmoney));
	}
}
