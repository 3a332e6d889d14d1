/*
 * Tests the shake screen in Robolectric with a shadowed accelerometer, vibrator and server. A
 * strong enough shake or the lottery button starts a draw: the server deducts the cost and adds
 * the prize, a result dialog shows, and the user's gold shown and stored is refreshed. While a
 * draw is running or its dialog is open, the sensor listener stays unregistered. It is registered
 * again after the dialog closes, is cancelled, or the server refuses the draw. Other tests check
 * that a screen destroyed mid-draw shows no dialog, and that a redeemable prize leads to the
 * exchange records, where a note can be saved.
 */
package com.app.ui.lottery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.app.result.UserInfo;
import com.app.utils.UserInfoUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.ymlinyi360.android.R;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ShakeActivityTest extends PointsTestBase {

	/**
	 * Waits until the cost label shows the server's current cost, so the test starts only after
	 * the screen has loaded its settings.
	 */
	private ShakeActivity open() throws Exception {
		final ShakeActivity a = Robolectric
				.buildActivity(ShakeActivity.class, new Intent(RuntimeEnvironment.getApplication(), ShakeActivity.class))
				.setup().get();
		waitUntil(() -> text(a, R.id.gold).equals(cost() + "金币"));
		return a;
	}

	/**
	 * Reads the cost from the server on every call instead of caching it, because one test changes
	 * that setting and restores it.
	 */
	private static int cost() {
		return Integer.parseInt("" + call("setting/detail", "settingname", "摇一摇").get("results"));
	}

	/** Waits for the next result dialog of a draw. */
	private static AlertDialog result(AlertDialog before) throws Exception {
		// Comparing against the previous dialog keeps a draw from returning the dialog of the one
		// before. With null, any dialog that shows will do.
		waitUntil(() -> dialog() != before && dialog() != null);
		return dialog();
	}

	@Test
	public void shakeDrawsAndRefreshesGold() throws Exception {
		UserInfo user = loginAs(phone());
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		ShadowSensorManager sensors = shadowOf(sm);
		// The accelerometer must be registered before the screen opens, so the screen finds it and
		// adds exactly one listener.
		sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		final ShakeActivity a = open();
		TextView top = (TextView) a.findViewById(R.id.top_gold);
		assertEquals(user.getGold(), "" + top.getText());
		assertEquals(1, sensors.getListeners().size());

		// A tilt under 13 m/s² sideways draws nothing.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 9f, 0f, 0f }).build());
		// The reading is under the threshold in every axis, so idling the main looper leaves no
		// dialog.
		idle();
		assertNull(dialog());

		// Only the size of the reading counts, so -15 on one axis passes the threshold. The draw
		// vibrates for 200 ms.
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { -15f, 2f, 9f }).build());
		Vibrator vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(200, shadowOf(vibrator).getMilliseconds());
		AlertDialog dialog = result(null);
		// While the result dialog is open, the listener is off, so further shakes cannot start a
		// second draw.
		assertTrue(sensors.getListeners().isEmpty());
		int gold = server.gold(user.getTelephone());
		waitUntil(() -> ("" + top.getText()).equals("" + gold));
		assertEquals("" + gold, UserInfoUtils.getLoginInfo(a).getGold());
		List<Map<String, Object>> records = (List<Map<String, Object>>) call("yyygift/lotteryrecord", "page", "1", "size", "10").get("results");
		assertEquals(1, records.size());
		assertEquals(records.get(0).get("title"), shadowOf(dialog).getTitle().toString());
		assertEquals(records.get(0).get("titleLocal"), message(dialog));
		// New gold is the old gold minus the cost plus the prize's gold. For example, 300 gold, a
		// cost of 20 and a 5-gold prize leave 285.
		assertEquals(Integer.parseInt(user.getGold()) - cost() + ((Number) records.get(0).get("gold")).intValue(), gold);

		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		// Closing with the negative button registers the listener again.
		assertEquals(1, sensors.getListeners().size());

		// A prize closed by the back key, then a draw the server refuses: each time shaking works again.
		SensorEvent strong = SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { 15f, 0f, 9f }).build();
		sensors.sendSensorEventToListeners(strong);
		// The new dialog is told apart from the closed one by passing that dialog in. Cancelling
		// it also re-registers the listener.
		result(dialog).cancel();
		idle();
		assertEquals(1, sensors.getListeners().size());
		String cost = "" + cost();
		// Setting the cost to 100000 makes the server refuse the draw. The finally block restores
		// the real cost even if the wait fails, so later tests see it.
		server.setSetting("摇一摇", "100000");
		try {
			sensors.sendSensorEventToListeners(strong);
			waitUntil(() -> ("" + toast()).startsWith("金币不足"));
		} finally {
			server.setSetting("摇一摇", cost);
		}
		assertEquals(1, sensors.getListeners().size());
	}

	@Test
	public void aScreenLeftDuringADrawShowsNoPrize() throws Exception {
		richUser(100);
		final ActivityController<ShakeActivity> c = Robolectric.buildActivity(ShakeActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ShakeActivity.class)).setup();
		waitUntil(() -> text(c.get(), R.id.gold).equals(cost() + "金币"));
		// The click and the destroy both run inside server.hold, so the draw's reply can only be
		// handled after the screen is gone. waitForTasks then lets that reply finish.
		server.hold(() -> {
			c.get().findViewById(R.id.lottery).performClick();
			idle();
			c.pause().stop().destroy();
		});
		waitForTasks();
		assertNull(dialog());
	}

	@Test
	public void buttonDrawOfRedeemablePrizeLeadsToItsRecordAndNote() throws Exception {
		UserInfo user = richUser(2000);
		final ShakeActivity a = open();
		AlertDialog dialog = null;
		// Prizes are random, so the test draws up to 80 times until a dialog shows its positive
		// button. Each other dialog is closed first so the next click can start a new draw.
		for (int i = 0; i < 80; i++) {
			a.findViewById(R.id.lottery).performClick();
			dialog = result(dialog);
			if (dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE) {
				break;
			}
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			idle();
		}
		Button go = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("前往兑换", "" + go.getText());
		String prize = shadowOf(dialog).getTitle().toString();
		go.performClick();
		idle();

		// The positive button starts the exchange records screen. Its gold field must match the
		// server's gold after all the draws.
		final ExchangeRecordActivity records = follow(a, ExchangeRecordActivity.class);
		final PullToRefreshListView list = (PullToRefreshListView) records.findViewById(R.id.listView);
		waitUntil(() -> rows(list) > 0);
		assertEquals("" + server.gold(user.getTelephone()), text(records, R.id.gold));
		View row = row(list, 0);
		// The record name ends with the prize title from the dialog. A new record has no note and
		// waits for one.
		assertTrue(text(row, R.id.name).endsWith(prize));
		assertEquals("未填写", text(row, R.id.number));
		assertEquals("待填写", text(row, R.id.stats));

		// The note dialog: unchanged text only closes it; a new note is saved and the list reloaded.
		row.findViewById(R.id.edit).performClick();
		AlertDialog note = dialog();
		EditText edit = (EditText) note.findViewById(R.id.edit);
		assertFalse(edit.getHint().toString().isEmpty());
		// Confirming the unchanged hint text closes the dialog without a toast, which shows that
		// no request was sent.
		note.findViewById(R.id.sure).performClick();
		assertFalse(note.isShowing());
		assertNull(toast());

		row.findViewById(R.id.edit).performClick();
		note = dialog();
		((EditText) note.findViewById(R.id.edit)).setText("13700001111 张三");
		note.findViewById(R.id.sure).performClick();
		waitUntil(() -> "修改成功".equals(toast()));
		// After a note is saved, the list reloads from the server. The row shows the note and its
		// status changes, both checked against the server's redeem record.
		waitUntil(() -> text(row(list, 0), R.id.number).equals("13700001111 张三"));
		Map<String, Object> first = ((List<Map<String, Object>>) call("user/redeemrecord", "page", "1", "size", "10")
				.get("results")).get(0);
		assertEquals("13700001111 张三", first.get("redeemContent"));
		assertEquals("待处理", text(row(list, 0), R.id.stats));
	}
}
