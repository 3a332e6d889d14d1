package com.app.ui.secondary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.ui.house.ListingTestBase;
import com.app.ui.user.LoginActivity;
import com.app.ui.user.MyListActivity;
import com.ymlinyi360.android.R;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Publishing a second-hand home from the list: login gate, reward notice, the whole form, its end date and its checks. */
@RunWith(RobolectricTestRunner.class)
public class PublishSecondaryActivityTest extends ListingTestBase {

	/** Opens the end-date picker and sets the date (month from 0). */
	private static void endDate(PublishSecondaryActivity form, int year, int month, int day) {
		form.findViewById(R.id.enddate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void publishSecondHandFromTheList() throws Exception {
		SecondaryListActivity list = Robolectric.buildActivity(SecondaryListActivity.class).setup().get();
		list.findViewById(R.id.btn_right).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		String tel = "13770070031";
		loginAs(tel);
		int gold = server.gold(tel);
		list.findViewById(R.id.btn_right).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您发布此条信息将获得10金币奖励\n请勿重复发布同一房源信息，如有发现后果自负",
				((TextView) notice.findViewById(R.id.mtips)).getText().toString());
		notice.findViewById(R.id.sure).performClick();
		PublishSecondaryActivity form = Robolectric.buildActivity(PublishSecondaryActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();

		assertEquals(tel, text(form, R.id.tel));
		int[] fields = { R.id.name, R.id.village, R.id.shi, R.id.ting, R.id.wei, R.id.area, R.id.rent, R.id.describe,
				R.id.thefloor, R.id.floors, R.id.contactor, R.id.txt_age };
		String[] values = { "I7发布二手 三居", "I7二手小区", "3", "2", "1", "120", "880000", "学区房", "7", "11", "赵先生", "6" };
		for (int i = 0; i < fields.length; i++) {
			type(form, fields[i], values[i]);
		}
		pick((Spinner) form.findViewById(R.id.orientations), "西北");
		pick((Spinner) form.findViewById(R.id.decorate), "豪华装修");
		pick((Spinner) form.findViewById(R.id.provience), "山东");
		pick((Spinner) form.findViewById(R.id.city), "临沂");
		pick((Spinner) form.findViewById(R.id.district), "兰山区");
		pick((Spinner) form.findViewById(R.id.source), "经纪人");
		form.findViewById(R.id.cb3).performClick();
		form.findViewById(R.id.cb8).performClick();
		form.findViewById(R.id.man).performClick();
		form.findViewById(R.id.part).performClick();
		Calendar today = Calendar.getInstance();
		endDate(form, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH) - 1);
		assertEquals("截止日期不能小于当前时间", toast());
		assertEquals("", text(form, R.id.enddate));
		endDate(form, today.get(Calendar.YEAR) + 1, 2, 5);
		assertEquals((today.get(Calendar.YEAR) + 1) + "-3-5", text(form, R.id.enddate));
		attachPhoto(form, "i7second");
		pickAddress(form, "临沂商城");
		enterCode(form, tel);
		AlertDialog map = ShadowAlertDialog.getLatestAlertDialog();
		form.findViewById(R.id.commmit).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != map);
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("恭喜您发布成功,请到个人中心查看发布记录", shadowOf(done).getMessage().toString());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(form.isFinishing());

		Map<String, Object> row = ((List<Map<String, Object>>) call("ershoufang/list", "title", "I7发布二手").get("results")).get(0);
		String[] keys = { "village", "roomNumber", "livingNumber", "toiletNumber", "square", "lowestPrice", "content", "floor",
				"floorTotal", "contactName", "houseAge", "diriection", "fittingStatu", "areaThird", "source", "contactSex",
				"showType", "contactCell", "address", "latBaidu", "livePointLocal", "aroundPointLocal", "endTime" };
		StringBuilder got = new StringBuilder();
		for (String key : keys) {
			got.append(row.get(key)).append(' ');
		}
		assertEquals("I7二手小区 3 2 1 120 880000 学区房 7 11 赵先生 6 西北 豪华装修 371302 经纪人 1 1 " + tel
				+ " 临沂商城 35.079035 [宽带] [学校] " + (today.get(Calendar.YEAR) + 1) + "-03-05 00:00:00 ", got.toString());
		assertTrue("" + row.get("photosLocal"), ((List<String>) row.get("photosLocal")).get(0).contains("/files/"));
		assertEquals(gold + 10, server.gold(tel));

		expectRows(Robolectric.buildActivity(SecondaryListActivity.class, new Intent().putExtra("title", "I7发布二手"))
				.setup().get().findViewById(R.id.listView), "I7发布二手 三居");
		expectRows(Robolectric.buildActivity(MyListActivity.class, new Intent().setAction("MyHouse")
				.putExtra("title", "我的二手房").putExtra("type", "房产")).setup().get().findViewById(R.id.listView),
				"I7发布二手 三居");
	}

	@Test
	public void formChecksRefuseWithTheirMessages() throws Exception {
		loginAs("13770070032");
		PublishSecondaryActivity form = Robolectric.buildActivity(PublishSecondaryActivity.class).setup().get();
		int[] fields = { R.id.name, R.id.village, R.id.shi, R.id.ting, R.id.wei, R.id.area, R.id.rent, R.id.describe,
				R.id.thefloor, R.id.floors };
		String[] messages = { "请输入标题", "请输入小区名称", "请输入室", "请输入厅", "请输入卫", "请输入面积", "请输入价格", "请输入描述",
				"请输入楼层数", "请输入总楼层数" };
		for (int i = 0; i < fields.length; i++) {
			form.findViewById(R.id.commmit).performClick();
			assertEquals(messages[i], toast());
			assertTrue(messages[i], form.findViewById(fields[i]).isFocused());
			type(form, fields[i], i == 9 ? "4" : "5");
		}
		form.findViewById(R.id.commmit).performClick();
		assertEquals("总楼数需要大于当前楼数", toast());
		type(form, R.id.floors, "5");
		form.findViewById(R.id.commmit).performClick();
		assertEquals("请输入详细地址", toast());
		pickAddress(form, "罗庄区");
		form.findViewById(R.id.commmit).performClick();
		assertEquals("请输入联系人", toast());
		type(form, R.id.contactor, "钱");
		form.findViewById(R.id.commmit).performClick();
		assertEquals("请输入截止日期", toast());
		endDate(form, 2099, 0, 1);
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
		waitUntil(() -> "验证码错误".equals(toast()));
		assertEquals(0, ((List<?>) call("user/belongme", "type", "2").get("results")).size());
	}
}
