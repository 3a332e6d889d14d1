package com.app.ui.broker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.AppTestBase;
import com.app.result.UserInfo;
import com.app.view.widget.wheelcity.WheelView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Helpers of the broker tests: fresh telephones, an approved broker, a recommendation, taps, pulls. */
abstract class BrokerTestBase extends AppTestBase {

	private static final Random RANDOM = new Random();

	static String phone() {
		return "139" + String.format("%08d", RANDOM.nextInt(100000000));
	}

	/** Logs in as a new user and makes it a broker through agent/add (approved at once by the stub's default setting). */
	static UserInfo becomeBroker(String phone) {
		UserInfo info = loginAs(phone);
		call("system/sendverifycode", "telephone", phone);
		call("agent/add", "username", "经纪人" + phone.substring(7), "telephone", phone, "verifycode", server.lastCode(phone),
				"area", "371302", "icardphoto", "/files/agent.png", "bcardphoto", "/files/agent.png");
		return info;
	}

	/** Recommends a customer to a commission building as the logged-in broker; returns the recommendation id. */
	@SuppressWarnings("unchecked")
	static int recommend(String name, String telephone, int building) {
		Map<String, Object> r = call("agent/recommend", "name", name, "telephone", telephone, "yjlpid", "" + building,
				"area", "371302", "type", "三室两厅");
		return (int) Double.parseDouble("" + ((Map<String, Object>) r.get("results")).get("id"));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message(AlertDialog d) {
		return "" + shadowOf(d).getMessage();
	}

	static void ok(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Taps the area field, waits for the wheels, turns the city wheel to cityIndex and confirms. */
	static void pickArea(final Activity a, int cityIndex) throws Exception {
		final View content = a.findViewById(android.R.id.content);
		final View old = content.findViewById(R.id.footer_confirm_button);
		click(a, R.id.txtCity);
		waitUntil(() -> content.findViewById(R.id.footer_confirm_button) != null
				&& content.findViewById(R.id.footer_confirm_button) != old);
		((WheelView) content.findViewById(R.id.id_city)).setCurrentItem(cityIndex);
		content.findViewById(R.id.footer_confirm_button).performClick();
		idle();
	}

	/** The texts of view id in every data row of a pull-to-refresh list, as the rows show them. */
	static List<String> rows(PullToRefreshListView list, int id) {
		ListView lv = list.getRefreshableView();
		List<String> out = new ArrayList<String>();
		for (int i = lv.getHeaderViewsCount(); i < lv.getCount() - lv.getFooterViewsCount(); i++) {
			out.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString());
		}
		return out;
	}

	/** Taps the row at a list position (header rows included). */
	static void tap(ListView lv, int position) {
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getAdapter().getItemId(position));
		idle();
	}

	static PopupWindow popup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	/** Drags the list down (pull from the start) or up (pull from the end) and lets go, as a finger would. */
	static void pull(PullToRefreshListView list, boolean down) {
		// First the finger scrolls to the top or the bottom of the list.
		ListView lv = list.getRefreshableView();
		for (int i = 0; i < 100 && lv.canScrollList(down ? -1 : 1); i++) {
			lv.scrollListBy(down ? -lv.getHeight() / 2 : lv.getHeight() / 2);
		}
		idle();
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
}
