/*
 * Parses a WMTS capabilities document and requests tiles, both against a CannedServer.
 * CAPABILITIES describes one layer with a default style, a PNG format, a WGS84 box and a second
 * box, limits for tile matrix 1 and a REST tile template. It also holds one tile matrix set of two
 * matrices built by matrix. The first test fetches the capabilities and walks the parsed info. The
 * second asks for the same tile once by key-value query and once through a filled template.
 */
package com.esri.core.ogc.wmts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.esri.core.internal.tasks.ogc.wmts.WmtsGetTileParameters;
import com.esri.core.internal.tasks.ogc.wmts.WmtsGetTileTask;
import com.esri.core.tasks.CannedServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WMTSServiceInfoTest {

	/**
	 * Matrix 1 is written before matrix 0, with half its scale denominator (279541132.0143589 × 2
	 * = 559082264.0287178) and a 2 by 2 size against matrix 0's 1 by 1.
	 */
	private static final String CAPABILITIES = "<Capabilities xmlns=\"http://www.opengis.net/wmts/1.0\" "
			+ "xmlns:ows=\"http://www.opengis.net/ows/1.1\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" version=\"1.0.0\">"
			+ "<ows:ServiceIdentification><ows:Title>Trails</ows:Title></ows:ServiceIdentification>"
			+ "<Contents><Layer><ows:Title>Trail map</ows:Title><ows:Identifier>trails</ows:Identifier>"
			+ "<ows:WGS84BoundingBox><ows:LowerCorner>113.0 23.0</ows:LowerCorner><ows:UpperCorner>114.0 24.0</ows:UpperCorner></ows:WGS84BoundingBox>"
			+ "<ows:BoundingBox><ows:LowerCorner>12579000 2632000</ows:LowerCorner><ows:UpperCorner>12690000 2753000</ows:UpperCorner></ows:BoundingBox>"
			+ "<Style isDefault=\"true\"><ows:Identifier>plain</ows:Identifier></Style><Format>image/png</Format>"
			+ "<TileMatrixSetLink><TileMatrixSet>GoogleMaps</TileMatrixSet><TileMatrixSetLimits><TileMatrixLimits>"
			+ "<TileMatrix>1</TileMatrix><MinTileRow>0</MinTileRow><MaxTileRow>1</MaxTileRow><MinTileCol>1</MinTileCol>"
			+ "<MaxTileCol>1</MaxTileCol></TileMatrixLimits></TileMatrixSetLimits></TileMatrixSetLink>"
			+ "<ResourceURL format=\"image/png\" resourceType=\"tile\" template=\"http://h/t/{Style}/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png\"/>"
			+ "</Layer><TileMatrixSet><ows:Identifier>GoogleMaps</ows:Identifier><ows:SupportedCRS>urn:ogc:def:crs:EPSG::3857</ows:SupportedCRS>"
			+ matrix(1, 279541132.0143589, 2) + matrix(0, 559082264.0287178, 1) + "</TileMatrixSet></Contents></Capabilities>";

	private CannedServer server;

	/**
	 * Builds one TileMatrix element. Only the identifier, scale denominator and matrix size vary;
	 * the top-left corner and the 256 by 256 tile size are the same on every call.
	 */
	private static String matrix(int id, double scale, int size) {
		return "<TileMatrix><ows:Identifier>" + id + "</ows:Identifier><ScaleDenominator>" + scale + "</ScaleDenominator>"
				+ "<TopLeftCorner>-20037508.3427892 20037508.3427892</TopLeftCorner><TileWidth>256</TileWidth>"
				+ "<TileHeight>256</TileHeight><MatrixWidth>" + size + "</MatrixWidth><MatrixHeight>" + size
				+ "</MatrixHeight></TileMatrix>";
	}

	@Before
	public void start() throws Exception {
		server = new CannedServer();
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void capabilitiesGiveTheLayersAndTileMatrixSets() throws Exception {
		// fetch is given only the /wmts base while the answer sits at
		// /wmts/1.0.0/WMTSCapabilities.xml, so the test relies on fetch adding that suffix; any
		// other path gets CannedServer's JSON 404 body.
		server.answers.put("/wmts/1.0.0/WMTSCapabilities.xml", CAPABILITIES);

		WMTSServiceInfo info = WMTSServiceInfo.fetch(server.url("/wmts"));

		assertEquals("Trails", info.getTitle());
		WMTSLayerInfo layer = info.getLayerInfo("trails");
		assertEquals("plain", layer.getDefaultStyle().getIdentifier());
		assertEquals("image/png", layer.getFormats().get(0));
		assertEquals(114.0, layer.getWgs84Extents().get(0).getEnvelope().getXMax(), 0);
		// a BoundingBox without its optional crs is kept too
		assertEquals(12690000, layer.getExtents().get(0).getEnvelope().getXMax(), 0);
		// For matrix 1 the limits allow rows 0 to 1 and only column 1.
		assertEquals(1, layer.getTileMatrixSetLinkById("GoogleMaps").getTileMatrixLimitsById("1").getMaxTileRow());
		assertTrue(layer.getResourceUrlByTypeAndFormat("tile", "image/png").getTemplate().endsWith("{TileCol}.png"));
		WMTSTileMatrixSet set = info.getTileMatrixSet("GoogleMaps");
		// 3857 comes from the EPSG URN given in SupportedCRS.
		assertEquals(3857, set.getSupportedCRS().getID());
		List<WMTSTileMatrix> matrices = set.getTileMatrices();
		// Index 0 holds matrix 0 although the document lists matrix 1 first, so the matrices are
		// not kept in document order; index 1 is matrix 1, whose MatrixWidth is 2.
		assertEquals("0", matrices.get(0).getIdentifier());
		assertEquals(2, matrices.get(1).getMatrixWidth());
	}

	@Test
	public void tilesAreAskedByQueryOrByTheFilledTemplate() throws Exception {
		server.answers.put("/wmts", "kvp-tile");
		server.answers.put("/t/plain/GoogleMaps/1/0/1.png", "rest-tile");

		// Asks for row 0, column 1 of matrix 1 in set GoogleMaps, a tile inside the limits in
		// CAPABILITIES; this request goes to the /wmts path as a query.
		byte[] kvp = new WmtsGetTileTask(new WmtsGetTileParameters("trails", "plain", "image/png", "GoogleMaps", "1", 0, 1), server.url("/wmts"), null).execute();
		// Here the first argument is a template on the test server. With style plain, set
		// GoogleMaps, matrix 1, row 0 and column 1 it fills to /t/plain/GoogleMaps/1/0/1.png, the
		// path answered with rest-tile.
		byte[] rest = new WmtsGetTileTask(new WmtsGetTileParameters(server.url("/t/{Style}/{TileMatrixSet}/{TileMatrix}/{TileRow}/{TileCol}.png"), "plain",
				"GoogleMaps", "1", 0, 1), server.url("/wmts"), null).execute();

		assertEquals("kvp-tile", new String(kvp, "UTF-8"));
		// The query is read back decoded from server.requests, and the three parameters must
		// appear in this order for the substring to match.
		assertTrue(server.requests.get("/wmts").contains("REQUEST=GetTile&VERSION=1.0.0&LAYER=trails"));
		assertEquals("rest-tile", new String(rest, "UTF-8"));
	}
}
