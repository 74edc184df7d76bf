/*
 * Drives an online Locator against a CannedServer geocode service through three flows: find,
 * suggest followed by find with the chosen suggestion, and reverse geocode. Canned JSON answers
 * for find and suggest are set before every test. Each test reads the decoded request back from
 * server.requests to check the parameters sent, as well as the parsed results.
 */
package com.esri.core.tasks.geocode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.tasks.CannedServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnlineLocatorTest {

	private static final String PATH = "/arcgis/rest/services/Trails/GeocodeServer";

	private CannedServer server;

	private Locator locator;

	@Before
	public void start() throws Exception {
		server = new CannedServer();
		server.answers.put(PATH + "/find", "{\"spatialReference\":{\"wkid\":4326},\"locations\":[{\"name\":\"West Trailhead\","
				+ "\"feature\":{\"geometry\":{\"x\":113.25,\"y\":23.5},\"attributes\":{\"Score\":\"95\",\"Addr_Type\":\"POI\"}}}]}");
		server.answers.put(PATH + "/suggest", "{\"suggestions\":[{\"text\":\"West Trailhead\",\"magicKey\":\"mk-7\",\"isCollection\":false}]}");
		locator = Locator.createOnlineLocator(server.url(PATH));
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void findReturnsTheCandidatesInTheResponseSpatialReference() throws Exception {
		List<LocatorGeocodeResult> results = locator.find(new LocatorFindParameters("trailhead"));

		String request = server.requests.get(PATH + "/find");
		// Only the text is given, so the test expects maxLocations=10 to be sent when no limit is
		// set.
		assertTrue(request, request.contains("text=trailhead") && request.contains("maxLocations=10"));
		assertEquals(1, results.size());
		LocatorGeocodeResult result = results.get(0);
		assertEquals("West Trailhead", result.getAddress());
		// Score arrives as the string "95" among the attributes and is read as the number 95.
		assertEquals(95, result.getScore());
		assertEquals("POI", result.getAttributes().get("Addr_Type"));
		assertEquals(113.25, result.getLocation().getX(), 0);
		// The location carries no spatial reference of its own; the test expects the one at the
		// top of the response, wkid 4326.
		assertEquals(4326, result.getSpatialreference().getID());
	}

	@Test
	public void aSuggestionIsFoundByItsMagicKey() throws Exception {
		List<LocatorSuggestionResult> suggestions = locator.suggest(new LocatorSuggestionParameters("west tr"));
		assertEquals("West Trailhead", suggestions.get(0).getText());

		// The canned find answer is reused, and only the request is checked: the chosen
		// suggestion's magic key and the 3 passed as the location limit.
		locator.find(suggestions.get(0), 3, null, null);
		String request = server.requests.get(PATH + "/find");
		assertTrue(request, request.contains("magicKey=mk-7") && request.contains("maxLocations=3"));
	}

	@Test
	public void reverseGeocodeSendsThePointAndReadsTheAddress() throws Exception {
		server.answers.put(PATH + "/reverseGeocode", "{\"address\":{\"Address\":\"1 Trail Rd\",\"City\":\"Guangzhou\"},"
				+ "\"location\":{\"x\":113.25,\"y\":23.5,\"spatialReference\":{\"wkid\":4326}}}");
		LocatorReverseGeocodeResult result = locator.reverseGeocode(new Point(113.25, 23.5), 100,
				SpatialReference.create(4326), null);

		String request = server.requests.get(PATH + "/reverseGeocode");
		// The point is sent as JSON, and the int distance 100 goes out formatted as a double,
		// 100.0.
		assertTrue(request, request.contains("\"x\":113.25") && request.contains("distance=100.0"));
		// The address attributes come back as a map keyed by the field names in the answer.
		assertEquals("Guangzhou", result.getAddressFields().get("City"));
		assertEquals(23.5, result.getLocation().getY(), 0);
	}
}
