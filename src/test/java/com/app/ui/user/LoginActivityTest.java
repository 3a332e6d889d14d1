/*
 * Tests registration and login as reached from the My tab of Home by a logged-out user.
 * loginFromMyTab clears the stored user and the cached fragment, starts Home, clicks the tab and
 * follows the activity it opens. The tests log in and see the number as the tab's name, and
 * register with an SMS code and a referrer who gains 10 gold. They also walk the empty-field and
 * wrong-password refusals of both forms.
 */
package com.app.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;

import com.app.ui.HomeScreenBase;
import com.app.utils.EncryptUtils;
import com.app.utils.UserInfoUtils;
import com.ymlinyi360.android.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Register and log in, reached from the My tab of Home as a logged-out user does. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends HomeScreenBase {

	/**
	 * Reads the name shown in the My fragment, which is empty until the profile has loaded; the
	 * tests wait on it.
	 */
	private static String myName() {
		return text(MyFragment.getInstance().getView(), R.id.tvName);
	}

	private LoginActivity loginFromMyTab() throws Exception {
		// With no stored user, the My tab opens the login screen instead of the profile.
		UserInfoUtils.clearUserInfo(RuntimeEnvironment.getApplication());
		MyFragment.myFragment = null; // as in a new run of the app
		startHome();
		home.findViewById(R.id.radio_my).performClick();
		return follow(home, LoginActivity.class);
	}

	@Test
	public void loginFromTheMyTabOpensIt() throws Exception {
		loginAs("13900010001");
		final LoginActivity login = loginFromMyTab();
		// The spaces around the number must be trimmed, since the stored telephone has none.
		type(login, R.id.login_username, " 13900010001 ");
		type(login, R.id.login_psd, "123456");
		login.findViewById(R.id.login).performClick();
		waitUntil(() -> login.isFinishing());
		assertEquals("13900010001", UserInfoUtils.getLoginInfo(login).getTelephone());
		// Going back to Home reloads the tab, and the name appears only after that load.
		back(login, home);
		waitUntil(() -> myName().length() > 0);
		assertEquals("13900010001", myName());
	}

	@Test
	public void registerWithCodeAndReferrerThenLogsIn() throws Exception {
		loginAs("13900010002");
		int referrerGold = server.gold("13900010002");
		final LoginActivity login = loginFromMyTab();
		login.findViewById(R.id.regist).performClick();
		// A dialog comes up before registration; its sure button leads on to the register screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.sure).performClick();
		final RegistActivity regist = follow(login, RegistActivity.class);
		type(regist, R.id.user_tel, "13900010003");
		Button getCode = (Button) regist.findViewById(R.id.getcheckcode);
		getCode.performClick();
		waitUntil(() -> "短信发送成功，请注意查看".equals(toast()));
		// The button counts down from 60, and one tick may already have passed when it is read,
		// hence 59 or 60.
		assertTrue(getCode.getText().toString().matches("(59|60)秒"));
		assertFalse(getCode.isClickable());
		// Idling the main looper for 61 seconds runs the whole countdown, after which the button
		// resets and is clickable again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertEquals("获取验证码", getCode.getText().toString());
		assertTrue(getCode.isClickable());

		type(regist, R.id.the_psd, "abc123");
		// lastCode gives the code the server sent to this number.
		type(regist, R.id.checkcode, server.lastCode("13900010003"));
		type(regist, R.id.recommend, "13900010002");
		regist.findViewById(R.id.regist).performClick();
		waitUntil(() -> regist.isFinishing());
		back(regist, login);
		waitUntil(() -> login.isFinishing());
		back(login, home);
		waitUntil(() -> "13900010003".equals(myName()));
		// Registering with a referrer adds 10 to the referrer's gold, read before and after.
		assertEquals(referrerGold + 10, server.gold("13900010002"));
		assertEquals("0", "" + call("user/login", "telephone", "13900010003", "password",
				EncryptUtils.encodeMD5String("abc123")).get("errorCode"));
	}

	@Test
	public void loginFormRefusesEmptyFieldsAndAWrongPassword() throws Exception {
		loginAs("13900010004");
		UserInfoUtils.clearUserInfo(RuntimeEnvironment.getApplication());
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login).performClick();
		assertEquals("请输入您的帐号", toast());
		type(login, R.id.login_username, "13900010004");
		// A password of only spaces counts as empty.
		type(login, R.id.login_psd, "  ");
		login.findViewById(R.id.login).performClick();
		assertEquals("请输入您的密码", toast());
		type(login, R.id.login_psd, "654321");
		login.findViewById(R.id.login).performClick();
		waitUntil(() -> "密码错误".equals(toast()));
		assertFalse(login.isFinishing());
		// A failed login leaves no stored user.
		assertEquals(null, UserInfoUtils.getLoginInfo(login));
	}

	@Test
	public void registerFormRefusesEmptyFields() {
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		// The code button and the register button both check the phone number first.
		regist.findViewById(R.id.getcheckcode).performClick();
		assertEquals("请输入您的手机号", toast());
		regist.findViewById(R.id.regist).performClick();
		assertEquals("请输入您的手机号", toast());
		type(regist, R.id.user_tel, "13900010005");
		regist.findViewById(R.id.regist).performClick();
		assertEquals("请输入密码", toast());
		type(regist, R.id.the_psd, "abc123");
		regist.findViewById(R.id.regist).performClick();
		assertEquals("请输入验证码", toast());
		assertFalse(regist.isFinishing());
	}
}
