/*
 * Stand-in for the 3D data server that the 3D/AR viewer (com.example.artc.MainActivity, through
 * dorlavex.terrain3d.ov) opens its terrain and pipeline layers from, which can't be had here. A
 * plain JDK HttpServer on 127.0.0.1 computes every answer from its data file
 * (stubs/server3d/oview-data.json): /oview sends the binary LAYER, NODE and DEMNODE records that
 * CTerrainLayer/CTerrainNode and CPipelineLayer/CPipelineNode import (little-endian, the byte order
 * of the phones), /docmd answers OV_GET_ENT_ATTRS and OV_GETHEIGHT. Its header says it is a trial
 * server. Tests start it in-process (start(), stop()); main starts it on its own.
 */
package oview.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class OviewServer {

	public static final int PORT = 18090;
	public static final Path DATA = Paths.get("stubs/server3d/oview-data.json");

	static final double RADIUS = 6378137.0;
	// Metres per degree on the engine's world map (x = (lon + 180) * DEG, y = (lat + 90) * DEG).
	static final double DEG = 2 * Math.PI * RADIUS / 360;
	// The versions CTerrainLayer and CPipelineLayer accept.
	static final int TERRAIN_VERSION = 4, PIPELINE_VERSION = 3;
	static final int INSTANCE_LENGTH = 84;

	final Map<String, Object> terrain;
	final Map<String, Object> layers;
	final List<Object> types, materials, models;
	private final HttpServer http;

	@SuppressWarnings("unchecked")
	private OviewServer(int port, Path data) throws IOException {
		Map<String, Object> d = (Map<String, Object>) new Json(new String(Files.readAllBytes(data), StandardCharsets.UTF_8)).value();
		terrain = (Map<String, Object>) d.get("terrain");
		layers = (Map<String, Object>) d.get("layers");
		types = (List<Object>) d.get("types");
		materials = (List<Object>) d.get("materials");
		models = (List<Object>) d.get("models");
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", this::handle);
	}

	/** Starts on 127.0.0.1:18090 (R.string.IP3d, R.integer.Port3d) with the data file. */
	public static OviewServer start() throws IOException {
		// Test runs in other checkouts on this machine use the same port: wait for it, up to 5 minutes.
		for (long end = System.currentTimeMillis() + 300000; ; ) {
			try {
				return start(PORT, DATA);
			} catch (java.net.BindException e) {
				if (System.currentTimeMillis() > end)
					throw e;
				try { Thread.sleep(200); } catch (InterruptedException ie) { throw e; }
			}
		}
	}

	public static OviewServer start(int port, Path data) throws IOException {
		OviewServer server = new OviewServer(port, data);
		server.http.start();
		return server;
	}

	public void stop() {
		http.stop(0);
	}

	public static void main(String[] args) throws IOException {
		start(Integer.getInteger("oview.port", PORT), args.length > 0 ? Paths.get(args[0]) : DATA);
		System.out.println("3D data server on 127.0.0.1:" + Integer.getInteger("oview.port", PORT));
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			Map<String, String> q = new LinkedHashMap<>();
			String query = ex.getRequestURI().getRawQuery();
			for (String pair : query == null ? new String[0] : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (ex.getRequestURI().getPath().equals("/oview")) {
				byte[] record = oview(q);
				send(ex, record == null ? 404 : 200, "application/octet-stream", record == null ? new byte[0] : record);
			} else if (ex.getRequestURI().getPath().equals("/docmd")) {
				send(ex, 200, "application/json; charset=utf-8", docmd(q.get("cmd"), body).getBytes(StandardCharsets.UTF_8));
			} else
				send(ex, 404, "text/plain", new byte[0]);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	/** The record a layer name and docname ask for, or null for an unknown layer or document. */
	@SuppressWarnings("unchecked")
	byte[] oview(Map<String, String> q) throws IOException {
		String doc = q.get("docname"), name = q.get("name");
		if ("terrain".equals(q.get("type")) && terrain.get("name").equals(name)) {
			if ("LAYER".equals(doc))
				return terrainLayer();
			if ("NODE".equals(doc) || "DEMNODE".equals(doc))
				return terrainNode(Integer.parseInt(q.get("level")), Integer.parseInt(q.get("Row")), Integer.parseInt(q.get("Col")));
		} else if ("pipeline".equals(q.get("type")) && layers.containsKey(name)) {
			Map<String, Object> layer = (Map<String, Object>) layers.get(name);
			if ("LAYER".equals(doc))
				return pipelineLayer(layer);
			// One root node holds every entity of the layer.
			if ("NODE".equals(doc) && "0".equals(q.get("level")) && "0".equals(q.get("Row")) && "0".equals(q.get("Col")))
				return pipelineNode(layer);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	String docmd(String cmd, String body) {
		if ("OV_GET_ENT_ATTRS".equals(cmd)) {
			Map<String, Object> layer = (Map<String, Object>) layers.get(field(body, "LAYERNAME"));
			String id = field(body, "ENTID");
			for (Object o : layer == null ? new ArrayList<>() : (List<Object>) layer.get("entities")) {
				Map<String, Object> e = (Map<String, Object>) o;
				if (Math.round(num(e.get("id"))) != Long.parseLong(id))
					continue;
				// The engine skips RET[0] and pairs the rest with the layer's field names.
				StringBuilder ret = new StringBuilder(id);
				Map<String, Object> attrs = (Map<String, Object>) e.get("attrs");
				for (Object f : (List<Object>) layer.get("fields"))
					ret.append(",\"").append(String.valueOf(attrs.containsKey(f) ? attrs.get(f) : "").replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
				return "{\"SUCCESS\":true,\"RET\":[" + ret + "],\"ERRMSG\":\"\"}";
			}
			return "{\"SUCCESS\":false,\"RET\":[],\"ERRMSG\":\"查無物件 " + id + "\"}";
		}
		if ("OV_GETHEIGHT".equals(cmd)) {
			Matcher p = Pattern.compile("\"coordinates\"\\s*:\\s*\\[\\s*([-0-9.eE]+)\\s*,\\s*([-0-9.eE]+)").matcher(body);
			if (!terrain.get("name").equals(field(body, "LAYERNAME")) || !"4326".equals(field(body, "EPSG")) || !p.find())
				return "{\"SUCCESS\":false,\"ERRMSG\":\"只接受本地形的經緯度 (EPSG 4326)\"}";
			return "{\"SUCCESS\":true,\"HEIGHT\":" + height(Double.parseDouble(p.group(1)), Double.parseDouble(p.group(2))) + "}";
		}
		return "{\"SUCCESS\":false,\"ERRMSG\":\"不支援的指令 " + cmd + "\"}";
	}

	/** A string or number member of the posted JSON, as text. */
	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*(\"([^\"]*)\"|[-0-9.]+)").matcher(json);
		return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1);
	}

	// ---- terrain ----

	private double t(String key) {
		return num(terrain.get(key));
	}

	/** Ground height, bilinear between the corner heights; outside the extent its nearest edge. */
	@SuppressWarnings("unchecked")
	double height(double lon, double lat) {
		Map<String, Object> h = (Map<String, Object>) terrain.get("heights");
		double u = Math.max(0, Math.min(1, (lon - t("west")) / (t("east") - t("west"))));
		double v = Math.max(0, Math.min(1, (lat - t("south")) / (t("north") - t("south"))));
		return num(h.get("sw")) * (1 - u) * (1 - v) + num(h.get("se")) * u * (1 - v)
				+ num(h.get("ne")) * u * v + num(h.get("nw")) * (1 - u) * v;
	}

	// Web Mercator tiles of 256 map pixels, as CTerrainNode lays them out.
	static double pixelToLon(double mapSize, double x) {
		return (x / mapSize - 0.5) * 360.0;
	}

	static double pixelToLat(double mapSize, double y) {
		return 90.0 - 360.0 * Math.atan(Math.exp(-(0.5 - y / mapSize) * 2.0 * Math.PI)) / Math.PI;
	}

	static int[] tileOf(double lon, double lat, int level) {
		double n = Math.pow(2, level), r = Math.toRadians(lat);
		return new int[]{(int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n),
				(int) Math.floor((lon + 180) / 360 * n)};
	}

	/** The deepest tile holding the whole extent: the root of the terrain's tree. */
	int[] rootTile() {
		for (int level = (int) t("maxLevel"); ; level--) {
			int[] nw = tileOf(t("west"), t("north"), level), se = tileOf(t("east"), t("south"), level);
			if (level == 0 || nw[0] == se[0] && nw[1] == se[1])
				return new int[]{level, nw[0], nw[1]};
		}
	}

	private boolean tileMeetsExtent(int level, int row, int col) {
		double size = Math.pow(2, level + 8);
		return pixelToLon(size, col * 256) < t("east") && pixelToLon(size, col * 256 + 256) > t("west")
				&& pixelToLat(size, row * 256 + 256) < t("north") && pixelToLat(size, row * 256) > t("south");
	}

	byte[] terrainLayer() {
		int[] root = rootTile();
		Out o = new Out();
		o.i16(1).i16(0).i16(TERRAIN_VERSION).i16(4).i32(4326).f64(RADIUS);
		o.f64((t("west") + 180) * DEG).f64((t("north") + 90) * DEG).f64((t("east") + 180) * DEG).f64((t("south") + 90) * DEG);
		o.i32(root[0]).i32(root[1]).i32(root[2]);
		// levels and their resolutions (metres per map pixel at the equator)
		int maxLevel = (int) t("maxLevel");
		o.i32(root[0]).i32(maxLevel).f64(2 * Math.PI * RADIUS / Math.pow(2, root[0] + 8)).f64(2 * Math.PI * RADIUS / Math.pow(2, maxLevel + 8));
		// top left of the Mercator grid, not WMTS, heights only, grid EPSG 3857, no DEM list
		o.f64(-Math.PI * RADIUS).f64(Math.PI * RADIUS).f64(0).i16(0).i16(0).i32(3857).i32(0);
		o.str((String) terrain.get("name"));
		o.i8(Boolean.TRUE.equals(terrain.get("trial")) ? 1 : 0).i8(0);
		return o.toByteArray();
	}

	/**
	 * A tile's 35 x 35 heights (one ring beyond its 33 x 33 grid, 8 map pixels apart, rows from
	 * south to north), its children inside the extent and its world-map bounds.
	 */
	byte[] terrainNode(int level, int row, int col) {
		Out o = new Out();
		o.i32(level).i32(row).i32(col);
		List<Integer> children = new ArrayList<>();
		for (int id = 1; level < t("maxLevel") && id <= 4; id++)
			if (tileMeetsExtent(level + 1, row * 2 + (id - 1) / 2, col * 2 + (id - 1) % 2))
				children.add(id);
		o.i32(children.size());
		for (int id : children)
			o.i32(id);
		double size = Math.pow(2, level + 8);
		for (int r = 0; r < 35; r++)
			for (int j = 0; j < 35; j++)
				o.f32((float) height(pixelToLon(size, col * 256 + (j - 1) * 8), pixelToLat(size, row * 256 + (33 - r) * 8)));
		o.f64((pixelToLon(size, col * 256) + 180) * DEG).f64((pixelToLat(size, row * 256) + 90) * DEG);
		o.f64((pixelToLon(size, col * 256 + 256) + 180) * DEG).f64((pixelToLat(size, row * 256 + 256) + 90) * DEG);
		return o.toByteArray();
	}

	// ---- pipelines ----

	/** Earth-centred position of a point at a height, as the engine's spherical world has it. */
	static double[] xyz(double lon, double lat, double h) {
		double phi = Math.toRadians(lon), theta = Math.toRadians(90 - lat), r = RADIUS + h;
		return new double[]{r * Math.sin(theta) * Math.cos(phi), r * Math.sin(theta) * Math.sin(phi), r * Math.cos(theta)};
	}

	/** East, north and up at a point, for the local frame of manholes and equipment. */
	static double[][] frame(double lon, double lat) {
		double phi = Math.toRadians(lon), theta = Math.toRadians(90 - lat);
		return new double[][]{{-Math.sin(phi), Math.cos(phi), 0},
				{-Math.cos(theta) * Math.cos(phi), -Math.cos(theta) * Math.sin(phi), Math.sin(theta)},
				{Math.sin(theta) * Math.cos(phi), Math.sin(theta) * Math.sin(phi), Math.cos(theta)}};
	}

	/** Where an entity is drawn from: a pipe's start, a manhole's cover, equipment's top. */
	@SuppressWarnings("unchecked")
	double[] anchor(Map<String, Object> e, String key) {
		List<Object> p = (List<Object>) e.get(key);
		double lon = num(p.get(0)), lat = num(p.get(1));
		return xyz(lon, lat, height(lon, lat) - num(p.get(2)));
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> entities(Map<String, Object> layer) {
		return (List<Map<String, Object>>) (List<?>) layer.get("entities");
	}

	/** The distinct values of an attribute over a layer's entities (the organisations of UNIT). */
	@SuppressWarnings("unchecked")
	private static List<String> orgs(Map<String, Object> layer) {
		List<String> orgs = new ArrayList<>();
		for (Map<String, Object> e : entities(layer)) {
			Object unit = ((Map<String, Object>) e.get("attrs")).get("UNIT");
			if (unit != null && !orgs.contains(unit))
				orgs.add((String) unit);
		}
		return orgs;
	}

	private static int indexByName(List<Object> list, Object name) {
		for (int i = 0; i < list.size(); i++)
			if (((Map<?, ?>) list.get(i)).get("name").equals(name))
				return i;
		return 0;
	}

	@SuppressWarnings("unchecked")
	byte[] pipelineLayer(Map<String, Object> layer) throws IOException {
		double[] b = lonLatBounds(layer);
		Out o = new Out();
		o.i16(3).i16(0).i16(PIPELINE_VERSION).i16(0).i32(4326).f64(RADIUS);
		o.f64((b[0] + 180) * DEG).f64((b[3] + 90) * DEG).f64((b[2] + 180) * DEG).f64((b[1] + 90) * DEG);
		o.i32(0).i32(0).i32(0);
		// material atlas (8 cells a row, both sides powers of two) and its flat normal map
		int cols = Integer.highestOneBit(Math.max(1, Math.min(materials.size(), 8)) * 2 - 1);
		int rows = Integer.highestOneBit((materials.size() + 7) / 8 * 2 - 1);
		BufferedImage atlas = new BufferedImage(cols * 32, rows * 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = atlas.createGraphics();
		for (int i = 0; i < materials.size(); i++) {
			g.setColor(color(materials.get(i)));
			g.fillRect(i % 8 * 32, i / 8 * 32, 32, 32);
		}
		o.blob(png(atlas)).blob(png(solid(cols * 32, rows * 32, new Color(128, 128, 255))));
		// manhole covers, one in each pipeline kind's colour
		o.i32(types.size());
		for (Object type : types)
			o.blob(png(solid(32, 32, color(type).darker())));
		// equipment models: a box of the model's size, top at the anchor, with its colour
		List<Object> used = usedModels(layer);
		o.i32(used.size());
		for (Object model : used) {
			List<Object> s = (List<Object>) ((Map<String, Object>) model).get("size");
			o.blob(png(solid(32, 32, color(model))));
			box(o, num(s.get(0)), num(s.get(1)), num(s.get(2)));
		}
		o.i32(((List<Object>) layer.get("fields")).size());
		for (Object f : (List<Object>) layer.get("fields"))
			o.str((String) f);
		List<String> orgs = orgs(layer);
		o.i32(orgs.size());
		for (String org : orgs)
			o.str(org);
		o.i32(types.size());
		for (Object type : types)
			o.str((String) ((Map<String, Object>) type).get("name"));
		for (Object type : types) {
			Color c = color(type);
			o.i8(c.getRed()).i8(c.getGreen()).i8(c.getBlue()).i8(255);
		}
		o.i32(materials.size());
		for (Object m : materials)
			o.str((String) ((Map<String, Object>) m).get("name"));
		for (Object m : materials)
			o.f32((float) num(((Map<String, Object>) m).get("metallic"))).f32((float) num(((Map<String, Object>) m).get("roughness")));
		return o.toByteArray();
	}

	private List<Object> usedModels(Map<String, Object> layer) {
		List<Object> used = new ArrayList<>();
		for (Map<String, Object> e : entities(layer))
			if (e.containsKey("model") && !used.contains(models.get(indexByName(models, e.get("model")))))
				used.add(models.get(indexByName(models, e.get("model"))));
		return used;
	}

	/** Index and vertex bytes of a w x l x h box (position, normal, texture coordinate per corner). */
	private static void box(Out o, double w, double l, double h) {
		double[][] normals = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
		Out index = new Out(), vertex = new Out();
		for (int f = 0; f < 6; f++) {
			double[] n = normals[f];
			// two axes across the face
			double[] a = n[2] != 0 ? new double[]{1, 0, 0} : new double[]{0, 0, 1};
			double[] c = {n[1] * a[2] - n[2] * a[1], n[2] * a[0] - n[0] * a[2], n[0] * a[1] - n[1] * a[0]};
			for (int k = 0; k < 4; k++) {
				double s = k == 1 || k == 2 ? 1 : -1, t = k >= 2 ? 1 : -1;
				double[] p = new double[3];
				for (int i = 0; i < 3; i++)
					p[i] = n[i] + s * a[i] + t * c[i];
				vertex.f32((float) (p[0] * w / 2)).f32((float) (p[1] * l / 2)).f32((float) ((p[2] - 1) * h / 2));
				vertex.f32((float) n[0]).f32((float) n[1]).f32((float) n[2]).f32((float) (s + 1) / 2).f32((float) (t + 1) / 2);
			}
			for (int k : new int[]{0, 1, 2, 0, 2, 3})
				index.i16(f * 4 + k);
		}
		o.blob(index.toByteArray()).blob(vertex.toByteArray());
	}

	/** The root node: every pipe as a cylinder, manhole as a box or drum, equipment as its model. */
	@SuppressWarnings("unchecked")
	byte[] pipelineNode(Map<String, Object> layer) {
		List<Map<String, Object>> pipes = new ArrayList<>();
		Map<String, List<Map<String, Object>>> square = new LinkedHashMap<>(), circle = new LinkedHashMap<>(), model = new LinkedHashMap<>();
		double[] offset = new double[3], min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE}, max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
		for (Map<String, Object> e : entities(layer)) {
			if (e.containsKey("from"))
				pipes.add(e);
			else if (e.containsKey("model"))
				model.computeIfAbsent((String) e.get("model"), k -> new ArrayList<>()).add(e);
			else
				("circle".equals(e.get("shape")) ? circle : square).computeIfAbsent((String) e.get("type"), k -> new ArrayList<>()).add(e);
			for (String key : new String[]{"from", "to", "at"})
				if (e.containsKey(key)) {
					double[] p = anchor(e, key);
					for (int i = 0; i < 3; i++) {
						offset[i] += p[i];
						min[i] = Math.min(min[i], p[i] - 5);
						max[i] = Math.max(max[i], p[i] + 5);
					}
				}
		}
		for (int i = 0; i < 3; i++)
			offset[i] = (min[i] + max[i]) / 2;

		Out o = new Out();
		o.i32(0).i32(0).i32(0).f64(offset[0]).f64(offset[1]).f64(offset[2]);
		for (int k = 0; k < 8; k++) {
			boolean x = k == 1 || k == 2 || k == 5 || k == 6, y = k == 2 || k == 3 || k == 6 || k == 7;
			o.f64(x ? max[0] : min[0]).f64(y ? max[1] : min[1]).f64(k >= 4 ? max[2] : min[2]);
		}
		o.i32(0);
		double[] b = lonLatBounds(layer);
		o.f64((b[0] + 180) * DEG).f64((b[3] + 90) * DEG).f64((b[2] + 180) * DEG).f64((b[1] + 90) * DEG);
		// no own vertex buffers, no polyline
		o.i32(0).i32(0).i32(0).i32(0).i32(0).i32(0).i32(0);
		o.i32(0).i32(pipes.size()).i32(0).i32(0).i32(0).i32(0).i32(square.size()).i32(circle.size()).i32(model.size()).i32(INSTANCE_LENGTH);
		List<String> orgs = orgs(layer);
		List<Integer> ids = new ArrayList<>();
		for (Map<String, Object> e : pipes) {
			double[] a = anchor(e, "from"), z = anchor(e, "to"), d = new double[3];
			for (int i = 0; i < 3; i++)
				d[i] = z[i] - a[i];
			double length = Math.sqrt(d[0] * d[0] + d[1] * d[1] + d[2] * d[2]), r = num(e.get("diameter")) / 2;
			double[][] f = frame(num(((List<Object>) e.get("from")).get(0)), num(((List<Object>) e.get("from")).get(1)));
			// the unit pipe runs along x from -0.5 to 0.5 with radius 1: x along the pipe, y and z across
			double[] ax = {d[0] / length, d[1] / length, d[2] / length};
			double[] ay = unit(cross(f[2], ax)), az = cross(ax, ay);
			instance(o, e, orgs, new double[][]{scale(ax, length), scale(ay, r), scale(az, r)},
					new double[]{(a[0] + z[0]) / 2 - offset[0], (a[1] + z[1]) / 2 - offset[1], (a[2] + z[2]) / 2 - offset[2]}, length);
			ids.add((int) num(e.get("id")));
		}
		for (Map<String, List<Map<String, Object>>> groups : List.of(square, circle))
			for (List<Map<String, Object>> group : groups.values()) {
				o.i32(group.size()).i32(indexByName(types, group.get(0).get("type")));
				for (Map<String, Object> e : group) {
					// the unit manhole is 2 wide, its cover at z = 0 and its floor at z = -1
					List<Object> at = (List<Object>) e.get("at");
					double[][] f = frame(num(at.get(0)), num(at.get(1)));
					instance(o, e, orgs, new double[][]{scale(f[0], num(e.get("width")) / 2), scale(f[1], num(e.get("length")) / 2), scale(f[2], num(e.get("depth")))},
							sub(anchor(e, "at"), offset), 1);
					ids.add((int) num(e.get("id")));
				}
			}
		List<Object> used = usedModels(layer);
		for (List<Map<String, Object>> group : model.values()) {
			o.i32(group.size()).i32(used.indexOf(models.get(indexByName(models, group.get(0).get("model")))));
			for (Map<String, Object> e : group) {
				List<Object> at = (List<Object>) e.get("at");
				double[][] f = frame(num(at.get(0)), num(at.get(1)));
				instance(o, e, orgs, f, sub(anchor(e, "at"), offset), 1);
				ids.add((int) num(e.get("id")));
			}
		}
		o.i32(ids.size());
		for (int id : ids)
			o.i32(id);
		return o.toByteArray();
	}

	/** One 84-byte instance: its matrix (three axes and a position, by columns), texture scale, id, organisation, kind, material. */
	@SuppressWarnings("unchecked")
	private void instance(Out o, Map<String, Object> e, List<String> orgs, double[][] axes, double[] position, double tpScale) {
		for (double[] axis : axes)
			o.f32((float) axis[0]).f32((float) axis[1]).f32((float) axis[2]).f32(0);
		o.f32((float) position[0]).f32((float) position[1]).f32((float) position[2]).f32(1);
		o.f32((float) tpScale).f32(1).f32(1).i32((int) num(e.get("id")));
		o.i16(Math.max(0, orgs.indexOf(((Map<String, Object>) e.get("attrs")).get("UNIT"))));
		o.i8(indexByName(types, e.get("type"))).i8(e.containsKey("material") ? indexByName(materials, e.get("material")) : 0);
	}

	/** West, south, east, north of a layer's entities in degrees. */
	@SuppressWarnings("unchecked")
	private static double[] lonLatBounds(Map<String, Object> layer) {
		double[] b = {180, 90, -180, -90};
		for (Map<String, Object> e : entities(layer))
			for (String key : new String[]{"from", "to", "at"})
				if (e.containsKey(key)) {
					List<Object> p = (List<Object>) e.get(key);
					b[0] = Math.min(b[0], num(p.get(0)));
					b[1] = Math.min(b[1], num(p.get(1)));
					b[2] = Math.max(b[2], num(p.get(0)));
					b[3] = Math.max(b[3], num(p.get(1)));
				}
		return b;
	}

	private static double[] cross(double[] a, double[] b) {
		return new double[]{a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
	}

	private static double[] unit(double[] a) {
		return scale(a, 1 / Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]));
	}

	private static double[] scale(double[] a, double s) {
		return new double[]{a[0] * s, a[1] * s, a[2] * s};
	}

	private static double[] sub(double[] a, double[] b) {
		return new double[]{a[0] - b[0], a[1] - b[1], a[2] - b[2]};
	}

	private static Color color(Object item) {
		return new Color(Integer.parseInt((String) ((Map<?, ?>) item).get("color"), 16));
	}

	private static BufferedImage solid(int w, int h, Color c) {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(c);
		g.fillRect(0, 0, w, h);
		return image;
	}

	private static byte[] png(BufferedImage image) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static double num(Object o) {
		return Double.parseDouble(String.valueOf(o));
	}

	/** Little-endian record writer (CMemFile on the phone reads in its native order, little-endian on Arm and x86). */
	static class Out extends ByteArrayOutputStream {
		private final ByteBuffer b = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);

		private Out put(int n) {
			write(b.array(), 0, n);
			b.clear();
			return this;
		}

		Out i8(int v) { write(v); return this; }
		Out i16(int v) { b.putShort((short) v); return put(2); }
		Out i32(int v) { b.putInt(v); return put(4); }
		Out f32(float v) { b.putFloat(v); return put(4); }
		Out f64(double v) { b.putDouble(v); return put(8); }

		/** Length as int32, then the bytes. */
		Out blob(byte[] data) {
			i32(data.length);
			write(data, 0, data.length);
			return this;
		}

		Out str(String s) {
			return blob(s.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Reads the data file: objects as LinkedHashMap, arrays as ArrayList, numbers as Double. */
	static class Json {
		private final String s;
		private int i;

		Json(String s) {
			this.s = s;
		}

		Object value() {
			while (Character.isWhitespace(s.charAt(i)))
				i++;
			char c = s.charAt(i);
			if (c == '{' || c == '[') {
				boolean object = c == '{';
				Map<String, Object> map = new LinkedHashMap<>();
				List<Object> list = new ArrayList<>();
				i++;
				while (true) {
					while (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == ',')
						i++;
					if (s.charAt(i) == (object ? '}' : ']')) {
						i++;
						return object ? map : list;
					}
					if (object) {
						String key = (String) value();
						while (s.charAt(i) != ':')
							i++;
						i++;
						map.put(key, value());
					} else
						list.add(value());
				}
			}
			if (c == '"') {
				int end = s.indexOf('"', ++i);
				String text = s.substring(i, end);
				i = end + 1;
				return text;
			}
			int start = i;
			while (i < s.length() && "-+.0123456789eEtrufalsn".indexOf(s.charAt(i)) >= 0)
				i++;
			String word = s.substring(start, i);
			return word.equals("true") || word.equals("false") ? (Object) Boolean.valueOf(word) : word.equals("null") ? null : (Object) Double.valueOf(word);
		}
	}
}
