/*
 * Parses a service description through MapServiceInfo.fromJson and checks its top-level fields,
 * its layer list and its tile scheme. A second test checks which parts stay null or empty when the
 * JSON lacks them. It also checks that a JSON value that is not an object yields null.
 */
package com.esri.core.ags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.internal.util.EsriJsonUtils;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapServiceInfoTest {

	/**
	 * The description holds two layers, where Paths names Roads as its parent. It has a
	 * documentInfo whose Keywords array mixes a string and an object, and a two-level tile scheme
	 * where only level 1 has a levelValue. The initialExtent carries a spatial reference, while
	 * the fullExtent has none.
	 */
	private static final String SERVICE = "{\"currentVersion\":10.21,\"mapName\":\"Trails\","
			+ "\"documentInfo\":{\"Title\":\"t\",\"Keywords\":[\"a\",{\"b\":1}]},"
			+ "\"layers\":[{\"id\":0,\"name\":\"Roads\",\"parentLayerId\":-1,\"subLayerIds\":[1]},"
			+ "{\"id\":1,\"name\":\"Paths\",\"parentLayerId\":0,\"subLayerIds\":null}],"
			+ "\"spatialReference\":{\"wkid\":4490},"
			+ "\"tileInfo\":{\"rows\":256,\"cols\":512,\"dpi\":96,\"format\":\"PNG\","
			+ "\"origin\":{\"x\":-180,\"y\":90},\"spatialReference\":{\"wkid\":4490},"
			+ "\"lods\":[{\"level\":0,\"resolution\":1.40625,\"scale\":5.9E8},"
			+ "{\"level\":1,\"levelValue\":\"L1\",\"resolution\":0.703125,\"scale\":2.95E8}]},"
			+ "\"initialExtent\":{\"xmin\":100,\"ymin\":20,\"xmax\":120,\"ymax\":40,\"spatialReference\":{\"wkid\":4490}},"
			+ "\"fullExtent\":{\"xmin\":73,\"ymin\":3,\"xmax\":135,\"ymax\":54},"
			+ "\"minScale\":5.9E8,\"maxScale\":1000,\"capabilities\":\"Map,Query\","
			+ "\"supportsDynamicLayers\":true,\"exportTilesAllowed\":false}";

	@Test
	public void readsTheServiceDescriptionItsLayersAndTilingScheme() throws Exception {
		// The URL is not in the JSON; it comes only from the second argument and is returned
		// unchanged by getUrl.
		MapServiceInfo info = MapServiceInfo.fromJson(EsriJsonUtils.createParser(SERVICE), "http://svc/MapServer");

		assertEquals("http://svc/MapServer", info.getUrl());
		assertEquals("Trails", info.getMapName());
		assertEquals(4490, info.getSpatialReference().getID());
		assertEquals(120, info.getInitialExtent().getXMax(), 0);
		assertEquals(3, info.getFullExtent().getYMin(), 0);
		assertEquals(5.9E8, info.getMinScale(), 0);
		assertEquals(1000, info.getMaxScale(), 0);
		// The capabilities string lists Map and Query but not Data, so query support is true and
		// data support false.
		assertTrue(info.getCapabilities().isQuerySupported());
		assertFalse(info.getCapabilities().isDataSupported());
		assertTrue(info.isDynamicLayersSupported());
		assertFalse(info.isExportTilesAllowed());
		// The JSON has no timeInfo key, so the getter gives null.
		assertNull(info.getTimeInfo());

		LayerServiceInfo[] layers = info.getMapServiceLayerInfos();
		assertEquals(2, layers.length);
		assertEquals("Paths", layers[1].getName());
		assertEquals(0, layers[1].getParentLayerId());

		TileInfo tiles = info.getTileInfo();
		assertEquals(256, tiles.getRows());
		assertEquals(512, tiles.getCols());
		assertEquals(96, tiles.getDPI());
		assertEquals(-180, tiles.getOrigin().getX(), 0);
		assertEquals(90, tiles.getOrigin().getY(), 0);
		assertEquals(4490, tiles.getSpatialReference().getID());
		List<LOD> lods = tiles.getLODs();
		assertEquals(2, lods.size());
		assertEquals(1.40625, lods.get(0).getResolution(), 0);
		assertEquals(2.95E8, lods.get(1).getScale(), 0);
		// Level 0 has no levelValue in the JSON, so its level number comes back as the text "0";
		// level 1 keeps its own "L1".
		assertEquals("0", lods.get(0).getLevelValue());
		assertEquals("L1", lods.get(1).getLevelValue());
	}

	@Test
	public void aServiceWithoutTilesOrLayersAndANonObjectGiveEmptyParts() throws Exception {
		// A description with only a map name, parsed with a null URL.
		MapServiceInfo info = MapServiceInfo.fromJson(EsriJsonUtils.createParser("{\"mapName\":\"m\"}"), null);
		assertNull(info.getTileInfo());
		assertNull(info.getCapabilities());
		// Missing layers give an empty array, while missing tileInfo and capabilities give null.
		assertEquals(0, info.getMapServiceLayerInfos().length);
		// A top-level array is not an object, so fromJson returns null instead of throwing.
		assertNull(MapServiceInfo.fromJson(EsriJsonUtils.createParser("[1]"), null));
	}
}
