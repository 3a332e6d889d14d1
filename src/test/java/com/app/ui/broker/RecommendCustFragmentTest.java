/*
 * Robolectric tests of the "recommend customer" form on the broker screen's rdo_tab3. One test
 * fills the form, picks a building and its type in HouseSelectActivity through a
 * started-for-result round trip, sends the form and reads the stored record back from the server.
 * The other checks that each empty or bad field blocks the submit with its own hint, in order.
 * open() makes the user an approved broker before the screen is built.
 */
package com.app.ui.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ListView;
import android.widget.Spinner;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class RecommendCustFragmentTest extends BrokerTestBase {

	/**
	 * Kept so that a later step can leave and return to the same main screen while the form is
	 * being sent.
	 */
	private static ActivityController<BrokerMainActivity> main;

	/** An approved broker's screen, on the recommend tab. */
	private static BrokerMainActivity open() throws Exception {
		// Broker approval must exist before setup, or the screen would not start as a broker's.
		becomeBroker(phone());
		main = Robolectric.buildActivity(BrokerMainActivity.class).setup();
		final BrokerMainActivity a = main.get();
		// The commission tab is shown first; waiting for it makes sure the tab click below acts on
		// a ready screen.
		waitUntil(() -> BrokerMainActivityTest.shown(a) instanceof CommissionFragment);
		click(a, R.id.rdo_tab3);
		return a;
	}

	/** A building in 北京, for the house picker's area filter. */
	private int beijing;

	/**
	 * Runs after every test and deletes the building held in beijing.
	 */
	@After
	public void removeBuilding() {
		server.removeCommissionBuilding(beijing);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void recommendACustomerToAPickedBuildingAndType() throws Exception {
		beijing = server.addCommissionBuilding("京城花园", "1101", "9000元/㎡", "住宅", "2000");
		BrokerMainActivity a = open();
		String customer = phone();
		type(a, R.id.txtName, "李客户");
		type(a, R.id.txtPhone, customer);
		pickArea(a, 2);
		type(a, R.id.txtRemark, "周末看房");

		click(a, R.id.txtTujianHouse);
		// The form starts the picker for a result; the recorded intent is used to build the picker
		// and later to route its result back.
		IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		// The picker and the form are each left while they talk to the server, and come back.
		ActivityController<HouseSelectActivity> hc = Robolectric.buildActivity(HouseSelectActivity.class, asked.intent);
		leaveWhileLoading(hc, hc::setup);
		final HouseSelectActivity h = hc.get();
		assertEquals(h.getString(R.string.title_select_house), text(h, R.id.tv_title));
		final PullToRefreshListView list = (PullToRefreshListView) h.findViewById(R.id.listView);
		// The three seeded buildings plus the one in 北京.
		waitUntil(() -> rowTexts(list, R.id.tvtitle).size() == 4);
		// 北京 picked in the area popup and cancelled: nothing is filtered.
		click(h, R.id.ll_broke_location);
		pick((Spinner) popup().getContentView().findViewById(R.id.provience), "北京");
		popup().getContentView().findViewById(R.id.cannel).performClick();
		pullAndWaitForLoad(list, true);
		assertEquals(4, rows(list));
		// A pull up with no further page must end without changing the rows.
		pullAndWaitForLoad(list, false);
		pickArea(h.findViewById(R.id.ll_broke_location), "河东区");
		// No building lies in 河东区, so the list empties.
		waitUntil(() -> rows(list) == 0);
		pickArea(h.findViewById(R.id.ll_broke_location), "罗庄区");
		waitUntil(() -> rowTexts(list, R.id.tvtitle).equals(Arrays.asList("罗庄名邸")));
		ListView lv = list.getRefreshableView();
		// Adapter position 1 is the only data row, after the header; its select button opens the
		// type dialog.
		lv.getAdapter().getView(1, null, lv).findViewById(R.id.btnSelect).performClick();
		AlertDialog types = dialog();
		assertEquals("请选择楼盘类型", "" + shadowOf(types).getTitle());
		// Row 1 of the type list is 别墅, which the form label shows below.
		tapRow((ListView) shadowOf(types).getView(), 1);
		assertTrue(h.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(h).getResultCode());
		// Delivers the picker's result intent to the form, as the system would after the picker
		// finishes.
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(h).getResultIntent());
		assertEquals("罗庄名邸 | 别墅", text(a, R.id.txtTujianHouse));

		leaveWhileLoading(main, () -> click(a, R.id.btnOk));
		waitUntil(() -> "推荐成功！".equals(toast()));
		// After a successful send every form field is cleared, so the joined text is empty.
		assertEquals("", text(a, R.id.txtName) + text(a, R.id.txtPhone) + text(a, R.id.txtCity) + text(a, R.id.txtTujianHouse));
		Map<String, Object> rec = ((List<Map<String, Object>>) call("agent/recommendlist", "page", "1", "size", "10")
				.get("results")).get(0);
		assertEquals("李客户", rec.get("name"));
		assertEquals(customer, rec.get("telephone"));
		// Numbers in the parsed response may arrive as doubles, so they are parsed from text
		// before the int comparison.
		assertEquals(3, (int) Double.parseDouble("" + rec.get("yjlpID")));
		assertEquals("别墅", rec.get("newHouseType"));
		assertEquals("周末看房", rec.get("remark"));
		assertEquals(371302, (int) Double.parseDouble("" + rec.get("area")));
	}

	@Test
	public void formChecksEachFieldInTurn() throws Exception {
		BrokerMainActivity a = open();
		// Each click reports only the first failing check: name, phone, phone format, city, then
		// building.
		click(a, R.id.btnOk);
		assertEquals(a.getString(R.string.hint_cust_name), toast());
		type(a, R.id.txtName, "李客户");
		click(a, R.id.btnOk);
		assertEquals(a.getString(R.string.hint_cust_phone), toast());
		type(a, R.id.txtPhone, "1390000");
		click(a, R.id.btnOk);
		// Seven digits are too short, so the format check fails rather than the empty check.
		assertEquals(a.getString(R.string.hint_phone_error), toast());
		type(a, R.id.txtPhone, phone());
		click(a, R.id.btnOk);
		assertEquals(a.getString(R.string.hint_city), toast());
		pickArea(a, 0);
		click(a, R.id.btnOk);
		assertEquals(a.getString(R.string.hint_house), toast());
	}
}
