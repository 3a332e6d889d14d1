/*
 * Covers HomeActivity through HomeScreenBase. The version check against the stub server shows
 * either the update panel (mScrollView visible, ll_main gone) or the home page. The update
 * button's dialog leads to an install intent for the downloaded file. The My tab goes through
 * LoginActivity, the pager ignores swipes, and Back asks before leaving. Tests that change the
 * stub's version set it back to 1.0 in finally, so later tests see the usual version.
 */
package com.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioButton;

import com.app.ui.user.LoginActivity;
import com.app.utils.BackstageUpdate;
import com.app.view.IndexViewPager;
import com.ymlinyi360.android.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest extends HomeScreenBase {

	/**
	 * Both conditions are needed: the update panel counts as shown only while the main content is
	 * hidden.
	 */
	private boolean updatePanelShown() {
		return home.findViewById(R.id.mScrollView).getVisibility() == View.VISIBLE
				&& home.findViewById(R.id.ll_main).getVisibility() == View.GONE;
	}

	@Test
	public void newerVersionShowsTheUpdatePanelAndItsButtonInstallsTheDownload() throws Exception {
		server.setVersion("9.9");
		try {
			// Home is built here rather than through startHome, whose wait is for the home page's
			// news; this test waits for the update panel instead.
			controller = Robolectric.buildActivity(HomeActivity.class).setup();
			home = controller.get();
			waitUntil(this::updatePanelShown);
		} finally {
			server.setVersion("1.0");
		}
		assertEquals("发现新版本 9.9，请立即更新", text(home, R.id.tvMsg));
		assertEquals("更新到最新版本即可获得50金币奖励", text(home, R.id.prize_text));
		// The release notes are loaded into a WebView, so they are read from the shadow's last
		// loaded data rather than as text.
		assertTrue(shadowOf((WebView) home.findViewById(R.id.tvDesc)).getLastLoadData().data.contains("1.新增UU商城换购"));

		home.findViewById(R.id.btn_update).performClick();
		AlertDialog notice = dialog();
		assertEquals("1.新增UU商城换购\n2.修复若干问题", message(notice));
		// The negative button is hidden, so the notice offers no way to decline the update.
		assertEquals(View.GONE, notice.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final Intent[] install = new Intent[1];
		waitUntil(() -> (install[0] = next()) != null);
		assertEquals(Intent.ACTION_VIEW, install[0].getAction());
		assertEquals(BackstageUpdate.APK_TYPE, install[0].getType());
		// Equal lengths show that the whole stub file was downloaded to the path the install
		// intent points at.
		assertEquals(new File("stubs/files/app-update.apk").length(), new File(install[0].getData().getPath()).length());
	}

	@Test
	public void olderVersionShowsTheHomePage() throws Exception {
		server.setVersion("0.9");
		try {
			startHome();
		} finally {
			server.setVersion("1.0");
		}
		assertEquals(View.VISIBLE, home.findViewById(R.id.ll_main).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.mScrollView).getVisibility());
	}

	@Test
	public void myTabAsksALoggedOutUserToLogInAndKeepsTheTabHeHad() throws Exception {
		startHome();
		IndexViewPager pager = (IndexViewPager) home.findViewById(R.id.home_pager);
		RadioButton my = (RadioButton) home.findViewById(R.id.radio_my);
		RadioButton more = (RadioButton) home.findViewById(R.id.radio_more);
		// Home opens on tab 1; More is tab 2 and My is tab 0.
		assertEquals(1, pager.getCurrentItem());
		more.performClick();
		assertEquals(2, pager.getCurrentItem());

		my.performClick();
		Intent login = next();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// A cancelled login leaves the previously chosen tab checked and the pager where it was.
		shadowOf(home).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertTrue(more.isChecked());
		assertEquals(2, pager.getCurrentItem());

		my.performClick();
		login = next();
		loginAs("13900000501");
		// The user logs in before RESULT_OK is delivered, and Home then switches to the My tab,
		// page 0.
		shadowOf(home).receiveResult(login, Activity.RESULT_OK, null);
		assertTrue(my.isChecked());
		assertEquals(0, pager.getCurrentItem());
	}

	@Test
	public void pagerDoesNotSwipe() throws Exception {
		startHome();
		IndexViewPager pager = (IndexViewPager) home.findViewById(R.id.home_pager);
		long t = SystemClock.uptimeMillis();
		int y = pager.getHeight() / 2;
		// A rightward drag from x=20 to x=270 in ten 25 px moves over 120 ms; a swiping pager
		// would go to page 0, so staying on 1 shows swiping is off.
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
		for (int i = 1; i <= 10; i++) {
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 25, y, 0));
		}
		pager.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, 270, y, 0));
		waitUntil(() -> true);
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void backKeyAsksBeforeLeaving() throws Exception {
		startHome();
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = dialog();
		assertEquals("温馨提示", shadowOf(dialog).getTitle().toString());
		assertEquals("您确定退出应用？", message(dialog));
		// The negative button only closes the dialog, and Home keeps running.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitUntil(() -> !dialog.isShowing());
		assertTrue(!home.isFinishing());
	}
}
