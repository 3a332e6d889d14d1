/*
 * Robolectric tests of PublishHouseActivity, the form for publishing a rental. The first test
 * reaches the form from HouseListActivity's publish button through publishFrom, then fills every
 * field, spinner and box. It attaches an uploaded photo, picks an address, enters the SMS code and
 * submits, then reads the listing back from zufang/list and checks the gold reward and both list
 * screens. The second test triggers the form's refusals one by one and checks that destroying the
 * form stops the application's location client.
 */
package com.app.ui.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.app.ExitApplication;
import com.app.ui.user.MyListActivity;
import com.ymlinyi360.android.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Publishing a rental from the list: login gate, reward notice, the whole form, and its checks. */
@RunWith(RobolectricTestRunner.class)
public class PublishHouseActivityTest extends ListingTestBase {

	@SuppressWarnings("unchecked")
	@Test
	public void publishRentalFromTheList() throws Exception {
		String tel = "13770070011";
		// publishFrom returns the intent started by the reward notice's 确定, so the form is built
		// exactly as the list would open it.
		PublishHouseActivity form = Robolectric.buildActivity(PublishHouseActivity.class,
				publishFrom(Robolectric.buildActivity(HouseListActivity.class).setup().get(), tel)).setup().get();
		// Gold is read before submitting so that the final check can see the +10 reward.
		int gold = server.gold(tel);
		assertEquals(tel, text(form, R.id.tel));
		// fields and values pair up by index. thefloor 5 is below floors 18, which the form
		// requires, as the refusal in refusesEachEmptyField shows.
		int[] fields = { R.id.title, R.id.name, R.id.shi, R.id.ting, R.id.wei, R.id.area, R.id.rent, R.id.describe,
				R.id.thefloor, R.id.floors, R.id.contactor };
		String[] values = { "I7发布租房 两居", "I7发布小区", "2", "1", "1", "85", "1800", "家电齐全", "5", "18", "李女士" };
		for (int i = 0; i < fields.length; i++) {
			type(form, fields[i], values[i]);
		}
		form.findViewById(R.id.roommates).performClick();
		int[] spinners = { R.id.type, R.id.orientations, R.id.decorate, R.id.pay, R.id.provience, R.id.city, R.id.district,
				R.id.source };
		String[] items = { "次卧", "东南", "中等装修", "押一付三", "山东", "临沂", "河东区", "经纪人" };
		for (int i = 0; i < spinners.length; i++) {
			pick((Spinner) form.findViewById(spinners[i]), items[i]);
		}
		// Only these five boxes are ticked. The stored record reads them back as the live points
		// 暖气 and 空调, the around point 地铁, contactSex 2 and showType 1.
		for (int box : new int[] { R.id.cb1, R.id.cb3, R.id.cb7, R.id.women, R.id.part }) {
			form.findViewById(box).performClick();
		}
		attachPhoto(form, "i7rental");
		// The dialog first offers the current location's address. After the lookup, the form's
		// address field shows the typed place.
		assertEquals("山东省临沂市兰山区人民广场", pickAddress(form, "临沂启阳机场"));
		assertEquals("临沂启阳机场", text(form, R.id.address));
		cancelAddress(form, "临沂大学"); // the airport's point is sent
		enterCode(form, tel);
		// submit taps 确定 on the result dialog, and after that the form is finishing.
		assertEquals("恭喜您发布成功,请到个人中心查看发布记录", submit(form));
		assertTrue(form.isFinishing());

		// get(0) takes the first listing whose title matches.
		Map<String, Object> row = ((List<Map<String, Object>>) call("zufang/list", "title", "I7发布租房").get("results")).get(0);
		StringBuilder got = new StringBuilder();
		// Values are joined in this key order with a space after each one, null included, so a
		// single assertion compares the whole record.
		for (String key : new String[] { "village", "roomNumber", "livingNumber", "toiletNumber", "square", "rentPrice",
				"content", "floor", "floorTotal", "type", "sharerType", "diriection", "fittingStatu", "rentRate", "source",
				"areaThird", "contactName", "contactSex", "showType", "contactCell", "address", "latBaidu", "lngBaidu",
				"livePointLocal", "aroundPointLocal" }) {
			got.append(row.get(key)).append(' ');
		}
		// rentRate is 押一付三 and areaThird 371312 is 河东区. The coordinates are the geocoded airport,
		// because the 临沂大学 lookup was cancelled.
		assertEquals("I7发布小区 2 1 1 85 1800 家电齐全 5 18 2 次卧 东南 中等装修 押一付三 经纪人 371312 李女士 2 1 " + tel
				+ " 临沂启阳机场 35.052036 118.41902 [暖气, 空调] [地铁] ", got.toString());
		// The photo was uploaded, so its stored path lies under /files/.
		assertTrue("" + row.get("photosLocal"), ((List<String>) row.get("photosLocal")).get(0).contains("/files/"));
		assertEquals(gold + 10, server.gold(tel));

		// The new listing must appear both in the public rental list, searched by title, and in
		// the user's own list.
		expectRows(Robolectric.buildActivity(HouseListActivity.class, new Intent().putExtra("title", "I7发布租房")).setup()
				.get().findViewById(R.id.listView), "I7发布租房 两居");
		expectRows(Robolectric.buildActivity(MyListActivity.class, new Intent().setAction("MyHouse")
				.putExtra("title", "我的租房").putExtra("type", "房产")).setup().get().findViewById(R.id.listView), "I7发布租房 两居");
	}

	@Test
	public void formChecksRefuseWithTheirMessages() throws Exception {
		loginAs("13770070012");
		System.setProperty("app.location", "39.915,116.404"); // far from every place: no fix stops the client
		ActivityController<PublishHouseActivity> c = Robolectric.buildActivity(PublishHouseActivity.class);
		PublishHouseActivity form = c.setup().get();
		// Cleared once setup has run, so later code in the run starts without the forced location.
		System.clearProperty("app.location");
		int[] fields = { R.id.title, R.id.name, R.id.shi, R.id.ting, R.id.wei, R.id.area, R.id.rent, R.id.describe,
				R.id.thefloor, R.id.floors };
		String[] messages = { "请输入标题", "请输入楼盘名称", "请输入室", "请输入厅", "请输入卫", "请输入面积", "请输入租金", "请输入描述",
				"请输入楼层数", "请输入总楼层数" };
		// Each empty field is refused in order, then a total below the floor, then the missing
		// address.
		refusesEachEmptyField(form, fields, messages);

		form.findViewById(R.id.address).performClick();
		AlertDialog map = dialog();
		((TextView) map.findViewById(R.id.edit)).setText("");
		map.findViewById(R.id.check).performClick();
		assertEquals("请输入要查询位置的地址！", toast());
		((TextView) map.findViewById(R.id.edit)).setText("火星基地");
		map.findViewById(R.id.check).performClick();
		idle();
		assertEquals("抱歉，未能找到结果", toast());
		map.findViewById(R.id.channel).performClick();
		// pickAddress fills the address, so the next refusal concerns the contact.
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
		// After roommates, wholerent and roommates again, the share type is empty and is asked for
		// once more.
		form.findViewById(R.id.commmit).performClick();
		assertEquals("请选择合租类型", toast());
		pick((Spinner) form.findViewById(R.id.type), "床位");
		// One tap on all makes the form refuse with the visibility question, and a second tap
		// restores the state the form accepts.
		form.findViewById(R.id.all).performClick();
		form.findViewById(R.id.commmit).performClick();
		assertEquals("请选择是否全体可见", toast());
		form.findViewById(R.id.all).performClick();
		form.findViewById(R.id.commmit).performClick();
		assertEquals("请输入验证码", toast());

		type(form, R.id.code, "000000");
		form.findViewById(R.id.commmit).performClick();
		// A wrong code is only rejected by the server's answer, hence the wait for the toast. The
		// five-digit phone number below is refused before any code is sent.
		waitUntil(() -> "验证码错误".equals(toast()));
		type(form, R.id.tel, "12345");
		form.findViewById(R.id.getcode).performClick();
		assertEquals("请输入正确的手机号码", toast());
		// user/belongme with type 3 returns no rows, so none of the refused submits created a
		// listing.
		assertEquals(0, ((List<?>) call("user/belongme", "type", "3").get("results")).size());
		// Pausing, stopping and destroying the form must also stop the application's location
		// client.
		c.pause().stop().destroy();
		assertFalse(((ExitApplication) form.getApplication()).mLocationClient.isStarted());
	}
}
