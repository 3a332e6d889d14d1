/*
 * Answers the broker requests from the shared Store: register maps each path to a handler, and
 * most handlers finish through Api.ok or Api.page. Agent status 0 means approved, 3 rejected and
 * any other value pending; approved() guards recommending and extracting on status 0. add either
 * creates the agent record or resubmits a rejected one as status 1, and moves it straight to 0
 * when the 经纪人自动审核 setting is "1". setDealStatus credits the building's leading commission number
 * to both commision and sumCommision only while dealTime is still empty, and extract later takes
 * money out of commision and logs an extract row.
 */
package stubserver;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

/**
 * The broker program: agent/* (apply, detail, rules, recommend customers, commission) and
 * commisionbuilding/* (the buildings that pay a commission). Deal status of a recommended
 * customer: 0 待审, 1 电访, 2 到访, 3 成交 (pays the building's commission), 4 有效, 5 无效.
 */
final class AgentApi {

	private static final String[] DEAL = { "待审", "电访", "到访", "成交", "有效", "无效" };

	static void register(Map<String, Api.Handler> m) {
		m.put("agent/add", AgentApi::add);
		m.put("agent/detail", AgentApi::detail);
		m.put("agent/rule", r -> Api.ok(r.s.agentRule.deepCopy()));
		m.put("agent/recommend", AgentApi::recommend);
		m.put("agent/recommendlist", AgentApi::recommendList);
		m.put("agent/mycommision", r -> Api.ok(commission(r, approved(r))));
		m.put("agent/extractcommision", AgentApi::extract);
		m.put("commisionbuilding/list", AgentApi::buildingList);
		m.put("commisionbuilding/mine", AgentApi::mine);
	}

	static JsonObject agentOf(Store s, int userId) {
		for (JsonObject a : s.agents) {
			if (Api.i(a, "userID") == userId) {
				return a;
			}
		}
		return null;
	}

	private static JsonObject approved(Req r) {
		JsonObject a = agentOf(r.s, r.uid());
		if (a == null || Api.i(a, "status") != 0) {
			throw Api.fail("您还不是认证经纪人");
		}
		return a;
	}

	private static String statusLocal(int status) {
		return status == 0 ? "已认证" : status == 3 ? "认证审核不通过" : "认证审核中";
	}

	static boolean setStatus(Store s, String telephone, int status) {
		JsonObject u = s.userByPhone(telephone);
		JsonObject a = u == null ? null : agentOf(s, Api.i(u, "id"));
		if (a == null) {
			return false;
		}
		a.addProperty("status", status);
		a.addProperty("statusLocal", statusLocal(status));
		s.message(Api.i(u, "id"), 18, "", "经纪人认证", status == 0 ? "恭喜您，经纪人认证已通过！"
				: status == 3 ? "很抱歉，您的经纪人认证未通过，请重新提交。" : "您的经纪人认证正在审核中。", "", 0, 0, 0);
		return true;
	}

	private static JsonObject add(Req r) {
		JsonObject u = r.user();
		int uid = Api.i(u, "id");
		JsonObject a = agentOf(r.s, uid);
		if (a != null && Api.i(a, "status") == 0) {
			throw Api.fail("您已经是认证经纪人");
		}
		if (a != null && Api.i(a, "status") != 3) {
			throw Api.fail("您的认证申请正在审核中，请耐心等待");
		}
		String name = r.need("username", "请输入您的姓名");
		String tel = r.str("telephone");
		if (!Store.isMobile(tel)) {
			throw Api.fail("请输入正确的手机号码");
		}
		if (Store.areaLevels(r.str("area"))[0] == 0) {
			throw Api.fail("请选择区域");
		}
		String icard = r.need("icardphoto", "请先上传身份证！");
		String bcard = r.need("bcardphoto", "请先上传名片！");
		UserApi.checkCode(r, tel, r.str("verifycode"), true);
		if (a == null) {
			a = Api.obj("id", r.s.nextId("agent"), "userID", uid, "commision", 0, "sumCommision", 0, "createTime",
					Store.now());
			r.s.agents.add(a);
		}
		a.addProperty("userName", name);
		a.addProperty("telephone", tel);
		Store.setArea(a, r.str("area"));
		a.addProperty("iCard", Store.toPath(icard));
		a.addProperty("businessCard", Store.toPath(bcard));
		a.addProperty("status", 1);
		a.addProperty("statusLocal", statusLocal(1));
		a.addProperty("applyTime", Store.now());
		if ("1".equals(r.s.setting("经纪人自动审核", "1"))) {
			setStatus(r.s, Api.s(u, "telephone"), 0);
		}
		return Api.ok(agentView(r, a), null, "您的信息已经提交，请等待系统通知！");
	}

	private static JsonObject agentView(Req r, JsonObject a) {
		int uid = Api.i(a, "userID");
		int recommendCount = 0;
		int dealCount = 0;
		for (JsonObject rec : r.s.recommends) {
			if (Api.i(rec, "agentUserID") == uid) {
				recommendCount++;
				if (Api.i(rec, "dealStatus") == 3) {
					dealCount++;
				}
			}
		}
		JsonObject v = a.deepCopy();
		v.addProperty("iCard", r.abs(Api.s(a, "iCard")));
		v.addProperty("businessCard", r.abs(Api.s(a, "businessCard")));
		v.addProperty("commision", Api.numText(Api.d(a, "commision", 0)));
		v.addProperty("sumCommision", Api.numText(Api.d(a, "sumCommision", 0)));
		v.addProperty("recommendCount", recommendCount);
		v.addProperty("dealCount", dealCount);
		return v;
	}

	/** resultCount 1 and the agent's record, or resultCount 0 and {} for a user who has not applied. */
	private static JsonObject detail(Req r) {
		int uid = r.integer("userid", 0);
		if (uid <= 0) {
			uid = r.uid();
		}
		JsonObject a = agentOf(r.s, uid);
		JsonObject reply = Api.ok(a == null ? new JsonObject() : agentView(r, a));
		reply.addProperty("resultCount", a == null ? 0 : 1);
		return reply;
	}

	// ------------------------------------------------------------ customers

	private static JsonObject building(Req r, int id) {
		JsonObject b = Store.byId(r.s.buildings, id);
		if (b == null) {
			throw Api.fail("请选择推荐楼盘");
		}
		return b;
	}

	private static JsonObject recommend(Req r) {
		JsonObject agent = approved(r);
		int uid = Api.i(agent, "userID");
		String name = r.need("name", "请输入客户姓名");
		String tel = r.str("telephone");
		if (!Store.isMobile(tel)) {
			throw Api.fail("请输入正确的客户手机号码");
		}
		JsonObject b = building(r, r.integer("yjlpid", -1));
		for (JsonObject rec : r.s.recommends) {
			if (Api.s(rec, "telephone").equals(tel) && Api.i(rec, "yjlpID") == Api.i(b, "id")
					&& Api.i(rec, "dealStatus") != 5) {
				throw Api.fail("该客户已被推荐过该楼盘");
			}
		}
		int newhouse = r.integer("newhouseid", 0);
		JsonObject rec = Api.obj("id", r.s.nextId("recommend"), "agentUserID", uid, "name", name, "telephone", tel,
				"yjlpID", Api.i(b, "id"), "newhouseID", newhouse > 0 ? newhouse : Api.i(b, "newhouseID"), "remark",
				r.str("remark"), "newHouseType", r.str("type"), "dealStatus", 0, "commision", 0, "createTime",
				Store.now(), "dealTime", "");
		Store.setArea(rec, r.has("area") ? r.str("area") : Api.s(b, "area"));
		r.s.recommends.add(rec);
		return Api.ok(recommendView(r, rec), null, "推荐成功");
	}

	private static JsonObject recommendView(Req r, JsonObject rec) {
		JsonObject v = rec.deepCopy();
		int status = Api.i(rec, "dealStatus");
		v.addProperty("dealStatusLocal", status >= 0 && status < DEAL.length ? DEAL[status] : "");
		JsonObject b = Store.byId(r.s.buildings, Api.i(rec, "yjlpID"));
		v.add("yjlpLocal", b == null ? Api.obj("id", 0, "name", "", "price", "", "type", "", "commision", "", "photos", "")
				: buildingView(r, b));
		return v;
	}

	private static JsonObject recommendList(Req r) {
		JsonObject me = r.user();
		int uid = Api.i(me, "id");
		int status = r.has("dealstatus") ? r.integer("dealstatus", -1) : -1;
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject rec : r.s.recommends) {
			if (Api.i(rec, "agentUserID") == uid && (status < 0 || Api.i(rec, "dealStatus") == status)) {
				rows.add(rec);
			}
		}
		Collections.reverse(rows);
		JsonObject reply = Api.page(r, rows, rec -> recommendView(r, rec));
		reply.addProperty("telephone", Api.s(me, "telephone"));
		return reply;
	}

	/** Adds a commission building (as the back office would); returns its id. */
	static int addBuilding(Store s, String name, String area, String price, String type, String commision) {
		int id = 0;
		for (JsonObject b : s.buildings) {
			id = Math.max(id, Api.i(b, "id"));
		}
		JsonObject b = Api.obj("id", id + 1, "name", name, "newhouseID", 0, "address", "", "price", price, "type", type,
				"commision", commision, "photos", "", "createTime", Store.now(), "sort", 0);
		Store.setArea(b, area);
		s.buildings.add(b);
		return id + 1;
	}

	/** Moves a customer on; status 3 (成交) credits the building's commission to the agent once. */
	static boolean setDealStatus(Store s, int recommendId, int status) {
		JsonObject rec = Store.byId(s.recommends, recommendId);
		if (rec == null || status < 0 || status >= DEAL.length) {
			return false;
		}
		rec.addProperty("dealStatus", status);
		JsonObject agent = agentOf(s, Api.i(rec, "agentUserID"));
		if (status == 3 && Api.s(rec, "dealTime").isEmpty() && agent != null) {
			JsonObject b = Store.byId(s.buildings, Api.i(rec, "yjlpID"));
			double amount = b == null ? 0 : Math.max(0, HouseApi.leadingNumber(Api.s(b, "commision")));
			rec.add("commision", Api.num(amount));
			rec.addProperty("dealTime", Store.now());
			agent.add("commision", Api.num(Api.d(agent, "commision", 0) + amount));
			agent.add("sumCommision", Api.num(Api.d(agent, "sumCommision", 0) + amount));
			s.message(Api.i(rec, "agentUserID"), 18, "", "成交通知", "您推荐的客户" + Api.s(rec, "name") + "已成交，获得佣金"
					+ Api.numText(amount), "", 0, 0, 0);
		}
		return true;
	}

	// ------------------------------------------------------------ commission

	private static JsonObject commission(Req r, JsonObject agent) {
		double month = 0;
		YearMonth now = YearMonth.now();
		for (JsonObject rec : r.s.recommends) {
			java.time.LocalDateTime t = Store.parseTime(Api.s(rec, "dealTime"));
			if (Api.i(rec, "agentUserID") == Api.i(agent, "userID") && t != null && YearMonth.from(t).equals(now)) {
				month += Api.d(rec, "commision", 0);
			}
		}
		return Api.obj("tobeExtracted", Api.numText(Api.d(agent, "commision", 0)), "sumCommision",
				Api.numText(Api.d(agent, "sumCommision", 0)), "commsionTotal", Api.numText(month));
	}

	private static JsonObject extract(Req r) {
		JsonObject agent = approved(r);
		Double amount = r.number("commision");
		if (amount == null || amount <= 0) {
			throw Api.fail("请输入需要提取的佣金！");
		}
		double available = Api.d(agent, "commision", 0);
		if (amount > available + 1e-9) {
			throw Api.fail("您当前没有这么多佣金可提取，请重新输入！");
		}
		agent.add("commision", Api.num(available - amount));
		r.s.extracts.add(Api.obj("id", r.s.nextId("extract"), "userID", Api.i(agent, "userID"), "amount",
				Api.num(amount), "status", 0, "createTime", Store.now()));
		return Api.ok(commission(r, agent), null, "提取申请已提交，请等待处理");
	}

	// ------------------------------------------------------------ buildings

	private static JsonObject buildingView(Req r, JsonObject b) {
		JsonObject v = b.deepCopy();
		v.addProperty("photos", r.absList(Api.s(b, "photos")));
		v.add("photosLocal", r.absArray(Api.s(b, "photos")));
		return v;
	}

	/**
	 * order: a house type label filters by type; 1 / 2 commission high-low / low-high (10+n, n the
	 * commission sort picked, high-low unless isdesc is 0); 3 / 4 price low-high / high-low (the order of
	 * sort_arr_price).
	 */
	private static JsonObject buildingList(Req r) {
		String order = r.str("order");
		int code = order.matches("\\d+") ? Integer.parseInt(order) : 0;
		String type = order.matches("\\d+") || "不限".equals(order) ? "" : order;
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject b : r.s.buildings) {
			if (Store.inArea(b, r.str("area")) && (type.isEmpty() || Store.split(Api.s(b, "type")).contains(type))) {
				rows.add(b);
			}
		}
		Comparator<JsonObject> commission = Comparator.comparingDouble(o -> HouseApi.leadingNumber(Api.s(o, "commision")));
		Comparator<JsonObject> price = Comparator.comparingDouble(o -> HouseApi.leadingNumber(Api.s(o, "price")));
		Comparator<JsonObject> def = Comparator.comparingInt((JsonObject o) -> Api.i(o, "sort"))
				.thenComparing(o -> Api.s(o, "createTime")).thenComparingInt(o -> Api.i(o, "id")).reversed();
		if (code >= 10) {
			code = "0".equals(r.str("isdesc")) ? 2 : 1;
		}
		switch (code) {
		case 1:
			rows.sort(commission.reversed());
			break;
		case 2:
			rows.sort(commission);
			break;
		case 3:
			rows.sort(price);
			break;
		case 4:
			rows.sort(price.reversed());
			break;
		default:
			rows.sort(def);
		}
		return Api.page(r, rows, b -> buildingView(r, b));
	}

	/** The buildings I recommended customers to, latest first. */
	private static JsonObject mine(Req r) {
		int uid = r.uid();
		List<JsonObject> rows = new ArrayList<JsonObject>();
		List<JsonObject> recs = new ArrayList<JsonObject>(r.s.recommends);
		Collections.reverse(recs);
		List<Integer> seen = new ArrayList<Integer>();
		for (JsonObject rec : recs) {
			int b = Api.i(rec, "yjlpID");
			if (Api.i(rec, "agentUserID") == uid && !seen.contains(b) && Store.byId(r.s.buildings, b) != null) {
				seen.add(b);
				int count = 0;
				for (JsonObject other : recs) {
					if (Api.i(other, "agentUserID") == uid && Api.i(other, "yjlpID") == b) {
						count++;
					}
				}
				rows.add(Api.obj("id", b, "yjlpID", b, "newhouseID", Api.i(Store.byId(r.s.buildings, b), "newhouseID"),
						"createTime", Api.s(rec, "createTime"), "recommendCount", count));
			}
		}
		return Api.page(r, rows, row -> {
			JsonObject v = row.deepCopy();
			v.add("yjlpLocal", buildingView(r, Store.byId(r.s.buildings, Api.i(row, "yjlpID"))));
			return v;
		});
	}
}
