/*
 * Robolectric tests of PrizeExchangeActivity, which trades gold for phone credit, Q coins or
 * Alipay money at the rate given by the server's 兑换1元 setting. Users come either from richUser,
 * which raises the registration reward for one login, or from a plain login, which leaves 20 gold.
 * open waits until the loaded options are shown. confirm taps an exchange button and then the
 * dialog's 确定, after which the tests check the server's gold and redeem records. Any setting a
 * test changes is restored in a finally block.
 */
package com.app.ui.lottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import com.app.result.UserInfo;
import com.app.utils.UserInfoUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Exchanging gold for phone credit, Q coins or Alipay money (reached from MyFragment's corn). */
@RunWith(RobolectricTestRunner.class)
public class PrizeExchangeActivityTest extends PointsTestBase {

	/**
	 * Waits until the Alipay spinner has an adapter and the phone-credit rate text is set, so the
	 * server's options are in place before a test taps.
	 */
	private static PrizeExchangeActivity open() throws Exception {
		final PrizeExchangeActivity a = Robolectric.buildActivity(PrizeExchangeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PrizeExchangeActivity.class)).setup().get();
		final Spinner zfb = (Spinner) a.findViewById(R.id.zfb_sp);
		waitUntil(() -> zfb.getAdapter() != null && text(a, R.id.tel_num).length() > 0);
		return a;
	}

	/** Clicks the button and, when the confirmation opens, its 确定 (the negative button). */
	private static void confirm(PrizeExchangeActivity a, int button) {
		a.findViewById(button).performClick();
		AlertDialog ask = dialog();
		assertEquals("是否兑换？", message(ask));
		// This dialog puts 确定 on the negative button, so that is the button tapped.
		assertEquals("确定", "" + ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void exchangeQCoinsThenSeeTheRecord() throws Exception {
		// The rate is read from the server. For example, at 100 gold a yuan the user starts with
		// 1200 gold, 10 Q coins cost 1000, and 200 gold is left.
		int rate = Integer.parseInt("" + call("setting/detail", "settingname", "兑换1元").get("results"));
		UserInfo user = richUser(10 * rate + 200);
		final PrizeExchangeActivity a = open();
		assertEquals(rate + "金币=1元", text(a, R.id.tel_num));
		assertEquals(rate + "金币=1QB", text(a, R.id.QQ_num));
		assertEquals(rate + "金币=1元", text(a, R.id.zfb_num));
		Spinner qq = (Spinner) a.findViewById(R.id.QQ_sp);
		assertEquals(View.VISIBLE, a.findViewById(R.id.qb_layout).getVisibility());
		// The Q coin spinner holds the two amounts of 兑换Q币可选, with 10 selected first; the last
		// test restores the setting to 10,20.
		assertEquals(2, qq.getAdapter().getCount());
		assertEquals("10", qq.getSelectedItem());

		type(a, R.id.QQ, "123456");
		confirm(a, R.id.QQ_sure);
		waitUntil(() -> "恭喜您兑换成功".equals(message(dialog())));
		// 10 Q coins at rate gold each cost 10 × rate, leaving exactly the 200 extra gold.
		assertEquals(200, server.gold(user.getTelephone()));
		// The user info stored on the device also catches up with the server's gold.
		waitUntil(() -> "200".equals(UserInfoUtils.getLoginInfo(a).getGold()));

		a.findViewById(R.id.record).performClick();
		final ExchangeRecordActivity records = follow(a, ExchangeRecordActivity.class);
		final PullToRefreshListView list = (PullToRefreshListView) records.findViewById(R.id.listView);
		waitUntil(() -> rows(list) == 1);
		assertEquals("200", text(records, R.id.gold));
		assertEquals("Q币10个", text(row(list, 0), R.id.name));
		assertEquals("123456", text(row(list, 0), R.id.number));
		assertEquals("待处理", text(row(list, 0), R.id.stats));
		// The server stores this Q coin exchange with redeemType 12 and redeemValue 10.
		Map<String, Object> rec = ((List<Map<String, Object>>) call("user/redeemrecord", "page", "1", "size", "10")
				.get("results")).get(0);
		assertEquals("12", "" + rec.get("redeemType"));
		assertEquals("10", "" + rec.get("redeemValue"));
	}

	@Test
	public void emptyAccountsAreAskedForAndShortGoldIsRefused() throws Exception {
		UserInfo user = loginAs(phone());
		final PrizeExchangeActivity a = open();
		int[] buttons = { R.id.tel_sure, R.id.QQ_sure, R.id.zfb_sure };
		String[] messages = { "请输入电话号码", "请输入QQ号码", "请输入支付宝号码" };
		// Each empty account field is refused with its own toast, and no confirmation dialog
		// opens.
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			assertEquals(messages[i], toast());
			assertNull(dialog());
		}

		// 20 gold cannot buy 10 yuan of phone credit (at more than 2 gold a yuan): the server's refusal is shown.
		type(a, R.id.tel, user.getTelephone());
		confirm(a, R.id.tel_sure);
		// The refusal comes from the server, so the test waits for its toast. The unchanged 20
		// gold and the empty record list show that nothing was spent.
		waitUntil(() -> ("" + toast()).startsWith("金币不足"));
		assertEquals(20, server.gold(user.getTelephone()));
		assertTrue(call("user/redeemrecord", "page", "1", "size", "10").get("results").toString().equals("[]"));
	}

	@Test
	public void anEmptyOptionListHidesItsSection() throws Exception {
		loginAs(phone());
		// An empty option list hides the Q coin section, while the phone section and its three
		// amounts stay.
		server.setSetting("兑换Q币可选", "");
		try {
			PrizeExchangeActivity a = open();
			assertEquals(View.GONE, a.findViewById(R.id.qb_layout).getVisibility());
			assertEquals(View.VISIBLE, a.findViewById(R.id.tel_layout).getVisibility());
			assertEquals(3, ((Spinner) a.findViewById(R.id.tel_sp)).getAdapter().getCount());

			// A list of only commas shows the section with no amount to pick: confirming asks for one and stops there.
			server.setSetting("兑换Q币可选", ",");
			// A newly opened screen reads the changed setting.
			a = open();
			assertEquals(View.VISIBLE, a.findViewById(R.id.qb_layout).getVisibility());
			type(a, R.id.QQ, "123456");
			a.findViewById(R.id.QQ_sure).performClick();
			assertEquals("请选择数量", toast());
			assertNull(dialog());
		} finally {
			// Put back to 10,20 whatever the outcome, so later tests again see two Q coin amounts.
			server.setSetting("兑换Q币可选", "10,20");
		}
	}

	@Test
	public void aScreenLeftDuringTheExchangeShowsNoResult() throws Exception {
		richUser(200);
		final ActivityController<PrizeExchangeActivity> c = Robolectric.buildActivity(PrizeExchangeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), PrizeExchangeActivity.class));
		final PrizeExchangeActivity a = c.setup().get();
		// The same wait as in open, but keyed on the Q coin spinner and its rate text.
		waitUntil(() -> ((Spinner) a.findViewById(R.id.QQ_sp)).getAdapter() != null && text(a, R.id.QQ_num).length() > 0);
		type(a, R.id.QQ, "123456");
		server.hold(() -> {
			confirm(a, R.id.QQ_sure);
			c.pause().stop().destroy();
		});
		// The confirmation was sent and the screen destroyed inside server.hold. Once the tasks
		// finish, the latest dialog is still the question, so no result dialog came from the
		// screen that was left.
		waitForTasks();
		assertEquals("是否兑换？", message(dialog()));
	}
}
