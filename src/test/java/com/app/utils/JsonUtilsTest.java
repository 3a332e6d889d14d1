/*
 * Checks that JsonUtils turns org.json objects and arrays into plain Java maps and lists, at any
 * depth. Booleans keep their type. JSON null is kept as a null value in objects but dropped from
 * arrays, so the two cases need different checks from callers.
 */
package com.app.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

	@Test
	@SuppressWarnings("unchecked")
	public void nestedObjectsAndArraysBecomeMapsAndLists() throws Exception {
		Map<String, Object> map = JsonUtils.jsonToMap(new JSONObject(
				"{\"errorCode\":0,\"results\":{\"list\":[{\"id\":\"7\",\"isPraise\":true}]}}"));

		Map<String, Object> results = (Map<String, Object>) map.get("results");
		List<Object> list = (List<Object>) results.get("list");
		Map<String, Object> row = (Map<String, Object>) list.get(0);
		// Compared as a string, so the test does not fix which number type the conversion
		// produces.
		assertEquals("0", "" + map.get("errorCode"));
		assertEquals("7", row.get("id"));
		assertEquals(Boolean.TRUE, row.get("isPraise"));
	}

	@Test
	public void jsonNullValueIsKeptAsNull() throws Exception {
		Map<String, Object> map = JsonUtils.jsonToMap(new JSONObject("{\"errorStr\":null}"));

		// The key stays with a null value, so containsKey alone does not prove a value is present.
		assertTrue(map.containsKey("errorStr"));
		assertNull(map.get("errorStr"));
	}

	@Test
	public void nullArrayElementsAreDropped() throws Exception {
		List<Object> list = JsonUtils.jsonToArray(new JSONArray("[1,null,\"a\"]"));

		// Three elements in, two out: the null is skipped and the rest keep their order, so later
		// indexes shift down by one.
		assertEquals(Arrays.<Object>asList(1, "a"), list);
	}

}
