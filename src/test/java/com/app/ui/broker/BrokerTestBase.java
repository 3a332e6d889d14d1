package com.app.ui.broker;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.app.AppTestBase;
import com.app.result.UserInfo;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Map;
import java.util.Random;

/** Helpers of the broker tests: fresh telephones, an approved broker, a recommendation, a pull. */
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
		return Integer.parseInt(("" + ((Map<String, Object>) r.get("results")).get("id")).replace(".0", ""));
	}

	/** Drags the list down (pull from the start) or up (pull from the end) and lets go, as a finger would. */
	static void pull(PullToRefreshListView list, boolean down) {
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
