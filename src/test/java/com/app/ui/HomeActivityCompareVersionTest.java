/*
 * Pins HomeActivity.compareVersion. Dot-separated parts are compared as numbers from the left, a
 * longer version whose leading parts are equal counts as newer, and a null old version yields 0,
 * so no update is offered.
 */
package com.app.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * HomeActivity.compareVersion(old, new): 1 when new is newer, -1 when older, 0 when the same.
 */
public class HomeActivityCompareVersionTest {

	@Test
	public void higherPartIsNewer() {
		assertEquals(1, HomeActivity.compareVersion("1.0", "1.1"));
	}

	@Test
	public void lowerPartIsOlder() {
		assertEquals(-1, HomeActivity.compareVersion("2.1", "2.0"));
	}

	@Test
	public void sameVersionIsNotAnUpdate() {
		assertEquals(0, HomeActivity.compareVersion("1.2.3", "1.2.3"));
	}

	@Test
	public void extraPartIsNewer() {
		assertEquals(1, HomeActivity.compareVersion("1.0", "1.0.1"));
	}

	@Test
	public void partsAreComparedAsNumbers() {
		// "1.10" against "1.9" compares 10 with 9, so the new version is older (-1), while a
		// string comparison would order them the other way.
		assertEquals(-1, HomeActivity.compareVersion("1.10", "1.9"));
		assertEquals(1, HomeActivity.compareVersion("9.0", "10.0"));
	}

	@Test
	public void missingVersionIsNotAnUpdate() {
		assertEquals(0, HomeActivity.compareVersion(null, "1.0"));
	}

}
