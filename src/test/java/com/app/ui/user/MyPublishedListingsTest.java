/*
 * Robolectric tests of a user's own rentals and second-hand homes, reached through MyListActivity
 * with action "MyHouse". The listing helpers (add, expectRows, pick, type, enterCode, submit,
 * textOf) come from ListingTestBase. The edit path goes from the list row to a detail screen
 * started with edit=true, then through its right-hand button to the publish form for the same id.
 * The form is checked for values prefilled from the listing, submitted with changes, and compared
 * with the server's detail record. The last test refreshes each listing twice against a gold
 * balance, then deletes it in edit mode.
 */
package com.app.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.app.ui.house.HouseDetailActivity;
import com.app.ui.house.ListingTestBase;
import com.app.ui.house.PublishHouseActivity;
import com.app.ui.secondary.PublishSecondaryActivity;
import com.app.ui.secondary.SecondaryDetailActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** My published rentals and second-hand homes (MyListActivity, action MyHouse): edit, refresh for gold, delete. */
@RunWith(RobolectricTestRunner.class)
public class MyPublishedListingsTest extends ListingTestBase {

	private static MyListActivity mine(String title) {
		return Robolectric.buildActivity(MyListActivity.class,
				new Intent().setAction("MyHouse").putExtra("title", title).putExtra("type", "房产")).setup().get();
	}

	/**
	 * Waits until the adapter holds more than one item and returns position 1, which is the first
	 * listing row here; position 0 is never used. The view is built fresh by getView, so clicks
	 * reach the listeners the adapter attaches, not a view already on screen.
	 */
	private static View row(MyListActivity my, int id) throws Exception {
		final ListView rows = ((PullToRefreshListView) my.findViewById(R.id.listView)).getRefreshableView();
		waitUntil(() -> rows.getAdapter().getCount() > 1);
		return rows.getAdapter().getView(1, null, rows).findViewById(id);
	}

	/** From My list: the row's detail, its 修改, the form filled from the listing; returns the form once filled. */
	private static <T extends Activity> T openEditForm(MyListActivity my, Class<? extends Activity> detail, Class<T> form)
			throws Exception {
		// The detail screen must be opened in edit mode; only then is btn_right visible.
		row(my, R.id.layout).performClick();
		Intent intent = shadowOf(my).getNextStartedActivity();
		assertTrue(intent.getBooleanExtra("edit", false));
		Activity d = Robolectric.buildActivity(detail, intent).setup().get();
		assertEquals(View.VISIBLE, d.findViewById(R.id.btn_right).getVisibility());
		d.findViewById(R.id.btn_right).performClick();
		Intent edit = shadowOf(d).getNextStartedActivity();
		// The form receives the same listing id that the detail screen was given.
		assertEquals(intent.getStringExtra("id"), edit.getStringExtra("id"));
		final T f = Robolectric.buildActivity(form, edit).setup().get();
		// The form fills in asynchronously, so a non-empty contact field marks that loading is
		// finished.
		waitUntil(() -> text(f, R.id.contactor).length() > 0);
		return f;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> detail(String route, String id) {
		return (Map<String, Object>) call(route, "id", id).get("results");
	}

	@Test
	public void editOwnRental() throws Exception {
		loginAs("13770070041");
		// Returns the new listing's id. The pairs after the title set extra fields. The rent 1000,
		// the community name and the contact name seen in the form are not set in this call.
		String id = add("zufang/add", "I7改租", "type", "2", "sharertype", "隔间", "area", "371311", "rentrate", "半年付",
				"livepoint", "天然气,", "aroundpoint", "银行,医院,", "contactsex", "2", "showtype", "1",
				"latbaidu", "35.0", "lngbaidu", "118.35"); // a point with few decimals is sent as it is
		PublishHouseActivity f = openEditForm(mine("我的租房"), HouseDetailActivity.class, PublishHouseActivity.class);
		assertEquals("I7改租 I7改租小区 1000 王先生 13770070041", text(f, R.id.title) + " " + text(f, R.id.name) + " "
				+ text(f, R.id.rent) + " " + text(f, R.id.contactor) + " " + text(f, R.id.tel));
		// Area code 371311 selects 罗庄区 in the district spinner; each item carries the leading
		// space that selected adds.
		assertEquals(" 隔间 南 精装修 半年付 罗庄区 个人", selected(f, R.id.type, R.id.orientations, R.id.decorate, R.id.pay,
				R.id.district, R.id.source));
		pick((Spinner) f.findViewById(R.id.provience), "北京"); // the saved city is not in another province
		assertEquals(" 全部 全部", selected(f, R.id.city, R.id.district));
		// Switching back to 山东 restores both the saved city and the saved district, not just the
		// first entries.
		pick((Spinner) f.findViewById(R.id.provience), "山东");
		assertEquals(" 临沂 罗庄区", selected(f, R.id.city, R.id.district));
		assertEquals("true true true true true true", checked(f, R.id.roommates, R.id.cb2, R.id.cb6, R.id.cb11, R.id.women,
				R.id.part));

		type(f, R.id.title, "I7改租 新");
		type(f, R.id.rent, "2100");
		enterCode(f, "13770070041");
		assertEquals("恭喜您发布成功,请到个人中心查看发布记录", submit(f));
		Map<String, Object> now = detail("zufang/detail", id);
		// In the stored result, "天然气," comes back as the one-item list [天然气], and "银行,医院," as two
		// items; the trailing commas add no empty entries. The last field counts the stored
		// photos.
		assertEquals("I7改租 新 2100 隔间 371311 半年付 [天然气] [银行, 医院] 2 1 1", now.get("title") + " "
				+ now.get("rentPrice") + " " + now.get("sharerType") + " " + now.get("areaThird") + " " + now.get("rentRate")
				+ " " + now.get("livePointLocal") + " " + now.get("aroundPointLocal") + " " + now.get("contactSex") + " "
				+ now.get("showType") + " " + ((java.util.List<?>) now.get("photosLocal")).size());
	}

	@Test
	public void editOwnSecondHand() throws Exception {
		loginAs("13770070042");
		String id = add("ershoufang/add", "I7改二", "lowestprice", "660000", "endtime", "2099-5-6", "houseage", "9",
				"area", "371312", "contactsex", "1", "latbaidu", "35.0", "lngbaidu", "118.35");
		PublishSecondaryActivity f = openEditForm(mine("我的二手房"), SecondaryDetailActivity.class,
				PublishSecondaryActivity.class);
		assertEquals("I7改二 660000 2099-05-06 9", text(f, R.id.name) + " " + text(f, R.id.rent) + " "
				+ text(f, R.id.enddate) + " " + text(f, R.id.txt_age));
		assertEquals(" 河东区 true true", selected(f, R.id.district) + " " + checked(f, R.id.man, R.id.all));
		pick((Spinner) f.findViewById(R.id.provience), "北京"); // the saved city is not in another province
		assertEquals(" 全部 全部", selected(f, R.id.city, R.id.district));
		pick((Spinner) f.findViewById(R.id.provience), "山东");
		assertEquals(" 临沂 河东区", selected(f, R.id.city, R.id.district));

		type(f, R.id.rent, "630000");
		enterCode(f, "13770070042");
		// An edited second-hand listing reports a different success message from the rental
		// form's.
		assertEquals("恭喜您修改成功！", submit(f));
		Map<String, Object> now = detail("ershoufang/detail", id);
		assertEquals("I7改二 630000 371312 1 9", now.get("title") + " " + now.get("lowestPrice") + " "
				+ now.get("areaThird") + " " + now.get("contactSex") + " " + now.get("houseAge"));
	}

	@Test
	public void refreshForGoldThenDelete() throws Exception {
		String tel = "13770070043";
		loginAs(tel);
		add("zufang/add", "I7刷租");
		add("ershoufang/add", "I7刷二");
		for (String title : new String[] { "我的租房", "我的二手房" }) {
			MyListActivity my = mine(title);
			PullToRefreshListView list = my.findViewById(R.id.listView);
			expectRows(list, "我的租房".equals(title) ? "I7刷租" : "I7刷二");
			// The gold balance is read before the two refreshes. Both paths then expect exactly 5
			// less, so the refused second refresh must cost nothing.
			int gold = server.gold(tel);
			for (int time = 0; time < 2; time++) {
				// The dialog showing before the click is kept, so the wait below can tell the new
				// confirm dialog from an older one that dialog() might still return.
				AlertDialog before = dialog();
				row(my, R.id.refresh).performClick();
				waitUntil(() -> dialog() != before);
				AlertDialog confirm = dialog();
				assertEquals("每天只可刷新一条请谨慎操作\n刷新该条将花费5金币",
						textOf(confirm.findViewById(R.id.mtips)));
				confirm.findViewById(R.id.sure).performClick();
				waitUntil(() -> !confirm.isShowing());
				// The first refresh of the day succeeds; the second is refused with the once-a-day
				// message.
				assertEquals(time == 0 ? "刷新成功！" : "每天只可刷新一条，请明天再来", toast());
				assertEquals(gold - 5, server.gold(tel));
			}
			my.findViewById(R.id.btn_edit).performClick();
			assertEquals(View.VISIBLE, row(my, R.id.del).getVisibility());
			row(my, R.id.del).performClick();
			waitUntil(() -> "删除成功".equals(toast()));
			expectRows(list);
		}
		// Both belongme queries must come back empty once each listing has been deleted.
		assertEquals(0, ((java.util.List<?>) call("user/belongme", "type", "3").get("results")).size());
		assertEquals(0, ((java.util.List<?>) call("user/belongme", "type", "2").get("results")).size());
	}

	/** The items the spinners show, with one space before each. */
	private static String selected(Activity screen, int... ids) {
		// Each item is appended as a string and then trimmed. A null selection therefore reads as
		// "null" rather than failing.
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			sb.append(' ').append(("" + ((Spinner) screen.findViewById(id)).getSelectedItem()).trim());
		}
		return sb.toString();
	}

	private static String checked(Activity screen, int... ids) {
		// Joins the checked states with single spaces, with no leading space, unlike selected.
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			sb.append(sb.length() > 0 ? " " : "").append(((android.widget.CompoundButton) screen.findViewById(id)).isChecked());
		}
		return sb.toString();
	}
}
