package com.esri.android.tutorials.mymap.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules the server stand-in's answers rest on: where clauses and shortest paths. */
public class StubServerTest {

	private static final String MAP = "/arcgis/rest/services/NHDS/MapServer/";
	private final StubServer server;

	public StubServerTest() throws Exception {
		server = new StubServer(new File("stubs/server/data"));
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> get(String host, String path, String... keyValues) throws Exception {
		Map<String, String> params = new java.util.LinkedHashMap<String, String>();
		for (int i = 0; i < keyValues.length; i += 2)
			params.put(keyValues[i], keyValues[i + 1]);
		return StubServer.JSON.readValue(server.route(host, path, params).body, Map.class);
	}

	/** Request parameters for two map points, in the provider's offset coordinates. */
	private static String[] offset(String a, double ax, double ay, String b, double bx, double by) {
		double[] pa = Geo.toOffset(ax, ay), pb = Geo.toOffset(bx, by);
		return new String[] { a + "_x", "" + pa[0], a + "_y", "" + pa[1], b + "_x", "" + pb[0], b + "_y", "" + pb[1] };
	}

	@SuppressWarnings("unchecked")
	private List<Object> names(Map<String, Object> featureSet, String field) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> f : (List<Map<String, Object>>) featureSet.get("features"))
			out.add(((Map<String, Object>) f.get("attributes")).get(field));
		return out;
	}

	@Test
	public void whereClausesFilterByFlagLikeAndTextAndRejectUnknownFields() throws Exception {
		assertEquals(List.of("北山入口", "西山入口", "东岙入口", "岭口入口"),
				names(get("arcgis.example", MAP + "1/query", "where", "\"步道出入口\" = 1"), "名称"));
		assertEquals(List.of("东岙入口", "东岙救护站"),
				names(get("arcgis.example", MAP + "1/query", "where", "\"名称\" LIKE '%东岙%'"), "名称"));
		assertEquals(List.of("北山古道", "茶山步道", "山脊线", "观音寺古道"),
				names(get("arcgis.example", MAP + "2/query", "where", "\"type\" = '主线（推荐)'"), "name"));
		assertEquals(List.of(3), names(get("arcgis.example", MAP + "2/query", "where", "\"OBJECTID\"=3"), "OBJECTID"));
		assertEquals(List.of(), names(get("arcgis.example", MAP + "2/query", "where", "\"name\" LIKE '%O''Hara%'"), "name"));
		assertTrue(get("arcgis.example", MAP + "1/query", "where", "\"高度\" = 1").containsKey("error"));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void routesFollowTheShortestPathOfEachTravelMode() throws Exception {
		// Driving from the county town to the west entrance goes by road; the north entrance is
		// the bus stop nearest to both it and the west entrance, so no bus runs between them.
		Map<String, Object> car = get("routing.example", "/amap/GetDriving", offset("from", 121.43, 29.29, "to", 121.255, 29.37));
		List<Object> roads = new ArrayList<Object>();
		for (Map<String, Object> p : (List<Map<String, Object>>) ((Map<String, Object>) ((List<Object>) ((Map<String, Object>) car
				.get("data")).get("path_list")).get(0)).get("path"))
			roads.add(p.get("name"));
		assertEquals(List.of("未知道路", "甬临线", "西山路", "未知道路"), roads);
		Map<String, Object> bus = get("routing.example", "/amap/GetBus1", offset("from", 121.34, 29.365, "to", 121.255, 29.37));
		assertEquals(0, ((Map<String, Object>) bus.get("data")).get("count"));

		// The closest entrance to a point by the peak is the north one, reached at the route's end.
		Map<String, Object> cf = get("routing-server.example", "/arcgis/rest/services/NHDS_N/NAServer/Closest Facility/solveClosestFacility",
				"incidents", "{\"features\":[{\"geometry\":{\"x\":121.31,\"y\":29.39},\"attributes\":{\"name\":\"select\"}}]}",
				"facilities", "{\"features\":[{\"geometry\":{\"x\":121.525,\"y\":29.38},\"attributes\":{\"name\":\"东岙入口\"}},"
						+ "{\"geometry\":{\"x\":121.34,\"y\":29.365},\"attributes\":{\"name\":\"北山入口\"}}]}");
		Map<String, Object> route = ((List<Map<String, Object>>) ((Map<String, Object>) cf.get("routes")).get("features")).get(0);
		assertEquals("select - 北山入口", ((Map<String, Object>) route.get("attributes")).get("Name"));
		List<List<Double>> path = ((List<List<List<Double>>>) ((Map<String, Object>) route.get("geometry")).get("paths")).get(0);
		assertArrayEquals(new Object[] { 121.34, 29.365 }, path.get(path.size() - 1).toArray());
	}
}
