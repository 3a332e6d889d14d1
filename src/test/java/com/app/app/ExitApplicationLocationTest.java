package com.app.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * A location fix fills the current place, writes it into the screen's views and tells the
 * commission screens by broadcast.
 */
@RunWith(RobolectricTestRunner.class)
public class ExitApplicationLocationTest {

	@Test
	public void fixFillsPlaceViewsAndSendsBroadcast() {
		ExitApplication app = (ExitApplication) RuntimeEnvironment.getApplication();
		app.mLocationResult = new TextView(app);
		app.tv_mlocation = new TextView(app);

		app.mLocationClient.start();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("山东省", app.currPro);
		assertEquals("临沂市", app.currCity);
		assertEquals("兰山区", app.currDistrict);
		assertEquals("山东省临沂市兰山区人民广场", app.mLocationResult.getText().toString());
		assertEquals("兰山区", app.tv_mlocation.getText().toString());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertTrue(sent.size() > 0);
		assertEquals("com.ymlinyi360. COMMISSION_UPDATE_LOCATION_ACTION", sent.get(sent.size() - 1).getAction());
	}

}
