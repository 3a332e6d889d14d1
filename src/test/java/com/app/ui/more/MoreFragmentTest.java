/*
 * Tests the More page of the home screen, opened by startHome and the more radio button and read
 * through morePage and textOf. It covers the image quality preference and its broadcasts, the
 * cache size and clearing it, push binding and quiet hours saved to and read back from the
 * server's device record, the update check, feedback validation, and the links to other pages. The
 * pages started from links are built from the intents next() returns.
 */
package com.app.ui.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ToggleButton;

import com.app.constant.Constant;
import com.app.ui.HomeScreenBase;
import com.app.ui.tools.CounterActivity;
import com.app.ui.tools.ToolsActivity;
import com.app.utils.UserInfoUtils;
import com.ymlinyi360.android.R;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoreFragmentTest extends HomeScreenBase {

	/**
	 * Every test calls this first, because home and controller are only set once startHome has
	 * run.
	 */
	private void openMore() throws Exception {
		startHome();
		home.findViewById(R.id.radio_more).performClick();
	}

	private String text(int id) {
		return textOf(morePage(id));
	}

	@Test
	public void imageQualityIsSavedAndAnnouncedAndTheVersionShown() throws Exception {
		openMore();
		assertEquals("当前版本：1.0", text(R.id.tv_version));
		// Broadcasts are cleared first, so the count of three belongs to these three clicks, one
		// broadcast each.
		shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
		morePage(R.id.none).performClick();
		assertEquals("1", UserInfoUtils.getPreferencesData(home, "imagequality"));
		morePage(R.id.small).performClick();
		assertEquals("2", UserInfoUtils.getPreferencesData(home, "imagequality"));
		morePage(R.id.big).performClick();
		assertEquals("3", UserInfoUtils.getPreferencesData(home, "imagequality"));
		assertEquals(3, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
		assertEquals("ImagerChooseChanger", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void clearingTheCacheShowsTheSizeBeforeAndAfter() throws Exception {
		// setLength makes a 3 MiB file in the cache directory before the page opens, so the size
		// shown includes it.
		RandomAccessFile f = new RandomAccessFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "big"), "rw");
		f.setLength(3 * 1024 * 1024);
		f.close();
		openMore();
		// The size text has an M suffix that is stripped before parsing. The text itself is the
		// assertion message.
		assertTrue(text(R.id.size), Float.parseFloat(text(R.id.size).replace("M", "")) >= 3);
		morePage(R.id.cleancash).performClick();
		AlertDialog dialog = dialog();
		dialog.findViewById(R.id.sure).performClick();
		waitUntil(() -> "缓存清除成功".equals(toast()));
		assertTrue(text(R.id.size), Float.parseFloat(text(R.id.size).replace("M", "")) < 3);
	}

	/** The hours of the popup the button opens. */
	private ListView hours(int button) {
		morePage(button).performClick();
		return (ListView) popup().getContentView()
				.findViewById(R.id.listView);
	}

	private static void pick(ListView hours, int hour) {
		// Hours are picked by position hour - 1, so hour 1 is item 0 and hour 24 is item 23.
		hours.performItemClick(null, hour - 1, hour - 1);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void pushBindsAndTheQuietHoursAreSavedAndReadBack() throws Exception {
		openMore();
		// Binding is done once the stored push value is set. The device record must then hold type
		// 3 and this build's model.
		waitUntil(() -> UserInfoUtils.getBaiduPush(home) != null);
		Map<String, Object> device = (Map<String, Object>) call("device/detail").get("results");
		assertEquals("3", device.get("deviceType"));
		assertEquals(Build.MODEL, device.get("deviceInfo"));
		// A pause and resume repeats the binding check, which must leave the failure notice
		// hidden.
		controller.pause().resume();
		waitForTasks();
		assertEquals(View.GONE, morePage(R.id.push_fail).getVisibility());

		ListView hours = hours(R.id.starttime);
		// A start of 24 cannot be below any end, so it is refused. An end of 8 equals the start of
		// 8 and is also refused. 8 and 22 are accepted.
		pick(hours, 24);
		assertEquals("开始时间不能大于等于结束时间", toast());
		pick(hours, 8);
		hours = hours(R.id.endtime);
		pick(hours, 8);
		assertEquals("结束时间不能小于等于开始时间", toast());
		pick(hours, 22);
		((ToggleButton) morePage(R.id.msg_lock)).toggle();
		// Toggling the lock saves the hours with the push flag, which the server then stores as 2.
		waitForTasks();
		device = (Map<String, Object>) call("device/detail").get("results");
		assertEquals("8/22/2", device.get("pushHourStart") + "/" + device.get("pushHourEnd") + "/" + device.get("isPushAllowed"));

		// The page is paused before the server is changed directly, so resume has to read 6, 23
		// and flag 1 back and check the toggle.
		controller.pause();
		waitForTasks();
		call("device/setup", "pushhourstart", "6", "pushhourend", "23", "ispushallowed", "1");
		controller.resume();
		waitUntil(() -> "6".equals(text(R.id.starttime)));
		assertEquals("23", text(R.id.endtime));
		assertTrue(((ToggleButton) morePage(R.id.msg_lock)).isChecked());

		// Leaving the screen while an update check is still out: the hours picked are saved all the same.
		pick(hours(R.id.starttime), 7);
		// The update check is held while the page stops, and the hour picked just before must
		// still reach the server.
		server.hold(() -> {
			morePage(R.id.checkupdate).performClick();
			controller.pause().stop();
		});
		waitForTasks();
		device = (Map<String, Object>) call("device/detail").get("results");
		assertEquals("7/23", device.get("pushHourStart") + "/" + device.get("pushHourEnd"));
		// Brings the controller back to resumed after the stop.
		controller.restart().start().resume();
	}

	@Test
	public void checkUpdateSaysLatestOrOffersTheUpdate() throws Exception {
		openMore();
		morePage(R.id.checkupdate).performClick();
		waitUntil(() -> "当前是最新版本".equals(toast()));
		// 9.9 is newer than the app's 1.0, so the check offers an update. The finally block puts
		// 1.0 back even if the dialog never shows.
		server.setVersion("9.9");
		try {
			morePage(R.id.checkupdate).performClick();
			waitUntil(() -> dialog() != null);
		} finally {
			server.setVersion("1.0");
		}
		assertEquals("发现新版本 9.9", shadowOf(dialog()).getTitle().toString());
		assertEquals("以后再说", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		// A server answering an error code: the part after '#' is not sent, so the route is unknown.
		String base = Constant.BASEURL;
		// BASEURL is a mutable static, so it is restored in finally before anything else runs.
		Constant.BASEURL = server.getUrl() + "/index.php?r=setting/none#";
		try {
			morePage(R.id.checkupdate).performClick();
			waitForTasks();
		} finally {
			Constant.BASEURL = base;
		}
		// compareVersion compares parts as numbers: -1 when the first version is newer (10 beats 9
		// in "1.10" against "1.9"), 1 when the second is newer (9 against 10).
		assertEquals(-1, MoreFragment.compareVersion("1.10", "1.9"));
		assertEquals(1, MoreFragment.compareVersion("9.0", "10.0"));
	}

	@Test
	public void feedbackRefusesEmptyContentAndBadContactThenSends() throws Exception {
		openMore();
		morePage(R.id.suggestions).performClick();
		SuggestionsActivity page = Robolectric.buildActivity(SuggestionsActivity.class, next()).setup().get();
		EditText content = (EditText) page.findViewById(R.id.content);
		EditText contact = (EditText) page.findViewById(R.id.contact);
		Button commit = (Button) page.findViewById(R.id.commit);
		// An empty note is refused first. Then "abc" is refused as a contact. An 11-digit number
		// is accepted, the page finishes and a thank-you toast shows.
		commit.performClick();
		assertEquals("请填写您的意见吧！", toast());
		content.setText("首页新闻能否多显示几条");
		contact.setText("abc");
		commit.performClick();
		assertEquals("请填写正确的联系方式！", toast());
		contact.setText("13900000521");
		commit.performClick();
		waitUntil(page::isFinishing);
		assertEquals("您的意见已经提交，我们将尽快处理，谢谢！", toast());
	}

	private String open(int link, int titleId) {
		// Builds whatever activity the link started and returns the text of one view in it, for
		// checking the page's title.
		morePage(link).performClick();
		Intent intent = next();
		android.app.Activity page = Robolectric.buildActivity(
				(Class<? extends android.app.Activity>) classOf(intent), intent).setup().get();
		return text(page, titleId);
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// An unknown class becomes an AssertionError, which fails the test instead of
			// surfacing a checked exception.
			throw new AssertionError(e);
		}
	}

	@Test
	public void linksOpenRecommendedDisclaimerAboutAndTheMortgageCalculator() throws Exception {
		openMore();
		morePage(R.id.recommended).performClick();
		RecommendedActivity recommended = Robolectric.buildActivity(RecommendedActivity.class, next()).setup().get();
		assertEquals("精品推荐", text(recommended, R.id.tv_title));
		assertEquals("http://admin.example/appView/index.php?viewtype=1&view=recommended",
				shadowOf((WebView) recommended.findViewById(R.id.webView)).getLastLoadedUrl());
		assertEquals("免责声明", open(R.id.disclaimer, R.id.tv_title));
		assertEquals("当前版本：1.0", open(R.id.about, R.id.tv_version));

		morePage(R.id.tools).performClick();
		ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class, next()).setup().get();
		ListView list = (ListView) tools.findViewById(R.id.listView);
		assertEquals("房贷计算器", list.getAdapter().getItem(0));
		// Clicking the first tool starts the calculator page, which loads its calculator web page.
		list.performItemClick(null, 0, 0);
		Intent counter = shadowOf(tools).getNextStartedActivity();
		CounterActivity calculator = Robolectric.buildActivity(CounterActivity.class, counter).setup().get();
		assertEquals("http://admin.estate-portal.example/appView/mortgageCalculation.html",
				shadowOf((WebView) calculator.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
