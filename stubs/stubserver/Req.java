package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;

/** One API request: its parameters, login headers and the server address it came to. */
final class Req {
	final Store s;
	final Map<String, String> p;
	final Headers headers;
	final String base;

	Req(Store s, Map<String, String> p, Headers headers, String base) {
		this.s = s;
		this.p = p;
		this.headers = headers;
		this.base = base;
	}

	// ------------------------------------------------------------ parameters

	/** Trimmed value, "" when absent or the text "null" (what the app sends for a null value). */
	String str(String key) {
		String v = p.get(key);
		if (v == null || "null".equals(v.trim())) {
			return "";
		}
		return v.trim();
	}

	boolean has(String key) {
		return !str(key).isEmpty();
	}

	int integer(String key, int def) {
		try {
			return (int) Double.parseDouble(str(key));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** A number, or null when absent or not a number. */
	Double number(String key) {
		try {
			return Double.valueOf(str(key));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** A required non-empty parameter. */
	String need(String key, String message) {
		String v = str(key);
		if (v.isEmpty()) {
			throw Api.fail(message);
		}
		return v;
	}

	/** A required integer id. */
	int id(String key, String message) {
		int v = integer(key, -1);
		if (v < 0) {
			throw Api.fail(message);
		}
		return v;
	}

	/** The integers of a comma list such as "3,5,". */
	List<Integer> ids(String key) {
		List<Integer> out = new ArrayList<Integer>();
		for (String part : str(key).split("[,，\\s]+")) {
			try {
				if (!part.isEmpty()) {
					out.add(Integer.valueOf(part.trim()));
				}
			} catch (NumberFormatException ignored) {
			}
		}
		return out;
	}

	int page() {
		return Math.max(1, integer("page", 1));
	}

	int size() {
		int size = integer("size", 10);
		return size <= 0 ? 10 : Math.min(size, 1000);
	}

	String header(String name) {
		String v = headers.getFirst(name);
		return v == null ? "" : v.trim();
	}

	// ------------------------------------------------------------ login

	/** The logged-in user, or an error (code 2 not logged in, 3 login no longer valid). */
	JsonObject user() {
		String uid = header("userID");
		String time = header("time");
		String check = header("checkCode");
		if (uid.isEmpty() || "0".equals(uid) || check.isEmpty()) {
			throw new Api.Error(2, "您尚未登录，请先登录");
		}
		Store.Session session = s.sessions.get(check);
		if (session == null || !String.valueOf(session.userId).equals(uid) || !session.time.equals(time)) {
			throw new Api.Error(3, "登录已失效，请重新登录");
		}
		JsonObject u = s.user(session.userId);
		if (u == null) {
			throw new Api.Error(3, "登录已失效，请重新登录");
		}
		return u;
	}

	/** The logged-in user or null (bad or missing headers count as logged out). */
	JsonObject userOrNull() {
		try {
			return user();
		} catch (Api.Error e) {
			return null;
		}
	}

	int uid() {
		return user().get("id").getAsInt();
	}

	/** Logged-in user's id or 0. */
	int uidOrZero() {
		JsonObject u = userOrNull();
		return u == null ? 0 : u.get("id").getAsInt();
	}

	// ------------------------------------------------------------ URLs

	/** A stored path such as /files/x.png as an absolute URL on this server; other text as is. */
	String abs(String path) {
		if (path == null || path.isEmpty()) {
			return "";
		}
		if (path.startsWith("/")) {
			return base + path;
		}
		return path;
	}

	/** A comma list of stored paths as a comma list of URLs. */
	String absList(String paths) {
		StringBuilder sb = new StringBuilder();
		for (String one : Store.split(paths)) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(abs(one));
		}
		return sb.toString();
	}

	/** A comma list of stored paths as a JSON array of URLs; [""] when empty (the app reads item 0). */
	JsonArray absArray(String paths) {
		JsonArray a = new JsonArray();
		for (String one : Store.split(paths)) {
			a.add(abs(one));
		}
		if (a.size() == 0) {
			a.add("");
		}
		return a;
	}

	// ------------------------------------------------------------ parsing

	/**
	 * Parses a query or form body into the map. Lenient: '+' is a space, a '%' not followed by two
	 * hex digits stays as it is, raw non-ASCII text is kept, a pair without '=' gets "", an empty
	 * key is skipped. Later values replace earlier ones.
	 */
	static void parseForm(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = decode(eq < 0 ? pair : pair.substring(0, eq)).trim();
			String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
			if (!k.isEmpty()) {
				into.put(k, v);
			}
		}
	}

	static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '+') {
				out.write(' ');
			} else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
				out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
				i += 2;
			} else if (c < 0x80) {
				out.write(c);
			} else if (c <= 0xff) {
				// A raw byte the HTTP layer read as ISO-8859-1 (an unencoded UTF-8 value).
				out.write(c);
			} else {
				int cp = s.codePointAt(i);
				byte[] b = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
				i += Character.charCount(cp) - 1;
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static int hex(char c) {
		if (c >= '0' && c <= '9') {
			return c - '0';
		} else if (c >= 'a' && c <= 'f') {
			return c - 'a' + 10;
		} else if (c >= 'A' && c <= 'F') {
			return c - 'A' + 10;
		}
		return -1;
	}
}
