package com.app.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.app.AppTestBase;
import com.app.ui.more.MoreFragment;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts HomeActivity as the splash does (no extras) and destroys it after the test: its three
 * pages are static singletons, so each test must hand them back detached.
 */
public abstract class HomeScreenBase extends AppTestBase {

	protected ActivityController<HomeActivity> controller;
	protected HomeActivity home;

	/** Starts Home and waits until the home page shows its news. */
	protected HomeActivity startHome() throws Exception {
		controller = Robolectric.buildActivity(HomeActivity.class).setup();
		home = controller.get();
		waitUntil(() -> homePage(com.ymlinyi360.android.R.id.listView) != null
				&& ((android.widget.ListView) homePage(com.ymlinyi360.android.R.id.listView)).getAdapter().getCount() > 2);
		return home;
	}

	/** A view of the home page (the pages share some ids, so look inside the page). */
	protected View homePage(int id) {
		View page = HomeFragment.getInstance().getView();
		return page == null ? null : page.findViewById(id);
	}

	/** A view of the More page. */
	protected View morePage(int id) {
		return MoreFragment.getInstance().getView().findViewById(id);
	}

	/** The next screen started from Home (by the activity or one of its pages). */
	protected Intent next() {
		return shadowOf(home).getNextStartedActivity();
	}

	@After
	public void closeHome() throws Exception {
		if (controller != null) {
			// AsyncTasks run one after another: once this one is done, the pages' own answers
			// have reached them while they are still attached.
			waitForTasks();
			controller.pause().stop().destroy();
		}
	}
}
