/*
 * Copies the area database from assets before each test and closes Db after it. The tests then
 * check that id-range queries find an area's children. Ids nest by two digits: province 37 has
 * cities between 3700 and 3800, and city 3713 has districts between 371300 and 371400.
 */
package com.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * The area database copied from assets (as HomeActivity does) answers the pickers' queries.
 */
@RunWith(RobolectricTestRunner.class)
public class DbAreaTest {

	/** The directory Db.java and HomeActivity name; on the test machine a host path. */
	private static final String DB_DIR = "/data/data/com.ymlinyi360.android/databases/";

	@Before
	public void copyDatabase() throws Exception {
		// Created first so the copy has a directory to write into.
		new File(DB_DIR).mkdirs();
		// Run before the copy so the file is not replaced under a connection held from an earlier
		// test.
		Db.closeDb();
		FileUtils.copyDataBase(RuntimeEnvironment.getApplication(), DB_DIR);
	}

	@After
	public void closeDatabase() {
		Db.closeDb();
	}

	@Test
	public void provincesHaveShandongFifth() {
		// No order by clause, so the fifth row depends on the order in which the table stores its
		// rows.
		List<Map<String, Object>> provinces = Db.select("select * from tbl_area where areaID < 100");

		assertEquals("山东", provinces.get(4).get("areaName"));
		assertEquals("37", provinces.get(4).get("areaID"));
	}

	@Test
	public void childRangeGivesTheCitiesOfAProvince() {
		// (37 + 1) * 100 = 3800 and 37 * 100 = 3700: both bounds are exclusive, so only the
		// four-digit children of 37 match.
		List<Map<String, Object>> cities = Db.select(
				"select * from tbl_area where areaID < ? and areaID > ?", (37 + 1) * 100, 37 * 100);

		assertEquals(3, cities.size());
		assertEquals("临沂", cities.get(2).get("areaName"));
	}

	@Test
	public void strippedDistrictNameMatchesWithLike() {
		// One level down: 371300 < id < 371400. like %兰山% matches a name given without its suffix.
		Map<String, Object> district = Db.selectUnique(
				"select * from tbl_area where areaID < ? and areaID > ? and areaName like ?",
				(3713 + 1) * 100, 3713 * 100, "%兰山%");

		assertEquals("371302", district.get("areaID"));
	}

	@Test
	public void noRowsGivesNull() {
		// No province has id 99, and select returns null rather than an empty list, so callers
		// must check for null.
		assertNull(Db.select("select * from tbl_area where areaID = ?", 99));
	}

}
