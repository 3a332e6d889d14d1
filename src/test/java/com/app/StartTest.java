package com.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.app.constant.Constant;
import com.app.ui.FlipGuideActivity;
import com.app.ui.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

	@Test
	public void splashLeadsHome() throws Exception {
		assertEquals(server.getUrl() + "/index.php?", Constant.BASEURL);
		final ActivityController<FlipGuideActivity> c = Robolectric.buildActivity(FlipGuideActivity.class).setup();
		waitUntil(() -> shadowOf(c.get()).getNextStartedActivity() != null);
	}

	@Test
	public void loginHelperLogsIn() throws Exception {
		assertEquals("13800000001", loginAs("13800000001").getTelephone());
		assertEquals("13800000001", com.app.utils.UserInfoUtils.getLoginInfo(org.robolectric.RuntimeEnvironment.getApplication()).getTelephone());
	}
}
