// Local replacement for the servers the app's code calls (stand-in): a plain social network answering the
// Sina Weibo REST calls (api.weibo.com/2/...), Tencent Weibo (open.t.qq.com/api/...) and WeChat login (api.weixin.qq.com/sns/...).
package stubserver;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

final class Social {
	private static final Map<String, String> owners = new HashMap<>();
	private static final Set<String> follows = new LinkedHashSet<>();
	private static final Map<Long, Map<String, Object>> statuses = new LinkedHashMap<>();
	private static final Map<Long, List<Map<String, Object>>> comments = new HashMap<>();
	private static final Map<String, Set<String>> idols = new HashMap<>();
	private static final Map<String, String> wxTokens = new HashMap<>();
	private static long nextId = 4000000000L;
	private static int seq;

	static synchronized void handle(StubServer.Req r) throws IOException {
		if (r.host.endsWith("weibo.com")) {
			sina(r);
		} else if (r.host.equals("open.t.qq.com")) {
			tencent(r);
		} else {
			weixin(r);
		}
	}

	// ---- Sina Weibo ----

	static synchronized String addWeibo(String uid, String text) {
		return String.valueOf(status(uid, text, null).get("id"));
	}

	private static Map<String, Object> status(String uid, String text, Map<String, Object> retweeted) {
		Map<String, Object> s = new LinkedHashMap<>();
		long id = nextId++;
		s.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()));
		s.put("id", id);
		s.put("text", text);
		s.put("source", "Android");
		s.put("uid", uid);
		s.put("reposts_count", 0);
		s.put("comments_count", 0);
		s.put("attitudes_count", 0);
		if (retweeted != null) {
			retweeted.put("reposts_count", (Integer) retweeted.get("reposts_count") + 1);
		}
		statuses.put(id, s);
		return s;
	}

	private static String statusJson(Map<String, Object> s) {
		Map<String, Object> m = new LinkedHashMap<>(s);
		m.put("user", new StubServer.Raw(user((String) m.remove("uid"))));
		return StubServer.Json.of(m);
	}

	private static String user(String uid) {
		Map<String, Object> u = new LinkedHashMap<>();
		u.put("id", uid);
		u.put("screen_name", "用户" + uid);
		u.put("name", "用户" + uid);
		u.put("gender", Math.floorMod(uid.hashCode(), 2) == 0 ? "m" : "f");
		u.put("url", "");
		u.put("profile_image_url", "https://api.weibo.com/static/uploads/images/u" + uid + ".png");
		u.put("location", "北京");
		u.put("description", "");
		u.put("followers_count", follows.stream().filter(f -> f.endsWith(" " + uid)).count());
		u.put("friends_count", friends(uid).size());
		u.put("statuses_count", statuses.values().stream().filter(s -> uid.equals(s.get("uid"))).count());
		return StubServer.Json.of(u);
	}

	private static List<String> friends(String uid) {
		List<String> l = new ArrayList<>();
		for (String f : follows) {
			if (f.startsWith(uid + " ")) {
				l.add(f.substring(uid.length() + 1));
			}
		}
		return l;
	}

	private static void sina(StubServer.Req r) throws IOException {
		String token = r.form.get("access_token"), p = r.path;
		// Any non-empty access_token is accepted here. Until a friends or repost call names its
		// owner, the token string itself serves as the user id. The Weibo API instead rejects a
		// token it did not issue or one that has expired.
		if (token == null || token.isEmpty()) {
			// Every failure carries the same error_code 1 and "bad request" text, whereas Weibo
			// answers with a code and message that depend on the cause.
			r.json(SINA_ERROR);
			return;
		}
		String me = owners.getOrDefault(token, token), uid = r.form.get("uid");
		Map<String, Object> target = statuses.get(parseId(r.form.get("id")));
		if ((p.endsWith("/friends.json") || p.endsWith("/repost.json")) && uid != null && !owners.containsKey(token)) {
			// the token's owner is known from now on: what it did before counts as the owner's
			List<String> before = new ArrayList<>(follows);
			follows.clear();
			for (String f : before) {
				follows.add(f.startsWith(token + " ") ? uid + f.substring(token.length()) : f);
			}
			owners.put(token, me = uid);
		}
		if (p.equals("/2/users/show.json") && r.has("uid")) {
			r.json(user(uid));
		} else if (p.equals("/2/friendships/friends.json") && r.has("uid")) {
			List<String> all = friends(uid);
			int cursor = Math.min(r.num("cursor"), all.size()), end = Math.min(all.size(), cursor + Math.max(1, r.num("count")));
			StringBuilder sb = new StringBuilder();
			for (String f : all.subList(cursor, end)) {
				sb.append(sb.length() > 0 ? "," : "").append(user(f));
			}
			r.json("{\"users\":[" + sb + "],\"next_cursor\":" + (end < all.size() ? end : 0) + "}");
		} else if (p.equals("/2/friendships/show.json") && r.has("source_id") && r.has("target_id")) {
			String a = r.form.get("source_id"), b = r.form.get("target_id");
			boolean ab = follows.contains(a + " " + b), ba = follows.contains(b + " " + a);
			r.json("{\"source\":{\"id\":" + StubServer.Json.str(a) + ",\"followed_by\":" + ba + ",\"following\":" + ab + "},\"target\":{\"id\":"
					+ StubServer.Json.str(b) + ",\"followed_by\":" + ab + ",\"following\":" + ba + "}}");
		} else if (p.equals("/2/friendships/create.json") && "POST".equals(r.method) && r.has("uid")) {
			follows.add(me + " " + uid);
			r.json(user(uid));
		} else if (p.equals("/2/statuses/show.json") && target != null) {
			r.json(statusJson(target));
		} else if (p.equals("/2/statuses/show_batch.json") && r.has("ids")) {
			StringBuilder sb = new StringBuilder();
			for (String id : r.form.get("ids").split(",")) {
				Map<String, Object> s = statuses.get(parseId(id));
				if (s != null) {
					sb.append(sb.length() > 0 ? "," : "").append(statusJson(s));
				}
			}
			r.json("{\"statuses\":[" + sb + "]}");
		} else if (p.equals("/2/comments/show.json") && target != null) {
			List<Map<String, Object>> all = new ArrayList<>(comments.getOrDefault(target.get("id"), List.of()));
			all.removeIf(c -> (Long) c.get("id") <= parseId(r.form.get("since_id"))
					|| r.has("max_id") && (Long) c.get("id") > parseId(r.form.get("max_id")));
			int count = r.has("count") ? r.num("count") : 50, from = Math.min(all.size(), (Math.max(1, r.num("page")) - 1) * count);
			r.json("{\"comments\":[" + join(all.subList(from, Math.min(all.size(), from + count))) + "]}");
		} else if (p.equals("/2/comments/create.json") && "POST".equals(r.method) && target != null && r.has("comment")) {
			// No length limit is applied to the comment text, while Weibo refuses a comment longer
			// than 140 characters.
			r.json(comment(me, r.form.get("comment"), target));
		} else if (p.equals("/2/statuses/user_timeline.json") && r.has("uid")) {
			List<Map<String, Object>> l = new ArrayList<>();
			long max = r.has("max_id") ? parseId(r.form.get("max_id")) : Long.MAX_VALUE;
			for (Map<String, Object> s : statuses.values()) {
				if (uid.equals(s.get("uid")) && (Long) s.get("id") <= max) {
					l.add(0, s);
				}
			}
			int count = r.has("count") ? r.num("count") : 20;
			StringBuilder sb = new StringBuilder();
			for (Map<String, Object> s : l.subList(0, Math.min(count, l.size()))) {
				sb.append(sb.length() > 0 ? "," : "").append(statusJson(s));
			}
			r.json("{\"statuses\":[" + sb + "]}");
		} else if (p.equals("/2/statuses/repost.json") && "POST".equals(r.method) && target != null) {
			String text = r.has("status") ? r.form.get("status") : "转发微博";
			Map<String, Object> s = status(me, text, target);
			if (r.num("is_comment") > 0) {
				comment(me, text, target);
			}
			r.json(statusJson(s));
		} else {
			r.json(SINA_ERROR);
		}
	}

	private static String comment(String uid, String text, Map<String, Object> on) {
		Map<String, Object> c = new LinkedHashMap<>();
		long id = nextId++;
		c.put("created_at", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(new Date()));
		c.put("id", id);
		c.put("text", text);
		c.put("source", "Android");
		c.put("user", new StubServer.Raw(user(uid)));
		c.put("status", new StubServer.Raw(statusJson(on)));
		comments.computeIfAbsent((Long) on.get("id"), k -> new ArrayList<>()).add(0, c);
		on.put("comments_count", (Integer) on.get("comments_count") + 1);
		return StubServer.Json.of(c);
	}

	private static String join(List<Map<String, Object>> l) {
		StringBuilder sb = new StringBuilder();
		for (Map<String, Object> m : l) {
			sb.append(sb.length() > 0 ? "," : "").append(StubServer.Json.of(m));
		}
		return sb.toString();
	}

	private static long parseId(String s) {
		try {
			return Long.parseLong(s);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** The app takes a body holding "error_code" and "error" as a failure. */
	private static final String SINA_ERROR = "{\"error\":\"bad request\",\"error_code\":1}";

	// ---- Tencent Weibo: answers {"errcode":0,"msg":"ok","ret":0,...} as the app checks ----

	private static void tencent(StubServer.Req r) throws IOException {
		String openid = r.form.get("openid"), p = r.path;
		// The access_token value is never checked against the openid, whereas Tencent Weibo
		// required the token to belong to that openid.
		if (!r.has("access_token") || openid == null || openid.isEmpty()) {
			r.json(tencentReply(3, 1, "missing access_token or openid", "null"));
			return;
		}
		Set<String> mine = idols.computeIfAbsent(openid, k -> new LinkedHashSet<>());
		if ((p.equals("/api/t/add") || p.equals("/api/t/add_pic")) && "POST".equals(r.method)) {
			if (!r.has("content") || p.endsWith("_pic") && !r.files.containsKey("pic")) {
				r.json(tencentReply(1, 4, "content or pic missing", "null"));
				return;
			}
			StubServer.record(r);
			r.json(tencentReply(0, 0, "ok", "{\"id\":\"" + nextId++ + "\"}"));
		} else if (p.equals("/api/friends/idollist")) {
			List<String> all = new ArrayList<>(mine);
			int start = Math.min(all.size(), r.num("startindex")), end = Math.min(all.size(), start + Math.max(1, r.num("reqnum")));
			StringBuilder sb = new StringBuilder();
			for (String o : all.subList(start, end)) {
				sb.append(sb.length() > 0 ? "," : "").append("{\"openid\":\"").append(o).append("\",\"name\":\"t_").append(o)
						.append("\",\"nick\":\"用户").append(o).append("\",\"sex\":1,\"head\":\"https://open.t.qq.com/static/uploads/images/head_").append(o).append("\"}");
			}
			r.json(tencentReply(0, 0, "ok", "{\"hasnext\":" + (end < all.size() ? 0 : 1) + ",\"nextstartpos\":" + end + ",\"info\":[" + sb + "]}"));
		} else if (p.equals("/api/friends/check") && r.has("fopenids")) {
			StringBuilder sb = new StringBuilder();
			for (String o : r.form.get("fopenids").split("_")) {
				boolean fan = idols.getOrDefault(o, Set.of()).contains(openid);
				sb.append(sb.length() > 0 ? "," : "").append(StubServer.Json.str(o)).append(":{\"isidol\":").append(mine.contains(o))
						.append(",\"isfans\":").append(fan).append('}');
			}
			r.json(tencentReply(0, 0, "ok", "{" + sb + "}"));
		} else if (p.equals("/api/friends/add") && "POST".equals(r.method) && r.has("fopenids")) {
			mine.addAll(List.of(r.form.get("fopenids").split("_")));
			r.json(tencentReply(0, 0, "ok", "null"));
		} else {
			r.json(tencentReply(1, 404, "no such api", "null"));
		}
	}

	private static String tencentReply(int ret, int errcode, String msg, String data) {
		return "{\"errcode\":" + errcode + ",\"msg\":" + StubServer.Json.str(msg) + ",\"ret\":" + ret + ",\"seqid\":" + ++seq + ",\"data\":" + data + "}";
	}

	// ---- WeChat login ----

	private static void weixin(StubServer.Req r) throws IOException {
		// Only code and appid are required; secret and grant_type are ignored. The same code can
		// be exchanged again and again, each time giving a new token for one openid, and the
		// answer lacks expires_in, refresh_token and scope. WeChat needs all four parameters,
		// accepts a code only once and returns those fields.
		if (r.path.equals("/sns/oauth2/access_token") && r.has("code") && r.has("appid")) {
			String token = Long.toHexString(StubServer.RANDOM.nextLong()), openid = "o" + Integer.toHexString(r.form.get("code").hashCode());
			wxTokens.put(token, openid);
			r.json("{\"access_token\":\"" + token + "\",\"openid\":\"" + openid + "\"}");
		} else if (r.path.equals("/sns/userinfo") && r.has("openid") && r.form.get("openid").equals(wxTokens.get(r.form.get("access_token")))) {
			String o = r.form.get("openid");
			r.json("{\"openid\":\"" + o + "\",\"nickname\":\"微信用户" + o.substring(1) + "\",\"sex\":1,\"province\":\"Beijing\",\"city\":\"Beijing\","
					+ "\"country\":\"CN\",\"headimgurl\":\"https://api.weixin.qq.com/static/uploads/images/" + o + ".png\",\"unionid\":\"u"
					+ o.substring(1) + "\"}");
		} else {
			r.json("{\"errcode\":1,\"errmsg\":\"bad request\"}");
		}
	}
}
