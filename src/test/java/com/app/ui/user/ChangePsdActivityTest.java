/*
 * Reaches the change-password screen the way a user does, through the profile edit screen, and
 * fill enters old, new and confirm and presses sure in one step. One test checks that a wrong old
 * password keeps the screen open and the right one closes it, after which the account logs in with
 * the new password. The other walks the local checks in the order the form applies them.
 */
package com.app.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.app.AppTestBase;
import com.app.utils.EncryptUtils;
import com.ymlinyi360.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Changing the password from the profile screen (old, new twice). */
@RunWith(RobolectricTestRunner.class)
public class ChangePsdActivityTest extends AppTestBase {

	/**
	 * follow takes the activity the click started, so the click must come first.
	 */
	private static ChangePsdActivity open() {
		UserEditActivity edit = Robolectric.buildActivity(UserEditActivity.class).setup().get();
		edit.findViewById(R.id.change_psd).performClick();
		return follow(edit, ChangePsdActivity.class);
	}

	private static void fill(ChangePsdActivity a, String old, String psd, String check) {
		type(a, R.id.old_psd, old);
		type(a, R.id.new_psd, psd);
		type(a, R.id.check_psd, check);
		a.findViewById(R.id.sure).performClick();
	}

	@Test
	public void passwordChangedWithTheOldOne() throws Exception {
		loginAs("13900030001");
		final ChangePsdActivity change = open();
		// The old password is checked by the server, so its toast is waited for.
		fill(change, "654321", "abc789", "abc789");
		waitUntil(() -> "旧密码错误".equals(toast()));
		assertFalse(change.isFinishing());
		fill(change, "123456", "abc789", "abc789");
		waitUntil(() -> change.isFinishing());
		assertEquals("修改密码成功！", toast());
		// Login sends the MD5 of the password, so errorCode 0 shows the server now holds the new
		// one.
		assertEquals("0", "" + call("user/login", "telephone", "13900030001", "password",
				EncryptUtils.encodeMD5String("abc789")).get("errorCode"));
	}

	@Test
	public void formRefusesMissingOrMismatchedFields() {
		ChangePsdActivity change = open();
		fill(change, "", "", "");
		assertEquals("请输入旧密码", toast());
		// A single space counts as an empty new password, giving that toast rather than the
		// confirm one.
		fill(change, "123456", " ", "");
		assertEquals("输入新密码", toast());
		fill(change, "123456", "abc789", "");
		assertEquals("确认密码", toast());
		fill(change, "123456", "abc789", "abc780");
		assertEquals("两次输入的密码不同", toast());
		assertFalse(change.isFinishing());
	}
}
