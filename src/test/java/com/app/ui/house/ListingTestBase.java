package com.app.ui.house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.app.AppTestBase;
import com.app.ui.user.LoginActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;

/** What the listing tests share: listings made through the server, the list screens' gestures, the publish forms' steps. */
public abstract class ListingTestBase extends AppTestBase {

	/** Adds a listing as the logged-in user through zufang/add or ershoufang/add (pairs override the defaults); returns its id. */
	@SuppressWarnings("unchecked")
	protected static String add(String route, String title, String... pairs) {
		String[] defaults = { "title", title, "village", title + "小区", "roomnumber", "2", "livingnumber", "1",
				"toiletnumber", "1", "square", "80", "rentprice", "1000", "lowestprice", "500000", "content", "好房",
				"floor", "3", "floortotal", "6", "address", "兰山区", "latbaidu", "35.065282", "lngbaidu", "118.362991",
				"contactname", "王先生", "contactsex", "0", "showtype", "0", "area", "371302", "type", "1", "diriection", "南",
				"fittingstatu", "精装修", "source", "个人", "endtime", "2099-1-1", "houseage", "3", "photos", "/files/newhouse.png," };
		List<String> all = new ArrayList<String>(Arrays.asList(defaults));
		all.addAll(Arrays.asList(pairs));
		Map<String, Object> result = call(route, all.toArray(new String[0]));
		assertEquals("" + result.get("errorStr"), "0", "" + result.get("errorCode"));
		return "" + ((Map<String, Object>) result.get("results")).get("id");
	}

	/** The titles the list's rows show. */
	protected static List<String> titles(PullToRefreshListView listView) {
		return rowTexts(listView, R.id.title);
	}

	/** Waits for the list to show these rows (the answer to the last tap), then checks them. */
	protected static void expectRows(PullToRefreshListView listView, String... titles) throws Exception {
		List<String> expected = Arrays.asList(titles);
		long end = System.currentTimeMillis() + 10000;
		while (!expected.equals(titles(listView)) && System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(20);
		}
		assertEquals(expected, titles(listView));
	}

	/** Taps the row of the last popup's list that shows this text. */
	protected static void choose(String text) {
		ListView list = (ListView) popup().getContentView().findViewById(R.id.listView);
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text.equals(textOf(row))) {
				list.performItemClick(row, i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	/** Taps a filter tab, whose popup opens, and then its option with this text. */
	protected static void filter(View tab, String option) {
		tab.performClick();
		choose(option);
	}

	/** Opens "more", taps its row at position row and the option with this text, then closes the list by tapping beside it. */
	protected static void more(View moreTab, int row, String option) {
		moreTab.performClick();
		PopupWindow more = popup();
		ListView list = (ListView) more.getContentView().findViewById(R.id.listView);
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		choose(option);
		more.dismiss();
		idle();
	}

	/** Opens the area popup, picks 山东, 临沂 and the district, then taps 取消. */
	protected static void cancelArea(View tab, String district) {
		tab.performClick();
		View p = popup().getContentView();
		pick((Spinner) p.findViewById(R.id.provience), "山东");
		pick((Spinner) p.findViewById(R.id.city), "临沂");
		pick((Spinner) p.findViewById(R.id.district), district);
		p.findViewById(R.id.cannel).performClick();
	}

	/** 发布 on a list screen: the login screen while logged out; logged in as telephone, the reward notice, whose 确定 starts the form. */
	protected static Intent publishFrom(Activity list, String telephone) throws Exception {
		list.findViewById(R.id.btn_right).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
		loginAs(telephone);
		list.findViewById(R.id.btn_right).performClick();
		waitUntil(() -> dialog() != null);
		AlertDialog notice = dialog();
		assertEquals("您发布此条信息将获得10金币奖励\n请勿重复发布同一房源信息，如有发现后果自负", textOf(notice.findViewById(R.id.mtips)));
		notice.findViewById(R.id.sure).performClick();
		return shadowOf(list).getNextStartedActivity();
	}

	/** Taps the form's picture, adds one from the gallery in PhotosActivity (uploaded to the server) and comes back with it. */
	protected static void attachPhoto(Activity form, String name) throws Exception {
		form.findViewById(R.id.photos).performClick();
		Intent photosIntent = shadowOf(form).getNextStartedActivityForResult().intent;
		final PhotosActivity photos = Robolectric.buildActivity(PhotosActivity.class, photosIntent).setup().get();
		GridView grid = photos.findViewById(R.id.grid);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		shadowOf(dialog()).clickOnItem(0);
		Intent gallery = shadowOf(photos).getNextStartedActivityForResult().intent;
		File picture = new File(photos.getCacheDir(), name + ".png");
		Files.copy(new File("stubs/files/newhouse.png").toPath(), picture.toPath());
		Files.write(picture.toPath(), name.getBytes("UTF-8"), StandardOpenOption.APPEND); // a picture the server has not seen
		shadowOf(photos).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		waitUntil(() -> text(photos, R.id.count).startsWith("已上传1张"));
		photos.findViewById(R.id.btn_right).performClick();
		shadowOf(form).receiveResult(photosIntent, shadowOf(photos).getResultCode(), shadowOf(photos).getResultIntent());
	}

	/** Opens the address dialog, looks the place up with the geocoder and confirms it; returns the text the dialog first offered. */
	protected static String pickAddress(Activity form, String place) {
		idle();
		form.findViewById(R.id.address).performClick();
		AlertDialog map = dialog();
		EditText where = map.findViewById(R.id.edit);
		String offered = where.getText().toString();
		where.setText(place);
		map.findViewById(R.id.check).performClick();
		idle();
		map.findViewById(R.id.sure).performClick();
		return offered;
	}

	/** Opens the address dialog, looks the place up (the map marks it) and taps 取消. */
	protected static void cancelAddress(Activity form, String place) {
		form.findViewById(R.id.address).performClick();
		AlertDialog map = dialog();
		((EditText) map.findViewById(R.id.edit)).setText(place);
		map.findViewById(R.id.check).performClick();
		idle();
		map.findViewById(R.id.channel).performClick();
	}

	/**
	 * Taps 提交 with the fields empty in turn: each refusal names its field and focuses it, then the field is
	 * filled; a total floor count below the floor is refused, and last the address is asked for.
	 */
	protected static void refusesEachEmptyField(Activity form, int[] fields, String[] messages) {
		for (int i = 0; i < fields.length; i++) {
			form.findViewById(R.id.commmit).performClick();
			assertEquals(messages[i], toast());
			assertTrue(messages[i], form.findViewById(fields[i]).isFocused());
			type(form, fields[i], i == fields.length - 1 ? "4" : "5");
		}
		form.findViewById(R.id.commmit).performClick();
		assertEquals("总楼数需要大于当前楼数", toast());
		type(form, R.id.floors, "5");
		form.findViewById(R.id.commmit).performClick();
		assertEquals("请输入详细地址", toast());
	}

	/** Asks for the SMS code and types in the one the server sent. */
	protected static void enterCode(Activity form, String telephone) throws Exception {
		form.findViewById(R.id.getcode).performClick();
		waitUntil(() -> "发送成功".equals(toast()));
		type(form, R.id.code, server.lastCode(telephone));
	}

	/** Taps 提交, waits for the answer's dialog and taps its 确定; returns the dialog's message. */
	protected static String submit(Activity form) throws Exception {
		final AlertDialog before = dialog();
		form.findViewById(R.id.commmit).performClick();
		waitUntil(() -> dialog() != before);
		AlertDialog done = dialog();
		ok(done);
		return message(done);
	}
}
