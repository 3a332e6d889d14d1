/*
 * Drives the app's start path under Robolectric against the stub server from AppTestBase.
 * startsAtHome builds the splash from the package manager's launch intent, waits for its two guide
 * pictures to turn, and follows the intent it starts into HomeActivity, whose texts it checks and
 * optionally saves as a screenshot. The other tests cover the splash's turning handler across a
 * fling, a leave and a return, and the splash going straight to Home when the server lists no
 * pictures or cannot be reached. texts and collect walk the window's view tree for on-screen text,
 * and screenshot draws the window only in native graphics mode.
 */
package com.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.app.constant.Constant;
import com.app.ui.FlipGuideActivity;
import com.app.ui.HomeActivity;
import com.app.ui.HomeFragment;
import com.ymlinyi360.android.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: the manifest's launcher (the splash) against the stub server, on to HomeActivity.
 * startsAtHome prints the texts each screen shows ([splash], [home]); with
 * -Drobolectric.graphicsMode=NATIVE it also draws the home screen into target/home.png (its pictures
 * need the JVM option --add-opens=java.base/java.io=ALL-UNNAMED, e.g. in JDK_JAVA_OPTIONS).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

	@Test
	public void startsAtHome() throws Exception {
		// The base URL must already be the stub server's address plus "/index.php?", so every
		// request the screens build below reaches the stub server.
		assertEquals(server.getUrl() + "/index.php?", Constant.BASEURL);
		// Two pictures, so the page counter reads "1/2" and then "2/2", and the flipper holds two
		// children.
		server.setAdPics("/files/guide-1.png", "/files/guide-2.png");
		// The class is still given explicitly; the launch intent only gives the splash the same
		// action and categories a launcher start would.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		final FlipGuideActivity splash = Robolectric.buildActivity(FlipGuideActivity.class, launch).setup().get();
		final TextView page = (TextView) splash.findViewById(R.id.page);
		// The text is read as "" + getText(), so a null text compares as "null" instead of
		// throwing inside the wait.
		waitUntil(() -> "1/2".equals("" + page.getText()));
		assertEquals(2, ((ViewFlipper) splash.findViewById(R.id.flipper)).getChildCount());
		System.out.println("[splash] " + texts(splash));
		// The splash turns to the second picture by itself, with no touch from the test.
		waitUntil(() -> "2/2".equals("" + page.getText()));
		final Intent[] next = new Intent[1];
		// Each getNextStartedActivity call takes the intent off the shadow's queue, so the lambda
		// keeps the one it polled in the one-element array.
		waitUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());

		// Home is built from the very intent the splash started, so any extras the splash puts on
		// it reach Home.
		ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, next[0]).setup();
		try {
			showsHome(c.get());
		} finally {
			c.pause().stop().destroy(); // its pages are static singletons: hand them back detached
		}
	}

	/**
	 * Reads the home page through HomeFragment's static instance. It waits until the banner
	 * counter ends in "/3" and the news list has more than two rows; the adapter holds two rows
	 * besides the news items, so a count above two means news has arrived.
	 */
	private static void showsHome(HomeActivity home) throws Exception {
		final View homePage = HomeFragment.getInstance().getView();
		final ListView news = (ListView) homePage.findViewById(R.id.listView);
		waitUntil(() -> text(homePage, R.id.number).endsWith("/3")
				&& news.getAdapter().getCount() > 2);
		// The one-second pause gives delayed work time to fall due, and the always-true condition
		// makes the following waitUntil return at its first check.
		Thread.sleep(1000);
		waitUntil(() -> true);
		assertEquals(View.VISIBLE, home.findViewById(R.id.ll_main).getVisibility());
		List<String> texts = texts(home);
		System.out.println("[home] " + texts);
		// The expected texts are tab labels, shortcut labels and a news title from the stub data;
		// containsAll ignores their order and any further texts.
		assertTrue(texts.containsAll(Arrays.asList("首页", "我的", "更多", "新房", "UU商城", "临沂春季房展会本周末开幕")));
		screenshot(home, "home.png");
	}

	@Test
	public void aFlingsLoopEndsWithTheSplashAndAReturnTurnsOn() throws Exception {
		server.setAdPics("/files/guide-1.png", "/files/guide-2.png");
		ActivityController<FlipGuideActivity> c = Robolectric.buildActivity(FlipGuideActivity.class).setup();
		final TextView page = (TextView) c.get().findViewById(R.id.page);
		waitUntil(() -> "1/2".equals("" + page.getText()));
		// A fling from x=400 to x=100 in 50 ms with x velocity -2000 is a leftward fling across
		// the splash.
		c.get().onFling(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 400, 300, 0),
				MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 100, 300, 0), -2000, 0);
		idle();
		// The handler is read by its private field name "handler", so renaming that field breaks
		// this test.
		Handler turns = ReflectionHelpers.getField(c.get(), "handler");
		assertTrue(turns.hasMessages(0));
		c.pause().stop().destroy();
		// Destroying the splash removes its pending what=0 message, so no turn is left queued for
		// a destroyed activity.
		assertFalse(turns.hasMessages(0));

		// Left and come back to, the splash turns on to the next picture.
		c = Robolectric.buildActivity(FlipGuideActivity.class).setup();
		final TextView again = (TextView) c.get().findViewById(R.id.page);
		waitUntil(() -> "1/2".equals("" + again.getText()));
		// Stop and then restart the same activity; the expected "2/2" shows that the return turns
		// to the next picture.
		c.pause().stop();
		c.restart().start().resume();
		waitUntil(() -> "2/2".equals("" + again.getText()));
	}

	@Test
	public void splashWithoutPicturesGoesHome() throws Exception {
		// With no pictures, the splash must start Home without waiting, which the 4000 ms bound
		// below checks.
		server.setAdPics();
		long start = System.currentTimeMillis();
		final FlipGuideActivity empty = Robolectric.buildActivity(FlipGuideActivity.class).setup().get();
		waitUntil(() -> shadowOf(empty).getNextStartedActivity() != null);
		assertTrue(System.currentTimeMillis() - start < 4000);

		// Nothing listens on loopback port 1, so the request fails at once, and the splash must
		// still go to Home.
		Constant.BASEURL = "http://127.0.0.1:1/index.php?";
		final FlipGuideActivity offline = Robolectric.buildActivity(FlipGuideActivity.class).setup().get();
		final Intent[] next = new Intent[1];
		waitUntil(() -> (next[0] = shadowOf(offline).getNextStartedActivity()) != null);
		assertEquals(HomeActivity.class.getName(), next[0].getComponent().getClassName());
	}

	/** The visible texts of an activity's window, in layout order. */
	static List<String> texts(Activity activity) {
		// Texts are gathered depth-first from the decor view, so they come in layout order.
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View v, List<String> out) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		// A view is skipped with all its children when it is not shown, has no height, or lies
		// wholly outside the root's width. For example, with a root 480 wide, a view at x=480 is
		// skipped, and so is one at x=-480 that is 480 wide, because -480+480 <= 0. This drops the
		// off-screen pages of flippers and pagers.
		if (!v.isShown() || v.getHeight() == 0 || at[0] >= v.getRootView().getWidth() || at[0] + v.getWidth() <= 0) {
			return;
		}
		// TextViews with empty text add nothing, though a TextView that is also a ViewGroup still
		// has its children visited.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	/**
	 * Only native graphics mode renders pixels; in any other mode the method returns without
	 * writing a file.
	 */
	static void screenshot(Activity activity, String name) throws Exception {
		if (ConfigurationRegistry.get(GraphicsMode.Mode.class) != GraphicsMode.Mode.NATIVE) {
			return; // the legacy graphics draw nothing
		}
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, so the view must already have been
		// measured and laid out.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The file goes into "target" under the working directory, and FileOutputStream throws if
		// that directory does not exist.
		FileOutputStream out = new FileOutputStream(new File("target", name));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
