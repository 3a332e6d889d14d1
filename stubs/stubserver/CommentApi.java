/*
 * Serves news and comment requests over Store.comments, where every row carries a kind and a
 * targetID. parentID 0 marks a top-level comment, and reply() always attaches a new row to a
 * top-level comment, so replies are only one level deep. Praises are sets of user ids kept in the
 * Store under "kind:id" for targets and "comment:id" for comments, and toggle flips the caller's
 * membership. delete first checks that every listed id belongs to the caller, then removes those
 * comments, their replies and their praise sets.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

/**
 * News (房产资讯) lists and details, and the comments, replies and praises of news and new houses.
 * The two kinds share one comment store: kind "news" (targetType 1) or "newhouse" (targetType 2).
 */
final class CommentApi {

	static final String NEWS = "news";

	static void register(Map<String, Api.Handler> m) {
		m.put("news/getnewslist", CommentApi::newsList);
		m.put("news/getonenewsdetail", CommentApi::newsDetail);
		for (String kind : new String[] { NEWS, HouseApi.NEW }) {
			m.put(kind + "/getcommentlist", r -> commentList(r, kind));
			m.put(kind + "/praise", r -> praiseTarget(r, kind));
			m.put(kind + "/praisecomment", r -> praiseComment(r, kind));
			m.put(kind + "/comment", r -> comment(r, kind));
			m.put(kind + "/commentreply", r -> reply(r, kind));
			m.put(kind + "/second", r -> second(r, kind));
			m.put(kind + "/deletecommentwithid", r -> delete(r, kind));
		}
	}

	private static String targetParam(String kind) {
		return NEWS.equals(kind) ? "newsid" : "newhouseid";
	}

	private static String parentField(String kind) {
		return NEWS.equals(kind) ? "newsCommentID" : "newHouseCommentID";
	}

	private static JsonObject target(Req r, String kind, int id) {
		JsonObject t = Store.byId(NEWS.equals(kind) ? r.s.news : r.s.newHouses, id);
		if (t == null) {
			throw Api.fail(NEWS.equals(kind) ? "该资讯不存在" : "该楼盘不存在");
		}
		return t;
	}

	// ------------------------------------------------------------ news

	private static JsonObject newsView(Req r, JsonObject n) {
		JsonObject v = n.deepCopy();
		int id = Api.i(n, "id");
		String photos = Api.s(n, "photos");
		v.addProperty("photos", r.absList(photos));
		JsonArray local = r.absArray(photos);
		v.add("photosLocal", local);
		v.addProperty("firstImage", local.get(0).getAsString());
		if (Api.s(n, "contentLabel").isEmpty()) {
			v.addProperty("contentLabel", HouseApi.plain(Api.s(n, "content"), 100));
		}
		v.addProperty("contentUrl", Api.s(n, "contentUrl"));
		v.addProperty("viewTimes", Api.i(n, "viewTimes"));
		v.addProperty("praiseCount", r.s.praisers(NEWS + ":" + id).size());
		v.addProperty("commentCount", count(r.s, NEWS, id));
		v.addProperty("isPraise", r.s.praisers(NEWS + ":" + id).contains(r.uidOrZero()));
		return v;
	}

	private static JsonObject newsList(Req r) {
		List<JsonObject> rows = new ArrayList<JsonObject>();
		for (JsonObject n : r.s.news) {
			String words = r.str("title");
			if (words.isEmpty() || Api.s(n, "title").contains(words)) {
				rows.add(n);
			}
		}
		rows.sort(Comparator.comparing((JsonObject n) -> Api.s(n, "createTime")).thenComparing(n -> Api.i(n, "id"))
				.reversed());
		return Api.page(r, rows, n -> {
			JsonObject v = newsView(r, n);
			v.remove("content");
			return v;
		});
	}

	private static JsonObject newsDetail(Req r) {
		JsonObject n = target(r, NEWS, r.id("id", "该资讯不存在"));
		n.addProperty("viewTimes", Api.i(n, "viewTimes") + 1);
		JsonObject v = newsView(r, n);
		JsonArray list = new JsonArray();
		List<JsonObject> top = topComments(r, NEWS, Api.i(n, "id"), false);
		for (int i = 0; i < top.size() && i < 10; i++) {
			list.add(commentView(r, NEWS, top.get(i), false, false));
		}
		v.add("commentList", list);
		return Api.ok(v);
	}

	// ------------------------------------------------------------ comments

	/** Number of comments (not replies) on a news item or new house. */
	static int count(Store s, String kind, int targetId) {
		int n = 0;
		for (JsonObject c : s.comments) {
			if (kind.equals(Api.s(c, "kind")) && Api.i(c, "targetID") == targetId && Api.i(c, "parentID") == 0) {
				n++;
			}
		}
		return n;
	}

	private static List<JsonObject> replies(Store s, int commentId) {
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject c : s.comments) {
			if (Api.i(c, "parentID") == commentId) {
				out.add(c);
			}
		}
		return out;
	}

	/** Comments on the target, newest first; mine = only the logged-in user's. */
	private static List<JsonObject> topComments(Req r, String kind, int targetId, boolean mine) {
		int uid = r.uidOrZero();
		List<JsonObject> out = new ArrayList<JsonObject>();
		for (JsonObject c : r.s.comments) {
			if (kind.equals(Api.s(c, "kind")) && Api.i(c, "targetID") == targetId && Api.i(c, "parentID") == 0
					&& (!mine || (uid != 0 && Api.i(c, "userID") == uid))) {
				out.add(c);
			}
		}
		Collections.reverse(out);
		return out;
	}

	/**
	 * A comment row: its author (userLocal), counts, isPraise of the caller, sonTwo = the last two
	 * replies (all of them when allReplies), praiseList = who praised it (when withPraise).
	 */
	private static JsonObject commentView(Req r, String kind, JsonObject c, boolean allReplies, boolean withPraise) {
		int id = Api.i(c, "id");
		List<JsonObject> reps = replies(r.s, id);
		java.util.Set<Integer> praisers = r.s.praisers("comment:" + id);
		JsonObject v = Api.obj("id", id, "userID", Api.i(c, "userID"), NEWS.equals(kind) ? "newsID" : "newHouseID",
				Api.i(c, "targetID"), "targetID", Api.i(c, "targetID"), "content", Api.s(c, "content"), "createTime",
				Api.s(c, "createTime"), "lastReplyTime", Api.s(c, "lastReplyTime"), "praiseCount", praisers.size(),
				"replyCount", reps.size(), "isPraise", praisers.contains(r.uidOrZero()), "status", 1, "userLocal",
				UserApi.userLocal(r, Api.i(c, "userID")));
		JsonArray son = new JsonArray();
		for (int i = allReplies ? 0 : Math.max(0, reps.size() - 2); i < reps.size(); i++) {
			son.add(replyView(r, kind, reps.get(i)));
		}
		v.add("sonTwo", son);
		if (withPraise) {
			JsonArray pl = new JsonArray();
			for (int uid : praisers) {
				JsonObject who = UserApi.userLocal(r, uid);
				pl.add(Api.obj("userID", uid, "userAviate", who, "userLocal", who));
			}
			v.add("praiseList", pl);
		}
		return v;
	}

	private static JsonObject replyView(Req r, String kind, JsonObject c) {
		return Api.obj("id", Api.i(c, "id"), parentField(kind), Api.i(c, "parentID"), "status", 1, "userID",
				Api.i(c, "userID"), "accepterID", Api.i(c, "accepterID"), "content", Api.s(c, "content"), "createTime",
				Api.s(c, "createTime"), "lastReplyTime", Api.s(c, "lastReplyTime"), "userLocal",
				UserApi.userLocal(r, Api.i(c, "userID")), "accepterLocal", UserApi.userLocal(r, Api.i(c, "accepterID")));
	}

	private static JsonObject commentList(Req r, String kind) {
		int targetId = Api.i(target(r, kind, r.id(targetParam(kind), "参数错误")), "id");
		boolean all = "1".equals(r.str("isall"));
		boolean praise = "1".equals(r.str("ispraise"));
		List<JsonObject> rows = topComments(r, kind, targetId, "1".equals(r.str("isuser")));
		return Api.page(r, rows, c -> commentView(r, kind, c, all, praise));
	}

	private static JsonObject findComment(Req r, String kind, int id) {
		for (JsonObject c : r.s.comments) {
			if (Api.i(c, "id") == id && kind.equals(Api.s(c, "kind"))) {
				return c;
			}
		}
		throw Api.fail("该评论不存在或已删除");
	}

	/** Praise on, or off when already on: errorStr "1" praised, "0" no longer; results = the count. */
	private static JsonObject toggle(Req r, String key) {
		int uid = r.uid();
		java.util.Set<Integer> set = r.s.praisers(key);
		boolean on = !set.remove(uid);
		if (on) {
			set.add(uid);
		}
		return Api.ok(new JsonPrimitive(set.size()), Api.obj("isPraise", on), on ? "1" : "0");
	}

	private static JsonObject praiseTarget(Req r, String kind) {
		r.uid();
		int id = Api.i(target(r, kind, r.id(targetParam(kind), "参数错误")), "id");
		return toggle(r, kind + ":" + id);
	}

	private static JsonObject praiseComment(Req r, String kind) {
		r.uid();
		JsonObject c = findComment(r, kind, r.id("commentid", "该评论不存在或已删除"));
		return toggle(r, "comment:" + Api.i(c, "id"));
	}

	private static JsonObject comment(Req r, String kind) {
		int uid = r.uid();
		int targetId = Api.i(target(r, kind, r.id(targetParam(kind), "参数错误")), "id");
		String content = r.need("content", "评论内容不能为空");
		String now = Store.now();
		JsonObject c = Api.obj("id", r.s.nextId("comment"), "kind", kind, "targetID", targetId, "parentID", 0,
				"userID", uid, "accepterID", 0, "content", content, "createTime", now, "lastReplyTime", now);
		r.s.comments.add(c);
		return Api.ok(commentView(r, kind, c, false, false), new JsonPrimitive(count(r.s, kind, targetId)), "评论成功");
	}

	private static JsonObject reply(Req r, String kind) {
		JsonObject me = r.user();
		int uid = Api.i(me, "id");
		JsonObject parent = findComment(r, kind, r.id("commentid", "该评论不存在或已删除"));
		if (Api.i(parent, "parentID") != 0) {
			parent = findComment(r, kind, Api.i(parent, "parentID"));
		}
		String content = r.need("content", "回复内容不能为空");
		int accepter = r.integer("accepterid", 0);
		if (accepter <= 0 || r.s.user(accepter) == null) {
			accepter = Api.i(parent, "userID");
		}
		String now = Store.now();
		JsonObject c = Api.obj("id", r.s.nextId("comment"), "kind", kind, "targetID", Api.i(parent, "targetID"),
				"parentID", Api.i(parent, "id"), "userID", uid, "accepterID", accepter, "content", content,
				"createTime", now, "lastReplyTime", now);
		r.s.comments.add(c);
		parent.addProperty("lastReplyTime", now);
		if (accepter != uid) {
			String name = Api.s(UserApi.userLocal(r, uid), "username");
			r.s.message(accepter, 0, Api.s(parent, "targetID"), "与我相关", name + "回复了您的评论：" + content, content,
					NEWS.equals(kind) ? 1 : 2, Api.i(parent, "targetID"), 0);
		}
		return Api.ok(replyView(r, kind, c), new JsonPrimitive(replies(r.s, Api.i(parent, "id")).size()), "回复成功");
	}

	/** Page 1 starts with {parentLocal: the comment}; then its replies, oldest first. */
	private static JsonObject second(Req r, String kind) {
		String param = NEWS.equals(kind) ? "newscommentid" : "newhousecommentid";
		JsonObject parent = findComment(r, kind, r.id(param, "该评论不存在或已删除"));
		List<JsonObject> reps = replies(r.s, Api.i(parent, "id"));
		JsonObject reply = Api.page(r, reps, c -> replyView(r, kind, c));
		if (r.page() == 1) {
			JsonObject head = Api.obj("parentLocal", commentView(r, kind, parent, false, false));
			JsonArray results = new JsonArray();
			results.add(head);
			results.addAll(reply.getAsJsonArray("results"));
			reply.add("results", results);
		}
		return reply;
	}

	private static JsonObject delete(Req r, String kind) {
		int uid = r.uid();
		List<Integer> ids = r.ids("ids");
		if (ids.isEmpty()) {
			throw Api.fail("该评论不存在或已删除");
		}
		for (int id : ids) {
			if (Api.i(findComment(r, kind, id), "userID") != uid) {
				throw Api.fail("只能删除自己的评论");
			}
		}
		Iterator<JsonObject> it = r.s.comments.iterator();
		while (it.hasNext()) {
			JsonObject c = it.next();
			if (ids.contains(Api.i(c, "id")) || ids.contains(Api.i(c, "parentID"))) {
				r.s.praises.remove("comment:" + Api.i(c, "id"));
				it.remove();
			}
		}
		return Api.done("删除成功");
	}
}
