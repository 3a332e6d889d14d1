/*
 * Walks the hidden server switch end to end. Eight taps on LoginActivity's left and right views
 * open APIChangeActivity. Choosing the test server and confirming the dialog logs the user out and
 * finishes both screens with RESULT_OK. The next ExitApplication.onCreate then applies the chosen
 * addresses.
 */
package com.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.app.AppTestBase;
import com.app.app.ExitApplication;
import com.app.constant.Constant;
import com.app.ui.user.LoginActivity;
import com.app.utils.UserInfoUtils;
import com.ymlinyi360.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class APIChangeActivityTest extends AppTestBase {

	@Test
	public void hiddenTapsOpenTheSwitchAndTheChoiceIsUsedAtTheNextStart() throws Exception {
		loginAs("13900000531");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The exact left/right order matters; '左' taps tv_left and every other character taps
		// tv_right.
		for (char c : "左左右右左右右左".toCharArray()) {
			login.findViewById(c == '左' ? R.id.tv_left : R.id.tv_right).performClick();
		}
		Intent open = shadowOf(login).getNextStartedActivity();
		assertEquals(APIChangeActivity.class.getName(), open.getComponent().getClassName());

		APIChangeActivity change = Robolectric.buildActivity(APIChangeActivity.class, open).setup().get();
		change.findViewById(R.id.rdo_test).performClick();
		change.findViewById(R.id.btn_change).performClick();
		AlertDialog dialog = dialog();
		assertEquals("服务器切换成功，请退出应用重新打开！", message(dialog));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(change::isFinishing);
		assertNull(UserInfoUtils.getLoginInfo(change));
		// Handing the change screen's result back to login is what finishes login.
		shadowOf(login).receiveResult(open, shadowOf(change).getResultCode(), null);
		assertEquals(Activity.RESULT_OK, shadowOf(change).getResultCode());
		assertTrue(login.isFinishing());

		ExitApplication app = ExitApplication.getInstance();
		String server = System.getProperty(ExitApplication.PROPERTY_SERVER);
		// The property is cleared for this onCreate, since a PROPERTY_SERVER value would be saved
		// and applied in place of the choice made above. The finally puts it back so later tests
		// still reach the stub server.
		System.clearProperty(ExitApplication.PROPERTY_SERVER);
		try {
			app.onCreate();
		} finally {
			System.setProperty(ExitApplication.PROPERTY_SERVER, server);
		}
		assertEquals("http://api-test.dev.example/index.php?", Constant.BASEURL);
		assertEquals("http://api-test.dev.example/index.php", Constant.MBASEURL);
	}
}
