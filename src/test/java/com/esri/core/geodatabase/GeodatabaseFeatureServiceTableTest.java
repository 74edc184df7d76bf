/*
 * Drives a GeodatabaseFeatureServiceTable against a CannedServer. The server answers each path
 * with the JSON put into server.answers and keeps what was sent to each path in server.requests.
 * The table reads the layer description on initialize, fetches features on queryFeatures and
 * filters them in its store. Edits and attachments stay pending until applyEdits or
 * applyAttachmentEdits sends them. A FeatureLayer on a measured MapView then selects stored
 * features by ID. start and stop give each test a fresh server, so answers changed in one test
 * never reach another.
 */
package com.esri.core.geodatabase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import com.esri.android.map.FeatureLayer;
import com.esri.android.map.MapView;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.map.AttachmentInfo;
import com.esri.core.map.CallbackListener;
import com.esri.core.map.Feature;
import com.esri.core.map.FeatureResult;
import com.esri.core.tasks.CannedServer;
import com.esri.core.tasks.query.QueryParameters;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A feature service table over a loopback feature service, its local store (the engine's stand-in)
 * and a feature layer over it on a map.
 */
@RunWith(RobolectricTestRunner.class)
public class GeodatabaseFeatureServiceTableTest {

	/**
	 * Path of layer 0, the layer that table() opens. The canned answers and recorded requests are
	 * keyed by this path and its sub-paths.
	 */
	private static final String LAYER = "/arcgis/rest/services/Trails/FeatureServer/0";

	/**
	 * These seven fields are shared by the layer description and the query answer, so getFields
	 * must count exactly seven. STATUS, DEPTH and DRILLED carry only a name and a type.
	 */
	private static final String FIELDS = "[{\"name\":\"OBJECTID\",\"type\":\"esriFieldTypeOID\",\"alias\":\"OBJECTID\",\"editable\":false},"
			+ "{\"name\":\"GlobalID\",\"type\":\"esriFieldTypeGlobalID\",\"alias\":\"GlobalID\",\"editable\":false},"
			+ "{\"name\":\"NAME\",\"type\":\"esriFieldTypeString\",\"alias\":\"Name\",\"editable\":true,\"length\":50},"
			+ "{\"name\":\"LEVEL\",\"type\":\"esriFieldTypeInteger\",\"alias\":\"Level\",\"editable\":true},"
			+ "{\"name\":\"STATUS\",\"type\":\"esriFieldTypeInteger\"},{\"name\":\"DEPTH\",\"type\":\"esriFieldTypeDouble\"},"
			+ "{\"name\":\"DRILLED\",\"type\":\"esriFieldTypeDate\"}]";

	private CannedServer server;

	@Before
	public void start() throws Exception {
		server = new CannedServer();
		// The layer description that initialize reads gives the table name, the object-ID field
		// and the spatial reference 4326. It also gives the extent 116–117 by 39–41, which the
		// layer later reports as its full extent.
		server.answers.put(LAYER, "{\"id\":0,\"name\":\"Trails\",\"type\":\"Feature Layer\",\"geometryType\":\"esriGeometryPoint\","
				+ "\"objectIdField\":\"OBJECTID\",\"globalIdField\":\"GlobalID\",\"displayField\":\"NAME\",\"hasAttachments\":true,"
				+ "\"capabilities\":\"Query,Editing,Create,Update,Delete\",\"allowGeometryUpdates\":true,"
				+ "\"extent\":{\"xmin\":116,\"ymin\":39,\"xmax\":117,\"ymax\":41,\"spatialReference\":{\"wkid\":4326}},"
				+ "\"fields\":" + FIELDS + "}");
		// The query answer is fixed: it always returns all three features, whatever where clause
		// or geometry the request carries.
		server.answers.put(LAYER + "/query", "{\"objectIdFieldName\":\"OBJECTID\",\"geometryType\":\"esriGeometryPoint\","
				+ "\"spatialReference\":{\"wkid\":4326},\"fields\":" + FIELDS + ",\"features\":["
				+ feature(1, "Fragrant Hills", 2, 116.19, 39.99) + "," + feature(2, "Summer Palace", 1, 116.27, 39.99)
				+ "," + feature(3, "Great Wall", 3, 116.57, 40.43) + "]}");
	}

	/**
	 * Builds one feature as JSON. STATUS is id−1, giving 0, 1 and 2. DEPTH is 150 for id 2 and 40
	 * otherwise. DRILLED is a millisecond time for id 2; for the other ids the null Long is
	 * concatenated as the JSON literal null.
	 */
	private static String feature(int id, String name, int level, double x, double y) {
		return "{\"attributes\":{\"OBJECTID\":" + id + ",\"GlobalID\":\"{G" + id + "}\",\"NAME\":\"" + name
				+ "\",\"LEVEL\":" + level + ",\"STATUS\":" + (id - 1) + ",\"DEPTH\":" + (id == 2 ? 150 : 40)
				+ ",\"DRILLED\":" + (id == 2 ? 1500000000000L : null) + "},\"geometry\":{\"x\":" + x + ",\"y\":" + y + "}}";
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Collects the NAME attribute of each element in iteration order; it casts each element to
	 * Feature, so it suits only feature collections.
	 */
	private static List<String> names(Iterable<?> features) {
		List<String> names = new ArrayList<String>();
		for (Object feature : features)
			names.add((String) ((Feature) feature).getAttributeValue("NAME"));
		return names;
	}

	private GeodatabaseFeatureServiceTable table() {
		return new GeodatabaseFeatureServiceTable(server.url("/arcgis/rest/services/Trails/FeatureServer"), 0);
	}

	@Test
	public void aServiceTableQueriesEditsAndSendsItsFeaturesAndALayerSelectsThem() throws Exception {
		GeodatabaseFeatureServiceTable table = table();

		// initialize returns its status directly; the accessors below depend on the description it
		// read.
		assertEquals(GeodatabaseFeatureServiceTable.Status.INITIALIZED, table.initialize());
		assertEquals("Trails", table.getTableName());
		assertEquals(7, table.getFields().size());
		assertEquals("OBJECTID", table.getObjectIdField());
		assertEquals(4326, table.getSpatialReference().getID());

		// the service answers every feature; the local store keeps those of the clause and extent
		QueryParameters query = new QueryParameters();
		// The where clause keeps Fragrant Hills (level 2) and Great Wall (level 3). The envelope
		// 116–116.5 by 39.5–40.2 then drops Great Wall at 116.57, 40.43, leaving one name.
		query.setWhere("LEVEL >= 2");
		query.setGeometry(new Envelope(116, 39.5, 116.5, 40.2));
		FeatureResult result = table.queryFeatures(query, null).get(20, TimeUnit.SECONDS);
		assertEquals(List.of("Fragrant Hills"), names(result));
		// The where clause is also sent to the service as written, even though the service ignores
		// it here.
		assertTrue(server.requests.get(LAYER + "/query").contains("where=LEVEL >= 2"));
		// The store still counts all three service features, not just the one the query returned.
		assertEquals(3, table.getNumberOfFeatures());
		// the store takes the clauses the service takes: fields in any case, IN, IS NULL
		for (String where : new String[] { "STATUS IN (0,2)", "depth < 100", "DRILLED IS NULL" }) {
			QueryParameters clause = new QueryParameters();
			clause.setWhere(where);
			assertEquals(where, List.of("Fragrant Hills", "Great Wall"),
					names(table.queryFeatures(clause, null).get(20, TimeUnit.SECONDS)));
		}

		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("NAME", "Badaling");
		attributes.put("LEVEL", 3);
		// addFeature returns the ID under which the store keeps the new feature until applyEdits
		// replaces it with the service's ID.
		long added = table.addFeature(new GeodatabaseFeature(attributes, new Point(116.0, 40.36), table));
		Map<String, Object> level = new HashMap<String, Object>();
		level.put("LEVEL", 4);
		// The update of feature 1 and the delete of feature 2 stay pending, like the add, so each
		// pending count below is one.
		table.updateFeature(1, level);
		table.deleteFeature(2);
		assertEquals(3, table.getFeature(added).getAttributeValue("LEVEL"));
		assertEquals(4, table.getFeature(1).getAttributeValue("LEVEL"));
		assertNull(table.getFeature(2));
		assertEquals(1, table.getAddedFeaturesCount());
		assertEquals(1, table.getUpdatedFeaturesCount());
		assertEquals(1, table.getDeletedFeaturesCount());

		// The service accepts the add as object 10 and accepts the update, but refuses the delete
		// of feature 2.
		server.answers.put(LAYER + "/applyEdits", "{\"addResults\":[{\"objectId\":10,\"success\":true}],"
				+ "\"updateResults\":[{\"objectId\":1,\"success\":true}],\"deleteResults\":[{\"objectId\":2,"
				+ "\"success\":false,\"error\":{\"code\":1000,\"description\":\"Feature is locked\"}}]}");
		List<GeodatabaseEditError> errors = table.applyEdits(null).get(20, TimeUnit.SECONDS);
		String sent = server.requests.get(LAYER + "/applyEdits");
		// One request body carries the added name, the new LEVEL value and the deleted ID; the
		// whole body is used as the failure message.
		assertTrue(sent, sent.contains("Badaling") && sent.contains("\"LEVEL\":4") && sent.contains("deletes=2"));
		// Only the refused delete comes back as an error, carrying its object ID.
		assertEquals(1, errors.size());
		assertEquals(2, errors.get(0).getObjectId());
		// After the send, the added feature is found under the service's ID 10 and no longer under
		// its local ID. The sent add and update are cleared, but the refused delete stays pending,
		// so the deleted count is still one.
		assertEquals("Badaling", table.getFeature(10).getAttributeValue("NAME"));
		assertNull(table.getFeature(added));
		assertEquals(0, table.getAddedFeaturesCount() + table.getUpdatedFeaturesCount());
		assertEquals(1, table.getDeletedFeaturesCount());

		// attachments: infos and bytes come from the service once, a new one is uploaded
		server.answers.put(LAYER + "/1/attachments", "{\"attachmentInfos\":[{\"id\":7,\"contentType\":\"text/plain\","
				+ "\"size\":4,\"name\":\"gate.txt\"}]}");
		server.answers.put(LAYER + "/1/attachments/7", "gate");
		// The attachment list and the bytes of attachment 7 are read from their own canned paths
		// under feature 1.
		List<AttachmentInfo> infos = table.queryAttachmentInfos(1, null).get(20, TimeUnit.SECONDS);
		assertEquals("gate.txt", infos.get(0).getName());
		assertEquals(4, infos.get(0).getSize());
		try (InputStream in = table.retrieveAttachment(1, 7, null).get(20, TimeUnit.SECONDS)) {
			assertEquals("gate", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		File note = File.createTempFile("note", ".txt");
		Files.write(note.toPath(), "view".getBytes(StandardCharsets.UTF_8));
		// The answer for addAttachment is only put after this call, so the upload must not happen
		// until applyAttachmentEdits.
		table.addAttachment(1, note, "text/plain", "view.txt");
		server.answers.put(LAYER + "/1/addAttachment", "{\"addAttachmentResult\":{\"objectId\":8,\"success\":true}}");
		// A successful upload gives an empty error list.
		assertTrue(table.applyAttachmentEdits(null).get(20, TimeUnit.SECONDS).isEmpty());
		assertTrue(server.requests.get(LAYER + "/1/addAttachment").contains("view"));
		// The canned list still names only attachment 7, so the second entry, ID 8, comes from the
		// table's record of the upload result.
		infos = table.queryAttachmentInfos(1, null).get(20, TimeUnit.SECONDS);
		assertEquals(8, infos.get(1).getId());

		// Measuring and laying out at 480×800 gives the map a size before the layer is added.
		MapView map = new MapView(RuntimeEnvironment.getApplication());
		map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 480, 800);
		FeatureLayer layer = new FeatureLayer(table);
		map.addLayer(layer);
		assertTrue(layer.isInitialized());
		assertSame(layer, map.getLayers()[0]);
		// The layer's full extent equals the extent in the layer description.
		assertEquals(new Envelope(116, 39, 117, 41), layer.getFullExtent());
		// Feature 2 is no longer in the store, so it is dropped from the selection, and the IDs
		// come back as 1 then 10.
		layer.selectFeatures(new long[] { 10, 1, 2 }, false);
		assertArrayEquals(new long[] { 1, 10 }, layer.getSelectionIDs());
		// The selected features follow the same order as the IDs: 1 is Fragrant Hills and 10 is
		// Badaling.
		assertEquals(List.of("Fragrant Hills", "Badaling"), names(layer.getSelectedFeatures()));
		layer.unselectFeature(1);
		assertFalse(layer.isFeatureSelected(1));
		assertTrue(layer.isFeatureSelected(10));
	}

	@Test
	public void aFeatureAddedBeforeTheFirstQueryTakesNoServiceFeaturesId() throws Exception {
		GeodatabaseFeatureServiceTable table = table();
		table.initialize();
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("NAME", "Badaling");
		// The add happens before any query, so the store holds no service features yet when it
		// assigns the local ID.
		long added = table.addFeature(new GeodatabaseFeature(attributes, new Point(116.0, 40.36), table));
		table.queryFeatures(new QueryParameters(), null).get(20, TimeUnit.SECONDS);
		assertEquals("Badaling", table.getFeature(added).getAttributeValue("NAME"));
		assertEquals("Fragrant Hills", table.getFeature(1).getAttributeValue("NAME"));
		// The store holds four features: three service features plus the local add, with the add
		// still under its own ID.
		assertEquals(4, table.getNumberOfFeatures());

		// The service gives the add object ID 4, which the table then uses in place of its local
		// ID.
		server.answers.put(LAYER + "/applyEdits", "{\"addResults\":[{\"objectId\":4,\"success\":true}]}");
		assertTrue(table.applyEdits(null).get(20, TimeUnit.SECONDS).isEmpty());
		assertEquals("Badaling", table.getFeature(4).getAttributeValue("NAME"));
		// Service features 1–3 keep their names, so the add's local ID did not overwrite any of
		// them.
		assertEquals(List.of("Fragrant Hills", "Summer Palace", "Great Wall"),
				names(table.getFeatures(new long[] { 1, 2, 3 })));
		assertNull(table.getFeature(added));
	}

	@Test
	public void aFailingServiceLeavesTheTableErroredOrItsEditsPending() throws Exception {
		// Without a layer description, initialize ends ERRORED, and its error text contains "Not
		// found". The removed answer is kept so it can be put back for the second table.
		String layer = server.answers.remove(LAYER);
		GeodatabaseFeatureServiceTable broken = table();
		assertEquals(GeodatabaseFeatureServiceTable.Status.ERRORED, broken.initialize());
		assertTrue(broken.getInitializationError(), broken.getInitializationError().contains("Not found"));
		// A FeatureLayer refuses a table that is not initialized and throws IllegalStateException.
		try {
			new FeatureLayer(broken);
			fail();
		} catch (IllegalStateException e) {
			assertEquals("The associated geodatabase is not initialized yet.", e.getMessage());
		}

		server.answers.put(LAYER, layer);
		GeodatabaseFeatureServiceTable table = table();
		table.initialize();
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("NAME", "Badaling");
		// No applyEdits answer is canned here, so sending this add fails.
		table.addFeature(new GeodatabaseFeature(attributes, new Point(116.0, 40.36), table));
		List<Throwable> failures = new ArrayList<Throwable>();
		List<GeodatabaseEditError> errors = table.applyEdits(new CallbackListener<List<GeodatabaseEditError>>() {
			public void onCallback(List<GeodatabaseEditError> result) {
			}

			public void onError(Throwable e) {
				failures.add(e);
			}
		}).get(20, TimeUnit.SECONDS);
		// The failure reaches onError while the future still completes with an empty list. The add
		// stays pending with its attributes.
		assertTrue(errors.isEmpty());
		assertEquals(1, failures.size());
		assertEquals(1, table.getAddedFeaturesCount());
		assertEquals("Badaling", table.getAddedFeatures().get(0).getAttributeValue("NAME"));
	}

	@Test
	public void anEditErrorFromTheServiceNamesItsLayer() throws Exception {
		GeodatabaseFeatureServiceTable table = table();
		table.initialize();
		// The delete is queued without any prior query, so feature 2 was never loaded.
		table.deleteFeature(2);
		server.answers.put(LAYER + "/applyEdits", "{\"addResults\":[],\"updateResults\":[],\"deleteResults\":[{\"objectId\":2,"
				+ "\"success\":false,\"error\":{\"code\":1000,\"description\":\"Feature is locked\"}}]}");
		GeodatabaseEditError error = table.applyEdits(null).get(20, TimeUnit.SECONDS).get(0);
		// The error carries the table's layer ID, 0.
		assertEquals(0, error.getLayerId());
	}

	@Test
	public void anAttachmentTheServiceGivesNoResultForStopsNoOtherUpload() throws Exception {
		GeodatabaseFeatureServiceTable table = table();
		table.initialize();
		// Features 1–3 are loaded before attachments are queued for two of them.
		table.queryFeatures(new QueryParameters(), null).get(20, TimeUnit.SECONDS);
		File note = File.createTempFile("note", ".txt");
		table.addAttachment(1, note, "text/plain", "gate.txt");
		table.addAttachment(3, note, "text/plain", "wall.txt");
		// The answer for feature 1 has no addAttachmentResult, while feature 3's upload succeeds.
		server.answers.put(LAYER + "/1/addAttachment", "{}");
		server.answers.put(LAYER + "/3/addAttachment", "{\"addAttachmentResult\":{\"objectId\":8,\"success\":true}}");
		List<Throwable> failures = new ArrayList<Throwable>();
		table.applyAttachmentEdits(new CallbackListener<List<GeodatabaseEditError>>() {
			public void onCallback(List<GeodatabaseEditError> result) {
			}

			public void onError(Throwable e) {
				failures.add(e);
			}
		}).get(20, TimeUnit.SECONDS);
		// The empty answer reports no failure, and feature 3's upload is still sent.
		assertTrue(failures.toString(), failures.isEmpty());
		assertTrue(server.requests.containsKey(LAYER + "/3/addAttachment"));
	}
}
