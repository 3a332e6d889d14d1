package com.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Random;

/** A user's small steps shared by the tests: fresh telephones, pulls, row taps, the shown DialogPlus. */
public final class Steps {

	private static final Random RANDOM = new Random();

	private Steps() {
	}

	/** A telephone no test has used yet (most likely). */
	public static String phone() {
		return "137" + String.format("%08d", RANDOM.nextInt(100000000));
	}

	/** Drags the list down (pull from the start) or up (pull from the end) and lets go, as a finger would. */
	public static void pull(PullToRefreshListView list, boolean down) {
		float x = list.getWidth() / 2f;
		float from = down ? 20 : list.getHeight() - 20;
		float to = down ? from + 600 : from - 600;
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, from, 0));
		for (int i = 1; i <= 6; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 6, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, to, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scrolls the list to its end (down) or its start, as a finger would before pulling, and lets it lay out. */
	public static void scroll(PullToRefreshListView list, boolean toEnd) {
		ListView lv = list.getRefreshableView();
		if (toEnd) {
			lv.setSelection(lv.getCount() - 1);
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
		} else {
			for (int i = 0; i < 100 && (lv.getFirstVisiblePosition() > 0 || lv.getChildAt(0).getTop() < 0); i++) {
				lv.scrollListBy(-lv.getHeight() / 2);
				shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			}
		}
	}

	/** Number of data rows the list shows (header and footer rows left out). */
	public static int rows(PullToRefreshListView list) {
		ListView lv = list.getRefreshableView();
		return lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** The view of data row index as the list shows it (laid out if not on screen). */
	public static View row(PullToRefreshListView list, int index) {
		return row(list.getRefreshableView(), index);
	}

	/** The view of data row index (header rows not counted) as the list shows it, after a layout pass. */
	public static View row(ListView lv, int index) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		int position = index + lv.getHeaderViewsCount();
		View shown = lv.getChildAt(position - lv.getFirstVisiblePosition());
		return shown != null && position <= lv.getLastVisiblePosition() ? shown : lv.getAdapter().getView(position, null, lv);
	}

	/** Number of data rows of a plain list (footers left out). */
	public static int rows(ListView lv) {
		return lv.getAdapter() == null ? 0 : lv.getCount() - lv.getHeaderViewsCount() - lv.getFooterViewsCount();
	}

	/** Taps the list row at the position (header rows counted), as the list reports a tap. */
	public static void tapRow(ListView list, int position) {
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The DialogPlus shown last (its views are added to the activity's content), or the content itself when none is. */
	public static View dialogPlus(Activity activity) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		return content.getChildCount() > 1 ? content.getChildAt(content.getChildCount() - 1) : content;
	}

	/** Taps a button of the DialogPlus shown and lets its closing animation run to the end. */
	public static void tapInDialogPlus(Activity activity, int id) {
		dialogPlus(activity).findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
	}
}
