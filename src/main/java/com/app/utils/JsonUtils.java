/*
 * Converts org.json trees into plain Java collections and fetches JSON from the server through
 * HttpUtils. jsonToMap and jsonToArray call each other recursively, turning objects into HashMaps
 * and arrays into ArrayLists while keeping strings, numbers and booleans unchanged. The fetch
 * helpers call HttpUtils, parse the body and convert it. A failed request or invalid JSON comes
 * back as null, except in getList, which returns an empty list.
 */
package com.app.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	private final static int GET = 1;

	private final static int POST = 2;

	public static HashMap<String, Map<String, Object>> cacheMap = new HashMap<String, Map<String, Object>>();

	/**
	 * Elements of other types, including JSONObject.NULL, are skipped, so the result can be
	 * shorter than arr: [1, null, "a"] becomes [1, "a"].
	 */
	public static List<Object> jsonToArray(JSONArray arr) throws Exception {
		List<Object> ret = new ArrayList<Object>(arr.length());

		for (int i = 0; i < arr.length(); i++) {
			Object elem = arr.get(i);

			if (elem instanceof JSONObject) {
				ret.add(jsonToMap((JSONObject) elem));

			} else if (elem instanceof JSONArray) {
				ret.add(jsonToArray((JSONArray) elem));

			} else if (elem instanceof String) {
				ret.add(elem);
			} else if (elem instanceof Number) {
				ret.add(elem);
			} else if (elem instanceof Boolean) {
				ret.add(elem);
			}

		}
		return ret;
	}

	/**
	 * A JSON null is kept as its key mapped to Java null, so containsKey still reports the key.
	 */
	public static Map<String, Object> jsonToMap(JSONObject json)
			throws Exception {

		Map<String, Object> ret = new HashMap<String, Object>();

		Iterator<?> keys = json.keys();

		while (keys.hasNext()) {

			String key = (String) keys.next();

			Object value = json.get(key);

			if (value instanceof JSONObject) {

				ret.put(key, jsonToMap((JSONObject) value));

			} else if (value instanceof JSONArray) {

				ret.put(key, jsonToArray((JSONArray) value));

			} else if (value instanceof String) {

				ret.put(key, value);

			} else if (value instanceof Number) {

				ret.put(key, value);
			} else if (value == JSONObject.NULL) {
				ret.put(key, null);
			} else if (value instanceof Boolean) {

				ret.put(key, value);
			}
		}

		return ret;

	}

	/**
	 * method is 1 for GET and 2 for POST; any other value returns null without sending a request.
	 */
	public static Map<String, Object> getMapForUrl(String url,
			List<Map<String, Object>> data, int method) {
		if (method == GET) {
			return getMapForGet(url, data);
		} else if (method == POST) {
			return getMapForPost(url, data);
		} else {
			return null;
		}

	}

	private static Map<String, Object> getMapForGet(String url,
			List<Map<String, Object>> data) {
		Map<String, Object> map = null;
		try {
			// The GET body is parsed as is, without removing a leading byte order mark.
			String result = HttpUtils.queryStringForGet(url, data);
			if (result != null) {
				JSONObject json = new JSONObject(result);
				map = JsonUtils.jsonToMap(json);
				if (map != null) {
					return map;
				} else {
					map = null;
				}
			} else {
				map = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * Parses a string the caller already has, and returns null for null input or text that is not
	 * a JSON object.
	 */
	public static Map<String, Object> getDataMap(String data) {

		if (data != null) {
			try {
				JSONObject json = new JSONObject(JsonUtils.JSONTokener(data));
				Map<String, Object> map = JsonUtils.jsonToMap(json);
				if (map != null) {
					return map;
				} else {
					return null;
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else {
			return null;
		}

	}

	/**
	 * Expects a top-level JSON array; a null url, a failed POST or invalid JSON all yield an empty
	 * list, never null.
	 */
	public static List<Object> getList(String url,List<Map<String, Object>> data) {
		List<Object> list = null;
		if (url != null) {
			String result = HttpUtils.queryStringForPost(url, data);
			if (result != null) {
				try {
					JSONArray jsonArray = new JSONArray(result);
					list = JsonUtils.jsonToArray(jsonArray);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else {
			list = new ArrayList<Object>();
		}
		if (list == null) {
			list = new ArrayList<Object>();
		}
		return list;
	}

	private static Map<String, Object> getMapForPost(String url,
			List<Map<String, Object>> data) {
		Map<String, Object> map = null;
		try {
			String result = HttpUtils.queryStringForPost(url, data);
			if (result != null) {
				JSONObject json = new JSONObject(JsonUtils.JSONTokener(result));
				map = JsonUtils.jsonToMap(json);
				if (map != null) {
					return map;
				} else {
					map = null;
				}
			} else {
				map = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	public static String JSONTokener(String in) {
		// consume an optional byte order mark (BOM) if it exists
		if (in != null && in.startsWith("\ufeff")) {
			in = in.substring(1);
		}
		return in;
	}

}
