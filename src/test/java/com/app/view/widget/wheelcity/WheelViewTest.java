package com.app.view.widget.wheelcity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * setCurrentItem tells the changing listeners, as the area pickers rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class WheelViewTest {

	@Test
	public void setCurrentItemFiresChangingListeners() {
		WheelView wheel = new WheelView(RuntimeEnvironment.getApplication());
		wheel.setViewAdapter(new ArrayWheelAdapter<String>(RuntimeEnvironment.getApplication(),
				new String[] { "济南", "青岛", "临沂" }));
		final int[] change = { -1, -1 };
		wheel.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView w, int oldValue, int newValue) {
				change[0] = oldValue;
				change[1] = newValue;
			}
		});

		wheel.setCurrentItem(2);

		assertEquals(0, change[0]);
		assertEquals(2, change[1]);
		assertEquals(2, wheel.getCurrentItem());
	}

}
