package com.app.ui.lottery;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.app.AppTestBase;
import com.app.result.UserInfo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;

/** Helpers of the points tests (lottery, exchange, mall, missions): fresh users, gold, rows, pulls. */
public abstract class PointsTestBase extends AppTestBase {

	private static final AtomicInteger SEQ = new AtomicInteger((int) (System.nanoTime() % 100000));

	protected static String phone() {
		return "137" + String.format("%08d", SEQ.incrementAndGet() % 100000000);
	}

	/** A new user who registers while the back office grants this much 注册奖励 gold. */
	@SuppressWarnings("unchecked")
	protected static UserInfo richUser(int gold) {
		String old = "" + call("setting/detail", "settingname", "注册奖励").get("results");
		server.setSetting("注册奖励", "" + gold);
		try {
			return loginAs(phone());
		} finally {
			server.setSetting("注册奖励", old);
		}
	}

	protected static void idle() {
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Starts the activity the screen asked for, with the intent it built. */
	protected static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertEquals(type.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** The data rows of a pull-to-refresh list (without its header and footers). */
	protected static int rows(PullToRefreshListView list) {
		ListView lv = list.getRefreshableView();
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** The row view of data row i, laid out by the list's adapter. */
	protected static View row(PullToRefreshListView list, int i) {
		ListView lv = list.getRefreshableView();
		return lv.getAdapter().getView(i + lv.getHeaderViewsCount(), null, lv);
	}

	protected static String text(Activity a, int id) {
		return "" + ((TextView) a.findViewById(id)).getText();
	}

	protected static String text(View parent, int id) {
		return "" + ((TextView) parent.findViewById(id)).getText();
	}

	/** The first view of this type under root, or null. */
	protected static <V extends View> V find(View root, Class<V> type) {
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				V v = find(((ViewGroup) root).getChildAt(i), type);
				if (v != null) {
					return v;
				}
			}
		}
		return null;
	}

	/** A finger drag over the list: down from its top, or up from its bottom (scrolled to its end first). */
	protected static void pull(PullToRefreshListView list, boolean down) {
		ListView lv = list.getRefreshableView();
		int dir = down ? -1 : 1;
		for (int i = 0; i < 100 && lv.canScrollList(dir); i++) {
			lv.scrollListBy(dir * lv.getHeight() / 2);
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

	@SuppressWarnings("unchecked")
	protected static Map<String, Object> results(Map<String, Object> reply) {
		return (Map<String, Object>) reply.get("results");
	}
}
