package com.app.ui.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.widget.RadioButton;
import android.widget.TextView;

import com.app.utils.UserInfoUtils;
import com.ymlinyi360.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrokerMainActivityTest extends BrokerTestBase {

	private static Fragment shown(BrokerMainActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	private static String title(BrokerMainActivity a) {
		return ((TextView) a.findViewById(R.id.tv_title)).getText().toString();
	}

	@Test
	public void approvedBrokerOpensOnCommissionTabAndReachesEveryTab() throws Exception {
		becomeBroker(phone());
		final BrokerMainActivity a = Robolectric.buildActivity(BrokerMainActivity.class).setup().get();
		waitUntil(() -> shown(a) instanceof CommissionFragment);
		assertEquals(a.getString(R.string.title_broke_yjlp), title(a));
		((RadioButton) a.findViewById(R.id.rdo_tab3)).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shown(a) instanceof RecommendCustFragment);
		assertEquals(a.getString(R.string.title_broke_tjkh), title(a));
		((RadioButton) a.findViewById(R.id.rdo_tab4)).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shown(a) instanceof BrokerMyFragment);
		assertEquals(a.getString(R.string.title_broke_myinfo), title(a));
	}
}
