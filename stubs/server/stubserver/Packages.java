// Local replacement for the servers the app's code calls (stand-in): the city list and the package bytes,
// built from stubs/server/packages/<id>.zip with <id>.properties beside each.
package stubserver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Packages {
	static final File DIR = new File("stubs/server/packages");
	static final Set<Integer> missing = ConcurrentHashMap.newKeySet();
	static final Set<Integer> held = ConcurrentHashMap.newKeySet();
	static final Map<Integer, Long> versions = new ConcurrentHashMap<>();
	static volatile long published;
	static volatile boolean adsEnabled;
	private static final String[] TAGS = {"id", "name", "lastupdate", "publishNote", "mainPage", "businessEntrance", "areaCode", "filesize",
			"incrementalFilesize", "orderIndex", "fullDownload", "incrementalDownload", "inMainLand"};

	private static final Properties DEFAULTS = new Properties();

	static {
		DEFAULTS.setProperty("mainPage", "0");
		DEFAULTS.setProperty("businessEntrance", "2");
		DEFAULTS.setProperty("inMainLand", "1");
		DEFAULTS.setProperty("orderIndex", "0");
	}

	/** The packages held now, each as its list item's values; [0] holds the list timestamp. */
	private static List<Properties> items() throws IOException {
		List<Properties> list = new ArrayList<>();
		long ts = Math.max(DIR.lastModified(), published);
		File[] files = DIR.listFiles((d, n) -> n.matches("\\d+\\.properties"));
		for (File f : files == null ? new File[0] : files) {
			Properties p = new Properties(DEFAULTS);
			try (Reader in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8)) {
				p.load(in);
			}
			String id = f.getName().replace(".properties", "");
			File zip = new File(DIR, id + ".zip");
			ts = Math.max(ts, Math.max(f.lastModified(), zip.lastModified()));
			p.setProperty("lastupdate", String.valueOf(versions.getOrDefault(Integer.valueOf(id), Long.valueOf(p.getProperty("lastupdate", String.valueOf(zip.lastModified() / 1000))))));
			String size = zip.isFile() ? String.valueOf(zip.length()) : "0";
			String url = "https://service.vendor.example/packages/" + id + "/" + p.getProperty("lastupdate") + ".zip";
			p.setProperty("id", id);
			p.setProperty("filesize", size);
			p.setProperty("incrementalFilesize", size);
			p.setProperty("fullDownload", url);
			p.setProperty("incrementalDownload", url);
			list.add(p);
		}
		list.sort(Comparator.<Properties>comparingInt(p -> Integer.parseInt(p.getProperty("orderIndex"))).thenComparingInt(p -> Integer.parseInt(p.getProperty("id"))));
		Properties head = new Properties();
		head.setProperty("timestamp", String.valueOf(ts / 1000));
		list.add(0, head);
		return list;
	}

	private static void sleep() {
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	static void list(StubServer.Req r) throws IOException {
		List<Properties> items = items();
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metrolist><status>")
				.append(items.size() > 1 ? "OK" : "NO_DATA").append("</status><gdt_enable>").append(adsEnabled ? 1 : 0).append("</gdt_enable><timestamp>")
				.append(items.get(0).getProperty("timestamp")).append("</timestamp>\n");
		for (Properties p : items.subList(1, items.size())) {
			sb.append("<item>");
			for (String tag : TAGS) {
				sb.append('<').append(tag).append('>').append(StubServer.Json.html(p.getProperty(tag, ""))).append("</").append(tag).append('>');
			}
			sb.append("</item>\n");
		}
		r.send(200, "text/xml; charset=utf-8", sb.append("</metrolist>\n").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** GET /packages/<id>/<lastupdate>.zip: 206 from the offset of RANGE "bytes=N-"; 404 for a package or version not held. */
	static void bytes(StubServer.Req r) throws IOException {
		Matcher m = Pattern.compile("/packages/(\\d+)/(\\d+)\\.zip").matcher(r.path);
		File zip = null;
		if (m.matches() && !missing.contains(Integer.parseInt(m.group(1)))) {
			for (Properties p : items()) {
				if (m.group(1).equals(p.getProperty("id")) && m.group(2).equals(p.getProperty("lastupdate"))) {
					zip = new File(DIR, m.group(1) + ".zip");
				}
			}
		}
		if (zip == null || !zip.isFile()) {
			r.send(404, "text/plain", "no such package".getBytes());
			return;
		}
		long total = zip.length(), from = 0;
		String range = r.ex.getRequestHeaders().getFirst("Range");
		Matcher rm = Pattern.compile("bytes=(\\d+)-").matcher(range == null ? "" : range);
		boolean partial = rm.matches();
		if (partial) {
			from = Long.parseLong(rm.group(1));
			if (from >= total) {
				r.ex.sendResponseHeaders(416, -1);
				return;
			}
			r.ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (total - 1) + "/" + total);
		}
		r.ex.getResponseHeaders().set("Content-Type", "application/zip");
		r.ex.sendResponseHeaders(partial ? 206 : 200, total - from);
		try (RandomAccessFile in = new RandomAccessFile(zip, "r"); OutputStream out = r.ex.getResponseBody()) {
			in.seek(from);
			byte[] buf = new byte[16 * 1024];
			for (long left = total - from; left > 0; ) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0) {
					break;
				}
				out.write(buf, 0, n);
				left -= n;
				while (held.contains(Integer.valueOf(m.group(1)))) {
					out.flush();
					sleep();
				}
			}
		}
	}
}
