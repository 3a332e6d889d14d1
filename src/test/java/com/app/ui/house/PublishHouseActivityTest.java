package com.app.ui.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.ui.user.LoginActivity;
import com.app.ui.user.MyListActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Publishing a rental from the list: login gate, reward notice, the whole form, and its checks. */
@RunWith(RobolectricTestRunner.class)
public class PublishHouseActivityTest extends ListingTestBase {

	@SuppressWarnings("unchecked")
	@Test
	public void publishRentalFromTheList() throws Exception {
		HouseListActivity list = Robolectric.buildActivity(HouseListActivity.class).setup().get();
		list.findViewById(R.id.btn_right).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

		String tel = "13770070011";
		loginAs(tel);
		int gold = server.gold(tel);
		list.findViewById(R.id.btn_right).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您发布此条信息将获得10金币奖励\n请勿重复发布同一房源信息，如有发现后果自负",
				((TextView) notice.findViewById(R.id.mtips)).getText().toString());
		notice.findViewById(R.id.sure).performClick();
		PublishHouseActivity form = Robolectric.buildActivity(PublishHouseActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();

		assertEquals(tel, text(form, R.id.tel));
		type(form, R.id.title, "I7发布租房 两居");
		type(form, R.id.name, "I7发布小区");
		type(form, R.id.shi, "2");
		type(form, R.id.ting, "1");
		type(form, R.id.wei, "1");
		type(form, R.id.area, "85");
		type(form, R.id.rent, "1800");
		type(form, R.id.describe, "家电齐全");
		type(form, R.id.thefloor, "5");
		type(form, R.id.floors, "18");
		type(form, R.id.contactor, "李女士");
		form.findViewById(R.id.roommates).performClick();
		pick((Spinner) form.findViewById(R.id.type), "次卧");
		pick((Spinner) form.findViewById(R.id.orientations), "东南");
		pick((Spinner) form.findViewById(R.id.decorate), "中等装修");
		pick((Spinner) form.findViewById(R.id.pay), "押一付三");
		pick((Spinner) form.findViewById(R.id.provience), "山东");
		pick((Spinner) form.findViewById(R.id.city), "临沂");
		pick((Spinner) form.findViewById(R.id.district), "河东区");
		pick((Spinner) form.findViewById(R.id.source), "经纪人");
		form.findViewById(R.id.cb1).performClick();
		form.findViewById(R.id.cb3).performClick();
		form.findViewById(R.id.cb7).performClick();
		form.findViewById(R.id.women).performClick();
		form.findViewById(R.id.part).performClick();
		attachPhoto(form, "i7rental");
		assertEquals("山东省临沂市兰山区人民广场", pickAddress(form, "临沂启阳机场"));
		assertEquals("临沂启阳机场", text(form, R.id.address));
		enterCode(form, tel);
		AlertDialog map = ShadowAlertDialog.getLatestAlertDialog();
		form.findViewById(R.id.commmit).performClick();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != map);
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("恭喜您发布成功,请到个人中心查看发布记录", shadowOf(done).getMessage().toString());
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(form.isFinishing());

		Map<String, Object> row = ((List<Map<String, Object>>) call("zufang/list", "title", "I7发布租房").get("results")).get(0);
		assertEquals("I7发布小区 2室1厅1卫 85㎡ 1800 家电齐全 5/18 2 次卧 东南 中等装修 押一付三 经纪人 371312 李女士 2 1 " + tel,
				row.get("village") + " " + row.get("roomNumber") + "室" + row.get("livingNumber") + "厅" + row.get("toiletNumber")
						+ "卫 " + row.get("squareLocal") + " " + row.get("rentPrice") + " " + row.get("content") + " "
						+ row.get("floor") + "/" + row.get("floorTotal") + " " + row.get("type") + " " + row.get("sharerType")
						+ " " + row.get("diriection") + " " + row.get("fittingStatu") + " " + row.get("rentRate") + " "
						+ row.get("source") + " " + row.get("areaThird") + " " + row.get("contactName") + " "
						+ row.get("contactSex") + " " + row.get("showType") + " " + row.get("contactCell"));
		assertEquals("临沂启阳机场 35.052036 118.41902 [暖气, 空调] [地铁]", row.get("address") + " " + row.get("latBaidu") + " "
				+ row.get("lngBaidu") + " " + row.get("livePointLocal") + " " + row.get("aroundPointLocal"));
		assertTrue("" + row.get("photosLocal"), ((List<String>) row.get("photosLocal")).get(0).contains("/files/"));
		assertEquals(gold + 10, server.gold(tel));

		PullToRefreshListView rentals = Robolectric.buildActivity(HouseListActivity.class,
				new Intent().putExtra("title", "I7发布租房")).setup().get().findViewById(R.id.listView);
		expectRows(rentals, "I7发布租房 两居");
		PullToRefreshListView mine = Robolectric.buildActivity(MyListActivity.class, new Intent().setAction("MyHouse")
				.putExtra("title", "我的租房").putExtra("type", "房产")).setup().get().findViewById(R.id.listView);
		expectRows(mine, "I7发布租房 两居");
	}

	@Test
	public void formChecksRefuseWithTheirMessages() throws Exception {
		loginAs("13770070012");
		PublishHouseActivity form = Robolectric.buildActivity(PublishHouseActivity.class).setup().get();
		int[] fields = { R.id.title, R.id.name, R.id.shi, R.id.ting, R.id.wei, R.id.area, R.id.rent, R.id.describe,
				R.id.thefloor, R.id.floors };
		String[] messages = { "请输入标题", "请输入楼盘名称", "请输入室", "请输入厅", "请输入卫", "请输入面积", "请输入租金", "请输入描述",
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

		form.findViewById(R.id.address).performClick();
		AlertDialog map = ShadowAlertDialog.getLatestAlertDialog();
		((TextView) map.findViewById(R.id.edit)).setText("");
		map.findViewById(R.id.check).performClick();
		assertEquals("请输入要查询位置的地址！", toast());
		((TextView) map.findViewById(R.id.edit)).setText("火星基地");
		map.findViewById(R.id.check).performClick();
		idle();
		assertEquals("抱歉，未能找到结果", toast());
		map.findViewById(R.id.channel).performClick();
		pickAddress(form, "临沂大学");
		form.findViewById(R.id.commmit).performClick();
		assertEquals("请输入联系人", toast());
		type(form, R.id.contactor, "张");

		// a share type picked for a shared flat is dropped when whole rent is chosen in between
		form.findViewById(R.id.roommates).performClick();
		idle();
		form.findViewById(R.id.wholerent).performClick();
		form.findViewById(R.id.roommates).performClick();
		idle();
		form.findViewById(R.id.commmit).performClick();
		assertEquals("请选择合租类型", toast());
		pick((Spinner) form.findViewById(R.id.type), "床位");
		form.findViewById(R.id.all).performClick();
		form.findViewById(R.id.commmit).performClick();
		assertEquals("请选择是否全体可见", toast());
		form.findViewById(R.id.all).performClick();
		form.findViewById(R.id.commmit).performClick();
		assertEquals("请输入验证码", toast());

		type(form, R.id.code, "000000");
		form.findViewById(R.id.commmit).performClick();
		waitUntil(() -> "验证码错误".equals(toast()));
		type(form, R.id.tel, "12345");
		form.findViewById(R.id.getcode).performClick();
		assertEquals("请输入正确的手机号码", toast());
		assertEquals(0, ((List<?>) call("user/belongme", "type", "3").get("results")).size());
	}
}
