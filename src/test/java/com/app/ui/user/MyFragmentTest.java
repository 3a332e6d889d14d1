/*
 * Tests the My tab of Home with users logged in on the test server. myTab resets the cached
 * fragment, starts Home, opens the tab and waits until the phone number shows as the name. list
 * and row read the fragment's list, whose position 0 is the header with sign-in and tabs. The
 * tests cover gold, badges and the mission and ask counts, the version reward shown once per run,
 * daily sign-in, and an avatar taken from the gallery or camera then cropped and uploaded. They
 * also cover paging, opening and deleting exchange codes, and the menu rows of the favourite and
 * published tabs. answer and cropAndUpload return results to Home for the gallery, camera and crop
 * steps.
 */
package com.app.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.app.ui.HomeActivity;
import com.app.ui.HomeScreenBase;
import com.app.ui.buyhouse.BuyHouseListActivity;
import com.app.ui.uumall.UUMallDetailActivity;
import com.ymlinyi360.android.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The My tab of Home: profile, gold, badges, sign-in, avatar, exchange codes and the list menus. */
@RunWith(RobolectricTestRunner.class)
public class MyFragmentTest extends HomeScreenBase {

	/**
	 * Waiting for the name ensures the user info has loaded before the test reads any count.
	 */
	private HomeActivity myTab(String telephone) throws Exception {
		MyFragment.myFragment = null; // as in a new run of the app: the version reward is asked for once a run
		startHome();
		home.findViewById(R.id.radio_my).performClick();
		waitUntil(() -> telephone.equals(text(home, R.id.tvName)));
		return home;
	}

	/**
	 * Looked up anew on each call, so it follows the fragment that myTab creates.
	 */
	private static ListView list() {
		return (ListView) MyFragment.getInstance().getView().findViewById(R.id.mlistView);
	}

	/** The list's header (sign-in, counts, tabs) or, for 1.., the rows below it. */
	private static View row(int i) {
		// getView with a null convertView builds a fresh view for position i, and clicks on it
		// reach the adapter's listeners.
		return list().getAdapter().getView(i, null, list());
	}

	/**
	 * Counts every shown alert whose message starts with the version-reward text, so a second
	 * showing would make it 2.
	 */
	private static long rewardDialogs() {
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
				&& ("" + shadowOf((AlertDialog) d).getMessage()).startsWith("感谢您更新到1.0版本")).count();
	}

	@Test
	@SuppressWarnings("unchecked")
	public void profileGoldBadgesCountsAndTheVersionRewardOnce() throws Exception {
		loginAs("13900050001");
		// Registering a second number with this user as referrer changes this user's gold and the
		// badges checked below.
		call("system/sendverifycode", "telephone", "13900050002");
		call("user/register", "telephone", "13900050002", "password", "x", "verifycode",
				server.lastCode("13900050002"), "referrerTelephone", "13900050001");
		myTab("13900050001");
		waitUntil(() -> rewardDialogs() == 1);
		Object missions = ((Map<String, Object>) call("mission/getmissionunlookcount").get("extraInfo")).get("count");
		Object asks = ((Map<String, Object>) call("ask/getaskunlookcount").get("extraInfo")).get("count");
		controller.pause().resume(); // hides the badges until the user info and counts load again
		// All five are polled together because each loads on its own.
		waitUntil(() -> ("" + server.gold("13900050001")).equals(text(home, R.id.corn))
				&& home.findViewById(R.id.tv_msgcount).getVisibility() == View.VISIBLE
				&& home.findViewById(R.id.tv_tuijian).getVisibility() == View.VISIBLE
				&& ("" + missions).equals(text(row(0), R.id.spread_num_text))
				&& ("" + asks).equals(text(row(0), R.id.question_num_text)));
		// The reward is not given again on resume: the dialog count stays at 1.
		assertEquals(80, server.gold("13900050001"));
		assertEquals(1, rewardDialogs());
		assertEquals("1", text(home, R.id.tv_msgcount));
		assertEquals("1", text(home, R.id.tv_tuijian));
	}

	@Test
	public void signInOncePerDay() throws Exception {
		loginAs("13900050003");
		myTab("13900050003");
		// The sign-in button sits on the header row.
		row(0).findViewById(R.id.check).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.notice) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The notice text is looked up inside the dialog's content view.
		assertEquals("您已签到成功获得5金币", text(dialog.findViewById(android.R.id.content), R.id.notice));
		dialog.findViewById(R.id.sure).performClick();
		waitUntil(() -> ("" + server.gold("13900050003")).equals(text(home, R.id.corn)));
		row(0).findViewById(R.id.check).performClick();
		// A second sign-in on the same day is refused by the server with a toast.
		waitUntil(() -> "今天已经签到过了，明天再来吧".equals(toast()));
	}

	/**
	 * Writes a 400 × 400 black JPEG after making its parent folders; the file name's extension
	 * does not change the format written.
	 */
	private static File picture(File file) throws Exception {
		file.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/** Answers the next activity started for a result, as the gallery, camera or crop screen would. */
	private static Intent answer(Activity home, Intent data) {
		// Removes the pending request and answers it with RESULT_OK, so each call consumes one
		// started activity; idle then runs whatever the result triggers.
		IntentForResult next = shadowOf(home).getNextStartedActivityForResult();
		shadowOf(home).receiveResult(next.intent, Activity.RESULT_OK, data);
		idle();
		return next.intent;
	}

	/** Crops (writes the crop's output file), then waits for the upload and shows the new avatar. */
	@SuppressWarnings("unchecked")
	private static void cropAndUpload(HomeActivity home) throws Exception {
		// peek leaves the crop request in place for answer to take.
		Intent crop = shadowOf(home).peekNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The test writes the picture to the crop's output uri before answering, as the crop
		// screen would.
		picture(new File(((Uri) crop.getParcelableExtra("output")).getPath()));
		answer(home, null);
		waitUntil(() -> "头像修改成功！".equals(toast()));
		ImageView avatar = (ImageView) MyFragment.getInstance().getView().findViewById(R.id.mCircleImageView);
		// The avatar shown is 200 px wide although the picture written is 400 px.
		assertEquals(200, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
		String url = "" + ((Map<String, Object>) call("user/getmyinfo").get("results")).get("avatar");
		assertTrue(url, url.startsWith(server.getUrl() + "/files/"));
	}

	@Test
	public void avatarFromTheGalleryCroppedAndUploaded() throws Exception {
		// Storage is marked mounted because the picture paths lie under it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		loginAs("13900050004");
		myTab("13900050004");
		MyFragment.getInstance().getView().findViewById(R.id.mCircleImageView).performClick();
		// Item 0 of the avatar dialog leads to the gallery; the camera test uses item 1.
		shadowOf(dialog()).clickOnItem(0);
		File chosen = picture(new File(Environment.getExternalStorageDirectory(), "DCIM/chosen.png"));
		answer(home, new Intent().setData(Uri.fromFile(chosen)));
		cropAndUpload(home);
	}

	@Test
	public void avatarFromTheCamera() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		loginAs("13900050005");
		myTab("13900050005");
		MyFragment.getInstance().getView().findViewById(R.id.mCircleImageView).performClick();
		shadowOf(dialog()).clickOnItem(1);
		// The camera request names the file the shot goes to, and the test writes the picture
		// there.
		Uri shot = shadowOf(home).peekNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		picture(new File(shot.getPath()));
		answer(home, null);
		// After the shot, the crop request must read that same file.
		assertEquals(shot, shadowOf(home).peekNextStartedActivityForResult().intent.getData());
		cropAndUpload(home);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void exchangeCodesPagedShownOpenedAndDeleted() throws Exception {
		loginAs("13900050006");
		int[] items = { server.addMallItem("电饭煲", 1, 1, 0), server.addMallItem("餐券", 2, 1, 0),
				server.addMallItem("电影票", 3, 1, 0) };
		// The finally block removes the mall items even when a check fails.
		try {
			for (int id : items) {
				// Receiving each item gives the user one exchange code.
				call("mall/receive", "id", "" + id);
			}
			exchangeCodes(items);
		} finally {
			for (int id : items) {
				server.removeMallItem(id);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void exchangeCodes(int[] items) throws Exception {
		// Size 9 fetches all three codes at once. codes[2] pairs with items[0], the first item
		// received, and codes[0] with items[2].
		List<Map<String, Object>> codes = (List<Map<String, Object>>) call("mall/exchangerecord", "size", "9").get("results");
		Map<String, Object> first = codes.get(2);
		// Checking the code marks it used, so its row shows 已换购 and can be deleted.
		call("mall/checkqrcode", "id", "" + first.get("id"), "mallid", "" + items[0], "randcode", "" + first.get("code"));
		myTab("13900050006");
		// The tab shows two codes first, then three after load-more.
		waitUntil(() -> rows(list()) == 2);
		// Position 3 is the footer after the header and two rows; the same view is read again
		// after loading.
		final View footer = row(3);
		assertEquals("加载更多", text(footer, R.id.btnLoadMore));
		footer.findViewById(R.id.btnLoadMore).performClick();
		waitUntil(() -> rows(list()) == 3);
		assertEquals("已加载全部", text(footer, R.id.btnLoadMore));
		// Row 1 is the film ticket, still unused; row 3 is the used code for the first item.
		assertEquals("电影票", text(row(1), R.id.tvtitle));
		assertEquals("未换购", text(row(1), R.id.tv_jinbi));
		assertEquals("已换购", text(row(3), R.id.tv_jinbi));

		row(1).findViewById(R.id.tv_layout).performClick();
		Intent detail = shadowOf(home).getNextStartedActivity();
		assertEquals(UUMallDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("fromMy", detail.getAction());
		assertEquals(items[2], detail.getIntExtra("uid", 0));
		assertEquals(((Number) codes.get(0).get("id")).intValue(), detail.getIntExtra("rid", 0));

		// An unused code refuses deletion with a toast, while the used one asks for confirmation.
		row(1).findViewById(R.id.tv_layout).performLongClick();
		assertEquals("该换购码尚不能删除", toast());
		row(3).findViewById(R.id.tv_layout).performLongClick();
		AlertDialog confirm = dialog();
		assertEquals("您确定删除该换购码吗？", message(confirm));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The server list must shrink to two before the tab is expected to show two rows.
		waitUntil(() -> ((List<?>) call("mall/exchangerecord", "size", "9").get("results")).size() == 2);
		waitUntil(() -> rows(list()) == 2);

		// With the other two used as well, deleting them one by one empties the list.
		for (int i = 0; i < 2; i++) {
			// Marks the other two codes used: codes[0] with items[2], then codes[1] with items[1].
			call("mall/checkqrcode", "id", "" + codes.get(i).get("id"), "mallid", "" + items[2 - i], "randcode", "" + codes.get(i).get("code"));
		}
		// Home is closed and reopened so the tab reloads the codes with their new state.
		closeHome();
		myTab("13900050006");
		waitUntil(() -> rows(list()) == 2 && "已换购".equals(text(row(1), R.id.tv_jinbi)));
		// Always deletes row 1; each deletion should leave one row fewer, first 1 and then 0.
		for (int left = 1; left >= 0; left--) {
			row(1).findViewById(R.id.tv_layout).performLongClick();
			ok(dialog());
			// Copied into a final local because the lambda needs an effectively final value.
			final int shown = left;
			waitUntil(() -> rows(list()) == shown);
		}
	}

	@Test
	public void favouriteAndPublishedMenusOpenTheirLists() throws Exception {
		loginAs("13900050007");
		myTab("13900050007");
		View header = row(0);
		header.findViewById(R.id.favourate).performClick();
		// The favourite tab's menu has three rows.
		assertEquals(3, rows(list()));
		// Position 1 in the favourite tab opens MyListActivity for new homes with the MyFavor
		// action.
		list().performItemClick(row(1), 1, 0);
		Intent favour = shadowOf(home).getNextStartedActivity();
		assertEquals(MyListActivity.class.getName(), favour.getComponent().getClassName());
		assertEquals("MyFavor", favour.getAction());
		assertEquals("我的新房", favour.getStringExtra("title"));
		assertEquals("收藏", favour.getStringExtra("type"));

		header.findViewById(R.id.publish).performClick();
		// In the published tab, position 2 opens MyListActivity for rentals with the MyHouse
		// action, and position 3 opens the buy-house list.
		list().performItemClick(row(2), 2, 0);
		Intent mine = shadowOf(home).getNextStartedActivity();
		assertEquals("MyHouse", mine.getAction());
		assertEquals("我的租房", mine.getStringExtra("title"));
		assertEquals("房产", mine.getStringExtra("type"));
		list().performItemClick(row(3), 3, 0);
		assertEquals(BuyHouseListActivity.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());
	}
}
