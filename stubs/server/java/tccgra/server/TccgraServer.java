/*
 * Stand-in for the city's web service (/tccgraAppWebServices/*.aspx) and the camera server
 * (/api/Camera/*), which can't be had here. A plain JDK HttpServer on 127.0.0.1 answers every
 * request from its data file (stubs/server/tccgra-data.json) and from what the app uploaded:
 * users, cases, hand-holes and cameras come from the file; uploaded texts and files are kept
 * under a folder (a temp dir by default) and change what the lists answer afterwards.
 * Tests start it in-process (start(), stop(), received); main starts it on its own.
 */
package tccgra.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TccgraServer {

	public static final int PORT = 18080;
	public static final Path DATA = Paths.get("stubs/server/tccgra-data.json");

	/** One request as the server got it: the page name, its query and text fields, its files. */
	public static class Received {
		public final String name;
		public final Map<String, String> params;
		public final Map<String, File> files;

		Received(String name, Map<String, String> params, Map<String, File> files) {
			this.name = name;
			this.params = params;
			this.files = files;
		}
	}

	/** Every request, oldest first. */
	public final List<Received> received = Collections.synchronizedList(new ArrayList<Received>());
	/** The lines uploadAppLog kept: USER_ID,LOG_TIME,MENU_ID,DEV_OS. */
	public final List<String> appLog = Collections.synchronizedList(new ArrayList<String>());
	/** The version verifyLogin2 answers: -Dtccgra.version, else the data file's; set another to run the update. */
	public volatile String verAndroid;
	public final Path store;
	public final String base;

	final CityService city;
	private final Path video, docs;
	private final HttpServer http;
	private int fileSeq;

	private TccgraServer(int port, Path data, Path store) throws IOException {
		this.store = store;
		this.video = data.resolveSibling("cctv.mp4");
		this.docs = data.resolveSibling("files");
		@SuppressWarnings("unchecked")
		Map<String, Object> d = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
		verAndroid = System.getProperty("tccgra.version", (String) d.get("ver_android"));
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort();
		city = new CityService(d, base);
		http.createContext("/", this::handle);
	}

	/** Starts on 127.0.0.1:18080 (R.string.IPgis) with the data file, keeping uploads in a temp dir. */
	public static TccgraServer start() throws IOException {
		// Test runs in other checkouts on this machine use the same port: wait for it, up to 5 minutes.
		for (long end = System.currentTimeMillis() + 300000; ; ) {
			try {
				return start(PORT, DATA, Files.createTempDirectory("tccgra-server"));
			} catch (java.net.BindException e) {
				if (System.currentTimeMillis() > end)
					throw e;
				try { Thread.sleep(200); } catch (InterruptedException ie) { throw e; }
			}
		}
	}

	public static TccgraServer start(int port, Path data, Path store) throws IOException {
		TccgraServer server = new TccgraServer(port, data, store);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	/** The requests made to one page, e.g. received("uploadPicture2"). */
	public List<Received> received(String name) {
		List<Received> list = new ArrayList<>();
		synchronized (received) {
			for (Received r : received)
				if (r.name.equals(name)) list.add(r);
		}
		return list;
	}

	public static void main(String[] args) throws IOException {
		Path data = args.length > 0 ? Paths.get(args[0]) : DATA;
		Path store = args.length > 1 ? Paths.get(args[1]) : Files.createTempDirectory("tccgra-server");
		TccgraServer server = start(Integer.getInteger("tccgra.port", PORT), data, store);
		System.out.println("tccgra server on " + server.base + ", uploads in " + store);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1).replaceFirst("\\.(aspx|jsp)$", "");
			Map<String, String> params = new LinkedHashMap<>();
			Map<String, File> files = new LinkedHashMap<>();
			query(ex.getRequestURI().getRawQuery(), params);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("multipart/"))
				multipart(body, type, params, files);
			else if (body.length > 0)
				query(new String(body, StandardCharsets.UTF_8), params);
			if (path.startsWith("/files/")) {
				Path file = store.resolve(Paths.get(name).getFileName());
				if (!Files.exists(file)) file = docs.resolve(Paths.get(name).getFileName()); // the data file's documents
				String kind = java.net.URLConnection.guessContentTypeFromName(name);
				send(ex, 200, kind == null ? "image/jpeg" : kind, Files.readAllBytes(file));
				return;
			}
			if (path.startsWith("/video/")) {
				send(ex, 200, "video/mp4", Files.readAllBytes(video));
				return;
			}
			if (path.startsWith("/download/")) {
				send(ex, 200, "application/vnd.android.package-archive", apk());
				return;
			}
			received.add(new Received(name, params, files));
			Object reply;
			synchronized (city) {
				reply = answer(name, params, files);
			}
			if (reply == null) {
				send(ex, 404, "text/plain", ("no page " + path).getBytes(StandardCharsets.UTF_8));
				return;
			}
			send(ex, 200, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private Object answer(String name, Map<String, String> p, Map<String, File> files) throws IOException {
		switch (name) {
		case "verifyLogin2":
			Map<String, Object> login = city.login(p.get("userId"), p.get("password"));
			if ("1".equals(login.get("result"))) {
				login.put("ver_android", verAndroid);
				login.put("url_android", base + "/download/tccgRA.apk");
				login.put("url_camera", base);
			}
			return login;
		case "uploadAppLog":
			String line = p.get("USER_ID") + "," + p.get("LOG_TIME") + "," + p.get("MENU_ID") + "," + p.get("DEV_OS");
			appLog.add(line);
			Files.write(store.resolve("appLog.txt"), (line + "\n").getBytes(StandardCharsets.UTF_8),
					java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
			return CityService.map("result", "1");
		case "GetDatas":
			return city.cameras();
		case "GetRecordTimePeriod":
			return city.records(p.get("cameraid"), p.get("starttime"), p.get("endtime"));
		case "GetPosition":
			return CityService.map("message", city.cameraState(p.get("cameraid")));
		case "GetRealtimeStream":
		case "GetPasstimeStream":
			return city.stream(p.get("cameraid"), p.getOrDefault("starttime", "now"));
		case "VRSService":
			return city.videoEnable(p.get("CamID"));
		default:
			return city.page(name, p, files);
		}
	}

	private static void query(String q, Map<String, String> params) {
		if (q == null || q.isEmpty()) return;
		for (String kv : q.split("&")) {
			int eq = kv.indexOf('=');
			String k = eq < 0 ? kv : kv.substring(0, eq);
			String v = eq < 0 ? "" : kv.substring(eq + 1);
			try {
				v = URLDecoder.decode(v, "UTF-8");
			} catch (Exception e) {
				// a value sent without encoding is kept as it came
			}
			params.put(k, v);
		}
	}

	private static final Pattern NAME = Pattern.compile("(?:^|[;\\s])name=\"([^\"]*)\"");
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");
	private static final Pattern PART_TYPE = Pattern.compile("(?im)^content-type:\\s*([^;\\s]+)");

	/** Splits a multipart/form-data body: parts with a file name or a non-text type are files. */
	private void multipart(byte[] body, String type, Map<String, String> params, Map<String, File> files) throws IOException {
		String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 >= body.length || (body[start] == '-' && body[start + 1] == '-')) break;
			start += 2;
			int next = indexOf(body, delim, start);
			int headEnd = indexOf(body, crlf2, start);
			if (next < 0 || headEnd < 0) break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			Matcher n = NAME.matcher(head), f = FILENAME.matcher(head), t = PART_TYPE.matcher(head);
			String name = n.find() ? n.group(1) : "";
			boolean isFile = f.find() || (t.find() && !t.group(1).startsWith("text/"));
			if (isFile)
				files.put(name, keep(name, data));
			else
				params.put(name, new String(data, StandardCharsets.UTF_8));
			pos = next;
		}
	}

	private synchronized File keep(String name, byte[] data) throws IOException {
		boolean jpeg = data.length > 1 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
		File file = store.resolve((++fileSeq) + "_" + name.replaceAll("[^\\w.-]", "_") + (jpeg ? ".jpg" : ".bin")).toFile();
		Files.write(file.toPath(), data);
		return file;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** The update the login answer points at: a zip holding the version it brings. */
	private byte[] apk() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("version.txt"));
			zip.write(verAndroid.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}
}
