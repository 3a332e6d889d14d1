/*
 * Drives the profile screen through the running app, set up by the base class. Each test logs in,
 * reaches the profile from the home screen's My tab, and checks what the screen shows. Some tests
 * also check what the server then holds. The nickname test goes from profile to nickname form and
 * back, then reads the name from the server. The form test builds the nickname form on its own.
 * The logout test stops the home screen around the logout, so its state when it resumes can be
 * checked.
 */
package com.app.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.RadioButton;

import com.app.ui.HomeScreenBase;
import com.app.utils.UserInfoUtils;
import com.ymlinyi360.android.R;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The profile screen opened from the My tab: name and phone, the nickname editor, log out. */
@RunWith(RobolectricTestRunner.class)
public class UserEditActivityTest extends HomeScreenBase {

	private UserEditActivity openFromMyTab(String name) throws Exception {
		// Lets getInstance below build a fresh fragment, rather than return one kept in the static
		// field by an earlier test in the same run.
		MyFragment.myFragment = null; // as in a new run of the app
		startHome();
		home.findViewById(R.id.radio_my).performClick();
		// The header name arrives after a load. For a user with no nickname, the expected name is
		// the phone number, as the logout test passes.
		waitUntil(() -> name.equals(text(home, R.id.tvName)));
		MyFragment.getInstance().getView().findViewById(R.id.edit).performClick();
		return follow(home, UserEditActivity.class);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void nicknameChangedFromTheProfile() throws Exception {
		loginAs("13900040001");
		// Set on the server before any screen opens, so the profile must show the server's value.
		call("user/updateusername", "username", "老王");
		UserEditActivity edit = openFromMyTab("老王");
		assertEquals("老王", text(edit, R.id.nickname));
		assertEquals("13900040001", text(edit, R.id.phone));
		edit.findViewById(R.id.user_nickname).performClick();
		final NicknameEditActivity nick = follow(edit, NicknameEditActivity.class);
		assertEquals("老王", text(nick, R.id.nickname));
		type(nick, R.id.nickname, "小李");
		nick.findViewById(R.id.btn_right).performClick();
		// The form closes only after the save answers, so the toast and the profile are checked
		// after this wait.
		waitUntil(() -> nick.isFinishing());
		assertEquals("昵称修改成功", toast());
		back(nick, edit);
		assertEquals("小李", text(edit, R.id.nickname));
		// Reading the name back from the server shows the change was stored, not only displayed.
		assertEquals("小李", ((Map<String, Object>) call("user/getmyinfo").get("results")).get("username"));
	}

	@Test
	public void nicknameFormRefusesEmptyAndLongNamesAndLeavesAnUnchangedOne() {
		// Built alone, without login, with the current name in the name extra. The first two
		// inputs must be refused with a toast and leave the form open.
		NicknameEditActivity nick = Robolectric.buildActivity(NicknameEditActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), NicknameEditActivity.class).putExtra("name", "老王"))
				.setup().get();
		type(nick, R.id.nickname, "");
		nick.findViewById(R.id.btn_right).performClick();
		assertEquals("昵称不能为空", toast());
		// Eleven characters, one more than ten.
		type(nick, R.id.nickname, "一二三四五六七八九十一");
		nick.findViewById(R.id.btn_right).performClick();
		assertEquals("昵称长度不要超过十个字", toast());
		assertFalse(nick.isFinishing());
		type(nick, R.id.nickname, "老王");
		nick.findViewById(R.id.btn_right).performClick();
		// Checked straight after the click, with no wait: a name equal to the extra closes the
		// form at once.
		assertTrue(nick.isFinishing());
	}

	@Test
	public void logoutLeavesTheMyTabForHome() throws Exception {
		loginAs("13900040002");
		final UserEditActivity edit = openFromMyTab("13900040002");
		// Home is paused and stopped, as when the profile covers it, so the logout's effect shows
		// only when it starts and resumes again.
		controller.pause().stop();
		edit.findViewById(R.id.exit).performClick();
		waitUntil(() -> edit.isFinishing());
		assertNull(UserInfoUtils.getLoginInfo(edit));
		controller.start().resume();
		idle();
		assertTrue(((RadioButton) home.findViewById(R.id.radio_home)).isChecked());
		// After logout the home tab is checked and the pager is at index 1, away from the My tab.
		assertEquals(1, ((ViewPager) home.findViewById(R.id.home_pager)).getCurrentItem());
	}
}
