/*
 * Serves the app's settings, banner, discount, questionnaire, mission and buy-wish paths from the
 * in-memory Store at r.s, and writes answers, enrolments, gold and buy records back into that
 * Store. A request fails when its handler throws the result of Api.fail. Opened items are kept in
 * r.s.looked as "kind:uid:id" strings, which detail, log, answer and enrol calls add to and unlook
 * counts against.
 */
package stubserver;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * setting/*, headerimage/list, youhui/*, ask/*, asklog/add, mission/*, buyhousing/* and the
 * buy-wish option lists (buytype, expecttype, housetype, price, square).
 */
final class InfoApi {

	/** Option list -> the member holding its label. */
	private static final String[][] OPTIONS = { { "buytype", "typeName" }, { "expecttype", "expectName" },
			{ "housetype", "houseName" }, { "price", "valueLocal" }, { "square", "valueLocal" } };

	static void register(Map<String, Api.Handler> m) {
		m.put("setting/versionupdate", InfoApi::versionUpdate);
		m.put("setting/getadpic", r -> Api.ok(urls(r, r.s.adPics)));
		m.put("setting/getagentpic", r -> Api.ok(urls(r, r.s.agentPics)));
		m.put("setting/detail", InfoApi::settingDetail);
		m.put("setting/getsharetext", InfoApi::shareText);
		m.put("setting/getsettingforredeem", r -> Api.ok(Api.obj("兑换话费可选", r.s.setting("兑换话费可选", ""),
				"兑换Q币可选", r.s.setting("兑换Q币可选", ""), "兑换支付宝可选", r.s.setting("兑换支付宝可选", ""))));
		m.put("setting/updateversionreward", InfoApi::versionReward);
		m.put("headerimage/list", InfoApi::headerImages);
		m.put("youhui/list", InfoApi::youhuiList);
		m.put("youhui/detail", r -> Api.ok(youhuiView(r, find(r.s.youhui, r.id("id", "该优惠不存在"), "该优惠不存在"))));
		m.put("ask/list", InfoApi::askList);
		m.put("ask/detail", InfoApi::askDetail);
		m.put("ask/submitanswer", InfoApi::submitAnswer);
		m.put("ask/getaskunlookcount", r -> unlook(r, "ask", r.s.asks));
		m.put("asklog/add", InfoApi::askLog);
		m.put("mission/list", InfoApi::missionList);
		m.put("mission/detail", InfoApi::missionDetail);
		m.put("mission/enroll", InfoApi::enroll);
		m.put("mission/getmissionunlookcount", r -> unlook(r, "mission", r.s.missions));
		for (String[] o : OPTIONS) {
			m.put(o[0] + "/list", r -> Api.page(r, r.s.buyOptions.getOrDefault(o[0], new ArrayList<JsonObject>()),
					JsonObject::deepCopy));
		}
		m.put("buyhousing/add", r -> saveBuy(r, false));
		m.put("buyhousing/update", r -> saveBuy(r, true));
		m.put("buyhousing/detail", r -> Api.ok(buyView(r, myBuy(r, r.id("id", "记录不存在")))));
		m.put("buyhousing/list", InfoApi::buyList);
		m.put("buyhousing/delete", InfoApi::buyDelete);
	}

	static JsonObject find(List<JsonObject> rows, int id, String message) {
		JsonObject o = Store.byId(rows, id);
		if (o == null) {
			throw Api.fail(message);
		}
		return o;
	}

	private static JsonArray urls(Req r, List<String> paths) {
		JsonArray a = new JsonArray();
		for (String p : paths) {
			a.add(r.abs(p));
		}
		return a;
	}

	// ------------------------------------------------------------ settings

	private static JsonObject versionUpdate(Req r) {
		JsonObject v = r.s.version.deepCopy();
		v.addProperty("url", r.abs(Api.s(r.s.version, "url")));
		return Api.ok(Api.obj("android", v));
	}

	private static JsonObject settingDetail(Req r) {
		String name = r.need("settingname", "请指定设置名称");
		String value = Api.s(r.s.settings, name);
		if (!r.s.settings.has(name)) {
			throw Api.fail("该设置不存在：" + name);
		}
		return Api.ok(new JsonPrimitive(value), Api.obj("settingname", name));
	}

	private static JsonObject versionReward(Req r) {
		JsonObject u = r.user();
		String newest = Api.s(r.s.version, "ver");
		String client = r.header("clientVersion");
		String info = "";
		if (!newest.isEmpty() && newest.equals(client) && !newest.equals(Api.s(u, "rewardedVersion"))) {
			u.addProperty("rewardedVersion", newest);
			int gold = r.s.settingInt("更新版本奖励", 0);
			if (gold > 0) {
				r.s.addGold(u, gold, "更新到" + newest + "版本");
				info = "感谢您更新到" + newest + "版本，奖励您" + gold + "金币！";
			}
		}
		return Api.ok(Api.obj("rewardInfo", info, "gold", Api.i(u, "gold")));
	}

	/**
	 * Share texts: 5 news, 6 the user's lottery share, 7 mission; also 1 new house, 2 second-hand,
	 * 3 rent, 4 discount. Templates and the link come from the seed's shareTexts.
	 */
	private static JsonObject shareText(Req r) {
		int type = r.integer("type", 0);
		String id = r.str("id");
		JsonObject tpl = r.s.shareTexts.has(String.valueOf(type)) ? r.s.shareTexts.getAsJsonObject(String.valueOf(type))
				: new JsonObject();
		String title;
		String label;
		String image;
		switch (type) {
		case 5: {
			JsonObject n = find(r.s.news, r.id("id", "该资讯不存在"), "该资讯不存在");
			title = Api.s(n, "title");
			label = Api.s(n, "contentLabel").isEmpty() ? HouseApi.plain(Api.s(n, "content"), 100)
					: Api.s(n, "contentLabel");
			image = first(Api.s(n, "photos"));
			break;
		}
		case 6: {
			JsonObject u = r.s.user(r.id("id", "用户不存在"));
			if (u == null) {
				throw Api.fail("用户不存在");
			}
			title = Api.s(tpl, "title");
			label = Api.s(tpl, "shareText");
			image = Api.s(tpl, "photos");
			break;
		}
		case 7: {
			JsonObject mission = find(r.s.missions, r.id("id", "该任务不存在"), "该任务不存在");
			title = Api.s(mission, "title");
			label = Api.s(mission, "content");
			image = first(Api.s(mission, "photos"));
			break;
		}
		case 1:
		case 2:
		case 3: {
			String kind = HouseApi.kindOf(type);
			JsonObject h = find(HouseApi.rows(r.s, kind), r.id("id", "房源不存在或已删除"), "房源不存在或已删除");
			title = Api.s(h, "title");
			label = HouseApi.plain(Api.s(h, "content"), 100);
			image = first(Api.s(h, "photos"));
			break;
		}
		case 4: {
			JsonObject y = find(r.s.youhui, r.id("id", "该优惠不存在"), "该优惠不存在");
			title = Api.s(y, "title");
			label = HouseApi.plain(Api.s(y, "content"), 100);
			image = first(Api.s(y, "photos"));
			break;
		}
		default:
			throw Api.fail("分享类型错误");
		}
		if (!Api.s(tpl, "title").isEmpty() && type != 6) {
			title = Api.s(tpl, "title").replace("{title}", title);
		}
		String url = Api.s(r.s.shareTexts, "url").replace("{type}", String.valueOf(type)).replace("{id}", id);
		return Api.ok(Api.obj("title", title, "contentLabel", label, "shareText", label, "firstImage", r.abs(image),
				"imageUrl", r.abs(image), "photosLocal", r.abs(image), "url", url));
	}

	private static String first(String paths) {
		List<String> all = Store.split(paths);
		return all.isEmpty() ? "" : all.get(0);
	}

	// ------------------------------------------------------------ banners, discounts

	private static JsonObject headerImages(Req r) {
		List<JsonObject> rows = new ArrayList<JsonObject>(r.s.banners);
		rows.sort(Comparator.comparing((JsonObject o) -> Api.i(o, "sort", 0)).reversed());
		JsonArray out = new JsonArray();
		for (JsonObject b : rows) {
			JsonObject v = b.deepCopy();
			v.addProperty("photos", r.abs(Api.s(b, "photos")));
			v.addProperty("imageUrl", r.abs(Api.s(b, "photos")));
			out.add(v);
		}
		return Api.ok(out);
	}

	private static JsonObject youhuiView(Req r, JsonObject y) {
		JsonObject v = y.deepCopy();
		JsonArray local = r.absArray(Api.s(y, "photos"));
		v.addProperty("photos", r.absList(Api.s(y, "photos")));
		v.add("photosLocal", local);
		v.addProperty("firstImage", local.get(0).getAsString());
		v.addProperty("contentLabel", HouseApi.plain(Api.s(y, "content"), 100));
		JsonObject house = Store.byId(r.s.newHouses, Api.i(y, "newhouseID"));
		v.addProperty("newHouseName", house == null ? "" : Api.s(house, "title"));
		return v;
	}

	private static JsonObject youhuiList(Req r) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		LocalDateTime now = LocalDateTime.now();
		for (JsonObject y : r.s.youhui) {
			LocalDateTime end = Store.parseTime(Api.s(y, "endTime"));
			if (end == null || !end.isBefore(now)) {
				rows.add(y);
			}
		}
		rows.sort(Comparator.comparing((JsonObject o) -> Api.s(o, "createTime")).reversed());
		return Api.page(r, rows, y -> youhuiView(r, y));
	}

	// ------------------------------------------------------------ questionnaires

	private static JsonObject answerOf(Store s, int userId, int askId) {
		for (JsonObject a : s.askAnswers) {
			if (Api.i(a, "userID") == userId && Api.i(a, "askID") == askId) {
				return a;
			}
		}
		return null;
	}

	private static JsonObject askList(Req r) {
		int uid = r.uidOrZero();
		List<JsonObject> rows = new ArrayList<JsonObject>(r.s.asks);
		rows.sort(Comparator.comparing((JsonObject o) -> Api.s(o, "createTime")).reversed());
		return Api.page(r, rows, a -> {
			JsonObject v = a.deepCopy();
			v.remove("questions");
			v.addProperty("questionCount", a.has("questions") ? a.getAsJsonArray("questions").size() : 0);
			boolean answered = uid != 0 && answerOf(r.s, uid, Api.i(a, "id")) != null;
			v.addProperty("active", answered);
			v.addProperty("isAnswered", answered);
			v.addProperty("isLook", r.s.looked.contains("ask:" + uid + ":" + Api.i(a, "id")));
			return v;
		});
	}

	private static JsonObject askDetail(Req r) {
		JsonObject ask = find(r.s.asks, r.id("askid", "该问卷不存在"), "该问卷不存在");
		int uid = r.uidOrZero();
		JsonObject answer = uid == 0 ? null : answerOf(r.s, uid, Api.i(ask, "id"));
		JsonArray out = new JsonArray();
		for (JsonElement e : questions(ask)) {
			JsonObject q = e.getAsJsonObject().deepCopy();
			if (answer != null && answer.getAsJsonObject("answers").has(Api.s(q, "id"))) {
				q.addProperty("answerUserSelectedLocal", Api.s(answer.getAsJsonObject("answers"), Api.s(q, "id")));
			}
			out.add(q);
		}
		return Api.ok(out, Api.obj("title", Api.s(ask, "title"), "content", Api.s(ask, "content"), "gold",
				Api.i(ask, "gold"), "isAnswered", answer != null, "countTotal", out.size()));
	}

	private static JsonArray questions(JsonObject ask) {
		return ask.has("questions") ? ask.getAsJsonArray("questions") : new JsonArray();
	}

	private static JsonObject submitAnswer(Req r) {
		JsonObject u = r.user();
		int uid = Api.i(u, "id");
		JsonObject ask = find(r.s.asks, r.id("askid", "该问卷不存在"), "该问卷不存在");
		if (answerOf(r.s, uid, Api.i(ask, "id")) != null) {
			throw Api.fail("您已经参与过该问卷调查");
		}
		List<String> qids = Store.split(r.str("askquestionids"));
		List<String> answers = Store.split(r.str("answers"));
		JsonArray qs = questions(ask);
		if (qids.size() != answers.size() || qids.size() != qs.size()) {
			throw Api.fail("题目数和答案数不一致，请全部选择之后再提交！");
		}
		JsonObject map = new JsonObject();
		for (int i = 0; i < qids.size(); i++) {
			JsonObject q = null;
			for (JsonElement e : qs) {
				if (Api.s(e.getAsJsonObject(), "id").equals(qids.get(i))) {
					q = e.getAsJsonObject();
				}
			}
			int a = answers.get(i).matches("\\d") ? Integer.parseInt(answers.get(i)) : 0;
			String field = a >= 1 && a <= 4 ? "answer" + "ABCD".charAt(a - 1) : null;
			if (q == null || field == null || Api.s(q, field).isEmpty()) {
				throw Api.fail("第" + (i + 1) + "题的答案无效");
			}
			map.addProperty(qids.get(i), String.valueOf(a));
		}
		r.s.askAnswers.add(Api.obj("id", r.s.nextId("answer"), "userID", uid, "askID", Api.i(ask, "id"), "answers",
				map, "createTime", Store.now()));
		r.s.looked.add("ask:" + uid + ":" + Api.i(ask, "id"));
		int gold = Api.i(ask, "gold");
		if (gold > 0) {
			r.s.addGold(u, gold, "参与问卷调查：" + Api.s(ask, "title"));
		}
		return Api.ok(Api.obj("gold", Api.i(u, "gold"), "rewardGold", gold), null, "提交成功");
	}

	private static JsonObject askLog(Req r) {
		int uid = r.uidOrZero();
		int askId = r.id("askid", "参数错误");
		// clicktype 1 logs a mission's detail (SpreadDetailActivity), 2 a survey's (AskDetailActivity).
		String kind = r.integer("clicktype", 2) == 1 ? "mission" : "ask";
		if (uid != 0 && Store.byId("mission".equals(kind) ? r.s.missions : r.s.asks, askId) != null) {
			r.s.looked.add(kind + ":" + uid + ":" + askId);
		}
		return Api.done("操作成功");
	}

	/** extraInfo.count = items of the list the logged-in user has not opened yet. */
	private static JsonObject unlook(Req r, String kind, List<JsonObject> all) {
		int uid = r.uid();
		int n = 0;
		for (JsonObject o : all) {
			if (!r.s.looked.contains(kind + ":" + uid + ":" + Api.i(o, "id"))) {
				n++;
			}
		}
		return Api.ok(new JsonPrimitive(n), Api.obj("count", n));
	}

	// ------------------------------------------------------------ missions

	private static boolean joined(Store s, int uid, int missionId) {
		for (JsonObject e : s.enrolls) {
			if (Api.i(e, "userID") == uid && Api.i(e, "missionID") == missionId) {
				return true;
			}
		}
		return false;
	}

	private static JsonObject missionView(Req r, JsonObject mission) {
		int uid = r.uidOrZero();
		int id = Api.i(mission, "id");
		JsonObject v = mission.deepCopy();
		JsonArray local = r.absArray(Api.s(mission, "photos"));
		v.addProperty("photos", r.absList(Api.s(mission, "photos")));
		v.add("photosLocal", local);
		v.addProperty("firstImage", local.get(0).getAsString());
		boolean joined = uid != 0 && joined(r.s, uid, id);
		v.addProperty("isJoined", joined);
		v.addProperty("active", joined);
		int count = 0;
		for (JsonObject e : r.s.enrolls) {
			if (Api.i(e, "missionID") == id) {
				count++;
			}
		}
		v.addProperty("enrollCount", count);
		return v;
	}

	private static JsonObject missionList(Req r) {
		List<JsonObject> rows = new ArrayList<JsonObject>(r.s.missions);
		rows.sort(Comparator.comparing((JsonObject o) -> Api.s(o, "createTime")).reversed());
		return Api.page(r, rows, mission -> missionView(r, mission));
	}

	private static JsonObject missionDetail(Req r) {
		JsonObject mission = find(r.s.missions, r.id("id", "该任务不存在"), "该任务不存在");
		int uid = r.uidOrZero();
		if (uid != 0) {
			r.s.looked.add("mission:" + uid + ":" + Api.i(mission, "id"));
		}
		return Api.ok(missionView(r, mission));
	}

	private static JsonObject enroll(Req r) {
		int uid = r.uid();
		JsonObject mission = find(r.s.missions, r.id("missionid", "该任务不存在"), "该任务不存在");
		int id = Api.i(mission, "id");
		if (joined(r.s, uid, id)) {
			throw Api.fail("您已报名该任务");
		}
		LocalDateTime end = Store.parseTime(Api.s(mission, "endTime"));
		if (end != null && end.isBefore(LocalDateTime.now())) {
			throw Api.fail("该任务已结束");
		}
		r.s.enrolls.add(Api.obj("id", r.s.nextId("enroll"), "userID", uid, "missionID", id, "createTime", Store.now()));
		r.s.looked.add("mission:" + uid + ":" + id);
		return Api.done("报名成功");
	}

	// ------------------------------------------------------------ buy wishes

	/** An option of a list by id, or by its label (BuyHouseSuccessActivity sends labels). */
	private static JsonObject option(Store s, String list, String value) {
		if (value == null || value.trim().isEmpty()) {
			return null;
		}
		String label = null;
		for (String[] o : OPTIONS) {
			if (o[0].equals(list)) {
				label = o[1];
			}
		}
		for (JsonObject o : s.buyOptions.getOrDefault(list, new ArrayList<JsonObject>())) {
			if (Api.s(o, "id").equals(value) || Api.s(o, label).equals(value) || Api.s(o, "value").equals(value)) {
				return o;
			}
		}
		return null;
	}

	private static String optionLabel(Store s, String list, int id) {
		JsonObject o = option(s, list, String.valueOf(id));
		if (o == null) {
			return "";
		}
		for (String[] def : OPTIONS) {
			if (def[0].equals(list)) {
				return Api.s(o, def[1]);
			}
		}
		return "";
	}

	private static JsonObject buyView(Req r, JsonObject b) {
		JsonObject v = b.deepCopy();
		v.addProperty("buyTypeLocal", optionLabel(r.s, "buytype", Api.i(b, "buyType")));
		v.addProperty("expectTypeLocal", optionLabel(r.s, "expecttype", Api.i(b, "expectType")));
		v.addProperty("houseTypeLocal", optionLabel(r.s, "housetype", Api.i(b, "houseType")));
		v.addProperty("priceLocal", optionLabel(r.s, "price", Api.i(b, "price")));
		v.addProperty("squareLocal", optionLabel(r.s, "square", Api.i(b, "square")));
		return v;
	}

	private static JsonObject myBuy(Req r, int id) {
		JsonObject b = Store.byId(r.s.buyHousing, id);
		if (b == null || Api.i(b, "userID") != r.uid()) {
			throw Api.fail("记录不存在");
		}
		return b;
	}

	private static JsonObject saveBuy(Req r, boolean update) {
		int uid = r.uid();
		JsonObject b = update ? myBuy(r, r.id("id", "记录不存在")) : null;
		String[][] checks = { { "buytype", "buyType", "请选择购房类型" }, { "expecttype", "expectType", "请选择期望类型" },
				{ "housetype", "houseType", "请选择户型" }, { "price", "price", "请选择价格" }, { "square", "square", "请选择面积" } };
		JsonObject values = new JsonObject();
		for (String[] c : checks) {
			JsonObject o = option(r.s, c[0], r.str(c[0]));
			if (o == null) {
				throw Api.fail(c[2]);
			}
			values.addProperty(c[1], Api.i(o, "id"));
		}
		if (Store.areaLevels(r.str("area"))[0] == 0) {
			throw Api.fail("请选择意向区域");
		}
		String intent = r.need("intenthouse", "请填写意向楼盘");
		String name = r.need("username", "请输入您的姓名");
		String tel = r.need("telephone", "请输入您的手机号");
		if (!Store.isMobile(tel)) {
			throw Api.fail("手机号格式不正确");
		}
		if (b == null) {
			b = Api.obj("id", r.s.nextId("buy"), "userID", uid, "createTime", Store.now());
			r.s.buyHousing.add(b);
		}
		for (String k : values.keySet()) {
			b.add(k, values.get(k));
		}
		Store.setArea(b, r.str("area"));
		b.addProperty("intentHouse", intent);
		b.addProperty("userName", name);
		b.addProperty("telephone", tel);
		b.addProperty("remark", r.str("remark"));
		b.addProperty("updateTime", Store.now());
		return Api.ok(buyView(r, b), null, update ? "保存成功" : "提交成功");
	}

	private static JsonObject buyList(Req r) {
		int uid = r.uid();
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject b : r.s.buyHousing) {
			if (Api.i(b, "userID") == uid) {
				rows.add(b);
			}
		}
		Collections.reverse(rows);
		return Api.page(r, rows, b -> buyView(r, b));
	}

	private static JsonObject buyDelete(Req r) {
		List<Integer> ids = r.ids("ids");
		if (ids.isEmpty()) {
			throw Api.fail("记录不存在");
		}
		for (int id : ids) {
			r.s.buyHousing.remove(myBuy(r, id));
		}
		return Api.done("删除成功");
	}
}
