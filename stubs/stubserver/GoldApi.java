package stubserver;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

/**
 * What spends and earns gold: the lottery (yyygift/*), redeeming gold for phone credit, Q coins or
 * Alipay (user/redeem...), and the mall (mall/*, malltype/list) with its exchange codes.
 */
final class GoldApi {

	static void register(Map<String, Api.Handler> m) {
		m.put("yyygift/list", GoldApi::giftList);
		m.put("yyygift/lottery", GoldApi::lottery);
		m.put("yyygift/lotteryrecord", GoldApi::lotteryRecord);
		m.put("user/redeem", GoldApi::redeem);
		m.put("user/redeemrecord", GoldApi::redeemRecord);
		m.put("user/updatebackup", GoldApi::updateBackup);
		m.put("malltype/list", r -> Api.page(r, r.s.mallTypes, JsonObject::deepCopy));
		m.put("mall/list", GoldApi::mallList);
		m.put("mall/detail", GoldApi::mallDetail);
		m.put("mall/receive", GoldApi::receive);
		m.put("mall/exchangerecord", GoldApi::exchangeRecord);
		m.put("mall/deletereceivelog", GoldApi::deleteReceiveLog);
		m.put("mall/checkqrcode", GoldApi::checkQrCode);
	}

	// ------------------------------------------------------------ lottery

	private static JsonObject giftView(Req r, JsonObject g) {
		JsonObject v = g.deepCopy();
		v.addProperty("photos", r.absList(Api.s(g, "photos")));
		v.add("photosLocal", r.absArray(Api.s(g, "photos")));
		v.addProperty("isRedeemAble", Api.b(g, "isRedeemAble"));
		return v;
	}

	private static JsonObject giftList(Req r) {
		int total = 0;
		for (JsonObject g : r.s.gifts) {
			total += Math.max(0, Api.i(g, "weight"));
		}
		final int all = total;
		JsonObject reply = Api.page(r, r.s.gifts, g -> {
			JsonObject v = giftView(r, g);
			v.addProperty("probability", all == 0 ? "0%" : Api.numText(Math.round(Api.i(g, "weight") * 1000.0 / all) / 10.0) + "%");
			return v;
		});
		reply.getAsJsonObject("extraInfo").addProperty("cost", r.s.settingInt("摇一摇", 0));
		return reply;
	}

	/** One draw: costs the 摇一摇 setting's gold, picks a gift by weight, pays gold prizes. */
	private static JsonObject lottery(Req r) {
		JsonObject u = r.user();
		if (r.s.gifts.isEmpty()) {
			throw Api.fail("暂无奖品");
		}
		r.s.spendGold(u, r.s.settingInt("摇一摇", 0), "摇一摇");
		int total = 0;
		for (JsonObject g : r.s.gifts) {
			total += Math.max(0, Api.i(g, "weight"));
		}
		JsonObject gift = r.s.gifts.get(r.s.gifts.size() - 1);
		int pick = total > 0 ? r.s.random.nextInt(total) : 0;
		for (JsonObject g : r.s.gifts) {
			pick -= Math.max(0, Api.i(g, "weight"));
			if (pick < 0) {
				gift = g;
				break;
			}
		}
		boolean redeemable = Api.b(gift, "isRedeemAble");
		int gold = Api.i(gift, "gold");
		int recordId = r.s.nextId("lottery");
		JsonObject rec = Api.obj("id", recordId, "userID", Api.i(u, "id"), "giftID", Api.i(gift, "id"), "title",
				Api.s(gift, "title"), "titleLocal", Api.s(gift, "titleLocal"), "isRedeemAble", redeemable, "gold", gold,
				"photos", Api.s(gift, "photos"), "createTime", Store.now());
		r.s.lotteryRecords.add(rec);
		if (gold > 0) {
			r.s.addGold(u, gold, "摇一摇中奖：" + Api.s(gift, "title"));
		}
		if (redeemable) {
			int type = Api.i(gift, "redeemType", 21);
			JsonObject red = Api.obj("id", r.s.nextId("redeem"), "userID", Api.i(u, "id"), "redeemType", type,
					"redeemTypeLocal", Api.s(gift, "redeemTypeLocal").isEmpty() ? "奖品：" : Api.s(gift, "redeemTypeLocal"),
					"redeemValue", Api.s(gift, "redeemValue"), "redeemValueLocal", Api.s(gift, "title"), "redeemContent",
					"", "status", 0, "statusLocal", "待填写", "localRedeemContentTip",
					Api.s(gift, "tip").isEmpty() ? "请填写领奖信息" : Api.s(gift, "tip"), "gold", 0, "yyyResultID",
					recordId, "createTime", Store.now());
			r.s.redeems.add(red);
			rec.addProperty("redeemID", Api.i(red, "id"));
		}
		JsonObject out = giftView(r, gift);
		out.addProperty("id", recordId);
		out.addProperty("giftID", Api.i(gift, "id"));
		out.addProperty("isRedeemAble", redeemable);
		out.addProperty("userGold", Api.i(u, "gold"));
		return Api.ok(out, null, "摇奖成功");
	}

	private static JsonObject lotteryRecord(Req r) {
		int uid = r.uid();
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject o : r.s.lotteryRecords) {
			if (Api.i(o, "userID") == uid) {
				rows.add(o);
			}
		}
		Collections.reverse(rows);
		return Api.page(r, rows, o -> {
			JsonObject v = o.deepCopy();
			v.addProperty("photos", r.absList(Api.s(o, "photos")));
			return v;
		});
	}

	// ------------------------------------------------------------ redeem

	private static final String[][] REDEEM = { { "11", "兑换话费可选", "话费", "元", "请输入手机号码" },
			{ "12", "兑换Q币可选", "Q币", "个", "请输入QQ号码" }, { "13", "兑换支付宝可选", "支付宝", "元", "请输入支付宝账号" } };

	private static JsonObject redeem(Req r) {
		JsonObject u = r.user();
		String[] def = null;
		for (String[] d : REDEEM) {
			if (d[0].equals(r.str("redeemtype"))) {
				def = d;
			}
		}
		if (def == null) {
			throw Api.fail("兑换类型错误");
		}
		String content = r.need("redeemcontent", def[4]);
		if ("11".equals(def[0]) && !Store.isMobile(content)) {
			throw Api.fail("请输入正确的手机号码");
		}
		if ("12".equals(def[0]) && !content.matches("\\d{5,12}")) {
			throw Api.fail("请输入正确的QQ号码");
		}
		String value = r.str("redeemvalue");
		if (value.isEmpty() || !Store.split(r.s.setting(def[1], "")).contains(value)) {
			throw Api.fail("请选择数量");
		}
		int cost = (int) Math.round(Double.parseDouble(value) * r.s.settingInt("兑换1元", 100));
		r.s.spendGold(u, cost, "兑换" + value + def[3] + def[2]);
		JsonObject red = Api.obj("id", r.s.nextId("redeem"), "userID", Api.i(u, "id"), "redeemType",
				Integer.parseInt(def[0]), "redeemTypeLocal", def[2], "redeemValue", value, "redeemValueLocal",
				value + def[3], "redeemContent", content, "status", 0, "statusLocal", "待处理", "localRedeemContentTip",
				def[4], "gold", cost, "yyyResultID", 0, "createTime", Store.now());
		r.s.redeems.add(red);
		JsonObject out = red.deepCopy();
		out.addProperty("userGold", Api.i(u, "gold"));
		return Api.ok(out, null, "兑换成功");
	}

	private static JsonObject redeemRecord(Req r) {
		int uid = r.uid();
		int result = r.integer("yyyresultid", 0);
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject o : r.s.redeems) {
			if (Api.i(o, "userID") == uid && (result == 0 || Api.i(o, "yyyResultID") == result)) {
				rows.add(o);
			}
		}
		Collections.reverse(rows);
		return Api.page(r, rows, JsonObject::deepCopy);
	}

	private static JsonObject updateBackup(Req r) {
		int uid = r.uid();
		JsonObject red = Store.byId(r.s.redeems, r.id("id", "兑换记录不存在"));
		if (red == null || Api.i(red, "userID") != uid) {
			throw Api.fail("兑换记录不存在");
		}
		if (Api.i(red, "status") != 0) {
			throw Api.fail("该兑换已处理，不能修改");
		}
		red.addProperty("redeemContent", r.need("redeemcontent", Api.s(red, "localRedeemContentTip")));
		red.addProperty("statusLocal", "待处理");
		return Api.ok(red.deepCopy(), null, "修改成功");
	}

	// ------------------------------------------------------------ mall

	private static boolean closed(JsonObject item) {
		LocalDateTime t = Store.parseTime(Api.s(item, "closingTime"));
		return t != null && t.isBefore(LocalDateTime.now());
	}

	private static JsonObject receivedBy(Store s, int uid, int mallId) {
		for (JsonObject l : s.receiveLogs) {
			if (Api.i(l, "userID") == uid && Api.i(l, "mallID") == mallId) {
				return l;
			}
		}
		return null;
	}

	private static JsonObject itemView(Req r, JsonObject item) {
		JsonObject v = item.deepCopy();
		v.addProperty("photos", r.absList(Api.s(item, "photos")));
		v.add("photosLocal", r.absArray(Api.s(item, "photos")));
		JsonObject type = Store.byId(r.s.mallTypes, Api.i(item, "type"));
		v.addProperty("typeName", type == null ? "" : Api.s(type, "name"));
		int uid = r.uidOrZero();
		v.addProperty("isReceive", uid != 0 && receivedBy(r.s, uid, Api.i(item, "id")) != null);
		v.addProperty("isClosed", closed(item));
		v.remove("qrCode");
		return v;
	}

	private static JsonObject mallList(Req r) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		String category = r.str("category");
		for (JsonObject item : r.s.mallItems) {
			boolean words = true;
			for (String w : r.str("title").split("\\s+")) {
				words &= w.isEmpty() || Api.s(item, "title").contains(w);
			}
			if (words && (category.isEmpty() || category.equals(Api.s(item, "type"))) && !closed(item)) {
				rows.add(item);
			}
		}
		Comparator<JsonObject> sales = Comparator.comparingInt(o -> Api.i(o, "sellCount"));
		Comparator<JsonObject> price = Comparator.comparingInt(o -> Api.i(o, "consumeGold"));
		switch (r.integer("order", 0)) {
		case 10:
			rows.sort(sales);
			break;
		case 11:
			rows.sort(sales.reversed());
			break;
		case 12:
			rows.sort(price);
			break;
		case 13:
			rows.sort(price.reversed());
			break;
		default:
			rows.sort(Comparator.comparingInt((JsonObject o) -> Api.i(o, "sort")).thenComparingInt(o -> Api.i(o, "id"))
					.reversed());
		}
		return Api.page(r, rows, item -> itemView(r, item));
	}

	private static JsonObject item(Req r, int id) {
		JsonObject item = Store.byId(r.s.mallItems, id);
		if (item == null) {
			throw Api.fail("该商品不存在");
		}
		return item;
	}

	private static JsonObject logView(Req r, JsonObject log) {
		JsonObject v = log.deepCopy();
		JsonObject item = Store.byId(r.s.mallItems, Api.i(log, "mallID"));
		if (item != null) {
			v.add("mallLocal", itemView(r, item));
			if (Api.i(log, "status") == 0 && closed(item)) {
				v.addProperty("status", -2);
			}
		} else {
			v.add("mallLocal", Api.obj("title", "", "address", "", "stock", 0, "goldRMB", "", "description", "",
					"photos", "", "closingTime", ""));
		}
		v.addProperty("qrText", "http://qr.house-portal.example?" + Api.i(log, "id") + "," + Api.i(log, "mallID") + ","
				+ Api.s(log, "code"));
		return v;
	}

	private static JsonObject mallDetail(Req r) {
		JsonObject v = itemView(r, item(r, r.id("id", "该商品不存在")));
		int rid = r.integer("rid", 0);
		JsonObject log = rid == 0 ? null : Store.byId(r.s.receiveLogs, rid);
		if (log == null && r.uidOrZero() != 0) {
			log = receivedBy(r.s, r.uidOrZero(), Api.i(v, "id"));
		}
		if (log != null && Api.i(log, "userID") == r.uidOrZero()) {
			JsonObject lv = logView(r, log);
			lv.remove("mallLocal");
			v.add("receiveLog", lv);
		}
		return Api.ok(v);
	}

	/** Exchanges gold for an item: a receive log with an exchange code the shop checks. */
	private static JsonObject receive(Req r) {
		JsonObject u = r.user();
		int uid = Api.i(u, "id");
		JsonObject item = item(r, r.id("id", "该商品不存在"));
		if (closed(item)) {
			throw Api.fail("该商品已截止换购");
		}
		if (Api.i(item, "stock") <= 0) {
			throw Api.fail("该商品库存不足");
		}
		if (receivedBy(r.s, uid, Api.i(item, "id")) != null) {
			throw Api.fail("您已经换购过该商品");
		}
		r.s.spendGold(u, Api.i(item, "consumeGold"), "换购：" + Api.s(item, "title"));
		item.addProperty("stock", Api.i(item, "stock") - 1);
		item.addProperty("sellCount", Api.i(item, "sellCount") + 1);
		JsonObject log = Api.obj("id", r.s.nextId("receive"), "userID", uid, "mallID", Api.i(item, "id"), "code",
				r.s.randomDigits(8), "status", 0, "createTime", Store.now());
		r.s.receiveLogs.add(log);
		r.s.message(uid, 32, Api.s(item, "id"), "换购成功", "您已成功换购" + Api.s(item, "title") + "，换购码：" + Api.s(log, "code"),
				"", 0, Api.i(item, "id"), Api.i(log, "id"));
		JsonObject out = logView(r, log);
		out.addProperty("userGold", Api.i(u, "gold"));
		return Api.ok(out, null, "换购成功");
	}

	private static List<JsonObject> myLogs(Req r) {
		int uid = r.uid();
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject l : r.s.receiveLogs) {
			if (Api.i(l, "userID") == uid) {
				rows.add(l);
			}
		}
		Collections.reverse(rows);
		return rows;
	}

	private static JsonObject exchangeRecord(Req r) {
		return Api.page(r, myLogs(r), l -> logView(r, l));
	}

	private static JsonObject myLog(Req r, int id) {
		for (JsonObject l : myLogs(r)) {
			if (Api.i(l, "id") == id) {
				return l;
			}
		}
		throw Api.fail("换购记录不存在");
	}

	private static JsonObject deleteReceiveLog(Req r) {
		JsonObject log = myLog(r, r.id("id", "换购记录不存在"));
		JsonObject item = Store.byId(r.s.mallItems, Api.i(log, "mallID"));
		if (Api.i(log, "status") != 1 && (item == null || !closed(item))) {
			throw Api.fail("该换购码尚不能删除");
		}
		r.s.receiveLogs.remove(log);
		return Api.done("删除成功");
	}

	/** A scanned exchange code "id,mallid,randcode": valid, unused and unexpired -> marked used. */
	private static JsonObject checkQrCode(Req r) {
		int uid = r.uid();
		JsonObject log = Store.byId(r.s.receiveLogs, r.integer("id", -1));
		if (log == null || Api.i(log, "mallID") != r.integer("mallid", -1) || !Api.s(log, "code").equals(r.str("randcode"))) {
			throw Api.fail("无效的二维码");
		}
		if (Api.i(log, "userID") != uid) {
			throw Api.fail("该换购码不属于您");
		}
		if (Api.i(log, "status") == 1) {
			throw Api.fail("该换购码已使用");
		}
		JsonObject item = Store.byId(r.s.mallItems, Api.i(log, "mallID"));
		if (item != null && closed(item)) {
			throw Api.fail("该换购码已过期");
		}
		log.addProperty("status", 1);
		log.addProperty("useTime", Store.now());
		return Api.ok(logView(r, log), null, "换购成功");
	}
}
