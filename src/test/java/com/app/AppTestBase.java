package com.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.app.constant.Constant;
import com.app.result.UserInfo;
import com.app.utils.Db;
import com.app.utils.EncryptUtils;
import com.app.utils.FileUtils;
import com.app.utils.JsonUtils;
import com.app.utils.UserInfoUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import org.junit.BeforeClass;

import stubserver.StubServer;

/**
 * Starts the stub server once, on a free port, and points the app at it through the
 * app.server and app.upload settings before the application starts; and a user's small steps
 * shared by the tests: fresh telephones, pulls, list rows, texts, toasts, dialogs and popups.
 */
public abstract class AppTestBase {

	protected static StubServer server;

	private static final AtomicInteger TELEPHONES = new AtomicInteger((int) (System.nanoTime() % 100000));

	@BeforeClass
	public static void startServer() {
		if (server == null) {
			server = StubServer.start(0);
			System.setProperty("app.server", server.getUrl());
			System.setProperty("app.upload", server.getUrl() + "/upload");
		}
	}

	/** The area database in place, as HomeActivity copies it when the app starts, whichever test runs first. */
	@Before
	public void areaDatabase() throws Exception {
		String dir = "/data/data/com.ymlinyi360.android/databases/";
		new File(dir).mkdirs();
		Db.closeDb();
		FileUtils.copyDataBase(RuntimeEnvironment.getApplication(), dir);
	}

	/** Runs the main looper until the condition holds (network answers arrive on other threads). */
	protected static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			Thread.sleep(20);
		}
		idle();
	}

	/** Picks the spinner's item whose text contains name. */
	protected static void pick(Spinner spinner, String name) {
		for (int i = 0; i < spinner.getCount(); i++) {
			if (("" + spinner.getItemAtPosition(i)).contains(name)) {
				spinner.setSelection(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no item " + name);
	}

	/** In the area popup the tab opened: 山东, 临沂, then the district (or 全国 when district is null), and 确定. */
	protected static void pickArea(View tab, String district) {
		tab.performClick();
		View p = popup().getContentView();
		pick((Spinner) p.findViewById(R.id.provience), district == null ? "全国" : "山东");
		if (district != null) {
			pick((Spinner) p.findViewById(R.id.city), "临沂");
			pick((Spinner) p.findViewById(R.id.district), district);
		}
		p.findViewById(R.id.sure).performClick();
	}

	/** Runs what the main looper has due now. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls a route with JsonUtils (2 = POST) as the screens do; pairs are name, value. */
	@SuppressWarnings("unchecked")
	protected static Map<String, Object> call(String route, String... pairs) {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("r", route);
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
		list.add(map);
		return JsonUtils.getMapForUrl(Constant.BASEURL, list, 2);
	}

	/** Registers the telephone (password 123456) if new and saves its login as LoginActivity does. */
	@SuppressWarnings("unchecked")
	protected static UserInfo loginAs(String telephone) {
		String password = EncryptUtils.encodeMD5String("123456");
		Map<String, Object> result = call("user/login", "telephone", telephone, "password", password);
		if (!"0".equals("" + result.get("errorCode"))) {
			call("system/sendverifycode", "telephone", telephone);
			call("user/register", "telephone", telephone, "password", password,
					"verifycode", server.lastCode(telephone), "referrerTelephone", "");
			result = call("user/login", "telephone", telephone, "password", password);
		}
		Map<String, Object> map = (Map<String, Object>) result.get("results");
		UserInfo userInfo = new UserInfo();
		userInfo.setUserID("" + map.get("userID"));
		userInfo.setTelephone("" + map.get("telephone"));
		userInfo.setTime("" + map.get("time"));
		userInfo.setCheckCode("" + map.get("checkCode"));
		userInfo.setGold("" + map.get("gold"));
		UserInfoUtils.saveLoginInfo(RuntimeEnvironment.getApplication(), userInfo);
		return userInfo;
	}

	/** A telephone no test of this run has used yet. */
	protected static String phone() {
		return "137" + String.format("%08d", TELEPHONES.incrementAndGet() % 100000000);
	}

	/** Starts the activity the given one asked for last, as the system would. */
	protected static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + ", started " + next);
		}
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Hands the finished activity's result back to the one that started it for a result. */
	protected static void back(Activity child, Activity parent) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/**
	 * Scrolls the list to its start (down) or its end a frame at a time, as a finger would, then drags it
	 * down from its start or up from its end by 600 px and lets go.
	 */
	protected static void pull(PullToRefreshListView list, boolean down) {
		ListView rows = list.getRefreshableView();
		int direction = down ? -1 : 1;
		for (int frame = 0; frame < 100; frame++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (!rows.canScrollList(direction)) {
				break;
			}
			rows.scrollListBy(direction * rows.getHeight() / 2);
		}
		float x = list.getWidth() / 2f;
		float from = down ? 20 : list.getHeight() - 20;
		float to = down ? from + 600 : from - 600;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 6; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 6, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, to, 0));
	}

	/** Pulls the list, checks that the pull starts a load and waits for the load to end. */
	protected static void pullAndWaitForLoad(final PullToRefreshListView list, boolean down) throws Exception {
		pull(list, down);
		org.junit.Assert.assertTrue("the pull starts a load", list.isRefreshing());
		waitUntil(() -> !list.isRefreshing());
	}

	/** Number of data rows of a pull-to-refresh list (header and footer rows left out). */
	protected static int rows(PullToRefreshListView list) {
		return rows(list.getRefreshableView());
	}

	/** Number of data rows the list's adapter holds (header and footer rows left out). */
	protected static int rows(ListView list) {
		ListAdapter adapter = list.getAdapter();
		return adapter == null ? 0 : adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	/** The view of data row index of a pull-to-refresh list, as the list shows it (laid out if not on screen). */
	protected static View row(PullToRefreshListView list, int index) {
		return row(list.getRefreshableView(), index);
	}

	/** The view of data row index (header rows not counted) as the list shows it, after a layout pass. */
	protected static View row(ListView list, int index) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		int position = index + list.getHeaderViewsCount();
		View shown = list.getChildAt(position - list.getFirstVisiblePosition());
		return shown != null && position <= list.getLastVisiblePosition() ? shown : list.getAdapter().getView(position, null, list);
	}

	/** The texts of view id in every data row of a pull-to-refresh list, as the rows show them. */
	protected static List<String> rowTexts(PullToRefreshListView list, int id) {
		ListView rows = list.getRefreshableView();
		List<String> texts = new ArrayList<String>();
		for (int i = rows.getHeaderViewsCount(); i < rows.getAdapter().getCount() - rows.getFooterViewsCount(); i++) {
			texts.add(textOf(rows.getAdapter().getView(i, null, rows).findViewById(id)));
		}
		return texts;
	}

	/** Taps the list row at the position (header rows counted), as the list reports a tap. */
	protected static void tapRow(ListView list, int position) {
		View shown = list.getChildAt(position - list.getFirstVisiblePosition());
		View row = shown != null && position <= list.getLastVisiblePosition() ? shown : list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	/** The text view id of the screen shows. */
	protected static String text(Activity screen, int id) {
		return textOf(screen.findViewById(id));
	}

	/** The text view id inside parent shows. */
	protected static String text(View parent, int id) {
		return textOf(parent.findViewById(id));
	}

	/** The first text a view shows (itself or its first child with text). */
	protected static String textOf(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			String text = textOf(((ViewGroup) view).getChildAt(i));
			if (text != null) {
				return text;
			}
		}
		return null;
	}

	/** Types the text into view id of the screen. */
	protected static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}

	/** The first view of this type under root, or null. */
	protected static <V extends View> V find(View root, Class<V> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			V found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The text of the toast shown last. */
	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The alert dialog shown last. */
	protected static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The message of the alert dialog. */
	protected static String message(AlertDialog dialog) {
		return "" + shadowOf(dialog).getMessage();
	}

	/** Taps the alert dialog's positive button. */
	protected static void ok(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** The popup the screen showed last. */
	protected static PopupWindow popup() {
		idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** The DialogPlus shown last (its views are added to the activity's content), or the content itself when none is. */
	protected static View dialogPlus(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		return content.getChildCount() > 1 ? content.getChildAt(content.getChildCount() - 1) : content;
	}

	/** Runs the action (which asks the server), leaves the screen as the home key does before the answer comes, and comes back. */
	protected static void leaveWhileLoading(ActivityController<?> screen, Runnable action) {
		server.hold(() -> {
			action.run();
			screen.pause().stop();
		});
		screen.restart().start().resume();
	}

	/** Waits until the AsyncTasks started before are through (they run one after another). */
	protected static void waitForTasks() throws Exception {
		final boolean[] done = new boolean[1];
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... none) {
				return null;
			}

			@Override
			protected void onPostExecute(Void none) {
				done[0] = true;
			}
		}.execute();
		waitUntil(() -> done[0]);
	}

	/** Whether the dialog shown last (a progress dialog, say) still shows. */
	protected static boolean dialogShows() {
		return ShadowDialog.getLatestDialog().isShowing();
	}

	/** Taps a button of the DialogPlus shown and lets its closing animation run to the end. */
	protected static void tapInDialogPlus(Activity activity, int id) {
		dialogPlus(activity).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}
}
