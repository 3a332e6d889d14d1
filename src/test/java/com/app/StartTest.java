package com.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.app.constant.Constant;
import com.app.ui.FlipGuideActivity;
import com.app.ui.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the manifest's launcher (the splash) against the stub server, on to HomeActivity.
 * startsAtHome prints what the home screen shows and writes target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest extends AppTestBase {

	@Test
	public void startsAtHome() throws Exception {
		assertEquals(server.getUrl() + "/index.php?", Constant.BASEURL);
		System.out.println("t start " + System.currentTimeMillis());
		server.setAdPics("/files/guide-1.png", "/files/guide-2.png");
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		final ActivityController<FlipGuideActivity> splash = Robolectric.buildActivity(FlipGuideActivity.class, launch).setup();
		final TextView page = (TextView) splash.get().findViewById(com.ymlinyi360.android.R.id.page);
		waitUntil(() -> "1/2".equals("" + page.getText()));
		waitUntil(() -> "2/2".equals("" + page.getText()));
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(splash.get()).getNextStartedActivity()) != null);
		assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
		System.out.println("t home " + System.currentTimeMillis());
		final HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next[0]).setup().get();
		final TextView number = (TextView) home.findViewById(com.ymlinyi360.android.R.id.number);
		final android.widget.ListView news = (android.widget.ListView) home.findViewById(com.ymlinyi360.android.R.id.listView);
		waitUntil(() -> "1/3".equals("" + number.getText()) && news.getAdapter().getCount() > 0);
		System.out.println("t loaded " + System.currentTimeMillis());
		Thread.sleep(500);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		List<String> texts = texts(home);
		System.out.println("[home] " + texts);
		screenshot(home, "home.png");
	}

	/** The visible texts of an activity's window, in layout order. */
	static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	static void screenshot(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(new File("target", name));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
