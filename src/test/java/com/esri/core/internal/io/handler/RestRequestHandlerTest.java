/*
 * Drives RestRequestHandler's fetch methods against a CannedServer on the loopback address. The
 * start method maps the service path to a plain JSON body and two sub-paths to JSON error bodies.
 * Each test then checks either what the handler sent, read back from server.requests, or which
 * exception it raised. A new server is started before each test and stopped after it, so recorded
 * requests never carry over between tests.
 */
package com.esri.core.internal.io.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.EsriServiceException;
import com.esri.core.io.UserCredentials;
import com.esri.core.tasks.CannedServer;

import org.codehaus.jackson.JsonParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RestRequestHandlerTest {

	private static final String PATH = "/arcgis/rest/services/Trails/MapServer";

	private CannedServer server;

	private String base;

	@Before
	public void start() throws Exception {
		server = new CannedServer();
		server.answers.put(PATH, "{\"name\":\"Trails\"}");
		// These answers come back with HTTP 200 and the error sits only in the JSON body, so the
		// tests expect the handler to find it there.
		server.answers.put(PATH + "/bad", "{\"error\":{\"code\":400,\"message\":\"Unable to complete operation.\"}}");
		server.answers.put(PATH + "/expired", "{\"error\":{\"code\":498,\"message\":\"Invalid token.\"}}");
		base = server.url(PATH);
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void tokenIsAddedToRequests() throws Exception {
		UserCredentials creds = new UserCredentials();
		creds.setUserToken("abc123", -1, null);
		// The assertion expects two nextToken calls to land on the value "Trails", which means the
		// returned parser has already read its first token.
		JsonParser parser = RestRequestHandler.fetchJsonAuth(base, null, RequestContext.create(base, creds));
		parser.nextToken();
		parser.nextToken();
		assertEquals("Trails", parser.getText());
		// CannedServer keeps the URL-decoded parameters of the last request to each path, taken
		// from the body when there is one and otherwise from the query, so this check works for
		// GET and POST alike.
		String sent = server.requests.get(PATH);
		assertTrue(sent, sent.contains("token=abc123"));
		assertTrue(sent, sent.contains("f=json"));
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

	/**
	 * The timeout turns a call that blocks, for example while waiting for a connection, into a
	 * failure after 20 s.
	 */
	@Test(timeout = 20000)
	public void errorStatusesReleaseTheirConnections() throws Exception {
		// The server has no answer for /down, so the body is its 404 error JSON while the status
		// is 503; each catch expects 503, the HTTP status, not the body's code.
		server.statuses.put(PATH + "/down", 503);
		// more failures than the connection pool keeps for one host
		for (int i = 0; i < 3; i++) {
			try {
				RestRequestHandler.fetchStream(base + "/down", null, null);
				fail();
			} catch (EsriServiceException e) {
				assertEquals(503, e.getCode());
			}
			try {
				RestRequestHandler.fetchJsonNoRetry(base + "/down", null, null);
				fail();
			} catch (EsriServiceException e) {
				assertEquals(503, e.getCode());
			}
		}
	}
}
