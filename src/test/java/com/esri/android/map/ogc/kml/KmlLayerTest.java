/*
 * Tests a KML layer loaded over HTTP. Given a document holding one folder of two placemarks, it
 * checks the node tree and a hit test beside one placemark's screen point. Given a document that
 * cannot be loaded, it checks that the layer stays uninitialised, reports an error status and has
 * no root nodes.
 */
package com.esri.android.map.ogc.kml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.esri.android.map.MapView;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.android.tutorials.mymap.host.AppLauncher;
import com.esri.android.tutorials.mymap.server.StubServer;
import com.esri.core.geometry.Point;
import com.esri.core.map.ogc.kml.KmlNode;
import com.esri.core.tasks.CannedServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A KML layer over a document served on loopback: its tree of nodes and its hit test on a map
 * view, and a document that can't be had.
 */
@RunWith(RobolectricTestRunner.class)
public class KmlLayerTest {

	/**
	 * KML with one Document holding one Folder of two point Placemarks; coordinates are written as
	 * longitude, latitude, altitude.
	 */
	private static final String PEAKS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document><name>Trails</name>"
			+ "<Folder><name>Peaks</name>"
			+ "<Placemark><name>North Peak</name><Point><coordinates>121.40,29.40,0</coordinates></Point></Placemark>"
			+ "<Placemark><name>South Peak</name><Point><coordinates>121.50,29.20,0</coordinates></Point></Placemark>"
			+ "</Folder></Document></kml>";

	@Test
	public void loadsTheDocumentsNodesAndFindsThePlacemarkAtItsScreenPoint() throws Exception {
		CannedServer server = new CannedServer();
		// The server answers this path with the document, and the finally block stops the server
		// whatever the test's outcome.
		server.answers.put("/peaks.kml", PEAKS);
		try {
			MapView map = new MapView(RuntimeEnvironment.getApplication());
			// An exact 480 by 800 layout gives the map a size, which converting map points to
			// screen points needs.
			map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
			map.layout(0, 0, 480, 800);
			KmlLayer layer = new KmlLayer(server.url("/peaks.kml"));
			map.addLayer(layer);
			// Loading is asynchronous, so runUntil waits until the map reports itself loaded.
			AppLauncher.runUntil(map::isLoaded, "the KML layer");
			assertTrue(layer.isInitialized());

			List<KmlNode> roots = layer.getRootNodes();
			assertEquals(1, roots.size());
			assertEquals("Trails", roots.get(0).getName());
			KmlNode folder = roots.get(0).getChildren().get(0);
			assertEquals("Peaks", folder.getName());
			assertEquals(List.of("North Peak", "South Peak"),
					folder.getChildren().stream().map(KmlNode::getName).collect(Collectors.toList()));

			Point south = map.toScreenPoint(new Point(121.50, 29.20));
			// Asks for nodes three pixels right of South Peak with a tolerance of 10, so the hit
			// test must return that placemark alone, as the same node object held in the tree.
			KmlNode[] found = layer.getKmlNodes(south.getX() + 3, south.getY(), 10);
			assertEquals(1, found.length);
			assertSame(folder.getChildren().get(1), found[0]);
		} finally {
			server.stop();
		}
	}

	@Test
	public void aDocumentAnswering404FailsTheLayer() {
		StubServer.start();
		KmlLayer layer = new KmlLayer("http://kml.example/missing.kml");
		List<STATUS> statuses = new ArrayList<STATUS>();
		// The listener is registered before the main looper runs, so the status sent during
		// loading is recorded.
		layer.setOnStatusChangedListener((source, status) -> statuses.add(status));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(layer.isInitialized());
		assertEquals(-1008, statuses.get(0).getError().getCode());
		assertTrue(layer.getRootNodes().isEmpty());
	}
}
