/*
 * Runs the app's query and identify tasks, and the library's route, closest facility and query
 * tasks, against CannedServer. Its answers map gives the body returned for each request path, and
 * its requests map holds what was sent to that path. Each test fills answers before the call and
 * reads requests afterwards, so it checks both the parameters encoded into the request and how the
 * reply is read back. The last test instead starts StubServer and goes through a feature service
 * table, to check that a refused query reaches both the callback and the returned future.
 */
package com.esri.android.tutorials.mymap.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.android.tutorials.mymap.server.StubServer;
import com.esri.core.geodatabase.GeodatabaseFeatureServiceTable;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.Polyline;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.io.EsriServiceException;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.map.Graphic;
import com.esri.core.tasks.CannedServer;
import com.esri.core.tasks.identify.IdentifyParameters;
import com.esri.core.tasks.identify.IdentifyResult;
import com.esri.core.tasks.na.ClosestFacilityParameters;
import com.esri.core.tasks.na.ClosestFacilityTask;
import com.esri.core.tasks.na.NAFeaturesAsFeature;
import com.esri.core.tasks.na.NATravelDirection;
import com.esri.core.tasks.na.Route;
import com.esri.core.tasks.na.RouteParameters;
import com.esri.core.tasks.na.RouteTask;
import com.esri.core.tasks.na.StopGraphic;
import com.esri.core.tasks.query.QueryParameters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's GIS REST calls (query, identify, route, closest facility) against a loopback server
 * that answers REST JSON by path and keeps the parameters of each request; the server stand-in's
 * error answers reach the caller.
 */
@RunWith(RobolectricTestRunner.class)
public class GisRestTasksTest {
	/**
	 * Route layer description for the network service: impedance Minutes and two cost attributes,
	 * Minutes and Meters. The asserts show that the other cost attribute is the one sent to
	 * accumulate.
	 */
	private static final String LAYER = "{\"impedance\":\"Minutes\",\"accumulateAttributeNames\":[],"
			+ "\"directionsTimeAttribute\":\"Minutes\",\"networkDataset\":{\"networkAttributes\":["
			+ "{\"name\":\"Minutes\",\"units\":\"esriNAUMinutes\",\"usageType\":\"esriNAUTCost\"},"
			+ "{\"name\":\"Meters\",\"units\":\"esriNAUMeters\",\"usageType\":\"esriNAUTCost\"}]}}";
	/**
	 * Solve reply with one two-point route; %s fills its Name, and 30 minutes and 2500 meters read
	 * back as 30.0 and 2.5 km.
	 */
	private static final String ROUTES = "{\"routes\":{\"geometryType\":\"esriGeometryPolyline\","
			+ "\"features\":[{\"attributes\":{\"ObjectID\":1,\"Name\":\"%s\",\"Total_Minutes\":30.0,"
			+ "\"Total_Meters\":2500.0},\"geometry\":{\"paths\":[[[121.5,29.6],[121.52,29.62]]]}}]},\"messages\":[]}";

	private CannedServer server;
	private String base;

	@Before
	public void startServer() throws Exception {
		// A new server for each test, so answers and requests never carry over; base is its
		// services root.
		server = new CannedServer();
		base = server.url("/arcgis/rest/services/");
	}

	@After
	public void stopServer() {
		// Stopped after every test, pass or fail, so no server outlives its test.
		server.stop();
	}

	@Test
	public void queryLayerSendsWhereAndOutFieldsAndReadsFeatures() {
		server.answers.put("/arcgis/rest/services/NHDS/MapServer/1/query", "{\"geometryType\":\"esriGeometryPoint\","
				+ "\"spatialReference\":{\"wkid\":4490},\"fields\":[{\"name\":\"OBJECTID\",\"type\":\"esriFieldTypeOID\"},"
				+ "{\"name\":\"名称\",\"type\":\"esriFieldTypeString\"}],"
				+ "\"features\":[{\"attributes\":{\"OBJECTID\":3,\"名称\":\"东门\"},\"geometry\":{\"x\":121.5,\"y\":29.6}}]}");
		// The where clause is expected verbatim in the sent text, quotes and percent signs
		// included.
		String where = "\"名称\" LIKE '%东%'";

		// Calling doInBackground directly runs the request on the test thread and returns its
		// result.
		FeatureResult result = new QueryFeatureLayerTask(where, base + "NHDS/MapServer/1").doInBackground();

		String sent = server.requests.get("/arcgis/rest/services/NHDS/MapServer/1/query");
		assertTrue(sent, sent.contains("where=" + where));
		assertTrue(sent, sent.contains("outFields=*"));
		assertTrue(sent, sent.contains("returnGeometry=true"));
		assertEquals(1, result.featureCount());
		Iterator<Object> features = result.iterator();
		Feature feature = (Feature) features.next();
		assertEquals("东门", feature.getAttributes().get("名称"));
		assertEquals(121.5, ((Point) feature.getGeometry()).getX(), 1e-9);
	}

	@Test
	public void identifyReturnsResultsPerLayer() {
		server.answers.put("/arcgis/rest/services/NHDS_M/MapServer/identify", "{\"results\":["
				+ "{\"layerId\":1,\"layerName\":\"POI\",\"displayFieldName\":\"名称\",\"value\":\"东门\","
				+ "\"attributes\":{\"名称\":\"东门\",\"步道出入口\":\"1\"},\"geometryType\":\"esriGeometryPoint\","
				+ "\"geometry\":{\"x\":121.5,\"y\":29.6,\"spatialReference\":{\"wkid\":4490}}},"
				+ "{\"layerId\":2,\"layerName\":\"Trails\",\"value\":\"Ridge\",\"attributes\":{\"name\":\"Ridge\"}}]}");
		IdentifyParameters params = new IdentifyParameters();
		params.setTolerance(30);
		params.setDPI(15);
		// These layers with setLayerMode(0) go out as layers=top:1, and width, height and DPI go
		// out as imageDisplay=480,800,15.
		params.setLayers(new int[] { 1 });
		params.setLayerMode(0);
		params.setGeometry(new Point(121.5, 29.6));
		params.setSpatialReference(SpatialReference.create(4490));
		params.setMapWidth(480);
		params.setMapHeight(800);
		params.setMapExtent(new Envelope(121, 29, 122, 30));

		IdentifyResult[] results = new MyIdentifyTask(base + "NHDS_M/MapServer").doInBackground(params);

		String sent = server.requests.get("/arcgis/rest/services/NHDS_M/MapServer/identify");
		assertTrue(sent, sent.contains("layers=top:1"));
		assertTrue(sent, sent.contains("imageDisplay=480,800,15"));
		assertTrue(sent, sent.contains("mapExtent=121.0,29.0,122.0,30.0"));
		assertEquals(2, results.length);
		assertEquals(1, results[0].getLayerId());
		assertEquals("1", results[0].getAttributes().get("步道出入口"));
		assertEquals("Trails", results[1].getLayerName());
		// The second result has no geometry in the reply, so it comes back as null.
		assertNull(results[1].getGeometry());
	}

	@Test
	public void routeSolveReturnsRouteWithLengthAndGeometry() throws Exception {
		server.answers.put("/arcgis/rest/services/NHDS_N/NAServer/Route", LAYER);
		server.answers.put("/arcgis/rest/services/NHDS_N/NAServer/Route/solve", String.format(ROUTES, "Location 1 - Location 2"));
		RouteTask task = RouteTask.createOnlineRouteTask(base + "NHDS_N/NAServer/Route", null);
		// This call fetches the layer description at the Route path, which is why that path is
		// answered before solve; the impedance and accumulated attribute come from it.
		RouteParameters rp = task.retrieveDefaultRouteTaskParameters();
		NAFeaturesAsFeature stops = new NAFeaturesAsFeature();
		stops.setFeatures(new Graphic[] { new StopGraphic(new Point(121.5, 29.6)), new StopGraphic(new Point(121.52, 29.62)) });
		stops.setCompressedRequest(true);
		rp.setStops(stops);
		rp.setReturnDirections(false);

		Route route = task.solve(rp).getRoutes().get(0);

		String sent = server.requests.get("/arcgis/rest/services/NHDS_N/NAServer/Route/solve");
		// The second stop's longitude in the sent text shows the stops went out with the request.
		assertTrue(sent, sent.contains("121.52"));
		assertTrue(sent, sent.contains("impedanceAttributeName=Minutes"));
		assertTrue(sent, sent.contains("accumulateAttributeNames=Meters"));
		// Total_Meters of 2500 divided by 1000 gives 2.5 km.
		assertEquals(2.5, route.getTotalKilometers(), 1e-9);
		assertEquals(30.0, route.getTotalMinutes(), 1e-9);
		assertEquals(2, ((Polyline) route.getRouteGraphic().getGeometry()).getPointCount());
	}

	@Test
	public void closestFacilitySolveReturnsRouteToTheFacility() throws Exception {
		// Solved by length here: the time attribute is the one accumulated.
		server.answers.put("/arcgis/rest/services/NHDS_N/NAServer/Closest Facility",
				LAYER.replace("\"impedance\":\"Minutes\"", "\"impedance\":\"Meters\""));
		// Answers are keyed by the decoded path with its space, while the task address uses %20.
		server.answers.put("/arcgis/rest/services/NHDS_N/NAServer/Closest Facility/solveClosestFacility",
				String.format(ROUTES, "select - 东门"));
		Map<String, Object> name = new HashMap<String, Object>();
		name.put("name", "东门");
		NAFeaturesAsFeature incidents = new NAFeaturesAsFeature();
		incidents.addFeature(new Graphic(new Point(121.5, 29.6), null));
		NAFeaturesAsFeature facilities = new NAFeaturesAsFeature();
		// The facility's name attribute must appear in the request, and it comes back inside the
		// route Name.
		facilities.addFeatures(new Graphic[] { new Graphic(new Point(121.52, 29.62), null, name) });
		ClosestFacilityParameters cfp = new ClosestFacilityParameters();
		cfp.setReturnFacilities(true);
		cfp.setTravelDirection(NATravelDirection.TO_FACILITY);
		cfp.setIncidents(incidents);
		cfp.setFacilities(facilities);
		cfp.setDefaultTargetFacilityCount(1);
		cfp.setReturnDirections(false);
		cfp.setReturnCFRoutes(true);

		Route route = new ClosestFacilityTask(base + "NHDS_N/NAServer/Closest%20Facility").solve(cfp).getRoutes().get(0);

		String sent = server.requests.get("/arcgis/rest/services/NHDS_N/NAServer/Closest Facility/solveClosestFacility");
		assertTrue(sent, sent.contains("travelDirection=esriNATravelDirectionToFacility"));
		assertTrue(sent, sent.contains("defaultTargetFacilityCount=1"));
		assertTrue(sent, sent.contains("impedanceAttributeName=Meters"));
		assertTrue(sent, sent.contains("accumulateAttributeNames=Minutes"));
		assertTrue(sent, sent.contains("东门"));
		// The route Name select - 东门 splits on " - " into two parts, and index 1 is the facility
		// name.
		assertEquals("东门", route.getRouteGraphic().getAttributeValue("Name").toString().split(" - ")[1]);
		assertEquals(2.5, route.getTotalKilometers(), 1e-9);
		assertEquals(30.0, route.getTotalMinutes(), 1e-9);
		assertEquals(2, ((Polyline) route.getRouteGraphic().getGeometry()).getPointCount());
	}

	@Test
	public void serverErrorReachesTheCallerAsServiceException() throws Exception {
		// An error object with code 400 is returned in place of a result.
		server.answers.put("/arcgis/rest/services/NHDS/MapServer/9/query",
				"{\"error\":{\"code\":400,\"message\":\"Unable to complete operation.\"}}");
		QueryParameters query = new QueryParameters();
		query.setWhere("1=1");
		try {
			// execute runs synchronously and should throw, so reaching fail means the error never
			// surfaced.
			new com.esri.core.tasks.query.QueryTask(base + "NHDS/MapServer/9").execute(query);
			fail("no exception");
		} catch (EsriServiceException e) {
			// The code and message of the error object both reach the exception.
			assertEquals(400, e.getCode());
			assertEquals("Unable to complete operation.", e.getMessage());
		}
	}

	@Test
	public void aQueryTheServerStandInRefusesReachesOnError() throws Exception {
		// Started first; initialize must then report INITIALIZED before any query runs.
		StubServer.start();
		GeodatabaseFeatureServiceTable table = new GeodatabaseFeatureServiceTable(
				"http://map-server.example:24741/arcgis/rest/services/NHDS/MapServer", 1);
		assertEquals(GeodatabaseFeatureServiceTable.Status.INITIALIZED, table.initialize());
		QueryParameters query = new QueryParameters();
		query.setWhere("HEIGHT > 100");
		// The callback records its errors so they can be compared with the future's failure.
		List<Throwable> errors = new ArrayList<Throwable>();
		try {
			table.queryFeatures(query, new CallbackListener<FeatureResult>() {
				public void onCallback(FeatureResult result) {
				}

				public void onError(Throwable e) {
					errors.add(e);
				}
			}).get(20, TimeUnit.SECONDS);
			fail("no exception");
		} catch (ExecutionException e) {
			// The callback saw exactly one error, and it is the same object as the future's cause.
			assertEquals(List.of(e.getCause()), errors);
		}
		EsriServiceException e = (EsriServiceException) errors.get(0);
		assertEquals(400, e.getCode());
		// The query names a field HEIGHT that the service rejects, giving code 400 and a message
		// that names the field.
		assertTrue(e.getMessage(), e.getMessage().contains("Invalid field name HEIGHT"));
	}
}
