/*
 * Drives the broker application form. A user with no application opens it from the status tab,
 * fills in name, phone, SMS code, area and two card pictures, and submits through a confirm
 * dialog. Pictures reach the form as activity results: the helper answers the gallery with a file
 * or a content URI, and the camera by writing to the output path the form asked for, then waits
 * for the preview. One test submits a wrong code first, then the right one, and checks the record
 * on the server; the other walks the form's checks field by field.
 */
package com.app.ui.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.ymlinyi360.android.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrokeAuthenActivityTest extends BrokerTestBase {

	@Before
	public void mountStorage() {
		// The camera path needs mounted storage; the second test unmounts it to get the refusal
		// toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Controller of the last opened form, kept so leaveWhileLoading can take it away and back
	 * during a submit.
	 */
	private static ActivityController<BrokeAuthenActivity> form;

	/** Opens the form from the apply button of the status tab, as a logged-in user who has not applied. */
	private static BrokeAuthenActivity openForm(String phone) throws Exception {
		loginAs(phone);
		final BrokerMainActivity main = Robolectric.buildActivity(BrokerMainActivity.class).setup().get();
		// The click comes only once the button is enabled, which for a user with no application
		// follows the status fetch.
		waitUntil(() -> main.findViewById(R.id.broke_btn_authen).isEnabled());
		click(main, R.id.broke_btn_authen);
		Intent intent = shadowOf(main).getNextStartedActivity();
		form = Robolectric.buildActivity(BrokeAuthenActivity.class, intent).setup();
		return form.get();
	}

	/** A picture file of the size a phone camera would give. */
	private static void writePicture(File f) throws Exception {
		f.getParentFile().mkdirs();
		Bitmap b = Bitmap.createBitmap(800, 500, Bitmap.Config.ARGB_8888);
		// A random RGB colour with the alpha byte forced to FF, so the picture is opaque.
		b.eraseColor((int) (Math.random() * 0xFFFFFF) | 0xFF000000);
		FileOutputStream out = new FileOutputStream(f);
		b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
	}

	/**
	 * Taps a card's camera icon, picks the gallery (0, or 2 for a gallery picture with no file, as from a
	 * cloud album) or the camera (1), answers with a picture, waits for its upload.
	 */
	private static void addPicture(Activity a, int button, int choice, int preview) throws Exception {
		click(a, button);
		// choice % 2 maps both 0 and 2 to item 0, the gallery, and maps 1 to the camera.
		shadowOf(dialog()).clickOnItem(choice % 2);
		idle();
		IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
		Intent answer = null;
		if (choice != 1) {
			File f = new File(Environment.getExternalStorageDirectory(), "DCIM/card" + System.nanoTime() + ".jpg");
			writePicture(f);
			answer = new Intent().setData(Uri.fromFile(f));
			if (choice == 2) {
				// The data is swapped for a content URI with no file behind it, and the registered
				// stream lets the resolver serve the picture's bytes.
				answer.setData(Uri.parse("content://photos.cloud/" + f.getName()));
				shadowOf(a.getContentResolver()).registerInputStream(answer.getData(), new FileInputStream(f));
			}
		} else {
			assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, asked.intent.getAction());
			// The camera answer carries no data: the picture is written where EXTRA_OUTPUT points
			// and answer stays null.
			writePicture(new File(((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		}
		shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, answer);
		final ImageView view = (ImageView) a.findViewById(preview);
		waitUntil(() -> view.getDrawable() != null);
	}

	@Test
	public void applyWithCodeAreaAndBothCards() throws Exception {
		String p = phone();
		final BrokeAuthenActivity a = openForm(p);
		type(a, R.id.txtName, "张经纪");
		type(a, R.id.txtPhone, p);
		click(a, R.id.btnGetVCode);
		waitUntil(() -> !a.findViewById(R.id.btnGetVCode).isEnabled());
		// Asking for a code starts a countdown from 60 and keeps the button disabled.
		assertEquals("获取验证码(60)", text(a, R.id.btnGetVCode));
		waitUntil(() -> text(a, R.id.btnGetVCode).equals("获取验证码(59)"));
		// Picks a code that differs from the one last sent (111111 if that was 000000, otherwise
		// 000000), so the first submit is refused.
		type(a, R.id.txtVCode, "000000".equals(server.lastCode(p)) ? "111111" : "000000");
		pickArea(a, 2);
		// The third entry of the city wheel ends up as area 371302 in the record checked below.
		assertEquals("兰山区", text(a, R.id.txtCity));
		addPicture(a, R.id.imgCameraIdCard, 1, R.id.mimgIdCard);
		addPicture(a, R.id.imgCameraCard, 0, R.id.mimgCard);

		// A mistyped code, the form left while it is sent and back: the server's answer is shown and the form stays.
		click(a, R.id.broke_btn_ensure);
		assertEquals("是否确认提交认证申请？", message(dialog()));
		leaveWhileLoading(form, () -> ok(dialog()));
		waitUntil(() -> "验证码错误".equals(toast()));
		assertTrue(a.findViewById(R.id.broke_btn_ensure).isEnabled());

		// Types the code the server actually sent.
		type(a, R.id.txtVCode, server.lastCode(p));
		click(a, R.id.broke_btn_ensure);
		ok(dialog());
		waitUntil(() -> message(dialog()).equals("您的信息已经提交\n请等待系统通知！"));
		ok(dialog());
		assertTrue(a.isFinishing());

		@SuppressWarnings("unchecked")
		Map<String, Object> agent = (Map<String, Object>) call("agent/detail").get("results");
		assertEquals("张经纪", agent.get("userName"));
		assertEquals(p, agent.get("telephone"));
		// A numeric value may print as 371302.0; removing ".0" gives 371302 either way.
		assertEquals("371302", ("" + agent.get("areaThird")).replace(".0", ""));
		assertTrue(("" + agent.get("iCard")).startsWith(server.getUrl() + "/files/"));
		assertTrue(("" + agent.get("businessCard")).startsWith(server.getUrl() + "/files/"));
	}

	@Test
	public void formChecksEachFieldInTurn() throws Exception {
		String p = phone();
		BrokeAuthenActivity a = openForm(p);
		click(a, R.id.btnGetVCode);
		// Asking for a code with no phone typed is refused with the phone hint.
		assertEquals(a.getString(R.string.hint_phone), toast());

		// Each submit names the first missing field, in the order name, phone, code, area, ID
		// card, business card.
		click(a, R.id.broke_btn_ensure);
		assertEquals(a.getString(R.string.hint_name), toast());
		type(a, R.id.txtName, "张经纪");
		click(a, R.id.broke_btn_ensure);
		assertEquals(a.getString(R.string.hint_phone), toast());
		type(a, R.id.txtPhone, p);
		click(a, R.id.broke_btn_ensure);
		assertEquals(a.getString(R.string.hint_vcode), toast());
		type(a, R.id.txtVCode, "123456");
		click(a, R.id.broke_btn_ensure);
		assertEquals(a.getString(R.string.hint_city), toast());
		pickArea(a, 0);
		assertEquals("历下区", text(a, R.id.txtCity));
		click(a, R.id.broke_btn_ensure);
		assertEquals("请先上传身份证！", toast());
		// Choice 2 covers the content-URI picture path.
		addPicture(a, R.id.imgCameraIdCard, 2, R.id.mimgIdCard);
		click(a, R.id.broke_btn_ensure);
		assertEquals("请先上传名片！", toast());

		// No storage for a camera picture.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Item 1 of the dialog is the camera, which now fails at once with the SD-card toast.
		click(a, R.id.imgCameraCard);
		shadowOf(dialog()).clickOnItem(1);
		idle();
		assertEquals("无法保存照片，请检查SD卡是否挂载", toast());
	}
}
