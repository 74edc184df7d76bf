package com.esri.core.internal.io.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.codehaus.jackson.JsonParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RestRequestHandlerTest {

	private HttpServer server;

	private String base;

	private volatile String lastQuery;

	@Before
	public void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			lastQuery = exchange.getRequestURI().getRawQuery();
			String path = exchange.getRequestURI().getPath();
			String body = path.endsWith("/bad") ? "{\"error\":{\"code\":400,\"message\":\"Unable to complete operation.\"}}"
					: path.endsWith("/expired") ? "{\"error\":{\"code\":498,\"message\":\"Invalid token.\"}}"
					: "{\"name\":\"Trails\"}";
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(bytes);
			}
		});
		server.start();
		base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort()
				+ "/arcgis/rest/services/Trails/MapServer";
	}

	@After
	public void stop() {
		server.stop(0);
	}

	@Test
	public void tokenIsAddedToRequests() throws Exception {
		UserCredentials creds = new UserCredentials();
		creds.setUserToken("abc123", -1, null);
		JsonParser parser = RestRequestHandler.fetchJsonAuth(base, null, RequestContext.create(base, creds));
		parser.nextToken();
		parser.nextToken();
		assertEquals("Trails", parser.getText());
		assertTrue(lastQuery, lastQuery.contains("token=abc123"));
		assertTrue(lastQuery, lastQuery.contains("f=json"));
	}

	@Test
	public void errorResponsesBecomeExceptions() throws Exception {
		try {
			RestRequestHandler.fetchJsonAuth(base + "/bad", null, null);
			fail();
		} catch (EsriServiceException e) {
			assertEquals(400, e.getCode());
		}
		// a rejected token with no token service to renew it from
		UserCredentials creds = new UserCredentials();
		creds.setUserToken("stale", -1, null);
		try {
			RestRequestHandler.fetchJsonAuth(base + "/expired", null, RequestContext.create(base + "/expired", creds));
			fail();
		} catch (EsriSecurityException e) {
			assertEquals(EsriSecurityException.TOKEN_INVALID, e.getCode());
		}
	}
}
