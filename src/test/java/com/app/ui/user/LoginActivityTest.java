package com.app.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.app.AppTestBase;
import com.app.ui.HomeActivity;
import com.app.utils.EncryptUtils;
import com.app.utils.UserInfoUtils;
import com.ymlinyi360.android.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestBase {

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static String myName() {
		return ((TextView) MyFragment.getInstance().getView().findViewById(R.id.tvName)).getText().toString();
	}

	@Test
	public void loginFromTheMyTabOpensIt() throws Exception {
		loginAs("13900010001");
		UserInfoUtils.clearUserInfo(RuntimeEnvironment.getApplication());
		HomeActivity home = UserTests.home();
		home.findViewById(R.id.radio_my).performClick();
		final LoginActivity login = UserTests.follow(home, LoginActivity.class);
		type(login, R.id.login_username, "13900010001");
		type(login, R.id.login_psd, "123456");
		login.findViewById(R.id.login).performClick();
		waitUntil(() -> login.isFinishing());
		assertEquals("13900010001", UserInfoUtils.getLoginInfo(login).getTelephone());
		UserTests.back(login, home);
		waitUntil(() -> myName().length() > 0);
		assertEquals("13900010001", myName());
	}
}
