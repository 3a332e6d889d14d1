package com.app.ui.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.Robolectric;

/** Shared steps of the account tests: started screens and their results, typing, pulls, list rows. */
final class UserTests {

	private UserTests() {
	}

	/** Starts the activity the given one asked for last, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent next = shadowOf(from).getNextStartedActivity();
		if (next == null || !type.getName().equals(next.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getSimpleName() + ", started " + next);
		}
		return Robolectric.buildActivity(type, next).setup().get();
	}

	/** Scrolls to the list's start or end, drags it down or up by 600 px and lets go, as a user pulls. */
	static void pull(PullToRefreshListView view, boolean down) {
		ListView list = view.getRefreshableView();
		if (down) {
			// Scrolled by pixels: the loading row at the top is not selectable, so setSelection skips it.
			for (int i = 0; i < 100 && list.getChildCount() > 0 && list.getFirstVisiblePosition() > 0; i++) {
				list.scrollListBy(-list.getHeight() / 2);
			}
		} else {
			list.setSelection(list.getCount() - 1);
		}
		shadowOf(Looper.getMainLooper()).idle();
		float from = down ? 100 : 700;
		float to = down ? 700 : 100;
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, from, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 200,
					from + (to - from) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 200, to, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Rows the list's adapter holds (its loading header and footers left out). */
	static int rows(PullToRefreshListView view) {
		ListAdapter a = view.getRefreshableView().getAdapter();
		return a == null ? 0 : ((HeaderViewListAdapter) a).getWrappedAdapter().getCount();
	}

	/** The list's row i as its adapter makes it. */
	static View row(PullToRefreshListView view, int i) {
		ListView list = view.getRefreshableView();
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	/** Hands the finished activity's result back to the one that started it for a result. */
	static void back(Activity child, Activity parent) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((android.widget.TextView) a.findViewById(id)).getText().toString();
	}
}
