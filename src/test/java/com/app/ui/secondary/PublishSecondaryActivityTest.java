/*
 * Tests the form that publishes a second-hand home. The first test opens it from the list as a
 * logged-in user and fills every text field, spinner and check box. It rejects an end date before
 * today, sets one a year ahead, attaches a photo, picks the address, enters the SMS code and
 * submits. It then reads the record back from the server key by key, checks the gold reward and
 * finds the listing in both the public list and the user's own list. The second test walks the
 * form's refusals in the order the form checks them, each with its own toast.
 */
package com.app.ui.secondary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.Spinner;

import com.app.app.ExitApplication;
import com.app.ui.house.ListingTestBase;
import com.app.ui.user.MyListActivity;
import com.ymlinyi360.android.R;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Publishing a second-hand home from the list: login gate, reward notice, the whole form, its end date and its checks. */
@RunWith(RobolectricTestRunner.class)
public class PublishSecondaryActivityTest extends ListingTestBase {

	/** Opens the end-date picker and sets the date (month from 0). */
	private static void endDate(PublishSecondaryActivity form, int year, int month, int day) {
		// The click must come before getLatestDialog, which returns whatever dialog was shown
		// last; without it the cast would hit an earlier dialog.
		form.findViewById(R.id.enddate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		ok(picker);
	}

	@SuppressWarnings("unchecked")
	@Test
	public void publishSecondHandFromTheList() throws Exception {
		// publishFrom opens the form from the list screen as this user, and the tel field is
		// expected to come prefilled with the same number.
		String tel = "13770070031";
		PublishSecondaryActivity form = Robolectric.buildActivity(PublishSecondaryActivity.class,
				publishFrom(Robolectric.buildActivity(SecondaryListActivity.class).setup().get(), tel)).setup().get();
		// Gold is read before submitting so the reward can be checked as a difference, gold + 10
		// afterwards.
		int gold = server.gold(tel);
		assertEquals(tel, text(form, R.id.tel));
		// fields and values are parallel, and their order matches the keys read back later: shi 3,
		// ting 2 and wei 1 become roomNumber, livingNumber and toiletNumber.
		int[] fields = { R.id.name, R.id.village, R.id.shi, R.id.ting, R.id.wei, R.id.area, R.id.rent, R.id.describe,
				R.id.thefloor, R.id.floors, R.id.contactor, R.id.txt_age };
		String[] values = { "I7发布二手 三居", "I7二手小区", "3", "2", "1", "120", "880000", "学区房", "7", "11", "赵先生", "6" };
		for (int i = 0; i < fields.length; i++) {
			type(form, fields[i], values[i]);
		}
		int[] spinners = { R.id.orientations, R.id.decorate, R.id.provience, R.id.city, R.id.district, R.id.source };
		String[] items = { "西北", "豪华装修", "山东", "临沂", "兰山区", "经纪人" };
		for (int i = 0; i < spinners.length; i++) {
			pick((Spinner) form.findViewById(spinners[i]), items[i]);
		}
		// cb3 and cb8 end up as the tag lists "[宽带]" and "[学校]" in the record; man and part appear
		// there as contactSex 1 and showType 1.
		for (int box : new int[] { R.id.cb3, R.id.cb8, R.id.man, R.id.part }) {
			form.findViewById(box).performClick();
		}
		Calendar today = Calendar.getInstance();
		endDate(form, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH) - 1);
		assertEquals("截止日期不能小于当前时间", toast());
		assertEquals("", text(form, R.id.enddate));
		// Month 2 is March because months count from 0. The field shows the date as year-3-5
		// without padding, while the server stores it as year-03-05 00:00:00.
		endDate(form, today.get(Calendar.YEAR) + 1, 2, 5);
		assertEquals((today.get(Calendar.YEAR) + 1) + "-3-5", text(form, R.id.enddate));
		attachPhoto(form, "i7second");
		pickAddress(form, "临沂商城");
		// Cancelling the second pick keeps the first one, so address and latBaidu in the record
		// come from the first pick.
		cancelAddress(form, "临沂大学"); // the mall's point is sent
		enterCode(form, tel);
		assertEquals("恭喜您发布成功,请到个人中心查看发布记录", submit(form));
		assertTrue(form.isFinishing());

		// Searches by title and takes the first result, so the title must be unique on the server
		// for this row to be the one just published.
		Map<String, Object> row = ((List<Map<String, Object>>) call("ershoufang/list", "title", "I7发布二手").get("results")).get(0);
		StringBuilder got = new StringBuilder();
		for (String key : new String[] { "village", "roomNumber", "livingNumber", "toiletNumber", "square", "lowestPrice",
				"content", "floor", "floorTotal", "contactName", "houseAge", "diriection", "fittingStatu", "areaThird", "source",
				"contactSex", "showType", "contactCell", "address", "latBaidu", "livePointLocal", "aroundPointLocal",
				"endTime" }) {
			// Each value is appended with a trailing space, so the expected string also ends in a
			// space; a missing key would appear as the word null.
			got.append(row.get(key)).append(' ');
		}
		assertEquals("I7二手小区 3 2 1 120 880000 学区房 7 11 赵先生 6 西北 豪华装修 371302 经纪人 1 1 " + tel
				+ " 临沂商城 35.079035 [宽带] [学校] " + (today.get(Calendar.YEAR) + 1) + "-03-05 00:00:00 ", got.toString());
		// The assertion message shows photosLocal when the first path does not contain /files/.
		assertTrue("" + row.get("photosLocal"), ((List<String>) row.get("photosLocal")).get(0).contains("/files/"));
		assertEquals(gold + 10, server.gold(tel));

		// Both lists fetch from the server, so the title showing in each proves the record reached
		// the public search and the user's own list.
		expectRows(Robolectric.buildActivity(SecondaryListActivity.class, new Intent().putExtra("title", "I7发布二手"))
				.setup().get().findViewById(R.id.listView), "I7发布二手 三居");
		expectRows(Robolectric.buildActivity(MyListActivity.class, new Intent().setAction("MyHouse")
				.putExtra("title", "我的二手房").putExtra("type", "房产")).setup().get().findViewById(R.id.listView),
				"I7发布二手 三居");
	}

	@Test
	public void formChecksRefuseWithTheirMessages() throws Exception {
		loginAs("13770070032");
		// The property is set only around setup and cleared right after, so later tests do not see
		// it.
		System.setProperty("app.location", "39.915,116.404"); // far from every place: no fix stops the client
		ActivityController<PublishSecondaryActivity> c = Robolectric.buildActivity(PublishSecondaryActivity.class);
		PublishSecondaryActivity form = c.setup().get();
		System.clearProperty("app.location");
		int[] fields = { R.id.name, R.id.village, R.id.shi, R.id.ting, R.id.wei, R.id.area, R.id.rent, R.id.describe,
				R.id.thefloor, R.id.floors };
		String[] messages = { "请输入标题", "请输入小区名称", "请输入室", "请输入厅", "请输入卫", "请输入面积", "请输入价格", "请输入描述",
				"请输入楼层数", "请输入总楼层数" };
		// Pairs each field with the toast expected when that field is left empty; the two arrays
		// must stay the same length and order.
		refusesEachEmptyField(form, fields, messages);
		// Once the address is picked, each further click reaches the next check in turn: contact,
		// end date, phone, age, visibility, then code.
		pickAddress(form, "罗庄区");
		form.findViewById(R.id.commmit).performClick();
		assertEquals("请输入联系人", toast());
		type(form, R.id.contactor, "钱");
		form.findViewById(R.id.commmit).performClick();
		assertEquals("请输入截止日期", toast());
		endDate(form, 2099, 0, 1);
		// The phone field is emptied on purpose, as it may come prefilled with the login number.
		type(form, R.id.tel, "");
		form.findViewById(R.id.commmit).performClick();
		assertEquals("请输入联系人电话", toast());
		type(form, R.id.tel, "13770070032");
		form.findViewById(R.id.commmit).performClick();
		assertEquals("请填写房龄", toast());
		type(form, R.id.txt_age, "2");
		form.findViewById(R.id.commmit).performClick();
		assertEquals("请选择是否全体可见", toast());
		form.findViewById(R.id.part).performClick();
		form.findViewById(R.id.commmit).performClick();
		assertEquals("请输入验证码", toast());
		type(form, R.id.code, "000000");
		form.findViewById(R.id.commmit).performClick();
		// Only the server can reject the code, so this toast is waited for rather than read at
		// once.
		waitUntil(() -> "验证码错误".equals(toast()));
		// The user's own list of type 2 is still empty, so nothing was stored.
		assertEquals(0, ((List<?>) call("user/belongme", "type", "2").get("results")).size());
		// Destroying the activity must stop the location client held by the application; the next
		// line checks that it is no longer started.
		c.pause().stop().destroy();
		assertFalse(((ExitApplication) form.getApplication()).mLocationClient.isStarted());
	}
}
