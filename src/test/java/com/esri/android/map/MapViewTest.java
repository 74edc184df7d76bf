/*
 * Robolectric tests drive a MapView measured and laid out at 480 by 800 pixels, whose status
 * listener records each status change as a string in events. Most tests first call addAppLayers
 * and then pump the main looper with runUntil, either until a count of status events arrives or
 * until some condition holds. They then check the view's geometry, touch gestures, graphics
 * hit-testing, feature selection, the location display, restored state and layer groups.
 * StubServer is started once for the whole class and answers the layers' requests, while build()
 * gives every test a fresh map before it runs.
 */
package com.esri.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;


import com.esri.android.map.ags.ArcGISDynamicMapServiceLayer;
import com.esri.android.map.event.OnStatusChangedListener.STATUS;
import com.esri.android.tutorials.mymap.R;
import com.esri.android.tutorials.mymap.TiledLayer;
import com.esri.android.tutorials.mymap.TiledLayer.TianDiTuTiledMapServiceType;
import com.esri.android.tutorials.mymap.host.AppLauncher;
import com.esri.android.tutorials.mymap.server.StubServer;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.esri.core.map.Graphic;
import com.esri.core.symbol.SimpleMarkerSymbol;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import shadows.ShadowDynamicLayer;
import shadows.ShadowTiledServiceLayer;

/**
 * A MapView built like location2's: two tiled layers, a dynamic map layer and four graphics layers,
 * served by the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

	/**
	 * Recreated by build() before every test, so no view state carries from one test to the next.
	 */
	private MapView map;
	/**
	 * The first of the four graphics layers, at index 3 of the map's layers; it is set only by
	 * addAppLayers.
	 */
	private GraphicsLayer graphics;
	/**
	 * Status strings in the order the listener reports them, for example "map INITIALIZED" or
	 * "TiledLayer LAYER_LOADING_FAILED"; JUnit makes a new test instance per test, so the list
	 * starts empty each time.
	 */
	private final List<String> events = new ArrayList<String>();

	/**
	 * Runs once before any test of the class, so every map built afterwards finds the server
	 * already answering.
	 */
	@BeforeClass
	public static void servers() {
		StubServer.start();
	}

	@Before
	public void build() {
		// Built on the application context; tests that need an Activity build one elsewhere.
		map = new MapView(RuntimeEnvironment.getApplication());
		// The map itself is labelled "map", and any other source by its simple class name, which
		// is what lets tests assert exact event strings.
		map.setOnStatusChangedListener((source, status) -> events
				.add((source == map ? "map " : source.getClass().getSimpleName() + " ") + status));
		// Fixed exact dimensions make the pixel math predictable: the view centre is (240, 400)
		// and the full width is 480 pixels for the resolution checks.
		map.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		map.layout(0, 0, 480, 800);
	}

	/**
	 * Layer order fixes the indexes tests rely on: 0 and 1 are the tiled layers, 2 is the dynamic
	 * layer and 3 to 6 are graphics layers. Seven layers plus the map's own INITIALIZED event make
	 * up the 8 events awaited by runUntil(8).
	 */
	private void addAppLayers() {
		map.addLayer(new TiledLayer(TianDiTuTiledMapServiceType.VEC_C));
		map.addLayer(new TiledLayer(TianDiTuTiledMapServiceType.CVA_C));
		// The dynamic layer's service address comes from the app's string resource.
		map.addLayer(new ArcGISDynamicMapServiceLayer(map.getContext().getString(R.string.MapServiceURL)));
		graphics = new GraphicsLayer();
		map.addLayer(graphics);
		// Three extra empty graphics layers complete the stack; nothing in these tests reads them.
		for (int i = 0; i < 3; i++)
			map.addLayer(new GraphicsLayer());
	}

	/** Runs the main looper while the layers' requests answer, until the condition holds (fails after 20 s). */
	private void runUntil(BooleanSupplier condition) throws InterruptedException {
		// The label names what was being waited for in the failure message.
		AppLauncher.runUntil(condition, "the map's layers");
	}

	/**
	 * Uses at least rather than exactly, so a later extra event does not make the wait miss its
	 * target.
	 */
	private void runUntil(int eventCount) throws InterruptedException {
		runUntil(() -> events.size() >= eventCount);
	}

	@Test
	public void loadsTheAppLayersFromTheInitialExtentOfTheBaseLayerAndFetchesTheirContent() throws Exception {
		addAppLayers();
		// The 8 events are one map INITIALIZED followed by one status for each of the seven
		// layers.
		runUntil(8);
		assertTrue(map.isLoaded());
		assertEquals("map INITIALIZED", events.get(0));
		// Every one of the seven layers must have loaded, not merely reported some status.
		assertEquals(7, events.stream().filter(e -> e.endsWith(" LAYER_LOADED")).count());
		// The map's spatial reference id is 4490.
		assertEquals(4490, map.getSpatialReference().getID());
		// the app's tiled layer opens on 120.93,28.92 - 122.13,30.25
		assertEquals(121.53, map.getCenter().getX(), 1e-9);
		// The centre is the midpoint of the extent: (120.93 + 122.13) / 2 = 121.53 and (28.92 +
		// 30.25) / 2 = 29.585.
		assertEquals(29.585, map.getCenter().getY(), 1e-9);
		// its 1.2 degrees fill the 480 pixels of width
		assertEquals(1.2 / 480, map.getResolution(), 1e-12);
		// layer ids are the unique engine handles
		Layer[] layers = map.getLayers();
		// Ids must be nonzero and differ between the two tiled layers.
		assertTrue(layers[0].getID() != 0 && layers[0].getID() != layers[1].getID());
		// the tiles and the map image that cover the view arrive
		runUntil(() -> ShadowTiledServiceLayer.tiles(layers[0].getID()).size() >= 6
				&& ShadowDynamicLayer.image(layers[2].getID()) != null);
		// Every tile fetched for the base layer must hold bytes.
		assertTrue(ShadowTiledServiceLayer.tiles(layers[0].getID()).values().stream().allMatch(t -> t.length > 0));
		assertTrue(ShadowDynamicLayer.image(layers[2].getID()).length > 0);
	}

	/**
	 * Zooming changes resolution and scale by factors of two, centring is exact, and screen/map
	 * conversion round-trips under rotation.
	 */
	@Test
	public void zoomsPansAndConvertsBetweenScreenAndMap() throws Exception {
		addAppLayers();
		runUntil(8);
		double scale = map.getScale();
		double resolution = map.getResolution();

		map.zoomin(false);
		assertEquals(resolution / 2, map.getResolution(), 1e-12);
		// The tolerance is relative to the scale, because scale values are large numbers.
		assertEquals(scale / 2, map.getScale(), scale * 1e-9);
		map.zoomout(false);
		map.zoomout(false);
		assertEquals(resolution * 2, map.getResolution(), 1e-12);

		map.centerAt(new Point(121.0, 29.0), false);
		assertEquals(121.0, map.getCenter().getX(), 1e-9);
		assertEquals(29.0, map.getCenter().getY(), 1e-9);

		// Rotating by 30 degrees still lets a map point survive the round trip to the screen and
		// back within 1e-5 degrees, and the map centre stays on the view centre (240, 400).
		map.setRotationAngle(30, false);
		Point screen = map.toScreenPoint(new Point(121.2, 29.1));
		Point back = map.toMapPoint((float) screen.getX(), (float) screen.getY());
		assertEquals(121.2, back.getX(), 1e-5);
		assertEquals(29.1, back.getY(), 1e-5);
		Point centre = map.toScreenPoint(new Point(121.0, 29.0));
		assertEquals(240, centre.getX(), 1e-6);
		assertEquals(400, centre.getY(), 1e-6);
	}

	/**
	 * Resolutions outside the base tiled layer's levels are clamped, not applied as given.
	 */
	@Test
	public void zoomStopsAtTheLevelsOfTheBaseTiledLayer() throws Exception {
		addAppLayers();
		runUntil(8);
		// A resolution far finer than any level clamps to the finest one, 1.34110450744629E-6.
		map.setResolution(1e-9);
		assertEquals(1.34110450744629E-6, map.getResolution(), 1e-18);
		// A resolution far coarser than any level clamps to the coarsest one, 1.40625.
		map.setResolution(100);
		assertEquals(1.40625, map.getResolution(), 1e-12);
		// a selection width is no level to zoom to
		graphics.setSelectionColorWidth(3);
		assertEquals(1.40625, map.getResolution(), 1e-12);
	}

	/**
	 * No runUntil here, so the graphics are added and read back before the layers have finished
	 * loading.
	 */
	@Test
	public void graphicsComeBackWithGeometryAttributesAndSymbol() throws Exception {
		addAppLayers();
		Map<String, Object> attributes = new HashMap<String, Object>();
		attributes.put("NAME", "Peak");
		// addGraphic returns the id by which the stored graphic is fetched back.
		int id = graphics.addGraphic(new Graphic(new Point(121.5, 29.5),
				new SimpleMarkerSymbol(Color.RED, 12, SimpleMarkerSymbol.STYLE.CIRCLE), attributes));

		assertEquals(1, graphics.getGraphicIDs().length);
		Graphic g = graphics.getGraphic(id);
		Point p = (Point) g.getGeometry();
		// A zero tolerance demands the coordinates come back exactly as given.
		assertEquals(121.5, p.getX(), 0);
		assertEquals(29.5, p.getY(), 0);
		assertEquals("Peak", g.getAttributes().get("NAME"));
		SimpleMarkerSymbol symbol = (SimpleMarkerSymbol) g.getSymbol();
		assertEquals(Color.RED, symbol.getColor());
		assertEquals(12, symbol.getSize(), 0);
		// its JSON keeps the geometry, which has no spatial reference here
		assertTrue(Graphic.toJson(g).contains("\"geometry\":{\"x\":121.5,\"y\":29.5"));

		// a null entry of an update leaves its graphic, and the next one updates its own
		int id2 = graphics.addGraphic(new Graphic(new Point(121.6, 29.6), symbol));
		Map<String, Object> hut = new HashMap<String, Object>();
		hut.put("NAME", "Hut");
		// The id and graphic arrays are parallel: index 0 pairs id with null, and index 1 gives
		// id2 a new point and the "Hut" attributes.
		graphics.updateGraphics(new int[] { id, id2 }, new Graphic[] { null, new Graphic(new Point(121.7, 29.7), symbol, hut) });
		assertEquals("Peak", graphics.getGraphic(id).getAttributes().get("NAME"));
		assertEquals("Hut", graphics.getGraphic(id2).getAttributes().get("NAME"));

		// removeAll leaves the layer with no graphic ids at all.
		graphics.removeAll();
		assertEquals(0, graphics.getGraphicIDs().length);
	}

	@Test
	public void aSingleTapReachesTheListener() throws Exception {
		addAppLayers();
		runUntil(8);
		// The lambda cannot assign captured locals, so the coordinates go into an array element.
		float[] tap = new float[2];
		map.setOnSingleTapListener((x, y) -> {
			tap[0] = x;
			tap[1] = y;
		});
		long now = SystemClock.uptimeMillis();
		// DOWN and UP at the same point 50 ms apart make a tap with no movement.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 200, 0));
		// Idling 500 ms runs any callbacks the view posted with a delay, which is when the tap
		// reaches the listener.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(100, tap[0], 0);
		assertEquals(200, tap[1], 0);
	}

	@Test
	public void aTiledLayerInAnotherSpatialReferenceFailsToLoad() throws Exception {
		// The graphics layer goes first with spatial reference 102100 and an extent, so the tiled
		// layer added after it meets a map in another spatial reference.
		map.addLayer(new GraphicsLayer(SpatialReference.create(102100), new Envelope(-2e7, -2e7, 2e7, 2e7)));
		map.addLayer(new TiledLayer(TianDiTuTiledMapServiceType.VEC_C));
		// Three events are expected: the map's, the graphics layer's and the tiled layer's.
		runUntil(3);
		assertEquals("map INITIALIZED", events.get(0));
		assertEquals("GraphicsLayer LAYER_LOADED", events.get(1));
		assertEquals("TiledLayer LAYER_LOADING_FAILED", events.get(2));
		// The failure status carries error code -4010.
		assertEquals(-4010, STATUS.LAYER_LOADING_FAILED.getError().getCode());
	}

	/**
	 * Pure enum mapping, so the test needs no map, layers or looper.
	 */
	@Test
	public void failureCodesMapToTheFailureStatusesAndKeepTheirCode() {
		assertSame(STATUS.INITIALIZATION_FAILED, STATUS.fromInt(-1001));
		assertEquals(-1001, STATUS.INITIALIZATION_FAILED.getError().getCode());
		// A second code, -3000, maps to the same INITIALIZATION_FAILED status.
		assertSame(STATUS.INITIALIZATION_FAILED, STATUS.fromInt(-3000));
		assertSame(STATUS.LAYER_LOADING_FAILED, STATUS.fromInt(-4010));
		// Every status maps back to itself from its own value.
		for (STATUS status : STATUS.values())
			assertSame(status, STATUS.fromInt(status.getValue()));
	}

	/**
	 * Hit-testing returns ids in drawing order from the top, skips hidden graphics and honours the
	 * pixel tolerance and a result limit.
	 */
	@Test
	public void graphicsAreFoundUnderAScreenPointTopFirst() throws Exception {
		addAppLayers();
		runUntil(8);
		SimpleMarkerSymbol dot = new SimpleMarkerSymbol(Color.RED, 12, SimpleMarkerSymbol.STYLE.CIRCLE);
		// The square covers 121.4 to 121.6 by 29.5 to 29.7, so the point at 121.5, 29.6 lies
		// inside it.
		com.esri.core.geometry.Polygon square = new com.esri.core.geometry.Polygon();
		square.startPath(121.4, 29.5);
		square.lineTo(121.6, 29.5);
		square.lineTo(121.6, 29.7);
		square.lineTo(121.4, 29.7);
		int area = graphics.addGraphic(new Graphic(square, new com.esri.core.symbol.SimpleFillSymbol(Color.GREEN)));
		int peak = graphics.addGraphic(new Graphic(new Point(121.5, 29.6), dot, 5));
		// A second point on the same spot, hidden at once, so it must never appear in the results.
		int hidden = graphics.addGraphic(new Graphic(new Point(121.5, 29.6), dot, 9));
		graphics.setGraphicVisible(hidden, false);
		// A point far from the square, which must never be hit near it.
		graphics.addGraphic(new Graphic(new Point(121.0, 29.1), dot));

		Point onPeak = map.toScreenPoint(new Point(121.5, 29.6));
		float x = (float) onPeak.getX(), y = (float) onPeak.getY();
		// A tolerance of 5 pixels around a spot 4 pixels off the peak reaches both the peak and
		// the square, with the peak listed first.
		org.junit.Assert.assertArrayEquals(new int[] { peak, area }, graphics.getGraphicIDs(x + 4, y, 5));
		// The last argument caps the results at one, so only the topmost graphic, the peak, is
		// kept.
		org.junit.Assert.assertArrayEquals(new int[] { peak }, graphics.getGraphicIDs(x + 4, y, 5, 1));
		// inside the square but 20 pixels from the point
		org.junit.Assert.assertArrayEquals(new int[] { area }, graphics.getGraphicIDs(x + 20, y, 5));
		Point outside = map.toScreenPoint(new Point(121.3, 29.3));
		// The point 121.3, 29.3 lies outside the square and away from every marker, so nothing is
		// found.
		assertEquals(0, graphics.getGraphicIDs((float) outside.getX(), (float) outside.getY(), 5).length);
	}

	@Test
	public void selectingFeaturesReplacesThemSelectedAndTheirIdsAreQueriedLocally() throws Exception {
		// Selects by an attribute clause, then asks the layer for object ids inside a small
		// envelope.
		com.esri.android.map.ags.ArcGISFeatureLayer points = pointsLayer();
		com.esri.core.tasks.ags.query.Query peaks = new com.esri.core.tasks.ags.query.Query();
		peaks.setWhere("ELEVATION > 500");
		assertTrue(select(points, peaks).size() > 0);
		for (Graphic g : points.getSelectedFeatures())
			assertTrue((Integer) g.getAttributeValue("ELEVATION") > 500);
		// the selected features took the place of the ones loaded before
		assertEquals(10, points.getNumberOfGraphics());
		// Object 5 satisfies ELEVATION > 500, so its graphic is among the selected ones.
		assertTrue(points.isGraphicSelected(points.getGraphicIDWithOID(5)));

		com.esri.core.tasks.ags.query.Query near = new com.esri.core.tasks.ags.query.Query();
		near.setGeometry(new Envelope(121.335, 29.36, 121.345, 29.37));
		List<int[]> ids = new ArrayList<int[]>();
		// onError records nothing, so on a failure ids stays empty and the runUntil wait below
		// fails.
		points.queryIds(near, new com.esri.core.map.CallbackListener<int[]>() {
			public void onCallback(int[] found) {
				ids.add(found);
			}

			public void onError(Throwable e) {
			}
		});
		runUntil(() -> !ids.isEmpty());
		// Objects 1 and 8 are the two inside the envelope, in that order.
		org.junit.Assert.assertArrayEquals(new int[] { 1, 8 }, ids.get(0));
	}

	@Test
	public void selectingFromTheLayersCacheSelectsExactlyWhatItFinds() throws Exception {
		com.esri.android.map.ags.ArcGISFeatureLayer points = pointsLayer();
		com.esri.core.tasks.ags.query.Query byId = new com.esri.core.tasks.ags.query.Query();
		byId.setObjectIds(new int[] { 5 });
		// A query by object id selects exactly that one feature.
		assertEquals(List.of(5), select(points, byId));
		com.esri.core.tasks.ags.query.Query near = new com.esri.core.tasks.ags.query.Query();
		near.setGeometry(new Envelope(121.335, 29.36, 121.345, 29.37));
		assertEquals(List.of(1, 8), select(points, near));
		// nothing there: the selection empties, with no error
		near.setGeometry(new Envelope(100, 10, 100.1, 10.1));
		// An envelope far from every feature gives an empty selection, and select confirms no
		// error came back.
		assertEquals(List.of(), select(points, near));
	}

	@Test
	public void aPopupMadeAgainForASublayerWithoutOneStillHasItsFields() throws Exception {
		String url = map.getContext().getString(R.string.MapServiceURL);
		ArcGISDynamicMapServiceLayer dynamic = new ArcGISDynamicMapServiceLayer(url, null, null, false);
		com.esri.android.map.ags.ArcGISTiledMapServiceLayer tiled = new com.esri.android.map.ags.ArcGISTiledMapServiceLayer(url, null, false);
		// The loop runs twice so that the second creation, made for a sublayer already asked once,
		// is checked as well.
		for (int i = 0; i < 2; i++) {
			assertTrue(dynamic.createPopupInfo(1, null).get().getFieldInfos().size() > 0);
			assertTrue(tiled.createPopupInfo(1, null).get().getFieldInfos().size() > 0);
		}
	}

	/** The app's points layer over the server stand-in, in SNAPSHOT mode, once its ten features came. */
	private com.esri.android.map.ags.ArcGISFeatureLayer pointsLayer() throws InterruptedException {
		addAppLayers();
		com.esri.android.map.ags.ArcGISFeatureLayer points = new com.esri.android.map.ags.ArcGISFeatureLayer(
				"http://map-server.example:24741/arcgis/rest/services/NHDS/MapServer/1",
				com.esri.android.map.ags.ArcGISFeatureLayer.MODE.SNAPSHOT);
		map.addLayer(points);
		runUntil(() -> points.getNumberOfGraphics() == 10);
		return points;
	}

	/** Selects anew what the query finds and gives the selected object ids, once the one answer came. */
	private List<Integer> select(com.esri.android.map.ags.ArcGISFeatureLayer layer,
			com.esri.core.tasks.ags.query.Query query) throws InterruptedException {
		// The list is synchronized because the callback adds to it while runUntil polls it.
		List<Object> answers = java.util.Collections.synchronizedList(new ArrayList<Object>());
		layer.selectFeatures(query, com.esri.android.map.ags.ArcGISFeatureLayer.SELECTION_METHOD.NEW,
				new com.esri.core.map.CallbackListener<com.esri.core.map.FeatureSet>() {
					public void onCallback(com.esri.core.map.FeatureSet set) {
						answers.add(set);
					}

					public void onError(Throwable e) {
						answers.add(e);
					}
				});
		runUntil(() -> !answers.isEmpty());
		// Exactly one answer is expected; if it is an error, the assertion message shows it.
		assertTrue(String.valueOf(answers.get(0)), !(answers.get(0) instanceof Throwable));
		List<Integer> oids = new ArrayList<Integer>();
		// Ids are read from the layer's current selection through its object id field, not from
		// the returned FeatureSet, and sorted so the assertions do not depend on order.
		for (Graphic g : layer.getSelectedFeatures())
			oids.add((Integer) g.getAttributeValue(layer.getObjectIdField()));
		java.util.Collections.sort(oids);
		return oids;
	}

	@Test
	public void theLocationDisplayPansTheMapAsItsModeAsksAndFindsTheShownLocation() throws Exception {
		addAppLayers();
		runUntil(8);
		// Permission is granted and the GPS provider enabled before start(), so the display can
		// receive locations.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		org.robolectric.shadows.ShadowLocationManager gps = shadowOf((android.location.LocationManager) RuntimeEnvironment
				.getApplication().getSystemService(android.location.LocationManager.class));
		gps.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		LocationDisplayManager display = map.getLocationDisplayManager();
		display.setAutoPanMode(LocationDisplayManager.AutoPanMode.LOCATION);
		display.start();

		// within the wander extent (the middle half of the view) the map stays
		locate(gps, 121.6, 29.7, 0, 0);
		// At resolution 1.2 / 480 = 0.0025 degrees per pixel, the middle 240 pixels span 121.23 to
		// 121.83, so 121.6 leaves the centre at 121.53.
		assertEquals(121.53, map.getCenter().getX(), 1e-9);
		locate(gps, 121.9, 29.7, 0, 0);
		// 121.9 lies outside that span, so the map recentres on the new location.
		assertEquals(121.9, map.getCenter().getX(), 1e-9);
		assertEquals(29.7, map.getCenter().getY(), 1e-9);
		// The location now sits at the view centre (240, 400); 243 is within 5 pixels of it, while
		// 260 is 20 pixels off.
		assertTrue(display.isSymbolFound(243, 400, 5));
		assertTrue(!display.isSymbolFound(260, 400, 5));

		// navigation heads the map east and shows the fix an eighth of the height above the bottom
		display.setAutoPanMode(LocationDisplayManager.AutoPanMode.NAVIGATION);
		locate(gps, 121.5, 29.6, 90, 5);
		assertEquals(90, map.getRotationAngle(), 0);
		Point shown = map.toScreenPoint(new Point(121.5, 29.6));
		// 700 is 800 minus an eighth of 800, and x stays on the centre line.
		assertEquals(240, shown.getX(), 1e-6);
		assertEquals(700, shown.getY(), 1e-6);
		Point ahead = map.toScreenPoint(new Point(121.6, 29.6));
		assertEquals(240, ahead.getX(), 1e-6);
		// A point further east shows above the location on the same vertical line, since the 90
		// degree heading points up the screen.
		assertTrue(ahead.getY() < 700);
	}

	/** Gives the device a GPS fix and lets it reach the listeners. */
	private static void locate(org.robolectric.shadows.ShadowLocationManager gps, double longitude, double latitude,
			float bearing, float speed) {
		android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLongitude(longitude);
		fix.setLatitude(latitude);
		fix.setAccuracy(5);
		fix.setBearing(bearing);
		fix.setSpeed(speed);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		gps.simulateLocation(fix);
		// Idling 200 ms lets the location reach the listeners and the map redraw before the test
		// asserts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	@Test
	public void dragAndFlingMoveTheMapWithTheFinger() throws Exception {
		addAppLayers();
		runUntil(8);
		// Remembers the map point under the finger's starting position.
		Point held = map.toMapPoint(100, 200);
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
		// The slow 500 ms move drags without flinging, so the same map point ends exactly under
		// the finger at (150, 230).
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_MOVE, 150, 230, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 150, 230, 0));
		Point under = map.toScreenPoint(held);
		assertEquals(150, under.getX(), 1e-6);
		assertEquals(230, under.getY(), 1e-6);
		// a quick flick of 250 px to the right carries the map on further
		double x = map.getCenter().getX();
		now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 200, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 150, 200, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 250, 200, 0));
		// 250 pixels in 30 ms; the centre moving west by more than 300 pixels of map distance
		// means the map kept moving after release.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 350, 200, 0));
		assertTrue(map.getCenter().getX() < x - 300 * map.getResolution());
	}

	/**
	 * A state restored before any layer loads becomes the first view instead of the base layer's
	 * initial extent.
	 */
	@Test
	public void aStateRestoredBeforeTheMapLoadsIsItsFirstView() throws Exception {
		// The first three numbers come back as centre x, centre y and resolution.
		map.restoreState("121.3 29.4 0.001 0 0");
		addAppLayers();
		runUntil(8);
		assertEquals(121.3, map.getCenter().getX(), 1e-9);
		assertEquals(29.4, map.getCenter().getY(), 1e-9);
		assertEquals(0.001, map.getResolution(), 1e-12);
	}

	@Test
	public void aPaddingThatLeavesNoRoomOnOneAxisIsDroppedOnBoth() throws Exception {
		addAppLayers();
		runUntil(8);
		// 300 px on each side leaves no width of the 480 and 200 px of the 800 in height
		map.setExtent(new Envelope(121.3, 29.3, 121.35, 29.35), 300, false);
		// Without padding, the 0.05 degree square fits 480 pixels of width, so the resolution is
		// 0.05 / 480 rather than 0.05 / 800.
		assertEquals(0.05 / 480, map.getResolution(), 1e-12);
	}

	@Test
	public void aCalloutStyleResourceWithoutTheStyleElementKeepsTheStyle() throws Exception {
		// Keeps the current style so the test can check that the very same object survives.
		Callout callout = map.getCallout();
		CalloutStyle style = callout.getStyle();
		// read on a daemon thread so that a reader that never ends fails the test
		Thread reading = new Thread(() -> callout.setStyle(R.layout.fragment_empty));
		reading.setDaemon(true);
		reading.start();
		// Waits at most 10 seconds for the reader to finish.
		reading.join(10000);
		assertTrue("the reader never ends", !reading.isAlive());
		// The unchanged style object shows a resource without the style element leaves the style
		// as it was.
		assertSame(style, callout.getStyle());
	}

	@Test
	public void aGroupLayerDropsTheLayersItRemovesAlsoFromNestedGroups() {
		// Runs without any map or looper, as a pure layer-tree check.
		GroupLayer group = new GroupLayer(false), nested = new GroupLayer(false);
		GraphicsLayer trails = new GraphicsLayer();
		trails.setName("trails");
		nested.addLayer(trails);
		group.addLayer(nested);
		// Removal by name reaches the layer inside the nested group.
		group.removeLayers("trails");
		assertEquals(0, nested.count());
		// Both the count and the layer array must report the removal.
		assertEquals(0, nested.getLayers().length);
		group.removeAll();
		assertEquals(0, group.getLayers().length);
	}

	/**
	 * A definition expression narrows the ten features to the three with ELEVATION > 500.
	 */
	@Test
	public void aSelectionsWhereClauseStaysWithinTheDefinitionExpression() throws Exception {
		com.esri.android.map.ags.ArcGISFeatureLayer points = pointsLayer();
		points.setDefinitionExpression("ELEVATION > 500");
		runUntil(() -> points.getNumberOfGraphics() == 3);
		com.esri.core.tasks.ags.query.Query either = new com.esri.core.tasks.ags.query.Query();
		either.setWhere("OBJECTID = 5 OR OBJECTID = 1");
		// Object 1 is outside the definition expression, so a clause naming 1 and 5 selects only
		// 5.
		assertEquals(List.of(5), select(points, either));
	}
}
