/*
 * Checks the broker screen's four tabs. An approved broker starts on the commission tab, and each
 * tab shows its own fragment and title; a visitor, or a user who never applied, is kept on the
 * status tab. shown reads whichever fragment sits in the content frame and is reused by the other
 * broker tests.
 */
package com.app.ui.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.RadioButton;

import com.app.utils.UserInfoUtils;
import com.ymlinyi360.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BrokerMainActivityTest extends BrokerTestBase {

	static Fragment shown(BrokerMainActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	@Test
	public void approvedBrokerOpensOnCommissionTabAndReachesEveryTab() throws Exception {
		becomeBroker(phone());
		ActivityController<BrokerMainActivity> c = Robolectric.buildActivity(BrokerMainActivity.class).setup();
		final BrokerMainActivity a = c.get();
		// The broker made by becomeBroker is already approved, so the screen moves to the
		// commission tab by itself.
		waitUntil(() -> shown(a) instanceof CommissionFragment);
		assertEquals(a.getString(R.string.title_broke_yjlp), text(a, R.id.tv_title));
		// Tabs are reached by clicking their radio buttons, and each click swaps both the fragment
		// and the title.
		click(a, R.id.rdo_tab3);
		assertTrue(shown(a) instanceof RecommendCustFragment);
		assertEquals(a.getString(R.string.title_broke_tjkh), text(a, R.id.tv_title));
		click(a, R.id.rdo_tab4);
		assertTrue(shown(a) instanceof BrokerMyFragment);
		assertEquals(a.getString(R.string.title_broke_myinfo), text(a, R.id.tv_title));
		click(a, R.id.rdo_tab1);
		assertTrue(shown(a) instanceof AuthenticationFragment);
		assertEquals(a.getString(R.string.title_broke), text(a, R.id.tv_title));
		// Closed as the back button does: the my tab's single fragment is free for the next screen.
		c.pause().stop().destroy();
	}

	@Test
	public void customerTabsAskForLoginThenForABroker() throws Exception {
		BrokerMainActivity a = Robolectric.buildActivity(BrokerMainActivity.class).setup().get();
		// Without a login the customer tab is refused and the status tab stays checked.
		click(a, R.id.rdo_tab3);
		assertEquals("您尚未登录，无法查看！", toast());
		assertTrue(((RadioButton) a.findViewById(R.id.rdo_tab1)).isChecked());
		assertTrue(shown(a) instanceof AuthenticationFragment);
		// The commission tab opens without a login.
		click(a, R.id.rdo_tab2);
		assertTrue(shown(a) instanceof CommissionFragment);

		loginAs(phone());
		final BrokerMainActivity b = Robolectric.buildActivity(BrokerMainActivity.class).setup().get();
		// A user who has not applied: the status fetch finds no record and stores -1.
		waitUntil(() -> UserInfoUtils.getLoginInfo(RuntimeEnvironment.getApplication()).getStatus() == -1);
		click(b, R.id.rdo_tab4);
		// With status -1 the my tab asks the user to become a broker first and, once the dialog is
		// dismissed, returns to tab 1.
		assertEquals("请先成为经纪人！", message(dialog()));
		ok(dialog());
		assertTrue(((RadioButton) b.findViewById(R.id.rdo_tab1)).isChecked());
		assertTrue(shown(b) instanceof AuthenticationFragment);
	}
}
