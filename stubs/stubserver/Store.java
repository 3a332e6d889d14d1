package stubserver;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * All the server's state, in memory. What the back office makes comes from the seed; what users
 * make starts empty. Records are JSON objects; handlers are called with this object locked.
 */
final class Store {

	static final class Session {
		final int userId;
		final String time;

		Session(int userId, String time) {
			this.userId = userId;
			this.time = time;
		}
	}

	static final class Code {
		final String code;
		final long sentAt;

		Code(String code, long sentAt) {
			this.code = code;
			this.sentAt = sentAt;
		}
	}

	static final class Ticket {
		final String md5;
		final String filetype;

		Ticket(String md5, String filetype) {
			this.md5 = md5;
			this.filetype = filetype;
		}
	}

	/** Codes, tokens and lottery draws; system property stubserver.randomSeed makes them repeatable. */
	final Random random = new Random(Long.getLong("stubserver.randomSeed", System.nanoTime()));
	String baseUrl = "";

	// ---- back office (seed)
	final JsonObject settings;
	final JsonObject version;
	final JsonObject agentRule;
	final JsonObject shareTexts;
	final List<String> adPics;
	final List<String> agentPics;
	final List<JsonObject> banners;
	final List<JsonObject> news;
	final List<JsonObject> newHouses;
	final List<JsonObject> youhui;
	final List<JsonObject> missions;
	final List<JsonObject> asks;
	final List<JsonObject> mallTypes;
	final List<JsonObject> mallItems;
	final List<JsonObject> gifts;
	final List<JsonObject> buildings;
	final Map<String, List<JsonObject>> buyOptions = new HashMap<String, List<JsonObject>>();

	// ---- made by users
	final List<JsonObject> users = new ArrayList<JsonObject>();
	final Map<String, Session> sessions = new HashMap<String, Session>();
	final Map<String, Code> codes = new HashMap<String, Code>();
	final List<JsonObject> messages = new ArrayList<JsonObject>();
	final List<JsonObject> scoreLog = new ArrayList<JsonObject>();
	final List<JsonObject> zufang = new ArrayList<JsonObject>();
	final List<JsonObject> ershoufang = new ArrayList<JsonObject>();
	/** Comments and replies of news and new houses: kind "news" or "newhouse"; parentID 0 = comment. */
	final List<JsonObject> comments = new ArrayList<JsonObject>();
	/** "kind:id" (news, newhouse, comment) -> ids of the users who praise it. */
	final Map<String, Set<Integer>> praises = new HashMap<String, Set<Integer>>();
	/** Scans (actionType 1) and collections (2) of listings (targetType 1 new, 2 second-hand, 3 rent). */
	final List<JsonObject> userActions = new ArrayList<JsonObject>();
	final List<JsonObject> feedback = new ArrayList<JsonObject>();
	final Map<String, JsonObject> devices = new HashMap<String, JsonObject>();
	final List<JsonObject> buyHousing = new ArrayList<JsonObject>();
	final List<JsonObject> askAnswers = new ArrayList<JsonObject>();
	/** "ask:uid:id" and "mission:uid:id" once looked at. */
	final Set<String> looked = new HashSet<String>();
	final List<JsonObject> enrolls = new ArrayList<JsonObject>();
	final List<JsonObject> receiveLogs = new ArrayList<JsonObject>();
	final List<JsonObject> lotteryRecords = new ArrayList<JsonObject>();
	final List<JsonObject> redeems = new ArrayList<JsonObject>();
	final List<JsonObject> agents = new ArrayList<JsonObject>();
	final List<JsonObject> recommends = new ArrayList<JsonObject>();
	final List<JsonObject> extracts = new ArrayList<JsonObject>();
	final Map<String, Ticket> uploadTokens = new HashMap<String, Ticket>();
	final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	final Map<String, String> md5ToKey = new HashMap<String, String>();
	private final Map<String, Integer> seq = new HashMap<String, Integer>();

	Store(JsonObject seed) {
		settings = obj(seed, "settings");
		version = obj(seed, "version");
		agentRule = obj(seed, "agentRule");
		shareTexts = obj(seed, "shareTexts");
		adPics = strings(seed, "adPics");
		agentPics = strings(seed, "agentPics");
		banners = list(seed, "headerImages");
		news = list(seed, "news");
		newHouses = list(seed, "newHouses");
		youhui = list(seed, "youhui");
		missions = list(seed, "missions");
		asks = list(seed, "asks");
		mallTypes = list(seed, "mallTypes");
		mallItems = list(seed, "mallItems");
		gifts = list(seed, "gifts");
		buildings = list(seed, "commisionBuildings");
		JsonObject opts = obj(seed, "buyOptions");
		for (String k : opts.keySet()) {
			buyOptions.put(k, list(opts, k));
		}
		for (List<JsonObject> rows : java.util.Arrays.asList(newHouses, buildings)) {
			for (JsonObject o : rows) {
				setArea(o, Api.s(o, "area"));
			}
		}
		// Ids made here continue after the largest seeded id of each kind.
		seeIds("news", news);
		seeIds("newhouse", newHouses);
		seeIds("mall", mallItems);
	}

	// ------------------------------------------------------------ ids and time

	int nextId(String kind) {
		int n = seq.containsKey(kind) ? seq.get(kind) + 1 : 1;
		seq.put(kind, n);
		return n;
	}

	private void seeIds(String kind, List<JsonObject> rows) {
		int max = 0;
		for (JsonObject o : rows) {
			max = Math.max(max, Api.i(o, "id"));
		}
		seq.put(kind, max);
	}

	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	static String format(LocalDateTime t) {
		return TIME.format(t);
	}

	static String now() {
		return format(LocalDateTime.now());
	}

	static String today() {
		return LocalDate.now().toString();
	}

	/** Reads "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" or "yyyy-M-d"; null when unreadable. */
	static LocalDateTime parseTime(String text) {
		if (text == null) {
			return null;
		}
		String t = text.trim();
		try {
			String[] dt = t.split("[ T]");
			String[] ymd = dt[0].split("[-/.]");
			LocalDateTime v = LocalDate.of(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]), Integer.parseInt(ymd[2]))
					.atStartOfDay();
			if (dt.length > 1) {
				String[] hms = dt[1].split(":");
				v = v.plusHours(Integer.parseInt(hms[0]));
				if (hms.length > 1) {
					v = v.plusMinutes(Integer.parseInt(hms[1]));
				}
				if (hms.length > 2) {
					v = v.plusSeconds((long) Double.parseDouble(hms[2]));
				}
			}
			return v;
		} catch (RuntimeException e) {
			return null;
		}
	}

	// ------------------------------------------------------------ lookups

	static JsonObject byId(List<JsonObject> rows, int id) {
		for (JsonObject o : rows) {
			if (Api.i(o, "id", -1) == id) {
				return o;
			}
		}
		return null;
	}

	JsonObject user(int id) {
		return byId(users, id);
	}

	JsonObject userByPhone(String telephone) {
		for (JsonObject u : users) {
			if (Api.s(u, "telephone").equals(telephone)) {
				return u;
			}
		}
		return null;
	}

	/** Adds delta gold to the user and writes the score log. */
	void addGold(JsonObject u, int delta, String reason) {
		int gold = Api.i(u, "gold") + delta;
		u.addProperty("gold", gold);
		scoreLog.add(Api.obj("id", nextId("score"), "userID", Api.i(u, "id"), "scoreChange", delta, "content", reason,
				"createTime", now(), "gold", gold));
	}

	/** Takes gold for something, or fails with 金币不足. */
	void spendGold(JsonObject u, int cost, String reason) {
		if (cost <= 0) {
			return;
		}
		if (Api.i(u, "gold") < cost) {
			throw Api.fail("金币不足，需要" + cost + "金币");
		}
		addGold(u, -cost, reason);
	}

	/** Setting as text; def when not set. */
	String setting(String name, String def) {
		String v = Api.s(settings, name);
		return v.isEmpty() ? def : v;
	}

	int settingInt(String name, int def) {
		try {
			return (int) Double.parseDouble(setting(name, "" + def));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** A message to a user (the list of user/messagelist). */
	JsonObject message(int userId, int adType, String adValue, String title, String contentLabel, String content,
			int targetType, int targetId, int reviceLogId) {
		JsonObject m = Api.obj("id", nextId("message"), "status", 1, "userID", userId, "type", 1, "targetType",
				targetType, "targetID", targetId, "content", content, "contentLabel", contentLabel, "createTime", now(),
				"adType", adType, "adValue", adValue, "title", title, "islook", 0, "reviceLogId", reviceLogId);
		messages.add(m);
		return m;
	}

	Set<Integer> praisers(String key) {
		Set<Integer> set = praises.get(key);
		if (set == null) {
			set = new LinkedHashSet<Integer>();
			praises.put(key, set);
		}
		return set;
	}

	// ------------------------------------------------------------ areas

	/**
	 * The three levels of an area id in linyi.db's scheme: a province is below 100, a city is
	 * province*100+n, a district city*100+n. "371302" gives {37, 3713, 371302}; a bad id gives zeros.
	 */
	static int[] areaLevels(String area) {
		int id;
		try {
			id = Integer.parseInt(area.trim());
		} catch (RuntimeException e) {
			return new int[] { 0, 0, 0 };
		}
		if (id <= 0) {
			return new int[] { 0, 0, 0 };
		} else if (id < 100) {
			return new int[] { id, 0, 0 };
		} else if (id < 10000) {
			return new int[] { id / 100, id, 0 };
		}
		return new int[] { id / 10000, id / 100, id };
	}

	/** Sets areaMain, areaSecond, areaThird of a record from its deepest area id. */
	static void setArea(JsonObject o, String area) {
		int[] a = areaLevels(area);
		o.addProperty("area", a[2] != 0 ? a[2] : a[1] != 0 ? a[1] : a[0]);
		o.addProperty("areaMain", a[0]);
		o.addProperty("areaSecond", a[1]);
		o.addProperty("areaThird", a[2]);
	}

	/** True when the record lies in the area (any of its levels is that id); an empty filter matches. */
	static boolean inArea(JsonObject o, String filter) {
		if (filter == null || filter.trim().isEmpty() || "0".equals(filter.trim())) {
			return true;
		}
		int f = areaLevels(filter)[0] == 0 ? -1 : Integer.parseInt(filter.trim());
		int[] a = areaLevels(Api.s(o, "area"));
		return a[0] == f || a[1] == f || a[2] == f;
	}

	// ------------------------------------------------------------ text and files

	/** The pieces of a comma list, trimmed, empty ones dropped. */
	static List<String> split(String list) {
		List<String> out = new ArrayList<String>();
		if (list == null) {
			return out;
		}
		for (String one : list.split("[,，]")) {
			if (!one.trim().isEmpty()) {
				out.add(one.trim());
			}
		}
		return out;
	}

	static String join(List<String> parts) {
		return String.join(",", parts);
	}

	/** An URL of this server's files (any host) is kept as its path "/files/x"; other text as is. */
	static String toPath(String url) {
		if (url == null) {
			return "";
		}
		String u = url.trim();
		int i = u.indexOf("/files/");
		if ((u.startsWith("http://") || u.startsWith("https://")) && i > 0 && u.indexOf('/', u.indexOf("//") + 2) == i) {
			String path = u.substring(i);
			int q = path.indexOf('?');
			return q >= 0 ? path.substring(0, q) : path;
		}
		return u;
	}

	/** Each piece of a comma list through toPath. */
	static String toPaths(String list) {
		List<String> out = new ArrayList<String>();
		for (String one : split(list)) {
			out.add(toPath(one));
		}
		return join(out);
	}

	static String md5Hex(byte[] data) {
		try {
			byte[] d = MessageDigest.getInstance("MD5").digest(data);
			return String.format("%032x", new BigInteger(1, d));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String md5Hex(String text) {
		return md5Hex(text.getBytes(StandardCharsets.UTF_8));
	}

	/** Keeps an uploaded file under the md5 its token was asked for; returns its key. */
	String storeUpload(Ticket t, Multipart.Part file) {
		String md5 = t.md5.matches("[0-9a-fA-F]{1,32}") ? t.md5.toLowerCase() : md5Hex(file.data);
		String ext = t.filetype.matches("[A-Za-z0-9]{1,5}") ? t.filetype.toLowerCase() : "";
		if (ext.isEmpty() && file.filename != null && file.filename.lastIndexOf('.') > 0) {
			ext = file.filename.substring(file.filename.lastIndexOf('.') + 1).toLowerCase();
		}
		String key = md5 + (ext.isEmpty() ? "" : "." + ext);
		uploads.put(key, file.data);
		md5ToKey.put(md5, key);
		return key;
	}

	String randomDigits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(random.nextInt(10));
		}
		return sb.toString();
	}

	String token() {
		return new BigInteger(130, random).toString(32);
	}

	/** "13812345678" -> "138****5678". */
	static String maskPhone(String phone) {
		if (phone != null && phone.length() >= 11) {
			return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
		}
		return phone == null ? "" : phone;
	}

	static boolean isMobile(String phone) {
		return phone != null && phone.matches("1\\d{10}");
	}

	// ------------------------------------------------------------ seed helpers

	private static JsonObject obj(JsonObject seed, String key) {
		JsonElement e = seed.get(key);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
	}

	private static List<JsonObject> list(JsonObject seed, String key) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		JsonElement e = seed.get(key);
		if (e != null && e.isJsonArray()) {
			for (JsonElement one : e.getAsJsonArray()) {
				if (one.isJsonObject()) {
					out.add(one.getAsJsonObject());
				}
			}
		}
		return out;
	}

	private static List<String> strings(JsonObject seed, String key) {
		List<String> out = new ArrayList<String>();
		JsonElement e = seed.get(key);
		if (e != null && e.isJsonArray()) {
			for (JsonElement one : (JsonArray) e) {
				out.add(one.getAsString());
			}
		}
		return out;
	}
}
