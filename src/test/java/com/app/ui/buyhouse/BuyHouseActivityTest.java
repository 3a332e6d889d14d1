/*
 * Robolectric tests of the buy-wish form in BuyHouseActivity and its second copy,
 * BuyHouseSuccessActivity. Static helpers open the form, turn the wheels of its bottom pickers
 * (dialogPlus) and read their labels; other tests in the package reuse them. A notice dialog shown
 * on opening must be closed first. Option wheels are compared with what the server's option routes
 * list, and the sent wish is read back with buyhousing/list or /detail.
 */
package com.app.ui.buyhouse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.app.AppTestBase;
import com.app.view.widget.wheelcity.WheelView;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A buy wish written in the form (action Add, as HomeFragment and a message start it). */
@RunWith(RobolectricTestRunner.class)
public class BuyHouseActivityTest extends AppTestBase {

	static BuyHouseActivity open(Intent intent) {
		// setup() drives the activity to resumed, which also shows the notice dialog.
		return Robolectric.buildActivity(BuyHouseActivity.class, intent).setup().get();
	}

	static Intent add() {
		return new Intent(RuntimeEnvironment.getApplication(), BuyHouseActivity.class).setAction("Add");
	}

	/** Taps the field, waits for its bottom picker, turns the wheel to the row and confirms; returns the wheel's labels. */
	static List<String> pick(final Activity a, int field, int wheel, int row) throws Exception {
		// The current picker view is captured first, so the wait below only ends once a new picker
		// with the wanted wheel is shown.
		final View before = dialogPlus(a);
		a.findViewById(field).performClick();
		waitUntil(() -> dialogPlus(a) != before && dialogPlus(a).findViewById(wheel) != null);
		View dialog = dialogPlus(a);
		WheelView w = (WheelView) dialog.findViewById(wheel);
		// Labels are read before the wheel is turned, in adapter order.
		List<String> labels = labels(w);
		w.setCurrentItem(row);
		// Confirming applies the wheel's current row to the field.
		tapInDialogPlus(a, R.id.footer_confirm_button);
		return labels;
	}

	static List<String> labels(WheelView w) {
		List<String> labels = new ArrayList<String>();
		// Items are read through the wheel's adapter; the visible rows may be fewer.
		for (int i = 0; i < w.getViewAdapter().getItemsCount(); i++) {
			labels.add("" + w.getViewAdapter().getItemText(i));
		}
		return labels;
	}

	/** Opens the area picker; its province, city and district wheels. */
	static WheelView[] area(final Activity a) throws Exception {
		final View before = dialogPlus(a);
		// Unlike pick(), this waits only for a new picker, since the three wheels are checked by
		// the caller.
		a.findViewById(R.id.txt_wantedarea).performClick();
		waitUntil(() -> dialogPlus(a) != before);
		View d = dialogPlus(a);
		return new WheelView[] { (WheelView) d.findViewById(R.id.id_province), (WheelView) d.findViewById(R.id.id_city),
				(WheelView) d.findViewById(R.id.id_district) };
	}

	/** Turns the wheel to the row with that label. */
	static void turn(WheelView w, String label) {
		// indexOf finds the row by text, so the order of the wheel's items does not matter to
		// callers.
		w.setCurrentItem(labels(w).indexOf(label));
	}

	static String shown(WheelView w) {
		return "" + w.getViewAdapter().getItemText(w.getCurrentItem());
	}

	/** Every province offered, 山东 first; a new province's first city is the one chosen; a reopened picker shows the picked rows. */
	static void areaWheelsFollowThePicks(Activity a) throws Exception {
		WheelView[] w = area(a);
		assertEquals(Arrays.asList("山东", "北京", "天津", "上海", "江苏", "河南", "广东"), labels(w[0]));
		// Turning twice checks that the city wheel follows each change of province, not just the
		// first.
		turn(w[0], "天津");
		turn(w[0], "上海");
		tapInDialogPlus(a, R.id.footer_confirm_button);
		// After a province change the label shows just the chosen city.
		assertEquals("黄浦区", text(a, R.id.txt_wantedarea));

		w = area(a);
		assertEquals("上海 黄浦区", shown(w[0]) + " " + shown(w[1]));
		turn(w[0], "山东");
		turn(w[1], "临沂");
		tapInDialogPlus(a, R.id.footer_confirm_button);
		w = area(a);
		// Item 0 of the district wheel is 不限, so item 1 is the first real district.
		assertEquals("临沂 兰山区", shown(w[1]) + " " + w[2].getViewAdapter().getItemText(1));
		turn(w[2], "河东区");
		tapInDialogPlus(a, R.id.footer_confirm_button);
		assertEquals("临沂 河东区", text(a, R.id.txt_wantedarea));
	}

	@Test
	public void areaPickerOffersEveryProvinceAndKeepsThePickedRows() throws Exception {
		loginAs(phone());
		BuyHouseActivity a = open(add());
		// The notice dialog is shown on opening and must be closed before the form's fields take
		// taps.
		dialog().findViewById(R.id.sure).performClick();
		areaWheelsFollowThePicks(a);
	}

	/** The labels an option route gives, in order. */
	@SuppressWarnings("unchecked")
	static List<String> served(String route, String key) {
		List<String> labels = new ArrayList<String>();
		// Size 100 fetches every option in one page, in the order the wheels are expected to list
		// them.
		for (Map<String, Object> o : (List<Map<String, Object>>) call(route, "page", "1", "size", "100").get("results")) {
			labels.add("" + o.get(key));
		}
		return labels;
	}

	@Test
	@SuppressWarnings("unchecked")
	public void wishIsWrittenWithWheelsAndSent() throws Exception {
		String phone = phone();
		loginAs(phone);
		final BuyHouseActivity a = open(add());

		AlertDialog notice = dialog();
		assertTrue(notice.isShowing());
		assertEquals("http://notice.example//appView/index.php?viewtype=2&view=buynotice",
				shadowOf((WebView) notice.findViewById(R.id.webview)).getLastLoadedUrl());
		notice.findViewById(R.id.sure).performClick();
		assertFalse(notice.isShowing());

		// Each pick returns the wheel's labels, which must match the server's option list for that
		// field.
		assertEquals(served("buytype/list", "typeName"), pick(a, R.id.txt_wantedtype, R.id.id_mwheelview, 1));
		assertEquals("改善置业", text(a, R.id.txt_wantedtype));
		// The tag holds the option's id (2 here, for row 1), not its row index; the id is what is
		// sent.
		assertEquals(2, a.findViewById(R.id.txt_wantedtype).getTag());
		assertEquals(served("expecttype/list", "expectName"), pick(a, R.id.txt_expectedtype, R.id.id_mwheelview, 0));
		assertEquals(served("housetype/list", "houseName"), pick(a, R.id.txt_houseselect, R.id.id_mwheelview, 2));
		assertEquals(served("price/list", "valueLocal"), pick(a, R.id.txt_price, R.id.id_mwheelview, 3));
		assertEquals(served("square/list", "valueLocal"), pick(a, R.id.txt_size, R.id.id_mwheelview, 2));
		assertEquals("三室", text(a, R.id.txt_houseselect));
		assertEquals("120万以上", text(a, R.id.txt_price));

		// Area: Shandong first and chosen, its cities with Linyi chosen, Linyi's districts after "不限".
		final View before = dialogPlus(a);
		a.findViewById(R.id.txt_wantedarea).performClick();
		waitUntil(() -> dialogPlus(a) != before);
		View area = dialogPlus(a);
		WheelView province = (WheelView) area.findViewById(R.id.id_province);
		WheelView city = (WheelView) area.findViewById(R.id.id_city);
		WheelView district = (WheelView) area.findViewById(R.id.id_district);
		assertEquals("山东", province.getViewAdapter().getItemText(province.getCurrentItem()));
		assertEquals("临沂", city.getViewAdapter().getItemText(city.getCurrentItem()));
		// District row 0 is 不限, so 罗庄区 is at row 2.
		assertEquals("不限", district.getViewAdapter().getItemText(0));
		assertEquals("兰山区", district.getViewAdapter().getItemText(1));
		district.setCurrentItem(2);
		tapInDialogPlus(a, R.id.footer_confirm_button);
		assertEquals("临沂 罗庄区", text(a, R.id.txt_wantedarea));

		type(a, R.id.txt_neededhouse, "滨河花园");
		type(a, R.id.txtName, "王先生");
		type(a, R.id.txtPhone, phone);
		type(a, R.id.txt_remark, "靠近学校");
		a.findViewById(R.id.btnok).performClick();
		waitUntil(() -> "提交成功，请到个人中心查看提交记录！".equals(toast()));
		// After a successful send the form turns read-only: the submit button is hidden and the
		// fields are disabled.
		assertEquals(View.GONE, a.findViewById(R.id.btnok).getVisibility());
		assertFalse(a.findViewById(R.id.txt_neededhouse).isEnabled());

		List<Map<String, Object>> mine = (List<Map<String, Object>>) call("buyhousing/list", "page", "1", "size", "20").get("results");
		assertEquals(1, mine.size());
		Map<String, Object> wish = mine.get(0);
		assertEquals("滨河花园", wish.get("intentHouse"));
		// One space-joined string checks every stored field at once; the sent values come back as
		// their labels and the area as its third-level code.
		assertEquals("改善置业 新房 三室 120万以上 90-120平米 371311 王先生 " + phone + " 靠近学校",
				wish.get("buyTypeLocal") + " " + wish.get("expectTypeLocal") + " " + wish.get("houseTypeLocal") + " "
						+ wish.get("priceLocal") + " " + wish.get("squareLocal") + " " + wish.get("areaThird") + " "
						+ wish.get("userName") + " " + wish.get("telephone") + " " + wish.get("remark"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void eachCheckStopsTheSubmitWithItsMessageInOrder() throws Exception {
		String phone = phone();
		loginAs(phone);
		BuyHouseActivity a = open(add());
		dialog().findViewById(R.id.sure).performClick();

		// The order in which the form runs its checks; index i matches the step at index i below.
		int[] messages = { R.string.tips_wanted_type, R.string.tips_wanted_area, R.string.tips_needed_house,
				R.string.tips_expected_type, R.string.tips_house_select, R.string.tips_price_select, R.string.tips_size,
				R.string.hint_name, R.string.hint_phone, R.string.hint_phone_error };
		// Each step supplies only the field named by the message before it; the short phone number
		// provokes the format message next.
		Fix[] fixes = {
				() -> pick(a, R.id.txt_wantedtype, R.id.id_mwheelview, 0),
				() -> pick(a, R.id.txt_wantedarea, R.id.id_district, 0),
				() -> type(a, R.id.txt_neededhouse, "北城新苑"),
				() -> pick(a, R.id.txt_expectedtype, R.id.id_mwheelview, 0),
				() -> pick(a, R.id.txt_houseselect, R.id.id_mwheelview, 0),
				() -> pick(a, R.id.txt_price, R.id.id_mwheelview, 0),
				() -> pick(a, R.id.txt_size, R.id.id_mwheelview, 0),
				() -> type(a, R.id.txtName, "李女士"),
				() -> type(a, R.id.txtPhone, "1380000"),
				() -> type(a, R.id.txtPhone, phone) };
		// Click, expect the i-th message, then supply that field. A check out of order fails at
		// the first mismatch.
		for (int i = 0; i < messages.length; i++) {
			a.findViewById(R.id.btnok).performClick();
			assertEquals(a.getString(messages[i]), toast());
			fixes[i].run();
		}
		// No wish may reach the server while any check fails.
		assertTrue(((List<Object>) call("buyhousing/list", "page", "1", "size", "20").get("results")).isEmpty());
		// District row 0 (不限) leaves only the city in the label.
		assertEquals("临沂", text(a, R.id.txt_wantedarea));

		a.findViewById(R.id.btnok).performClick();
		waitUntil(() -> "提交成功，请到个人中心查看提交记录！".equals(toast()));
		Map<String, Object> wish = ((List<Map<String, Object>>) call("buyhousing/list", "page", "1", "size", "20").get("results")).get(0);
		// With 不限, the third area level is sent as 0.
		assertEquals("3713 0", wish.get("areaSecond") + " " + wish.get("areaThird"));
	}

	/** The form's second copy: a picker confirmed unturned, the area wheels; an edit opened while left and back, saved with its area. */
	@Test
	@SuppressWarnings("unchecked")
	public void secondFormPicksAndKeepsTheArea() throws Exception {
		loginAs(phone());
		Intent add = new Intent(RuntimeEnvironment.getApplication(), BuyHouseSuccessActivity.class).setAction("Add");
		// The second copy of the form, opened with the same Add action.
		BuyHouseSuccessActivity s = Robolectric.buildActivity(BuyHouseSuccessActivity.class, add).setup().get();
		dialog().findViewById(R.id.sure).performClick();
		pick(s, R.id.txt_wantedtype, R.id.id_mwheelview, 0);
		// Confirming an unturned wheel still takes its first option.
		assertEquals(served("buytype/list", "typeName").get(0), text(s, R.id.txt_wantedtype));
		areaWheelsFollowThePicks(s);

		// One stored wish, 楼盘1, with area 371302, to be opened for editing.
		BuyHouseListActivityTest.wishes(1);
		String id = "" + ((List<Map<String, Object>>) call("buyhousing/list", "page", "1", "size", "20").get("results")).get(0).get("id");
		final ActivityController<BuyHouseSuccessActivity> c = Robolectric.buildActivity(BuyHouseSuccessActivity.class,
				new Intent(add).setAction("Edit").putExtra("hid", id));
		// The record load starts in setup, during which the screen is left and returned to.
		leaveWhileLoading(c, c::setup);
		waitUntil(() -> "楼盘1".equals(text(c.get(), R.id.txt_neededhouse)));
		assertFalse(dialogShows());
		// On this copy, btnRight saves directly; BuyHouseActivity needs 修改 first.
		c.get().findViewById(R.id.btnRight).performClick();
		waitUntil(() -> "提交成功！".equals(toast()));
		// The saved wish keeps the area loaded from the record.
		assertEquals("371302", "" + BuyHouseListActivityTest.detail(id).get("areaThird"));
	}

	/**
	 * Lets the steps be lambdas that throw the checked exceptions pick() declares, which Runnable
	 * does not allow.
	 */
	interface Fix {
		void run() throws Exception;
	}
}
