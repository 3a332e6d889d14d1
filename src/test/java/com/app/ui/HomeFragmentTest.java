/*
 * Exercises the home page fragment inside a started HomeActivity: the banner pager with its dots,
 * counter and turning thread, the news rows, the search box, the eight shortcuts with and without
 * a login, and the QR scan button. scan draws a real QR image with ZXing and passes its path to
 * CaptureActivity through the app.camera.picture property. It then feeds CaptureActivity's result
 * back to Home the way a finished activity's result arrives.
 */
package com.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.ui.broker.BrokerMainActivity;
import com.app.ui.buyhouse.BuyHouseActivity;
import com.app.ui.house.HouseListActivity;
import com.app.ui.newhouse.NewHouseListActivity;
import com.app.ui.preferential.PreferentialActivity;
import com.app.ui.property.PropertyDetailActivity;
import com.app.ui.property.PropertyInformationListActivity;
import com.app.ui.secondary.SecondaryListActivity;
import com.app.ui.user.LoginActivity;
import com.app.ui.uumall.UUMallActivity;
import com.app.ui.uumall.UUMallDetailActivity;
import com.app.zxing.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.ymlinyi360.android.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest extends HomeScreenBase {

	/**
	 * The order of these ids matches the expected class arrays in
	 * shortcutsOpenTheirListsAndAskForALoginWhereNeeded.
	 */
	private static final int[] SHORTCUTS = { R.id.menu_btn_1, R.id.menu_btn_2, R.id.menu_btn_3, R.id.menu_btn_4,
			R.id.menu_btn_5, R.id.menu_btn_6, R.id.menu_btn_7, R.id.menu_btn_8 };

	@Test
	public void bannersShowWithDotsTurnAndOpenWhatTheyName() throws Exception {
		startHome();
		final TextView number = (TextView) homePage(R.id.number);
		final ViewPager pager = (ViewPager) homePage(R.id.adv_pager);
		waitUntil(() -> pager.getAdapter() != null);
		// One dot per banner, three in the stub data.
		assertEquals(3, ((ViewGroup) home.findViewById(R.id.viewGroup)).getChildCount());
		final int first = pager.getCurrentItem();
		waitUntil(() -> pager.getCurrentItem() != first);
		// The counter is 1-based, so pager item 0 shows "1/3".
		assertEquals((pager.getCurrentItem() + 1) + "/3", number.getText().toString());
		final int second = pager.getCurrentItem();
		long turned = System.currentTimeMillis();
		waitUntil(() -> pager.getCurrentItem() != second);
		// Turns are every 4 s; the bound is 6000 ms to leave room for timing slack.
		assertTrue("turns every 4 s", System.currentTimeMillis() - turned < 6000);

		// Leaving the home screen ends the turning; coming back turns the banners again.
		final Thread turning = HomeFragment.getInstance().thread;
		controller.pause().stop();
		waitUntil(() -> !turning.isAlive());
		controller.restart().start().resume();
		final int third = pager.getCurrentItem();
		waitUntil(() -> pager.getCurrentItem() != third);

		// Jumping to item 0 without animation puts the first banner in place before the tags are
		// searched.
		pager.setCurrentItem(0, false);
		waitUntil(() -> true);
		for (int i = 0; i < pager.getChildCount(); i++) {
			View banner = pager.getChildAt(i);
			// Each banner's tag holds its picture URL; String.valueOf keeps a null tag from
			// throwing.
			if (String.valueOf(banner.getTag()).endsWith("/files/banner-1.png")) {
				banner.performClick();
			}
		}
		Intent detail = next();
		assertEquals(PropertyDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1", detail.getStringExtra("id"));
	}

	@Test
	@SuppressWarnings("unchecked")
	public void newsRowsComeFromTheNewsListAndOpenTheItem() throws Exception {
		startHome();
		List<Map<String, Object>> news = (List<Map<String, Object>>) call("news/getnewslist", "page", "1", "size", "5")
				.get("results");
		ListView list = (ListView) homePage(R.id.listView);
		// The adapter holds two rows besides the news items, and position 1 is the first news
		// item.
		assertEquals(news.size(), list.getAdapter().getCount() - 2);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("" + news.get(0).get("title"), text(row, R.id.title));
		row.performClick();
		Intent detail = next();
		assertEquals(PropertyDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("" + news.get(0).get("id"), detail.getStringExtra("id"));
	}

	@Test
	public void searchWordsAndMoreOpenTheNewHouseList() throws Exception {
		startHome();
		((EditText) homePage(R.id.home_edit)).setText("滨河花园");
		homePage(R.id.home_search).performClick();
		Intent search = next();
		assertEquals(NewHouseListActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("滨河花园", search.getStringExtra("title"));
		homePage(R.id.more).performClick();
		assertEquals(NewHouseListActivity.class.getName(), next().getComponent().getClassName());
	}

	/**
	 * Each click's intent is taken before the next click, so opened[i] belongs to SHORTCUTS[i]. A
	 * click that starts nothing makes next() return null, and the test fails there.
	 */
	private String[] openShortcuts() {
		String[] opened = new String[SHORTCUTS.length];
		for (int i = 0; i < SHORTCUTS.length; i++) {
			homePage(SHORTCUTS[i]).performClick();
			opened[i] = next().getComponent().getClassName();
		}
		return opened;
	}

	@Test
	public void shortcutsOpenTheirListsAndAskForALoginWhereNeeded() throws Exception {
		startHome();
		String login = LoginActivity.class.getName();
		// Shortcuts 4, 7 and 8 (indexes 3, 6 and 7) lead to login while logged out.
		String[] lists = { NewHouseListActivity.class.getName(), SecondaryListActivity.class.getName(),
				HouseListActivity.class.getName(), login, PreferentialActivity.class.getName(),
				PropertyInformationListActivity.class.getName(), login, login };
		org.junit.Assert.assertArrayEquals(lists, openShortcuts());

		loginAs("13900000511");
		// Home is paused and resumed after logging in, and the second pass expects those three
		// shortcuts to open their own screens.
		controller.pause().resume();
		lists[3] = BuyHouseActivity.class.getName();
		lists[6] = BrokerMainActivity.class.getName();
		lists[7] = UUMallActivity.class.getName();
		org.junit.Assert.assertArrayEquals(lists, openShortcuts());
	}

	/** Scans the text as a QR code with CaptureActivity and hands its answer back to Home. */
	private void scan(String text) throws Exception {
		File png = File.createTempFile("qrcode", ".png");
		png.deleteOnExit();
		// A 300x300 matrix is copied pixel by pixel: black where a module is set, white elsewhere.
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 300; x++) {
			for (int y = 0; y < 300; y++) {
				image.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
			}
		}
		ImageIO.write(image, "png", png);
		// The property carries the picture's path only during the scan and is cleared in finally,
		// so a later scan cannot reuse it.
		System.setProperty("app.camera.picture", png.getPath());
		try {
			homePage(R.id.swipe_btn).performClick();
			Intent open = next();
			assertEquals(CaptureActivity.class.getName(), open.getComponent().getClassName());
			final ActivityController<CaptureActivity> c = Robolectric.buildActivity(CaptureActivity.class, open).setup();
			waitUntil(() -> c.get().isFinishing());
			// CaptureActivity's result code and data intent are delivered to Home, just as a
			// finished activity's result would be.
			shadowOf(home).receiveResult(open, shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
		} finally {
			System.clearProperty("app.camera.picture");
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void scanningTheAppsCodeChecksItAtTheMallAndOtherTextOpensTheBrowser() throws Exception {
		startHome();
		// While logged out, the scan button opens login first.
		homePage(R.id.swipe_btn).performClick();
		assertEquals(LoginActivity.class.getName(), next().getComponent().getClassName());

		server.setSetting("注册奖励", "100");
		try {
			loginAs("13900000512");
		} finally {
			server.setSetting("注册奖励", "20");
		}
		// Receiving mall item 3 returns the code text this scan is built from.
		String qr = "" + ((Map<String, Object>) call("mall/receive", "id", "3").get("results")).get("qrText");
		scan(qr);
		final Intent[] detail = new Intent[1];
		waitUntil(() -> (detail[0] = next()) != null);
		assertEquals(UUMallDetailActivity.class.getName(), detail[0].getComponent().getClassName());
		assertEquals("fromCode", detail[0].getAction());
		assertEquals(3, detail[0].getIntExtra("uid", 0));
		// The part after "?" is comma-separated into id, mallid and randcode; for "x?7,3,ab" these
		// are "7", "3" and "ab".
		String[] parts = qr.split("[?]")[1].split(",");
		// Checking the same code again is refused as already used, which shows the scan redeemed
		// it.
		assertEquals("该换购码已使用", call("mall/checkqrcode", "id", parts[0], "mallid", parts[1], "randcode", parts[2])
				.get("errorStr"));

		scan("http://example.org/page?a=1");
		Intent browser = next();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://example.org/page?a=1", browser.getDataString());

		// Plain text that no app opens is not a crash.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		scan("临沂房产欢迎您");
	}
}
