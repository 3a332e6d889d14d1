/*
 * Opens the search screen directly and types one keyword. For each of three type options it clicks
 * the option, then the search button, and checks that the started list activity matches the type
 * and carries the keyword as its title extra.
 */
package com.app.ui.search;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.app.ui.house.HouseListActivity;
import com.app.ui.newhouse.NewHouseListActivity;
import com.app.ui.secondary.SecondaryListActivity;
import com.ymlinyi360.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Nothing in the app starts SearchActivity: it is opened directly. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@Test
	public void typeAndWordsOpenTheMatchingListWithTitle() {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) search.findViewById(R.id.edit)).setText("兰山");
		// types and lists are parallel arrays: the option at index i must open the list class at
		// the same index, so a new type needs an entry in both.
		int[] types = { R.id.newhouse, R.id.tenement, R.id.secondhouse };
		Class<?>[] lists = { NewHouseListActivity.class, HouseListActivity.class, SecondaryListActivity.class };
		for (int i = 0; i < types.length; i++) {
			search.findViewById(types[i]).performClick();
			search.findViewById(R.id.search_btn).performClick();
			// getNextStartedActivity removes the intent it returns, so each loop pass sees only
			// the one its own click started.
			Intent list = shadowOf(search).getNextStartedActivity();
			assertEquals(lists[i].getName(), list.getComponent().getClassName());
			assertEquals("兰山", list.getStringExtra("title"));
		}
	}
}
