package stubserver;

import java.util.List;
import java.util.function.Function;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/** The reply envelope {errorCode, errorStr, results, extraInfo} and small JSON helpers. */
final class Api {

	interface Handler {
		JsonObject handle(Req r);
	}

	/** A failed request: errorCode (non-zero) and a Chinese errorStr. */
	static final class Error extends RuntimeException {
		final int code;

		Error(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	static Error fail(String message) {
		return new Error(1, message);
	}

	static JsonObject ok(JsonElement results) {
		return ok(results, new JsonObject(), "操作成功");
	}

	static JsonObject ok(JsonElement results, JsonElement extraInfo) {
		return ok(results, extraInfo, "操作成功");
	}

	static JsonObject ok(JsonElement results, JsonElement extraInfo, String errorStr) {
		JsonObject o = new JsonObject();
		o.addProperty("errorCode", 0);
		o.addProperty("errorStr", errorStr);
		o.add("results", results == null ? JsonNull.INSTANCE : results);
		o.add("extraInfo", extraInfo == null ? new JsonObject() : extraInfo);
		return o;
	}

	/** A success without data; results is an empty object. */
	static JsonObject done(String message) {
		return ok(new JsonObject(), new JsonObject(), message);
	}

	static JsonObject error(int code, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("errorCode", code);
		o.addProperty("errorStr", message);
		o.add("results", new JsonPrimitive(""));
		o.add("extraInfo", new JsonObject());
		return o;
	}

	/**
	 * One page of rows (page and size from the request, page 1 first) shaped by view. extraInfo
	 * holds countRow, countTotal and count (all the total), page and size; the top-level
	 * resultCount is the total too.
	 */
	static JsonObject page(Req r, List<JsonObject> rows, Function<JsonObject, JsonObject> view) {
		int page = r.page();
		int size = r.size();
		JsonArray out = new JsonArray();
		long from = (long) (page - 1) * size;
		for (long i = from; i < rows.size() && i < from + size; i++) {
			out.add(view.apply(rows.get((int) i)));
		}
		JsonObject extra = new JsonObject();
		extra.addProperty("countRow", rows.size());
		extra.addProperty("countTotal", rows.size());
		extra.addProperty("count", rows.size());
		extra.addProperty("page", page);
		extra.addProperty("size", size);
		JsonObject reply = ok(out, extra);
		reply.addProperty("resultCount", rows.size());
		return reply;
	}

	/** A JSON object from key, value pairs (String, Number, Boolean, JsonElement or null). */
	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			put(o, (String) kv[i], kv[i + 1]);
		}
		return o;
	}

	static void put(JsonObject o, String key, Object v) {
		if (v == null) {
			o.add(key, JsonNull.INSTANCE);
		} else if (v instanceof JsonElement) {
			o.add(key, (JsonElement) v);
		} else if (v instanceof Number) {
			o.addProperty(key, (Number) v);
		} else if (v instanceof Boolean) {
			o.addProperty(key, (Boolean) v);
		} else {
			o.addProperty(key, v.toString());
		}
	}

	/** Text of a member; "" when absent or null. */
	static String s(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		if (e == null || e.isJsonNull()) {
			return "";
		}
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	/** Integer of a member; def when absent or not a number. */
	static int i(JsonObject o, String key, int def) {
		try {
			return (int) Double.parseDouble(s(o, key));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static int i(JsonObject o, String key) {
		return i(o, key, 0);
	}

	/** Number of a member; def when absent or not a number. */
	static double d(JsonObject o, String key, double def) {
		try {
			return Double.parseDouble(s(o, key));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	static boolean b(JsonObject o, String key) {
		String v = s(o, key);
		return "true".equals(v) || "1".equals(v);
	}

	/** A number as JSON: whole numbers without ".0". */
	static JsonPrimitive num(double v) {
		if (v == Math.rint(v) && Math.abs(v) < 1e15) {
			return new JsonPrimitive((long) v);
		}
		return new JsonPrimitive(v);
	}

	/** A number as text: whole numbers without ".0". */
	static String numText(double v) {
		return num(v).getAsString();
	}
}
