package stubserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Listings: zufang (rent, targetType 3), ershoufang (second-hand, 2) and newhouse (1): lists with
 * every filter the list screens send, detail, add, update, delete, refresh; and the user's own
 * listings, scans and collections.
 */
final class HouseApi {

	static final String RENT = "zufang";
	static final String SECOND = "ershoufang";
	static final String NEW = "newhouse";

	static void register(Map<String, Api.Handler> m) {
		m.put("zufang/list", r -> list(r, RENT));
		m.put("zufang/detail", r -> detail(r, RENT));
		m.put("zufang/add", r -> save(r, RENT, false));
		m.put("zufang/update", r -> save(r, RENT, true));
		m.put("zufang/deletezufang", r -> delete(r, RENT));
		m.put("zufang/refresh", r -> refresh(r, RENT));
		m.put("ershoufang/list", r -> list(r, SECOND));
		m.put("ershoufang/detail", r -> detail(r, SECOND));
		m.put("ershoufang/add", r -> save(r, SECOND, false));
		m.put("ershoufang/update", r -> save(r, SECOND, true));
		m.put("ershoufang/deleteershoufang", r -> delete(r, SECOND));
		m.put("ershoufang/refresh", r -> refresh(r, SECOND));
		m.put("newhouse/getnewhouselist", r -> list(r, NEW));
		m.put("newhouse/detail", r -> detail(r, NEW));
		m.put("newhouse/deletenewhouse", r -> delete(r, NEW));
		m.put("user/belongme", HouseApi::belongMe);
		m.put("user/mycollection", HouseApi::myCollection);
		m.put("user/addmycollection", HouseApi::addCollection);
		m.put("user/deletemycollection", r -> deleteActions(r, 2));
		m.put("user/deletemyscan", r -> deleteActions(r, 1));
	}

	static List<JsonObject> rows(Store s, String kind) {
		return RENT.equals(kind) ? s.zufang : SECOND.equals(kind) ? s.ershoufang : s.newHouses;
	}

	static int targetType(String kind) {
		return NEW.equals(kind) ? 1 : SECOND.equals(kind) ? 2 : 3;
	}

	static String kindOf(int targetType) {
		return targetType == 1 ? NEW : targetType == 2 ? SECOND : targetType == 3 ? RENT : null;
	}

	private static String label(String kind) {
		return RENT.equals(kind) ? "租房" : SECOND.equals(kind) ? "二手房" : "新房";
	}

	// ------------------------------------------------------------ views

	/** A listing as the app reads it (list rows and detail). */
	static JsonObject view(Req r, String kind, JsonObject o) {
		JsonObject v = o.deepCopy();
		String photos = Api.s(o, "photos");
		v.addProperty("photos", r.absList(photos));
		JsonArray local = r.absArray(photos);
		v.add("photosLocal", local);
		v.addProperty("firstImage", local.get(0).getAsString());
		v.add("livePointLocal", strings(Api.s(o, "livePoint")));
		v.add("aroundPointLocal", strings(Api.s(o, "aroundPoint")));
		v.addProperty("squareLocal", Api.s(o, "square").isEmpty() ? "" : Api.s(o, "square") + "㎡");
		if (RENT.equals(kind)) {
			v.addProperty("rentPriceLocal", Api.s(o, "rentPrice") + "元/月");
			v.addProperty("typeLocal", "1".equals(Api.s(o, "type")) ? "整租" : "合租");
		} else if (SECOND.equals(kind)) {
			double price = Api.d(o, "lowestPrice", 0);
			v.addProperty("lowestPriceLocal", price >= 10000 ? Api.numText(price / 10000) + "万" : Api.s(o, "lowestPrice"));
			v.add("characteristicLocal", strings(characteristics(o)));
		} else {
			v.addProperty("lowestPriceLocal", Api.s(o, "lowestPrice") + "元/㎡");
			v.addProperty("discountsLocal", Api.s(o, "discounts"));
			v.add("roomNumbersLocal", strings(Api.s(o, "roomNumbers")));
			String label = Api.s(o, "contentLabel");
			if (label.isEmpty()) {
				label = plain(Api.s(o, "content"), 100);
			}
			v.addProperty("contentLabel", label);
			v.addProperty("praiseCount", r.s.praisers("newhouse:" + Api.i(o, "id")).size());
			v.addProperty("commentCount", CommentApi.count(r.s, NEW, Api.i(o, "id")));
			v.addProperty("isPraise", r.s.praisers("newhouse:" + Api.i(o, "id")).contains(r.uidOrZero()));
		}
		return v;
	}

	private static JsonArray strings(String list) {
		JsonArray a = new JsonArray();
		for (String one : Store.split(list)) {
			a.add(one);
		}
		return a;
	}

	static JsonArray strings(List<String> list) {
		JsonArray a = new JsonArray();
		for (String one : list) {
			a.add(one);
		}
		return a;
	}

	/** Text without HTML tags, cut to max characters. */
	static String plain(String html, int max) {
		String t = html.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").trim();
		return t.length() > max ? t.substring(0, max) : t;
	}

	// ------------------------------------------------------------ lists

	private static JsonObject list(Req r, String kind) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject o : rows(r.s, kind)) {
			if (matches(r, kind, o)) {
				rows.add(o);
			}
		}
		rows.sort(order(kind, r.integer("order", 0)));
		return Api.page(r, rows, o -> view(r, kind, o));
	}

	private static boolean matches(Req r, String kind, JsonObject o) {
		for (String word : r.str("title").split("\\s+")) {
			if (!word.isEmpty() && !(Api.s(o, "title") + " " + Api.s(o, "village") + " " + Api.s(o, "address"))
					.contains(word)) {
				return false;
			}
		}
		if (!Store.inArea(o, r.str("area"))) {
			return false;
		}
		if (!same(r, "fittingstatu", o, "fittingStatu")) {
			return false;
		}
		if (NEW.equals(kind)) {
			return matchesNew(r, o);
		}
		if (!same(r, "diriection", o, "diriection") || !same(r, "source", o, "source")) {
			return false;
		}
		int rooms = r.integer("roomnumber", 0);
		if (rooms > 0 && !roomsMatch(rooms, Api.i(o, "roomNumber", -1))) {
			return false;
		}
		if (RENT.equals(kind)) {
			return same(r, "sharertype", o, "sharerType") && same(r, "type", o, "type")
					&& inBand(Api.d(o, "rentPrice", -1), r.number("rentpricebeg"), r.number("rentpriceend"));
		}
		// second-hand: expired listings (past their end date) are no longer shown
		LocalDateTime end = Store.parseTime(Api.s(o, "endTime"));
		if (end != null && end.toLocalDate().isBefore(LocalDate.now())) {
			return false;
		}
		if (!inBand(Api.d(o, "lowestPrice", -1), r.number("lowestpricebeg"), r.number("lowestpriceend"))
				|| !inBand(Api.d(o, "square", -1), r.number("squarebeg"), r.number("squareend"))) {
			return false;
		}
		if (r.has("characteristic") && !characteristics(o).contains(r.str("characteristic"))) {
			return false;
		}
		int age = r.integer("houseage", 0);
		if (age > 0) {
			double years = leadingNumber(Api.s(o, "houseAge"));
			double[][] bands = { { 0, 2 }, { 2, 5 }, { 5, 10 }, { 10, 1e9 } };
			if (age > 4 || years < bands[age - 1][0] || years >= bands[age - 1][1]) {
				return false;
			}
		}
		return true;
	}

	private static boolean matchesNew(Req r, JsonObject o) {
		if (r.has("housetype") && !Store.split(Api.s(o, "houseType")).contains(r.str("housetype"))) {
			return false;
		}
		if (r.has("sellstatus") && !r.str("sellstatus").equals(Api.s(o, "sellStatus"))) {
			return false;
		}
		if ("1".equals(r.str("isdiscounts")) && Api.s(o, "discounts").isEmpty()) {
			return false;
		}
		if (!inBand(Api.d(o, "lowestPrice", -1), r.number("lowestpricebeg"), r.number("lowestpriceend"))) {
			return false;
		}
		int rooms = r.integer("roomnumber", 0);
		if (rooms > 0) {
			boolean any = false;
			for (String n : Store.split(Api.s(o, "roomNumbers"))) {
				any |= roomsMatch(rooms, (int) leadingNumber(n));
			}
			if (!any) {
				return false;
			}
		}
		return inPeriod(r.integer("selltime", 0), Store.parseTime(Api.s(o, "sellTime")))
				&& inPeriod(r.integer("entertime", 0), Store.parseTime(Api.s(o, "enterTime")));
	}

	/** Room filter: 1..5 exactly that many rooms, 6 = more than five. */
	private static boolean roomsMatch(int filter, int rooms) {
		return filter >= 6 ? rooms >= 6 : rooms == filter;
	}

	/**
	 * Opening / move-in time filter as the new-house screen lists it: 1 already, 2 this month,
	 * 3 within the next three months, 4 within the next six, 5 in the past three, 6 in the past six.
	 */
	private static boolean inPeriod(int code, LocalDateTime t) {
		if (code <= 0) {
			return true;
		}
		if (t == null) {
			return false;
		}
		LocalDateTime now = LocalDateTime.now();
		switch (code) {
		case 1:
			return !t.isAfter(now);
		case 2:
			return YearMonth.from(t).equals(YearMonth.from(now));
		case 3:
			return !t.isBefore(now) && !t.isAfter(now.plusMonths(3));
		case 4:
			return !t.isBefore(now) && !t.isAfter(now.plusMonths(6));
		case 5:
			return !t.isAfter(now) && !t.isBefore(now.minusMonths(3));
		case 6:
			return !t.isAfter(now) && !t.isBefore(now.minusMonths(6));
		default:
			return true;
		}
	}

	private static boolean same(Req r, String param, JsonObject o, String field) {
		return !r.has(param) || r.str(param).equals(Api.s(o, field));
	}

	/** beg <= v < end; a missing bound is open. */
	private static boolean inBand(double v, Double beg, Double end) {
		return (beg == null || v >= beg) && (end == null || v < end);
	}

	static double leadingNumber(String text) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\d+(\\.\\d+)?").matcher(text);
		return m.find() ? Double.parseDouble(m.group()) : -1;
	}

	/** A second-hand listing's features: those given, plus what its data and words show. */
	static List<String> characteristics(JsonObject o) {
		List<String> out = new ArrayList<String>(Store.split(Api.s(o, "characteristic")));
		String words = Api.s(o, "title") + Api.s(o, "content");
		for (String c : new String[] { "急售", "南北通透", "学区房", "黄金楼层", "拎包入住", "精装修", "带车库", "房产证过5年" }) {
			if (!out.contains(c) && words.contains(c)) {
				out.add(c);
			}
		}
		if ("精装修".equals(Api.s(o, "fittingStatu")) && !out.contains("精装修")) {
			out.add("精装修");
		}
		return out;
	}

	private static Comparator<JsonObject> order(String kind, int order) {
		Comparator<JsonObject> latest = Comparator.comparing((JsonObject o) -> Api.s(o, "refreshTime"))
				.thenComparing(o -> Api.i(o, "id")).reversed();
		Comparator<JsonObject> created = Comparator.comparing((JsonObject o) -> Api.s(o, "createTime"))
				.thenComparing(o -> Api.i(o, "id")).reversed();
		if (NEW.equals(kind)) {
			Comparator<JsonObject> price = Comparator.comparingDouble(o -> Api.d(o, "lowestPrice", 0));
			Comparator<JsonObject> sell = Comparator.comparing(o -> Api.s(o, "sellTime"));
			Comparator<JsonObject> enter = Comparator.comparing(o -> Api.s(o, "enterTime"));
			// 1 price high-low, 2 low-high, 3 opening early-late, 4 late-early, 5 move-in early-late, 6 late-early
			switch (order) {
			case 1:
				return price.reversed();
			case 2:
				return price;
			case 3:
				return sell;
			case 4:
				return sell.reversed();
			case 5:
				return enter;
			case 6:
				return enter.reversed();
			default:
				return Comparator.comparing((JsonObject o) -> Api.i(o, "sort", 0)).reversed().thenComparing(created);
			}
		}
		String priceField = RENT.equals(kind) ? "rentPrice" : "lowestPrice";
		Comparator<JsonObject> price = Comparator.comparingDouble(o -> Api.d(o, priceField, 0));
		Comparator<JsonObject> square = Comparator.comparingDouble(o -> Api.d(o, "square", 0));
		if (RENT.equals(kind)) {
			// 1 newest, 2 rent low-high, 3 high-low, 4 area small-large, 5 large-small
			switch (order) {
			case 1:
				return created;
			case 2:
				return price;
			case 3:
				return price.reversed();
			case 4:
				return square;
			case 5:
				return square.reversed();
			default:
				return latest;
			}
		}
		// second-hand: 1 newest, 2 price high-low, 3 low-high, 4 area large-small, 5 small-large
		switch (order) {
		case 1:
			return created;
		case 2:
			return price.reversed();
		case 3:
			return price;
		case 4:
			return square.reversed();
		case 5:
			return square;
		default:
			return latest;
		}
	}

	// ------------------------------------------------------------ detail

	private static JsonObject find(Req r, String kind, int id) {
		JsonObject o = Store.byId(rows(r.s, kind), id);
		if (o == null) {
			throw Api.fail("房源不存在或已删除");
		}
		return o;
	}

	private static JsonObject detail(Req r, String kind) {
		JsonObject o = find(r, kind, r.id("id", "房源不存在或已删除"));
		o.addProperty("viewTimes", Api.i(o, "viewTimes") + 1);
		int uid = r.uidOrZero();
		JsonObject v = view(r, kind, o);
		v.addProperty("isCollect", false);
		v.addProperty("useractionid", 0);
		if (uid != 0) {
			int type = targetType(kind);
			int id = Api.i(o, "id");
			Iterator<JsonObject> it = r.s.userActions.iterator();
			while (it.hasNext()) {
				JsonObject a = it.next();
				if (Api.i(a, "userID") == uid && Api.i(a, "targetType") == type && Api.i(a, "targetID") == id) {
					if (Api.i(a, "actionType") == 1) {
						it.remove();
					} else {
						v.addProperty("isCollect", true);
						v.addProperty("useractionid", Api.i(a, "id"));
					}
				}
			}
			r.s.userActions.add(Api.obj("id", r.s.nextId("action"), "userID", uid, "actionType", 1, "targetType",
					type, "targetID", id, "createTime", Store.now()));
		}
		return Api.ok(v);
	}

	// ------------------------------------------------------------ publish

	/** Form parameter -> stored field, for both kinds of user listings. */
	private static final String[][] FIELDS = { { "title", "title" }, { "village", "village" },
			{ "roomnumber", "roomNumber" }, { "livingnumber", "livingNumber" }, { "toiletnumber", "toiletNumber" },
			{ "square", "square" }, { "content", "content" }, { "floor", "floor" }, { "floortotal", "floorTotal" },
			{ "address", "address" }, { "lngbaidu", "lngBaidu" }, { "latbaidu", "latBaidu" },
			{ "contactname", "contactName" }, { "contactsex", "contactSex" }, { "contactcell", "contactCell" },
			{ "showtype", "showType" }, { "diriection", "diriection" }, { "fittingstatu", "fittingStatu" },
			{ "source", "source" } };
	private static final String[][] RENT_FIELDS = { { "type", "type" }, { "sharertype", "sharerType" },
			{ "rentprice", "rentPrice" }, { "rentrate", "rentRate" } };
	private static final String[][] SECOND_FIELDS = { { "lowestprice", "lowestPrice" }, { "endtime", "endTime" },
			{ "houseage", "houseAge" }, { "characteristic", "characteristic" } };

	private static JsonObject save(Req r, String kind, boolean update) {
		JsonObject u = r.user();
		int uid = Api.i(u, "id");
		JsonObject o;
		if (update) {
			o = find(r, kind, r.id("id", "房源不存在或已删除"));
			if (Api.i(o, "userID") != uid) {
				throw Api.fail("无权修改该房源");
			}
			o = o.deepCopy();
		} else {
			o = Api.obj("id", 0, "userID", uid, "showType", "0", "contactSex", "0", "photos", "", "livePoint", "",
					"aroundPoint", "", "viewTimes", 0, "status", 1);
			if (RENT.equals(kind)) {
				o.addProperty("type", "1");
			}
		}
		copy(r, o, FIELDS, update);
		copy(r, o, RENT.equals(kind) ? RENT_FIELDS : SECOND_FIELDS, update);
		if (!update || r.p.containsKey("photos")) {
			o.addProperty("photos", Store.toPaths(r.str("photos")));
		}
		if (!update || r.p.containsKey("livepoint")) {
			o.addProperty("livePoint", Store.join(Store.split(r.str("livepoint"))));
		}
		if (!update || r.p.containsKey("aroundpoint")) {
			o.addProperty("aroundPoint", Store.join(Store.split(r.str("aroundpoint"))));
		}
		if (!update || r.has("area")) {
			Store.setArea(o, r.str("area"));
		}
		if (RENT.equals(kind) && "1".equals(Api.s(o, "type"))) {
			o.addProperty("sharerType", "");
		}
		if (SECOND.equals(kind) && Store.parseTime(Api.s(o, "endTime")) != null) {
			// kept as a datetime column keeps it: the form's "2027-3-5" is answered as "2027-03-05 00:00:00"
			o.addProperty("endTime", Store.format(Store.parseTime(Api.s(o, "endTime"))));
		}
		if (Api.s(o, "contactCell").isEmpty()) {
			o.addProperty("contactCell", Api.s(u, "telephone"));
		}
		validate(kind, o);
		String now = Store.now();
		o.addProperty("updateTime", now);
		if (update) {
			JsonObject stored = Store.byId(rows(r.s, kind), Api.i(o, "id"));
			for (String k : o.keySet()) {
				stored.add(k, o.get(k));
			}
			return Api.ok(view(r, kind, stored), null, "修改成功");
		}
		for (JsonObject other : rows(r.s, kind)) {
			if (Api.i(other, "userID") == uid && Api.s(other, "title").equals(Api.s(o, "title"))
					&& Api.s(other, "village").equals(Api.s(o, "village"))) {
				throw Api.fail("请勿重复发布同一房源信息");
			}
		}
		o.addProperty("id", r.s.nextId(kind));
		o.addProperty("createTime", now);
		o.addProperty("refreshTime", now);
		rows(r.s, kind).add(o);
		int reward = r.s.settingInt(RENT.equals(kind) ? "发布租房" : "发布二手房", 0);
		if (reward > 0) {
			r.s.addGold(u, reward, "发布" + label(kind));
		}
		JsonObject v = view(r, kind, o);
		v.addProperty("rewardGold", reward);
		return Api.ok(v, null, "发布成功");
	}

	private static void copy(Req r, JsonObject o, String[][] fields, boolean update) {
		for (String[] f : fields) {
			if (!update || r.p.containsKey(f[0])) {
				o.addProperty(f[1], r.str(f[0]));
			}
		}
	}

	private static void validate(String kind, JsonObject o) {
		need(o, "title", "请输入标题");
		need(o, "village", RENT.equals(kind) ? "请输入楼盘名称" : "请输入小区名称");
		if (Api.d(o, "square", -1) <= 0) {
			throw Api.fail("请输入面积");
		}
		if (RENT.equals(kind) ? Api.d(o, "rentPrice", -1) < 0 : Api.d(o, "lowestPrice", -1) < 0) {
			throw Api.fail(RENT.equals(kind) ? "请输入租金" : "请输入价格");
		}
		int floor = Api.i(o, "floor", 0);
		int total = Api.i(o, "floorTotal", 0);
		if (total > 0 && floor > total) {
			throw Api.fail("总楼数需要大于当前楼数");
		}
		need(o, "contactName", "请输入联系人");
		if (Api.i(o, "areaMain") == 0) {
			throw Api.fail("请选择区域");
		}
		if (RENT.equals(kind) && "2".equals(Api.s(o, "type"))) {
			need(o, "sharerType", "请选择合租类型");
		}
	}

	private static void need(JsonObject o, String field, String message) {
		if (Api.s(o, field).isEmpty()) {
			throw Api.fail(message);
		}
	}

	private static JsonObject delete(Req r, String kind) {
		int uid = r.uid();
		List<Integer> ids = r.ids("ids");
		if (ids.isEmpty()) {
			throw Api.fail("请选择要删除的房源");
		}
		List<JsonObject> rows = rows(r.s, kind);
		for (int id : ids) {
			JsonObject o = find(r, kind, id);
			if (Api.i(o, "userID") != uid) {
				throw Api.fail("无权删除该房源");
			}
		}
		for (int id : ids) {
			rows.remove(Store.byId(rows, id));
		}
		return Api.done("删除成功");
	}

	/** Moves a listing to the top of the default order; costs the gold that setting names, once a day. */
	private static JsonObject refresh(Req r, String kind) {
		JsonObject u = r.user();
		JsonObject o = find(r, kind, r.id("id", "房源不存在或已删除"));
		if (Api.i(o, "userID") != Api.i(u, "id")) {
			throw Api.fail("无权刷新该房源");
		}
		String mark = "lastRefresh" + kind;
		if (Store.today().equals(Api.s(u, mark))) {
			throw Api.fail("每天只可刷新一条，请明天再来");
		}
		String setting = RENT.equals(kind) ? "租房刷新" : "二手房刷新";
		r.s.spendGold(u, r.s.settingInt(setting, 0), setting);
		u.addProperty(mark, Store.today());
		o.addProperty("refreshTime", Store.now());
		return Api.ok(Api.obj("id", Api.i(o, "id"), "refreshTime", Api.s(o, "refreshTime"), "gold", Api.i(u, "gold")),
				null, "刷新成功");
	}

	// ------------------------------------------------------------ mine, scans, collections

	private static JsonObject belongMe(Req r) {
		int uid = r.uid();
		String kind = kindOf(r.integer("type", 0));
		if (kind == null) {
			throw Api.fail("参数错误：type");
		}
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject o : rows(r.s, kind)) {
			if (Api.i(o, "userID") == uid) {
				rows.add(o);
			}
		}
		rows.sort(order(kind, 1));
		return Api.page(r, rows, o -> view(r, kind, o));
	}

	private static JsonObject myCollection(Req r) {
		int uid = r.uid();
		int action = r.integer("actiontype", 2);
		int type = r.integer("targettype", 0);
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject a : r.s.userActions) {
			String kind = kindOf(Api.i(a, "targetType"));
			if (Api.i(a, "userID") == uid && Api.i(a, "actionType") == action && (type == 0 || Api.i(a, "targetType") == type)
					&& Store.byId(rows(r.s, kind), Api.i(a, "targetID")) != null) {
				rows.add(a);
			}
		}
		Collections.reverse(rows);
		return Api.page(r, rows, a -> {
			String kind = kindOf(Api.i(a, "targetType"));
			JsonObject v = view(r, kind, Store.byId(rows(r.s, kind), Api.i(a, "targetID")));
			v.addProperty("useractionid", Api.i(a, "id"));
			v.addProperty("actionType", Api.i(a, "actionType"));
			v.addProperty("targetType", Api.i(a, "targetType"));
			v.addProperty("actionTime", Api.s(a, "createTime"));
			return v;
		});
	}

	private static JsonObject addCollection(Req r) {
		int uid = r.uid();
		int type = r.integer("targettype", 0);
		String kind = kindOf(type);
		if (kind == null) {
			throw Api.fail("参数错误：targettype");
		}
		int id = Api.i(find(r, kind, r.id("targetid", "房源不存在或已删除")), "id");
		for (JsonObject a : r.s.userActions) {
			if (Api.i(a, "userID") == uid && Api.i(a, "actionType") == 2 && Api.i(a, "targetType") == type
					&& Api.i(a, "targetID") == id) {
				throw Api.fail("您已经收藏过了");
			}
		}
		int actionId = r.s.nextId("action");
		r.s.userActions.add(Api.obj("id", actionId, "userID", uid, "actionType", 2, "targetType", type, "targetID", id,
				"createTime", Store.now()));
		return Api.ok(Api.obj("useractionid", actionId, "isCollect", true), null, "收藏成功");
	}

	private static JsonObject deleteActions(Req r, int action) {
		int uid = r.uid();
		List<Integer> ids = r.ids("useractionids");
		int removed = 0;
		Iterator<JsonObject> it = r.s.userActions.iterator();
		while (it.hasNext()) {
			JsonObject a = it.next();
			if (Api.i(a, "userID") == uid && Api.i(a, "actionType") == action && ids.contains(Api.i(a, "id"))) {
				it.remove();
				removed++;
			}
		}
		if (removed == 0) {
			throw Api.fail(action == 2 ? "收藏记录不存在" : "浏览记录不存在");
		}
		return Api.done("删除成功");
	}
}
