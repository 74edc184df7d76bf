/*
 * Tests web map parsing, web map loading by item URL, portal search paging, user content, error
 * mapping and version detection. They run against a CannedServer that answers each request path
 * with the JSON stored in its answers map. startPortal fills that map with a web map item and its
 * data, a map service item, a forbidden item, a search page and a user, then creates the Portal
 * without credentials. Some tests overwrite or remove entries to vary a response, and the server
 * is stopped after each test.
 */
package com.esri.core.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;
import com.esri.core.map.CallbackListener;
import com.esri.core.tasks.CannedServer;

import java.net.URL;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Web maps, portal queries and item access against a small portal on a loopback port.
 */
public class PortalTest {

	/**
	 * There are two operational layers and two basemap layers, and only some carry a layerType.
	 * The rest get their type from the URL, and pois nests its renderer under
	 * layerDefinition.drawingInfo.
	 */
	private static final String WEB_MAP = "{\"operationalLayers\":["
			+ "{\"id\":\"trails\",\"url\":\"http://gis/rest/services/Trails/MapServer\",\"itemId\":\"svc1\",\"showLegend\":false},"
			+ "{\"id\":\"pois\",\"layerType\":\"ArcGISFeatureLayer\",\"url\":\"http://gis/rest/services/Poi/FeatureServer/0\","
			+ "\"layerDefinition\":{\"drawingInfo\":{\"renderer\":{\"type\":\"simple\"}}}}],"
			+ "\"baseMap\":{\"title\":\"Topo\",\"baseMapLayers\":["
			+ "{\"id\":\"topo\",\"url\":\"http://gis/rest/services/Topo/MapServer\"},"
			+ "{\"id\":\"labels\",\"layerType\":\"ArcGISTiledMapServiceLayer\",\"url\":\"http://gis/rest/services/Labels/MapServer\",\"isReference\":true}]},"
			+ "\"version\":\"1.9\"}";

	private CannedServer server;
	private Map<String, String> responses;
	private Portal portal;

	@Before
	public void startPortal() throws Exception {
		server = new CannedServer();
		// responses is the server's own map, so puts made later in a test change what the next
		// request returns.
		responses = server.answers;
		responses.put("/sharing/rest", "{\"currentVersion\":\"2.1\"}");
		responses.put("/sharing/rest/content/items/wm1", "{\"id\":\"wm1\",\"type\":\"Web Map\",\"extent\":[[-1,50],[1,52]]}");
		responses.put("/sharing/rest/content/items/wm1/data", WEB_MAP);
		responses.put("/sharing/rest/content/items/svc1", "{\"id\":\"svc1\",\"type\":\"Map Service\"}");
		responses.put("/sharing/rest/content/items/svc1/data", "{\"layers\":[{\"id\":0},{\"id\":1,\"showLegend\":true}]}");
		// This path returns an error body with code 403 instead of an item.
		responses.put("/sharing/rest/content/items/secret",
				"{\"error\":{\"code\":403,\"message\":\"You do not have permissions to access this resource.\"}}");
		responses.put("/sharing/rest/search", "{\"total\":12,\"start\":1,\"num\":2,\"nextStart\":3,\"results\":["
				+ "{\"id\":\"wm1\",\"title\":\"Trails\",\"type\":\"Web Map\",\"access\":\"public\"},"
				+ "{\"id\":\"app1\",\"title\":\"Viewer\",\"type\":\"Web Mapping Application\",\"access\":\"org\"}]}");
		responses.put("/sharing/rest/community/users/ann", "{\"username\":\"ann\",\"role\":\"account_owner\",\"groups\":[{\"id\":\"g1\",\"title\":\"Hikers\"}]}");
		responses.put("/sharing/rest/content/users/ann",
				"{\"items\":[{\"id\":\"wm1\",\"type\":\"Web Map\"}],\"folders\":[{\"id\":\"f1\",\"title\":\"Trips\"}]}");
		portal = new Portal(server.url("/"), null);
	}

	@After
	public void stopPortal() {
		server.stop();
	}

	@Test
	public void webMapJsonBecomesLayersAndBaseMap() throws Exception {
		JsonParser parser = EsriJsonUtils.createParser(WEB_MAP);
		// newInstance reads from the parser's current token, so the parser is first advanced onto
		// the opening object.
		parser.nextToken();
		WebMap map = WebMap.newInstance(parser, null, null);

		WebMapLayer pois = map.getOperationalLayers().get(1);
		assertEquals(WebMapLayer.Type.FEATURE_SERVICE, pois.getType());
		// The renderer comes back as the raw JSON text of the nested renderer object, not as a
		// parsed value.
		assertEquals("{\"type\":\"simple\"}", pois.getRenderer());
		// a map service url alone makes an operational layer dynamic and a basemap layer tiled
		assertEquals(WebMapLayer.Type.DYNAMIC_MAP_SERVICE, map.getOperationalLayers().get(0).getType());
		BaseMap baseMap = map.getBaseMap();
		assertEquals("Topo", baseMap.getTitle());
		assertEquals(WebMapLayer.Type.TILED_MAP_SERVICE, baseMap.getBaseMapLayers().get(0).getType());
		assertTrue(baseMap.getBaseMapLayers().get(1).isReference());
	}

	@Test
	public void webMapUrlLoadsItemWithSubLayersOfItsLayersItems() throws Exception {
		final WebMap[] loaded = new WebMap[1];
		final CountDownLatch done = new CountDownLatch(1);
		// Loading by item page URL is asynchronous and the result arrives on the listener, so the
		// test waits on a latch.
		WebMap.newInstance(new URL(portal.getUrl() + "/home/item.html?id=wm1"), (UserCredentials) null,
				new CallbackListener<WebMap>() {
					public void onCallback(WebMap map) {
						loaded[0] = map;
						done.countDown();
					}

					public void onError(Throwable e) {
						// Counting down on error as well keeps await from running the full 20
						// seconds. loaded[0] then stays null and the asserts below fail.
						done.countDown();
					}
				});
		assertTrue(done.await(20, TimeUnit.SECONDS));
		WebMap map = loaded[0];

		WebMapLayer trails = map.getOperationalLayers().get(0);
		// The two sub layers come from the layers array in the data of svc1, the item named by the
		// layer's itemId.
		assertEquals(2, trails.getSubLayers().size());
		// sub layers without a url of their own take the layer's legend setting
		assertEquals(Arrays.asList(0, 1), trails.getLegendLayerIds());
		// The item's extent [[-1,50],[1,52]] gives a ymax of 52.
		assertEquals(52, map.getInitExtent().getYMax(), 0);
	}

	@Test
	public void portalQueryReturnsItemsAndNextPage() throws Exception {
		PortalQueryResultSet<PortalItem> result = portal.findItems(new PortalQueryParams("trails", 2));

		assertEquals(12, result.getTotalResults());
		assertEquals(PortalItemType.WEB_MAPPING_APPLICATION, result.getResults().get(1).getType());
		// The canned access value org maps to ORGANIZATION.
		assertEquals(PortalAccess.ORGANIZATION, result.getResults().get(1).getAccess());
		// nextStart 3 in the reply becomes the start index of the params for the next page.
		assertEquals(3, result.getNextQueryParams().getStartIndex());
	}

	@Test
	public void userContentListsItemsAndFolders() throws Exception {
		PortalUser user = PortalUser.newInstance(portal, "ann");
		PortalUserContent content = user.fetchContent();

		assertEquals("Hikers", user.getGroups().get(0).getTitle());
		// a role the portal names otherwise is unknown, and the shared constant keeps its own name
		assertEquals(PortalUserRole.UNKNOWN_ROLE, user.getRole());
		assertEquals("unknown_role", PortalUserRole.UNKNOWN_ROLE.toString());
		assertEquals(PortalItemType.WEBMAP, content.getItems().get(0).getType());
		assertEquals("Trips", content.getFolders().get(0).getTitle());
	}

	@Test
	public void lastPageHasNoNextQuery() throws Exception {
		// nextStart -1 marks the last page, so no next query params are built.
		responses.put("/sharing/rest/search", "{\"total\":1,\"nextStart\":-1,\"results\":[{\"id\":\"wm1\"}]}");

		assertNull(portal.findItems(new PortalQueryParams("trails")).getNextQueryParams());
	}

	@Test
	public void itemWithoutAccessReachesCallerAsSecurityException() throws Exception {
		try {
			// The 403 error body stored for item secret reaches the caller as
			// AUTHENTICATION_FAILED.
			WebMap.newInstance("secret", portal);
			fail();
		} catch (EsriSecurityException e) {
			assertEquals(EsriSecurityException.AUTHENTICATION_FAILED, e.getCode());
		}
	}

	@Test(expected = InvalidPortalItemIdException.class)
	public void itemOfAnotherTypeIsNoWebMap() throws Exception {
		// svc1 is a Map Service item, so asking for it as a web map throws.
		WebMap.newInstance("svc1", portal);
	}

	@Test
	public void olderPortalFallsBackToSharingUrl() throws Exception {
		// With the /sharing/rest entry removed, only the /sharing/ path answers, and its version
		// is what fetchVersion returns.
		responses.remove("/sharing/rest");
		responses.put("/sharing/", "{\"currentVersion\":\"1.6\"}");

		assertEquals("1.6", portal.fetchVersion());
		assertTrue(portal.isPreVersion162());
	}

	@Test
	public void tasksWithAGeometryServiceKeepTheSectionsAfterThem() throws Exception {
		// The tasks object, with its nested geometryService, comes before baseMap. Parsing must
		// step over all of it for the basemap title to still be read.
		JsonParser parser = EsriJsonUtils.createParser("{\"tasks\":{\"geometryService\":{\"url\":\"http://gis/rest/services/Geometry/GeometryServer\"}},"
				+ "\"baseMap\":{\"title\":\"Topo\",\"baseMapLayers\":[]}}");
		parser.nextToken();

		assertEquals("Topo", WebMap.newInstance(parser, null, null).getBaseMap().getTitle());
	}
}
