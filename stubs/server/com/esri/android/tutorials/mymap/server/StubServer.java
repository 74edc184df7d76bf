/*
 * Stand-in for every remote server the app calls, none of which can be reached here: the POI
 * search, tips, POI detail and route providers, the GIS REST map, query, identify, export and
 * network-analysis (Route, Closest Facility) services, the map tile servers, the photo host and
 * the two mall pages. One loopback HTTP server (the JDK's com.sun.net.httpserver) answers them all
 * as the JVM's HTTP proxy: requests arrive with absolute URIs and are chosen by Host and path.
 * It works on the small data files in stubs/server/data/.
 */
package com.esri.android.tutorials.mymap.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;

public class StubServer {

	/** System property holding the port once a server runs, so every class loader shares one. */
	private static final String PORT_PROPERTY = "mymap.stub.port";
	static final ObjectMapper JSON = new ObjectMapper();
	static {
		// JSON answers are plain ASCII (other characters escaped), so a client reading them in
		// its platform charset gets the same text as one reading UTF-8.
		JSON.configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true);
	}

	/** A reply: status, content type and body. */
	static final class Reply {
		final int status;
		final String type;
		final byte[] body;

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Reply json(Object value) {
			try {
				return new Reply(200, "application/json; charset=utf-8", JSON.writeValueAsBytes(value));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		static Reply text(int status, String type, String text) {
			return new Reply(status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}
	}

	private final Provider provider;
	private final GisRest gis;
	private final Map<String, Object> mall;

	StubServer(File data) throws IOException {
		Network network = new Network(read(data, "network.json"));
		provider = new Provider(read(data, "pois.json"), network);
		gis = new GisRest(read(data, "points.json"), read(data, "trails.json"), network);
		mall = read(data, "mall.json");
	}

	/**
	 * Starts the stand-in once per JVM on a free loopback port, points the JVM's HTTP proxy setting
	 * (http.proxyHost/http.proxyPort) at it and returns the port.
	 */
	public static synchronized int start() {
		String running = System.getProperty(PORT_PROPERTY);
		if (running != null)
			return Integer.parseInt(running);
		try {
			final StubServer stub = new StubServer(dataFolder());
			HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			http.createContext("/", ex -> stub.serve(ex));
			http.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stub-server");
				t.setDaemon(true);
				return t;
			}));
			// The dispatcher thread takes the daemon flag of the thread that starts it, so a JVM
			// running the stand-in can still end by itself.
			Thread starter = new Thread(http::start);
			starter.setDaemon(true);
			starter.start();
			starter.join();
			int port = http.getAddress().getPort();
			System.setProperty(PORT_PROPERTY, String.valueOf(port));
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(port));
			return port;
		} catch (IOException | InterruptedException e) {
			throw new IllegalStateException("server stand-in did not start", e);
		}
	}

	/** stubs/server/data, looked up from the working directory (the project root) upwards. */
	private static File dataFolder() {
		for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) {
			File data = new File(dir, "stubs/server/data");
			if (data.isDirectory())
				return data;
		}
		throw new IllegalStateException("stubs/server/data not found");
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> read(File dir, String name) throws IOException {
		return JSON.readValue(new File(dir, name), LinkedHashMap.class);
	}

	private void serve(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			Map<String, String> params = new LinkedHashMap<String, String>();
			parseForm(uri.getRawQuery(), params);
			try (InputStream in = ex.getRequestBody()) {
				parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8), params);
			}
			reply = route(host, uri.getPath(), params);
		} catch (RuntimeException e) {
			reply = Reply.text(500, "text/plain", String.valueOf(e));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body);
		}
	}

	private static void parseForm(String form, Map<String, String> into) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	/** Chooses the service by host, then path. */
	Reply route(String host, String path, Map<String, String> params) {
		switch (host) {
		case "poi.example":
		case "tips-server.example":
		case "poi-detail.example":
		case "routing.example":
			return provider.handle(path, params);
		case "arcgis.example":
		case "map-server.example":
		case "gis.example":
		case "routing-server.example":
			return gis.handle(path, params);
		case "t0.tianditu.cn":
		case "t0.tianditu.com":
		case "srv.zjditu.cn":
		case "www.nhmap.gov.cn":
			return tile(path, params);
		case "mall.example":
			return mallPage(path);
		default:
			// Any .jpg or .gif path gets PNG bytes typed image/png here, while a real image host
			// sends each file in its own format.
			if (path.matches("(?i).*\\.(jpe?g|png|gif)$"))
				return png(Integer.parseInt(params.getOrDefault("w", "200")),
						Integer.parseInt(params.getOrDefault("h", "150")), 0xFF8FB98B);
			return Reply.text(404, "text/plain", "no such host: " + host);
		}
	}

	/** A 256x256 tile in its layer's colour: vector, annotation or imagery. */
	private static Reply tile(String path, Map<String, String> params) {
		String layer = (path + " " + params.getOrDefault("LAYER", params.getOrDefault("layer", ""))).toLowerCase();
		int colour = layer.matches(".*(cva|cia|anno).*") ? 0x40FFFFFF
				: layer.matches(".*(img|dom|nhrmap).*") ? 0xFF5E7F4A : 0xFFF2EFE9;
		return png(256, 256, colour);
	}

	/** A plain PNG of one colour (ARGB). */
	static Reply png(int width, int height, int argb) {
		BufferedImage image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
		int[] row = new int[image.getWidth()];
		Arrays.fill(row, argb);
		for (int y = 0; y < image.getHeight(); y++)
			image.setRGB(0, y, row.length, 1, row, 0, row.length);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "png", out);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return new Reply(200, "image/png", out.toByteArray());
	}

	/** The mall's sellers or commodities page as a plain HTML list. */
	@SuppressWarnings("unchecked")
	private Reply mallPage(String path) {
		String what = path.equals("/Home/Sellers") ? "sellers" : path.equals("/Home/Commoditys") ? "commodities" : null;
		if (what == null)
			return Reply.text(404, "text/html", "<html><body>404</body></html>");
		String title = what.equals("sellers") ? "商家" : "商品";
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>").append(title)
				.append("</title></head><body><h1>").append(title).append("</h1><ul>");
		for (Map<String, Object> item : (List<Map<String, Object>>) mall.get(what))
			html.append("<li>").append(String.join(" ", item.values().stream().map(String::valueOf).toArray(String[]::new)))
					.append("</li>");
		return Reply.text(200, "text/html", html.append("</ul></body></html>").toString());
	}
}
