// Local replacement for the servers the app's code calls (stand-in): the Tokyo transit search result page,
// three options from the query's stations and departure time, in the page structure YahooTransit reads.
// Routes run over the lines of the Tokyo package's source (data/tokyo.sql); stations it lacks ride one plain leg.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds the result page from local data instead of a live timetable search. The route is the
 * least-cost path over the station sequences parsed out of data/tokyo.sql, where each transfer
 * adds 1000 to its cost so that fewer changes win. The three options are that same route departing
 * at the next three multiples of five minutes strictly after the requested time, so they differ
 * only in clock times. A station missing from that data gets one leg on a generic subway line
 * lasting 6 to 30 minutes, derived from a hash of the two names, and its fare and distance come
 * from that length. Setting down makes every request answer 503 until it is cleared.
 */
final class Transit {
	private static final int HEADWAY = 5;
	private static final File SOURCE = new File("data/tokyo.sql");
	static volatile boolean down;

	/** One ride: line, direction, station names, minutes from the leg's start at each station; wait = transfer minutes before it. */
	private static final class Leg {
		String line, dest;
		int wait, platform;
		final List<String> names = new ArrayList<>();
		final List<Integer> mins = new ArrayList<>();
	}

	static void page(StubServer.Req r) throws IOException {
		if (down) {
			r.send(503, "text/plain", "unavailable".getBytes());
			return;
		}
		String from = r.form.getOrDefault("from", "").trim(), to = r.form.getOrDefault("to", "").trim();
		int start = r.num("hh") * 60 + r.num("m1") * 10 + r.num("m2");
		StringBuilder sb = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
				.append(h(from)).append("から").append(h(to)).append("</title></head><body><div class=\"mainWrp\">");
		if (from.isEmpty() || to.isEmpty() || from.equals(to) || !r.has("y")) {
			sb.append("<p class=\"error\">出発地と到着地を正しく入力してください。</p>");
		} else {
			Object[] route = route(from, to);
			@SuppressWarnings("unchecked")
			List<Leg> legs = (List<Leg>) route[0];
			int ride = 0, transfers = legs.size() - 1, fare = (Integer) route[1];
			for (Leg l : legs) {
				ride += l.mins.get(l.mins.size() - 1);
			}
			int first = (start + HEADWAY) / HEADWAY * HEADWAY;
			sb.append("<div class=\"mdSearchResult\"><h2>").append(h(r.form.get("y"))).append("年").append(h(r.form.get("m"))).append("月")
					.append(h(r.form.get("d"))).append("日 ").append(time(start)).append("出発</h2><div class=\"elmRouteDetail\">");
			for (int i = 0; i < 3; i++) {
				int t = first + i * HEADWAY, dep = t;
				StringBuilder detail = new StringBuilder();
				for (int k = 0; k < legs.size(); k++) {
					Leg l = legs.get(k);
					detail.append(k == 0 ? station(l.names.get(0), time(t)) : "");
					t += l.wait;
					detail.append(k > 0 ? station(l.names.get(0), time(t - l.wait) + "着</li><li>" + time(t) + "発") : "");
					detail.append("<div class=\"access\"><ul><li class=\"transport\"><div>").append(h(l.line)).append("・").append(h(l.dest))
							.append("行</div></li><li class=\"platform\">").append(l.platform).append("番線発</li><li class=\"stop\"><ul>");
					for (int j = 1; j < l.names.size() - 1; j++) {
						detail.append("<li><dl><dt>").append(time(t + l.mins.get(j))).append("</dt><dd>").append(h(l.names.get(j))).append("</dd></dl></li>");
					}
					detail.append("</ul></li></ul></div>");
					t += l.mins.get(l.mins.size() - 1);
				}
				sb.append("<div id=\"route0").append(i + 1).append("\"><dl class=\"routeSummary\"><dt>ルート").append(i + 1).append("</dt><dd><ul>")
						.append("<li class=\"time\"><span>").append(time(dep)).append("発→").append(time(t)).append("着</span>")
						.append(duration(t - dep)).append("（乗車").append(ride).append("分）</li>")
						.append("<li class=\"transfer\">乗換：").append(transfers).append("回</li><li class=\"fare\">").append(fare).append("円</li>")
						.append("<li class=\"distance\">").append(route[2]).append("km</li></ul></dd></dl>")
						.append("<div class=\"routeDetail\"><div class=\"fareSection\">").append(detail)
						.append("<div class=\"fare\"><span>").append(fare).append("円</span></div></div>").append(station(to, time(t)))
						.append("</div></div>");
			}
			sb.append("</div></div>");
		}
		r.send(200, "text/html; charset=utf-8", sb.append("</div></body></html>").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** {legs, fare, km}: the quickest ride over the Tokyo lines, or one plain leg when a station is not on them. */
	private static Object[] route(String from, String to) throws IOException {
		String sql = SOURCE.isFile() ? new String(Files.readAllBytes(SOURCE.toPath()), StandardCharsets.UTF_8) : "";
		Map<String, String[]> stations = new HashMap<>();
		Map<String, String> names = new HashMap<>(), lines = new HashMap<>(), dests = new HashMap<>(), xf = new HashMap<>();
		for (String[] s : rows(sql, "STATIONS")) {
			stations.put(s[12], s);
			names.put(s[0], s[12]);
		}
		rows(sql, "LINES").forEach(l -> lines.put(l[0], l[1]));
		rows(sql, "XF").forEach(x -> xf.put(x[0], x[1]));
		Map<String, String> destNames = new HashMap<>();
		rows(sql, "DESTINATIONS").forEach(d -> destNames.put(d[0], d[1]));
		rows(sql, "DIRS").forEach(d -> dests.put(d[0] + "/" + d[2], destNames.get(d[1])));
		List<String[]> seq = rows(sql, "SEQ");
		List<Leg> legs = new ArrayList<>();
		if (!stations.containsKey(from) || !stations.containsKey(to)) {
			Leg l = new Leg();
			l.line = "地下鉄線";
			l.dest = to;
			l.platform = 1;
			l.names.addAll(List.of(from, to));
			l.mins.addAll(List.of(0, 6 + Math.floorMod((from.compareTo(to) < 0 ? from + to : to + from).hashCode(), 25)));
			legs.add(l);
			int m = l.mins.get(1);
			return new Object[]{legs, m <= 8 ? 170 : m <= 15 ? 200 : m <= 22 ? 250 : 290, m * 6 / 10 + "." + m * 6 % 10};
		}
		// Dijkstra over (index in SEQ): neighbours on the same line, and the same station on another line after its transfer minutes
		int n = seq.size();
		int[] dist = new int[n], prev = new int[n];
		PriorityQueue<int[]> queue = new PriorityQueue<>((a, b) -> a[0] - b[0]);
		for (int i = 0; i < n; i++) {
			dist[i] = names.get(seq.get(i)[2]).equals(from) ? 0 : Integer.MAX_VALUE;
			prev[i] = -1;
			if (dist[i] == 0) {
				queue.add(new int[]{0, i});
			}
		}
		int end = -1;
		while (!queue.isEmpty()) {
			int[] q = queue.poll();
			int i = q[1];
			if (q[0] > dist[i]) {
				continue;
			}
			if (names.get(seq.get(i)[2]).equals(to)) {
				end = i;
				break;
			}
			for (int j = 0; j < n; j++) {
				String[] a = seq.get(i), b = seq.get(j);
				int cost = -1;
				if (a[0].equals(b[0]) && Integer.parseInt(b[1]) == Integer.parseInt(a[1]) + 1) {
					cost = Integer.parseInt(a[3]);
				} else if (a[0].equals(b[0]) && Integer.parseInt(b[1]) == Integer.parseInt(a[1]) - 1) {
					cost = Integer.parseInt(b[3]);
				} else if (!a[0].equals(b[0]) && a[2].equals(b[2]) && xf.containsKey(a[2])) {
					cost = Integer.parseInt(xf.get(a[2])) + 1000;
				}
				if (cost >= 0 && dist[i] + cost < dist[j]) {
					dist[j] = dist[i] + cost;
					prev[j] = i;
					queue.add(new int[]{dist[j], j});
				}
			}
		}
		List<Integer> path = new ArrayList<>();
		for (int i = end; i >= 0; i = prev[i]) {
			path.add(0, i);
		}
		double km = 0;
		Leg leg = null;
		for (int k = 0; k < path.size(); k++) {
			String[] s = seq.get(path.get(k));
			if (leg == null || !leg.line.equals(lines.get(s[0]))) {
				leg = new Leg();
				leg.line = lines.get(s[0]);
				leg.wait = legs.isEmpty() ? 0 : Integer.parseInt(xf.get(s[2]));
				boolean up = k + 1 < path.size() && Integer.parseInt(seq.get(path.get(k + 1))[1]) > Integer.parseInt(s[1]);
				leg.dest = dests.getOrDefault(s[0] + "/" + (up ? "1" : "-1"), "");
				leg.platform = up ? 1 : 2;
				legs.add(leg);
			} else {
				km += km(stations.get(leg.names.get(leg.names.size() - 1)), stations.get(names.get(s[2])));
			}
			leg.mins.add(leg.mins.isEmpty() ? 0 : leg.mins.get(leg.mins.size() - 1) + (dist[path.get(k)] - dist[path.get(k - 1)]));
			leg.names.add(names.get(s[2]));
		}
		double track = km(stations.get(from), stations.get(to)) * 1.3;
		int fare = 0;
		for (String[] f : rows(sql, "FARE")) {
			if (fare == 0 && Double.parseDouble(f[0]) >= track) {
				fare = (int) Double.parseDouble(f[1]);
			}
		}
		return new Object[]{legs, fare, String.format("%.1f", km)};
	}

	private static double km(String[] a, String[] b) {
		double p1 = Math.toRadians(Double.parseDouble(a[10])), p2 = Math.toRadians(Double.parseDouble(b[10]));
		double dl = Math.toRadians(Double.parseDouble(b[11]) - Double.parseDouble(a[11]));
		double x = Math.pow(Math.sin((p2 - p1) / 2), 2) + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(dl / 2), 2);
		return 12742 * Math.asin(Math.sqrt(x));
	}

	/** The value tuples of INSERT INTO <table> statements, quotes taken off. */
	private static List<String[]> rows(String sql, String table) {
		List<String[]> rows = new ArrayList<>();
		Matcher st = Pattern.compile("INSERT INTO " + table + " VALUES(.*?);", Pattern.DOTALL).matcher(sql);
		while (st.find()) {
			Matcher t = Pattern.compile("\\(([^()]*)\\)").matcher(st.group(1));
			while (t.find()) {
				String[] f = t.group(1).split(",");
				for (int i = 0; i < f.length; i++) {
					f[i] = f[i].trim().replaceAll("^'|'$", "");
				}
				rows.add(f);
			}
		}
		return rows;
	}

	private static String station(String name, String times) {
		return "<div class=\"station\"><ul class=\"time\"><li>" + times + "</li></ul><dl><dt><a href=\"#\">" + h(name) + "</a></dt></dl></div>";
	}

	private static String duration(int minutes) {
		return (minutes >= 60 ? minutes / 60 + "時間" : "") + minutes % 60 + "分";
	}

	private static String time(int minutes) {
		return String.format("%02d:%02d", minutes / 60 % 24, minutes % 60);
	}

	private static String h(String s) {
		return StubServer.Json.html(s);
	}
}
