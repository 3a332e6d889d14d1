package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

/** system/*, user/* (account, gold log, messages, referees), device/*, feedback/add. */
final class UserApi {

	/** A code is good for 30 minutes. */
	private static final long CODE_LIFE_MS = 30 * 60 * 1000L;

	static void register(Map<String, Api.Handler> m) {
		m.put("system/sendverifycode", UserApi::sendCode);
		m.put("system/checkverifycode", r -> {
			checkCode(r, r.str("telephone"), r.str("verifycode"), false);
			return Api.done("验证成功");
		});
		m.put("system/getuploadtokenforqiniu", UserApi::uploadToken);
		m.put("user/register", UserApi::registerUser);
		m.put("user/login", UserApi::login);
		m.put("user/logout", UserApi::logout);
		m.put("user/resetpassword", UserApi::resetPassword);
		m.put("user/resetpasswordbyold", UserApi::resetPasswordByOld);
		m.put("user/updateusername", UserApi::updateUsername);
		m.put("user/updateavatar", UserApi::updateAvatar);
		m.put("user/getmyinfo", r -> Api.ok(myInfo(r, r.user())));
		m.put("user/signin", UserApi::signin);
		m.put("user/scorelog", UserApi::scoreLog);
		m.put("user/messagelist", UserApi::messageList);
		m.put("user/look", UserApi::look);
		m.put("user/deletemessage", UserApi::deleteMessage);
		m.put("user/recommendedlist", UserApi::recommendedList);
		m.put("device/bindpush", UserApi::bindPush);
		m.put("device/setup", UserApi::deviceSetup);
		m.put("device/detail", r -> Api.ok(deviceView(device(r))));
		m.put("feedback/add", UserApi::feedback);
	}

	// ------------------------------------------------------------ verification codes

	private static JsonObject sendCode(Req r) {
		String tel = r.str("telephone");
		if (!Store.isMobile(tel)) {
			throw Api.fail("请输入正确的手机号码");
		}
		String code = r.s.randomDigits(6);
		r.s.codes.put(tel, new Store.Code(code, System.currentTimeMillis()));
		// The SMS gateway's stand-in: the code goes to the console.
		System.out.println("[stubserver] SMS to " + tel + ": " + code);
		return Api.done("短信发送成功");
	}

	/** Fails unless code is the last one sent to tel and still fresh; consume makes it single use. */
	static void checkCode(Req r, String tel, String code, boolean consume) {
		if (tel.isEmpty()) {
			throw Api.fail("请输入手机号码");
		}
		if (code.isEmpty()) {
			throw Api.fail("请输入验证码");
		}
		Store.Code c = r.s.codes.get(tel);
		if (c == null || !c.code.equals(code)) {
			throw Api.fail("验证码错误");
		}
		if (System.currentTimeMillis() - c.sentAt > CODE_LIFE_MS) {
			throw Api.fail("验证码已过期，请重新获取");
		}
		if (consume) {
			r.s.codes.remove(tel);
		}
	}

	// ------------------------------------------------------------ account

	private static JsonObject registerUser(Req r) {
		String tel = r.str("telephone");
		String password = r.str("password");
		if (!Store.isMobile(tel)) {
			throw Api.fail("请输入正确的手机号码");
		}
		if (password.isEmpty() || password.equalsIgnoreCase(Store.md5Hex(""))) {
			throw Api.fail("请输入密码");
		}
		if (r.s.userByPhone(tel) != null) {
			throw Api.fail("该手机号已注册");
		}
		String refTel = r.str("referrerTelephone");
		JsonObject referrer = null;
		if (!refTel.isEmpty()) {
			referrer = r.s.userByPhone(refTel);
			if (referrer == null || refTel.equals(tel)) {
				throw Api.fail("推荐人手机号不存在");
			}
		}
		checkCode(r, tel, r.str("verifycode"), true);
		int id = r.s.nextId("user");
		JsonObject u = Api.obj("id", id, "telephone", tel, "password", password.toLowerCase(), "username", "",
				"avatar", "", "gold", 0, "createTime", Store.now(), "referrerID",
				referrer == null ? 0 : Api.i(referrer, "id"), "refereesSeen", 0, "lastSignin", "", "rewardedVersion",
				"");
		r.s.users.add(u);
		int reward = r.s.settingInt("注册奖励", 0);
		if (reward > 0) {
			r.s.addGold(u, reward, "注册奖励");
		}
		if (referrer != null) {
			int refReward = r.s.settingInt("推荐奖励", 0);
			if (refReward > 0) {
				r.s.addGold(referrer, refReward, "推荐用户" + Store.maskPhone(tel) + "注册");
			}
		}
		String welcome = r.s.setting("注册欢迎语", "欢迎加入UU临沂！");
		r.s.message(id, 30, "", "欢迎", welcome, "<p>" + welcome + "</p>", 0, 0, 0);
		return Api.ok(userView(r, u), null, "注册成功");
	}

	private static JsonObject login(Req r) {
		String tel = r.str("telephone");
		if (tel.isEmpty()) {
			throw Api.fail("请输入您的帐号");
		}
		JsonObject u = r.s.userByPhone(tel);
		if (u == null) {
			throw Api.fail("该手机号尚未注册");
		}
		if (!Api.s(u, "password").equalsIgnoreCase(r.str("password"))) {
			throw Api.fail("密码错误");
		}
		String time = String.valueOf(System.currentTimeMillis() / 1000);
		String check = Store.md5Hex(Api.s(u, "id") + ":" + time + ":" + r.s.token());
		r.s.sessions.put(check, new Store.Session(Api.i(u, "id"), time));
		JsonObject out = userView(r, u);
		out.addProperty("time", time);
		out.addProperty("checkCode", check);
		return Api.ok(out, null, "登录成功");
	}

	private static JsonObject logout(Req r) {
		Store.Session s = r.s.sessions.get(r.header("checkCode"));
		if (s != null && String.valueOf(s.userId).equals(r.header("userID"))) {
			r.s.sessions.remove(r.header("checkCode"));
		}
		return Api.done("已退出登录");
	}

	private static JsonObject resetPassword(Req r) {
		String tel = r.str("telephone");
		JsonObject u = r.s.userByPhone(tel);
		if (u == null) {
			throw Api.fail("该手机号尚未注册");
		}
		String password = r.need("newpassword", "请输入新密码");
		checkCode(r, tel, r.str("verifycode"), true);
		u.addProperty("password", password.toLowerCase());
		dropSessions(r.s, Api.i(u, "id"));
		return Api.done("重置密码成功");
	}

	private static JsonObject resetPasswordByOld(Req r) {
		JsonObject u = r.user();
		if (!Api.s(u, "password").equalsIgnoreCase(r.str("oldpassword"))) {
			throw Api.fail("旧密码错误");
		}
		u.addProperty("password", r.need("newpassword", "请输入新密码").toLowerCase());
		return Api.done("修改密码成功");
	}

	private static void dropSessions(Store s, int userId) {
		Iterator<Store.Session> it = s.sessions.values().iterator();
		while (it.hasNext()) {
			if (it.next().userId == userId) {
				it.remove();
			}
		}
	}

	private static JsonObject updateUsername(Req r) {
		JsonObject u = r.user();
		String name = r.str("username");
		if (name.isEmpty()) {
			throw Api.fail("昵称不能为空");
		}
		if (name.length() > 10) {
			throw Api.fail("昵称长度不要超过十个字");
		}
		u.addProperty("username", name);
		return Api.ok(userView(r, u), null, "昵称修改成功");
	}

	private static JsonObject updateAvatar(Req r) {
		JsonObject u = r.user();
		u.addProperty("avatar", Store.toPath(r.need("avatar", "请上传头像")));
		return Api.ok(userView(r, u), null, "头像修改成功");
	}

	/** The fields LoginActivity and the profile screens read. */
	static JsonObject userView(Req r, JsonObject u) {
		return Api.obj("id", Api.i(u, "id"), "userID", Api.i(u, "id"), "telephone", Api.s(u, "telephone"),
				"username", Api.s(u, "username"), "avatar", r.abs(Api.s(u, "avatar")), "gold", Api.i(u, "gold"),
				"createTime", Api.s(u, "createTime"));
	}

	/** How a user shows next to a comment: a name (or the masked phone) and the avatar. */
	static JsonObject userLocal(Req r, int userId) {
		JsonObject u = r.s.user(userId);
		if (u == null) {
			return Api.obj("id", userId, "username", "", "avatar", "", "telephone", "");
		}
		String name = Api.s(u, "username");
		return Api.obj("id", userId, "username", name.isEmpty() ? Store.maskPhone(Api.s(u, "telephone")) : name,
				"avatar", r.abs(Api.s(u, "avatar")), "telephone", Store.maskPhone(Api.s(u, "telephone")));
	}

	private static JsonObject myInfo(Req r, JsonObject u) {
		int id = Api.i(u, "id");
		int unread = 0;
		for (JsonObject m : r.s.messages) {
			if (Api.i(m, "userID") == id && Api.i(m, "islook") != 1) {
				unread++;
			}
		}
		JsonObject out = userView(r, u);
		out.addProperty("messageCount", unread);
		out.addProperty("refereesCount", Math.max(0, referees(r.s, id).size() - Api.i(u, "refereesSeen")));
		JsonObject agent = AgentApi.agentOf(r.s, id);
		out.addProperty("isAgent", agent != null && Api.i(agent, "status") == 0);
		out.addProperty("lastSignin", Api.s(u, "lastSignin"));
		out.addProperty("isSignin", Store.today().equals(Api.s(u, "lastSignin")));
		return out;
	}

	private static JsonObject signin(Req r) {
		JsonObject u = r.user();
		if (Store.today().equals(Api.s(u, "lastSignin"))) {
			throw Api.fail("今天已经签到过了，明天再来吧");
		}
		u.addProperty("lastSignin", Store.today());
		int reward = r.s.settingInt("签到奖励", 5);
		r.s.addGold(u, reward, "每日签到");
		return Api.ok(Api.obj("scoreChange", reward, "gold", Api.i(u, "gold")), null, "签到成功");
	}

	private static JsonObject scoreLog(Req r) {
		int id = r.uid();
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject o : r.s.scoreLog) {
			if (Api.i(o, "userID") == id) {
				rows.add(o);
			}
		}
		Collections.reverse(rows);
		return Api.page(r, rows, o -> o.deepCopy());
	}

	// ------------------------------------------------------------ messages

	private static List<JsonObject> myMessages(Req r) {
		int id = r.uid();
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject m : r.s.messages) {
			if (Api.i(m, "userID") == id) {
				rows.add(m);
			}
		}
		Collections.reverse(rows);
		return rows;
	}

	private static JsonObject messageList(Req r) {
		List<JsonObject> rows = myMessages(r);
		JsonObject reply = Api.page(r, rows, o -> o.deepCopy());
		int unread = 0;
		for (JsonObject m : rows) {
			if (Api.i(m, "islook") != 1) {
				unread++;
			}
		}
		reply.getAsJsonObject("extraInfo").addProperty("unlookCount", unread);
		return reply;
	}

	private static JsonObject look(Req r) {
		int id = r.id("id", "消息不存在");
		for (JsonObject m : myMessages(r)) {
			if (Api.i(m, "id") == id) {
				m.addProperty("islook", 1);
				return Api.done("操作成功");
			}
		}
		throw Api.fail("消息不存在");
	}

	private static JsonObject deleteMessage(Req r) {
		List<Integer> ids = r.ids("ids");
		List<JsonObject> mine = myMessages(r);
		int removed = 0;
		for (JsonObject m : mine) {
			if (ids.contains(Api.i(m, "id"))) {
				r.s.messages.remove(m);
				removed++;
			}
		}
		if (removed == 0) {
			throw Api.fail("消息不存在");
		}
		return Api.done("删除成功");
	}

	// ------------------------------------------------------------ referees

	private static List<JsonObject> referees(Store s, int userId) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject u : s.users) {
			if (Api.i(u, "referrerID") == userId) {
				rows.add(u);
			}
		}
		Collections.reverse(rows);
		return rows;
	}

	private static JsonObject recommendedList(Req r) {
		JsonObject me = r.user();
		List<JsonObject> rows = referees(r.s, Api.i(me, "id"));
		me.addProperty("refereesSeen", rows.size());
		return Api.page(r, rows, u -> Api.obj("id", Api.i(u, "id"), "telephone", Api.s(u, "telephone"), "username",
				Api.s(u, "username"), "createTime", Api.s(u, "createTime")));
	}

	// ------------------------------------------------------------ device, feedback, upload

	/** The device record of this client: by push channel, else by logged-in user, else shared. */
	private static JsonObject device(Req r) {
		String key = r.header("channelID");
		if (key.isEmpty()) {
			key = r.header("buserID");
		}
		if (key.isEmpty()) {
			int uid = r.uidOrZero();
			key = uid == 0 ? "anonymous" : "user:" + uid;
		} else {
			key = "push:" + key;
		}
		JsonObject d = r.s.devices.get(key);
		if (d == null) {
			d = Api.obj("pushHourStart", 0, "pushHourEnd", 24, "isPushAllowed", "1", "imageQuality", "3",
					"deviceType", "", "deviceInfo", "", "buserID", r.header("buserID"), "channelID",
					r.header("channelID"));
			r.s.devices.put(key, d);
		}
		d.addProperty("userID", r.uidOrZero());
		return d;
	}

	private static JsonObject deviceView(JsonObject d) {
		return d.deepCopy();
	}

	private static JsonObject bindPush(Req r) {
		JsonObject d = device(r);
		d.addProperty("deviceType", r.str("devicetype"));
		d.addProperty("deviceInfo", r.str("deviceinfo"));
		d.addProperty("bindTime", Store.now());
		return Api.ok(deviceView(d), null, "绑定成功");
	}

	private static JsonObject deviceSetup(Req r) {
		JsonObject d = device(r);
		int start = r.integer("pushhourstart", Api.i(d, "pushHourStart", 0));
		int end = r.integer("pushhourend", Api.i(d, "pushHourEnd", 24));
		if (start < 0 || end > 24 || start >= end) {
			throw Api.fail("开始时间不能大于等于结束时间");
		}
		d.addProperty("pushHourStart", start);
		d.addProperty("pushHourEnd", end);
		if ("1".equals(r.str("ispushallowed")) || "2".equals(r.str("ispushallowed"))) {
			d.addProperty("isPushAllowed", r.str("ispushallowed"));
		}
		if (r.str("imagequality").matches("[123]")) {
			d.addProperty("imageQuality", r.str("imagequality"));
		}
		return Api.ok(deviceView(d), null, "设置成功");
	}

	private static JsonObject feedback(Req r) {
		String content = r.need("content", "请填写您的意见吧！");
		r.s.feedback.add(Api.obj("id", r.s.nextId("feedback"), "channelID", r.str("channelid"), "content", content,
				"contact", r.str("contact"), "userID", r.uidOrZero(), "createTime", Store.now()));
		return Api.done("您的意见已经提交，我们将尽快处理，谢谢！");
	}

	private static JsonObject uploadToken(Req r) {
		String md5 = r.str("md5").toLowerCase();
		String type = r.str("filetype").isEmpty() ? "jpg" : r.str("filetype");
		Double size = r.number("filesize");
		if (size != null && size > 10 * 1024 * 1024) {
			throw Api.fail("文件过大，请选择10M以内的文件");
		}
		if (size != null && size <= 0) {
			throw Api.fail("文件为空，上传失败");
		}
		String key = r.s.md5ToKey.get(md5);
		if (!md5.isEmpty() && key != null) {
			return Api.ok(Api.obj("isFileExistInQiniu", true, "urlPreview", r.abs("/files/" + key), "uploadToken", "",
					"key", key));
		}
		// Unlike Qiniu, whose upload tokens are signed put-policy strings that its own upload host
		// checks, this stub keeps the token in the local uploadTokens map with the md5 and file
		// type, and sends the client to this server's /upload. The "isFileExistInQiniu" flag above
		// comes only from the local md5ToKey map.
		String token = r.s.token();
		r.s.uploadTokens.put(token, new Store.Ticket(md5, type));
		return Api.ok(Api.obj("isFileExistInQiniu", false, "urlPreview", "", "uploadToken", token, "uploadUrl",
				r.abs("/upload")));
	}
}
