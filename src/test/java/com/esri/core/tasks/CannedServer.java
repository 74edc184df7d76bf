package com.esri.core.tasks;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A loopback HTTP server for the tests of remote calls: answers each path with the body a test
 * sets for it and keeps the decoded parameters (query or form) of the last request to each path.
 */
public class CannedServer {

	/**
	 * Keyed by path only; the query string plays no part in choosing an answer.
	 */
	public final Map<String, String> answers = new HashMap<String, String>();

	public final Map<String, String> requests = new HashMap<String, String>();

	/** The status of each path answered with one other than 200. */
	public final Map<String, Integer> statuses = new HashMap<String, Integer>();

	private final HttpServer server;

	public CannedServer() throws Exception {
		// Port 0 lets the system pick a free port, and url() reads it back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			String params = exchange.getRequestURI().getRawQuery();
			try (InputStream in = exchange.getRequestBody()) {
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				in.transferTo(body);
				// A non-empty body, as from a form POST, replaces the query string as the recorded
				// parameters.
				if (body.size() > 0)
					params = body.toString("UTF-8");
			}
			// The whole string is decoded at once, so tests match decoded text such as
			// replicaID={4a1}.
			requests.put(path, params == null ? "" : URLDecoder.decode(params, "UTF-8"));
			String answer = answers.get(path);
			// An unknown path still gets status 200 unless statuses says otherwise, with an error
			// object as its body.
			byte[] bytes = (answer == null ? "{\"error\":{\"code\":404,\"message\":\"Not found\"}}" : answer)
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(statuses.getOrDefault(path, 200), bytes.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(bytes);
			}
		});
		server.start();
	}

	/** The URL of a path on this server. */
	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}
}
