/*
 * Checks the broker screen's status tab: how many of the three step labels are coloured, and
 * whether the apply button is enabled, for each agent status the stub server reports. It also
 * checks that the banner and the see-rules button open the rules screen with agent/rule's texts.
 * The status tests change the status on the server, pause and resume the activity, and wait until
 * the stored login info holds the new status before checking the views.
 */
package com.app.ui.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.app.utils.UserInfoUtils;
import com.ymlinyi360.android.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationFragmentTest extends BrokerTestBase {

	/** How many of the three steps are coloured. */
	private static int steps(BrokerMainActivity a) {
		// A step counts as done when its text colour equals btn_getvcode, so the result is 0 to 3.
		int done = a.getResources().getColor(R.color.btn_getvcode);
		int n = 0;
		for (int id : new int[] { R.id.tv_text1, R.id.tv_text2, R.id.tv_text3 }) {
			n += ((TextView) a.findViewById(id)).getCurrentTextColor() == done ? 1 : 0;
		}
		return n;
	}

	private static int savedStatus() {
		// Status kept in the saved login info; waiting on it places each check after the screen's
		// status fetch has returned.
		return UserInfoUtils.getLoginInfo(RuntimeEnvironment.getApplication()).getStatus();
	}

	@Test
	public void stepsAndApplyButtonFollowTheStatus() throws Exception {
		String p = phone();
		becomeBroker(p);
		server.setAgentStatus(p, 1);
		ActivityController<BrokerMainActivity> c = Robolectric.buildActivity(BrokerMainActivity.class).setup();
		final BrokerMainActivity a = c.get();
		// Status 1, under review: two steps lit and the apply button off.
		waitUntil(() -> savedStatus() == 1);
		assertEquals(2, steps(a));
		assertFalse(a.findViewById(R.id.broke_btn_authen).isEnabled());

		// Status 3: only the first step lit and the apply button enabled again.
		server.setAgentStatus(p, 3);
		c.pause().resume();
		waitUntil(() -> savedStatus() == 3);
		assertEquals(1, steps(a));
		assertTrue(a.findViewById(R.id.broke_btn_authen).isEnabled());

		// Approved: the first status tab hands over to the commission tab; tab 1 then shows all steps.
		server.setAgentStatus(p, 0);
		c.pause().resume();
		waitUntil(() -> BrokerMainActivityTest.shown(a) instanceof CommissionFragment);
		click(a, R.id.rdo_tab1);
		waitUntil(() -> steps(a) == 3);
		assertFalse(a.findViewById(R.id.broke_btn_authen).isEnabled());
	}

	@Test
	public void bannerAndRulesOpenTheRules() throws Exception {
		BrokerMainActivity a = Robolectric.buildActivity(BrokerMainActivity.class).setup().get();
		final NetworkImageView banner = (NetworkImageView) a.findViewById(R.id.mImageView);
		waitUntil(() -> banner.getImageURL() != null);
		// The banner image is loaded from the stub server's files path.
		assertEquals(server.getUrl() + "/files/agent.png", banner.getImageURL());
		banner.performClick();
		// The banner and the see-rules button start the same rules activity, and the intent from
		// the second start is reused to build it.
		assertEquals(BrokeAuthenRulesActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		click(a, R.id.btnSeeRule);
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(BrokeAuthenRulesActivity.class.getName(), intent.getComponent().getClassName());

		final BrokeAuthenRulesActivity r = Robolectric.buildActivity(BrokeAuthenRulesActivity.class, intent).setup().get();
		waitUntil(() -> text(r, R.id.tvonlineLook).length() > 0);
		@SuppressWarnings("unchecked")
		Map<String, Object> rule = (Map<String, Object>) call("agent/rule").get("results");
		// Each text view must show the field of the same name in the agent/rule results.
		assertEquals(rule.get("corerule"), text(r, R.id.tvcorerule));
		assertEquals(rule.get("oop"), text(r, R.id.tvoop));
		assertEquals(rule.get("onlineLook"), text(r, R.id.tvonlineLook));
		assertEquals(r.getString(R.string.title_broke_rules), text(r, R.id.tv_title));

		// Left while the rules load, then back: the load ends and its dialog goes.
		final ActivityController<BrokeAuthenRulesActivity> again = Robolectric.buildActivity(BrokeAuthenRulesActivity.class, intent);
		// setup is passed as the step done while the screen is away.
		leaveWhileLoading(again, again::setup);
		waitUntil(() -> text(again.get(), R.id.tvonlineLook).length() > 0);
		assertFalse(dialogShows());
	}
}
