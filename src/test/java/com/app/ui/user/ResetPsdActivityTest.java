/*
 * Robolectric tests of the password reset flow. The main test walks from LoginActivity to
 * FindPsdActivity, which sends an SMS code, and on to ResetPsdActivity. It sets a new password and
 * proves it by logging in with its MD5. The other tests check that each field is validated in
 * order, and that leaving the reset screen needs confirmation.
 */
package com.app.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;

import com.app.AppTestBase;
import com.app.utils.EncryptUtils;
import com.app.utils.UserInfoUtils;
import com.ymlinyi360.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A forgotten password: a code sent from FindPsdActivity, then a new one set in ResetPsdActivity. */
@RunWith(RobolectricTestRunner.class)
public class ResetPsdActivityTest extends AppTestBase {

	/**
	 * Starts the reset screen directly, with the phone number in the "tel" extra that
	 * FindPsdActivity would normally pass.
	 */
	private static ResetPsdActivity resetFor(String telephone) {
		return Robolectric.buildActivity(ResetPsdActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ResetPsdActivity.class).putExtra("tel", telephone))
				.setup().get();
	}

	@Test
	public void newPasswordSetWithTheSmsCode() throws Exception {
		loginAs("13900020001");
		// Clears the local login so the login screen can be opened. The account still exists on
		// the server because loginAs created it.
		UserInfoUtils.clearUserInfo(RuntimeEnvironment.getApplication());
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.find_psd).performClick();
		final FindPsdActivity find = follow(login, FindPsdActivity.class);
		type(find, R.id.user_tel, "13900020001");
		find.findViewById(R.id.send).performClick();
		waitUntil(() -> "短信发送成功，请注意查看".equals(toast()));
		final ResetPsdActivity reset = follow(find, ResetPsdActivity.class);
		assertEquals("13900020001", text(reset, R.id.tel));
		// The code typed is the last one the server sent to this number.
		type(reset, R.id.checkcode, server.lastCode("13900020001"));
		type(reset, R.id.new_psd, "newpass1");
		type(reset, R.id.check_psd, "newpass1");
		reset.findViewById(R.id.sure).performClick();
		waitUntil(() -> reset.isFinishing());
		assertEquals("重置密码成功，去登录吧！", toast());
		// Going back from the finished reset screen leads FindPsdActivity to finish with RESULT_OK
		// as well.
		back(reset, find);
		assertTrue(find.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(find).getResultCode());
		// Login is sent the MD5 of the new password, and errorCode "0" shows it was accepted. The
		// "" + turns either a number or a string into "0".
		assertEquals("0", "" + call("user/login", "telephone", "13900020001", "password",
				EncryptUtils.encodeMD5String("newpass1")).get("errorCode"));
	}

	@Test
	public void formRefusesMissingOrMismatchedFields() {
		FindPsdActivity find = Robolectric.buildActivity(FindPsdActivity.class).setup().get();
		find.findViewById(R.id.send).performClick();
		assertEquals("请输入手机号", toast());
		ResetPsdActivity reset = resetFor("13900020002");
		reset.findViewById(R.id.sure).performClick();
		assertEquals("请输入验证码", toast());
		type(reset, R.id.checkcode, "123456");
		reset.findViewById(R.id.sure).performClick();
		assertEquals("输入新密码", toast());
		type(reset, R.id.new_psd, "newpass1");
		reset.findViewById(R.id.sure).performClick();
		assertEquals("确认密码", toast());
		type(reset, R.id.check_psd, "newpass2");
		reset.findViewById(R.id.sure).performClick();
		assertEquals("两次输入的密码不同", toast());
		assertFalse(reset.isFinishing());
	}

	@Test
	public void leavingAsksFirst() {
		ResetPsdActivity reset = resetFor("13900020003");
		reset.findViewById(R.id.button_back).performClick();
		AlertDialog dialog = dialog();
		assertEquals("您还未重置密码，是否离开？", message(dialog));
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs any pending main-thread work before checking that cancelling left the screen open.
		idle();
		assertFalse(reset.isFinishing());
		// The hardware back key asks the same question as the on-screen back button; confirming it
		// finishes the screen.
		reset.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ok(dialog());
		assertTrue(reset.isFinishing());
	}
}
