// Stand-in for the library's outside web services, used by the tests and the example only.
package stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the library's plain-HTTP requests on 127.0.0.1. start() points the JVM's http proxy
 * settings at it, so every request arrives with its absolute URL, and the answer is worked out
 * from that URL: tiles of every layer type, key check, address, camera and event feeds, tags,
 * icons and images. Anything else gets 404.
 */
public class StubWebServer {
	/** What every tile reports as Last-Modified: 2023-11-14T22:13:20Z. */
	public static final long LAST_MODIFIED = 1700000000000L;

	private static final BigInteger IMGID = BigInteger.valueOf(923456789);
	/** The one HTTP-date form that counts (RFC 9110, 5.6.7): IMF-fixdate. */
	private static final DateTimeFormatter IMF_FIXDATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
	// {z}/{x}/{y}.{ext}, with the stray "&key=value" tail that WMTS REST URLs can carry.
	private static final Pattern XYZ = Pattern.compile("(?i)^(.*)/(\\d+)/(\\d+)/(\\d+)\\.(png|jpe?g|gif|webp)(&.*)?$");
	private static final Pattern ICONS = Pattern.compile("/icons_(\\d+)x/");
	private static final Pattern OBJECT = Pattern.compile("\\{[^{}]*\\}");
	private static final Pattern FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[-+0-9.eE]+)");

	private final HttpServer server;
	private final ExecutorService pool = Executors.newFixedThreadPool(4);
	private final List<String> requests = new ArrayList<String>();
	private final List<Row> tags = load("tags"), cameras = load("cameras"), events = load("events"), places = load("places");
	private volatile int maxAge = 3600;

	private StubWebServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
	}

	/** Starts the server and sends all plain-HTTP traffic of this JVM to it. */
	public static StubWebServer start() {
		try {
			StubWebServer s = new StubWebServer();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(s.port()));
			System.clearProperty("http.nonProxyHosts");
			return s;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		server.stop(0);
		pool.shutdownNow();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Every absolute request URI received so far, in order. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	/** How many request URIs contain part. */
	public int count(String part) {
		int n = 0;
		for (String r : requests()) {
			if (r.contains(part)) n++;
		}
		return n;
	}

	/** The max-age tiles and images are served with. */
	public void setMaxAge(int seconds) {
		maxAge = seconds;
	}

	private void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		synchronized (requests) {
			requests.add(uri.toString());
		}
		String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
		String path = uri.getRawPath() == null ? "" : uri.getRawPath();
		String low = path.toLowerCase(Locale.ROOT);
		Map<String, String> q = params(uri.getRawQuery());
		try {
			if (low.contains("/clusterservice/json/cluster/")) {
				tags(ex, q);
			} else if (low.endsWith("/map/services/checkkey")) {
				// The same answer goes back for every key sent, so no key ever checks out here,
				// whereas a real key check answers according to the key.
				json(ex, "{\"error\":\"invalid key\"}");
			} else if (low.endsWith("/map/services/address")) {
				address(ex, q);
			} else if (host.startsWith("camera.") && low.startsWith("/feed/") && "json".equals(q.get("command"))) {
				json(ex, "[" + join(cameras) + "]");
			} else if (host.startsWith("event.") && low.equals("/feed/json")) {
				json(ex, "[" + join(events) + "]");
			} else if (!tile(ex, host, path, q) && !image(ex, low)) {
				send(ex, 404, "text/plain", "not found\n".getBytes(StandardCharsets.UTF_8));
			}
		} catch (RuntimeException e) {
			send(ex, 404, "text/plain", ("cannot parse: " + e + "\n").getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** Works out z/x/y and the layer name of a tile URL; false when it is no tile URL. */
	private boolean tile(HttpExchange ex, String host, String path, Map<String, String> q) throws IOException {
		String layer;
		int z;
		long x, y;
		Matcher m = XYZ.matcher(path);
		if (path.toLowerCase(Locale.ROOT).endsWith("/mmmap/img.php")) {
			long res = Long.parseLong(q.get("res"));
			z = Long.numberOfTrailingZeros(res);
			BigInteger[] n = new BigInteger(q.get("imgid")).divideAndRemainder(IMGID);
			if (res != 1L << z || n[1].signum() != 0) throw new IllegalArgumentException("res or imgid");
			y = n[0].shiftRight(z).longValue();
			x = n[0].mod(BigInteger.valueOf(res)).longValue();
			layer = q.containsKey("mode") ? q.get("mode") : host;
		} else if ("WMTS".equalsIgnoreCase(q.get("SERVICE"))) {
			z = Integer.parseInt(q.get("TILEMATRIX"));
			y = Long.parseLong(q.get("TILEROW"));
			x = Long.parseLong(q.get("TILECOL"));
			layer = q.get("LAYER");
		} else if ("WMS".equalsIgnoreCase(q.get("SERVICE"))) {
			// Same numbers as Projections: a tile spans normSize / 2^z from minX (and from maxY in
			// EPSG:3857); in EPSG:4326 its rows are Web Mercator rows, their latitudes in degrees.
			double norm, minX, maxY;
			boolean degrees = "EPSG:4326".equals(q.get("SRS"));
			if ("EPSG:3857".equals(q.get("SRS"))) {
				norm = 4.0075016685578E7; minX = -2.0037508342789E7; maxY = 2.0037508342789E7;
			} else if (degrees) {
				norm = 360; minX = -180; maxY = 90;
			} else {
				throw new IllegalArgumentException("SRS");
			}
			String[] b = q.get("BBOX").split(",");
			double left = Double.parseDouble(b[0]), bottom = Double.parseDouble(b[1]), top = Double.parseDouble(b[3]);
			double size = Double.parseDouble(b[2]) - left;
			z = (int) Math.round(Math.log(norm / size) / Math.log(2));
			// A WMS server draws any box it is given, but here the box must be exactly one tile of
			// the grid, or the request gets 404; for EPSG:3857 a width of 2.0037508342789E7 gives
			// norm / size = 2, so z = 1, and a width off by more than one part in a million is
			// refused.
			if (z < 0 || z > 30 || Math.abs(norm / (1L << z) - size) > size * 1e-6) throw new IllegalArgumentException("BBOX");
			x = Math.round((left - minX) / size);
			double topRow = degrees ? row(top, 1L << z) : (maxY - top) / size;
			y = Math.round(topRow);
			if (degrees && (Math.abs(topRow - y) > 1e-6 || Math.abs(row(bottom, 1L << z) - y - 1) > 1e-6)) {
				throw new IllegalArgumentException("BBOX rows");
			}
			layer = q.get("LAYERS");
		} else if (m.matches()) {
			z = Integer.parseInt(m.group(2));
			x = Long.parseLong(m.group(3));
			y = Long.parseLong(m.group(4));
			String[] dirs = m.group(1).split("/", -1);
			if (path.toLowerCase(Locale.ROOT).contains("wmts")) {
				// WMTS REST: .../{layer}/{srs}/{z}/{x}/{y}.{format}
				layer = dirs[dirs.length - 2];
			} else {
				// TMS: .../{layer}/{z}/{x}/{y}.png with rows counted from the bottom
				layer = dirs[dirs.length - 1];
				y = z > 30 ? -1 : (1L << z) - 1 - y;
			}
			if (m.group(6) != null) q.putAll(params(m.group(6)));
		} else {
			return false;
		}
		if (layer == null || z < 0 || z > 30 || x < 0 || y < 0 || x >= 1L << z || y >= 1L << z) {
			throw new IllegalArgumentException("tile " + z + "/" + x + "/" + y);
		}
		ex.getResponseHeaders().set("Last-Modified", IMF_FIXDATE.format(Instant.ofEpochMilli(LAST_MODIFIED)));
		ex.getResponseHeaders().set("Cache-Control", "max-age=" + maxAge);
		String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
		if (since != null && time(since) >= LAST_MODIFIED) {
			ex.sendResponseHeaders(304, -1);
		} else {
			// The body is always a PNG of 256 pixels, or 512 when HD is 1, whatever extension,
			// FORMAT, WIDTH or HEIGHT the request names, whereas WMS and WMTS servers answer in
			// the format and size asked.
			send(ex, 200, "image/png", StubImages.tile(layer, z, x, y, "1".equals(q.get("HD")) ? 512 : 256));
		}
		return true;
	}

	/** Placeholder PNG for any other .png/.jpg path; false for other paths. */
	private boolean image(HttpExchange ex, String low) throws IOException {
		if (!low.endsWith(".png") && !low.endsWith(".jpg")) return false;
		Matcher m = ICONS.matcher(low);
		int size = m.find() ? 24 * Math.max(1, Math.min(4, Integer.parseInt(m.group(1)))) : 24;
		String file = low.substring(low.lastIndexOf('/') + 1, low.length() - 4);
		String kind = low.contains("/map/images/icons_") ? "tag"
				: file.startsWith("camera-") ? file
				: low.contains("/sites/default/files/icons_") ? "event" : "image";
		ex.getResponseHeaders().set("Cache-Control", "max-age=" + maxAge);
		send(ex, 200, "image/png", StubImages.icon(kind, size));
		return true;
	}

	/** {"data":[...]}: the requested tags inside tile = y * 2^zoom + x. */
	private void tags(HttpExchange ex, Map<String, String> q) throws IOException {
		int z = Integer.parseInt(q.get("zoom"));
		long tile = Long.parseLong(q.get("tile"));
		if (z < 0 || z > 30 || tile < 0 || tile >= 1L << (2 * z)) throw new IllegalArgumentException("zoom or tile");
		long n = 1L << z;
		Set<String> wanted = new HashSet<String>();
		for (String t : (q.containsKey("tag") ? q.get("tag") : "").split(",")) wanted.add(t.trim());
		List<Row> found = new ArrayList<Row>();
		for (Row r : tags) {
			long tx = (long) Math.floor((r.num("lon") + 180) / 360 * n);
			long ty = (long) Math.floor(row(r.num("lat"), n));
			if (wanted.contains(r.str("tag")) && tx == tile % n && ty == tile / n) found.add(r);
		}
		json(ex, "{\"data\":[" + join(found) + "]}");
	}

	/** The place nearest to lon/lat. */
	private void address(HttpExchange ex, Map<String, String> q) throws IOException {
		double lon = Double.parseDouble(q.get("lon")), lat = Double.parseDouble(q.get("lat"));
		double k = Math.cos(Math.toRadians(lat)), best = Double.MAX_VALUE;
		Row nearest = null;
		for (Row r : places) {
			double dx = (r.num("lon") - lon) * k, dy = r.num("lat") - lat;
			if (dx * dx + dy * dy < best) {
				best = dx * dx + dy * dy;
				nearest = r;
			}
		}
		json(ex, nearest.json);
	}

	/** Where latitude lat falls among n Web Mercator rows, counted from the top. */
	private static double row(double lat, long n) {
		double phi = Math.toRadians(lat);
		return (1 - Math.log(Math.tan(phi) + 1 / Math.cos(phi)) / Math.PI) / 2 * n;
	}

	/** An If-Modified-Since in IMF-fixdate form; any other text counts as absent. */
	private static long time(String httpDate) {
		try {
			// HTTP servers must also accept the two obsolete HTTP-date forms; here those count as
			// absent, so such a request always gets the full tile with 200 instead of 304.
			return ZonedDateTime.parse(httpDate.trim(), IMF_FIXDATE).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			return Long.MIN_VALUE;
		}
	}

	private static void json(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "application/json; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
	}

	/** Query parameters, names matched without case; the first of repeated names wins. */
	private static Map<String, String> params(String raw) {
		Map<String, String> q = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			try {
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				if (!q.containsKey(name)) q.put(name, value);
			} catch (IOException | IllegalArgumentException e) {
				// a broken pair is skipped
			}
		}
		return q;
	}

	private static String join(List<Row> rows) {
		StringBuilder sb = new StringBuilder();
		for (Row r : rows) sb.append(sb.length() == 0 ? "" : ",").append(r.json);
		return sb.toString();
	}

	/** Reads /stubweb/<name>.json: an array of flat objects of string and number values. */
	private static List<Row> load(String name) {
		try (InputStream in = StubWebServer.class.getResourceAsStream("/stubweb/" + name + ".json")) {
			if (in == null) throw new IllegalStateException("missing resource /stubweb/" + name + ".json");
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int len; (len = in.read(buf)) != -1; ) out.write(buf, 0, len);
			List<Row> rows = new ArrayList<Row>();
			Matcher m = OBJECT.matcher(new String(out.toByteArray(), StandardCharsets.UTF_8));
			while (m.find()) rows.add(new Row(m.group()));
			return rows;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** One data row: its JSON text as written, and its values (strings still quoted). */
	private static final class Row {
		final String json;
		final Map<String, String> values = new HashMap<String, String>();

		Row(String json) {
			this.json = json;
			Matcher m = FIELD.matcher(json);
			while (m.find()) values.put(m.group(1), m.group(2));
		}

		String str(String key) {
			String v = values.get(key);
			return v != null && v.startsWith("\"") ? v.substring(1, v.length() - 1) : v;
		}

		double num(String key) {
			return Double.parseDouble(values.get(key));
		}
	}
}
