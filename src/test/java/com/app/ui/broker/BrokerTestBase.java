package com.app.ui.broker;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.app.AppTestBase;
import com.app.result.UserInfo;
import com.app.view.widget.wheelcity.WheelView;
import com.ymlinyi360.android.R;

import java.util.Map;

/** Helpers of the broker tests: an approved broker, a recommendation, taps, the area picker. */
abstract class BrokerTestBase extends AppTestBase {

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

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** Opens the commission sort menu, a group of sort_arr_arr, then one of its options. */
	static void sort(Activity a, int group, int option) {
		click(a, R.id.ll_broke_sort);
		tapRow((ListView) popup().getContentView().findViewById(R.id.listView), group);
		tapRow((ListView) popup().getContentView().findViewById(R.id.listView), option);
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
}
