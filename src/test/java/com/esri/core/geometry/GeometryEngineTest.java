/*
 * Checks GeometryEngine as the app and map call it with spatial references by WKID. It covers
 * projection between 4326, 4490 and Web Mercator (102100 and 3857), buffers with and without a
 * unit, equals and within, and central-meridian normalization. Mercator results are checked
 * against the half-width 20037508.342789244 metres reached at longitude 180.
 */
package com.esri.core.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.esri.core.tasks.geodatabase.GenerateGeodatabaseParameters;
import com.esri.core.tasks.geodatabase.SyncModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Projection, buffer, normalization and the relations as the app and the map call them.
 */
@RunWith(RobolectricTestRunner.class)
public class GeometryEngineTest {
	private static final SpatialReference WGS84 = SpatialReference.create(4326);
	private static final SpatialReference CGCS2000 = SpatialReference.create(4490);
	private static final SpatialReference MERCATOR = SpatialReference.create(102100);

	/**
	 * An open polyline of four vertices in degrees, used as the route line.
	 */
	private static Polyline trail() {
		Polyline trail = new Polyline();
		trail.startPath(116.30, 40.00);
		trail.lineTo(116.31, 40.004);
		trail.lineTo(116.312, 40.012);
		trail.lineTo(116.305, 40.015);
		return trail;
	}

	@Test
	public void projectsTheGpsFixToTheMapAndThereAndBack() {
		Point fix = new Point(116.39, 39.9);
		// the app's own call: 4326 to the map's 4490, the same datum to within centimetres
		assertEquals(fix, GeometryEngine.project(fix, WGS84, CGCS2000));
		// Longitude 180 on the equator maps to x = π × 6378137 ≈ 20037508.342789244 and y = 0.
		Point east = (Point) GeometryEngine.project(new Point(180, 0), WGS84, MERCATOR);
		assertEquals(20037508.342789244, east.getX(), 1e-6);
		assertEquals(0, east.getY(), 1e-6);
		// This overload takes a longitude and latitude pair. Projecting the result back from 3857,
		// not 102100, must still return the fix within 1e-9, so the two Mercator IDs are treated
		// alike.
		Point there = GeometryEngine.project(fix.getX(), fix.getY(), MERCATOR);
		Point back = (Point) GeometryEngine.project(there, SpatialReference.create(3857), CGCS2000);
		assertEquals(fix.getX(), back.getX(), 1e-9);
		assertEquals(fix.getY(), back.getY(), 1e-9);
		// a system the engine does not know gives no result
		assertNull(GeometryEngine.project(fix, WGS84, SpatialReference.create(2000)));
	}

	@Test
	public void projectsEnvelopesAndShapes() {
		Envelope env = new Envelope(116, 39, 117, 40);
		Envelope merc = (Envelope) GeometryEngine.project(env, CGCS2000, MERCATOR);
		// Longitude 116 maps to about 116/180 × 20037508.34 ≈ 1.2913e7, so xmin is above 1.29e7.
		assertTrue(merc.getYMax() > merc.getYMin() && merc.getXMin() > 1.29e7);
		Envelope back = (Envelope) GeometryEngine.project(merc, MERCATOR, WGS84);
		assertEquals(40, back.getYMax(), 1e-9);
		Polyline line = (Polyline) GeometryEngine.project(trail(), WGS84, MERCATOR);
		assertEquals(trail().getPointCount(), line.getPointCount());
		// Mercator x is linear in longitude. The 0.30° past 116 adds 0.30/360 × 2 × 20037508.34 ≈
		// 33395.8 metres to the envelope's xmin.
		assertEquals(merc.getXMin() + (116.30 - 116) / 360 * 2 * 20037508.342789244,
				line.getPoint(0).getX(), 1e-6);
	}

	@Test
	public void bufferOfTheTrailHoldsItAndKeepsItsDistance() {
		Polyline trail = trail();
		// the app's call: 0.001 map units around the route line, no unit
		Polygon area = GeometryEngine.buffer(trail, CGCS2000, 0.001, null);
		// The buffer around the whole line is a single ring.
		assertEquals(1, area.getPathCount());
		// Each trail vertex lies inside the buffer, so its distance to the polygon is zero.
		for (int i = 0; i < trail.getPointCount(); i++)
			assertEquals(0, GeometryEngine.distance(area, trail.getPoint(i), CGCS2000), 0);
		// Each buffer vertex lies 0.001 from the trail, within 1e-9.
		for (int i = 0; i < area.getPointCount(); i++)
			assertEquals(0.001, GeometryEngine.distance(area.getPoint(i), trail, CGCS2000), 1e-9);
		// This point is 0.0015 south of the trail's start, beyond the 0.001 radius, so it lies
		// outside.
		assertTrue(GeometryEngine.distance(area, new Point(116.30, 39.9985), CGCS2000) > 0);
	}

	@Test
	public void bufferConvertsItsUnitOrRefusesAnotherKind() {
		// A radius of 2 in this unit gives a width near 4000 Mercator metres. The same unit on
		// 4490, whose coordinates are degrees, throws GeometryException.
		Polygon area = GeometryEngine.buffer(new Point(0, 0), MERCATOR, 2, Unit.create(9036));
		Envelope env = new Envelope();
		area.queryEnvelope(env);
		assertEquals(4000, env.getWidth(), 40);
		try {
			GeometryEngine.buffer(new Point(0, 0), CGCS2000, 2, Unit.create(9036));
			assertTrue(false);
		} catch (GeometryException expected) {
		}
	}

	@Test
	public void equalsAndWithinAnswerFromTheShapes() {
		Envelope square = new Envelope(0, 0, 10, 10);
		// The polygon starts at another corner, runs the other way and adds a vertex at (5, 10) on
		// the top edge. It still covers the same square, so equals compares the shapes, not the
		// vertex lists.
		Polygon same = new Polygon();
		same.startPath(10, 10);
		same.lineTo(10, 0);
		same.lineTo(0, 0);
		same.lineTo(0, 10);
		same.lineTo(5, 10);
		assertTrue(GeometryEngine.equals(square, same, WGS84));
		// An envelope one unit taller is not equal.
		assertFalse(GeometryEngine.equals(square, new Envelope(0, 0, 10, 11), WGS84));
		// two parameter sets over the same extent are equal
		assertEquals(new GenerateGeodatabaseParameters(new int[] { 1 }, square, WGS84, false, SyncModel.LAYER),
				new GenerateGeodatabaseParameters(new int[] { 1 }, same, WGS84, false, SyncModel.LAYER));
		assertTrue(GeometryEngine.within(new Point(5, 5), square, WGS84));
		// a hole is not inside the polygon
		same.startPath(4, 4);
		same.lineTo(6, 4);
		same.lineTo(6, 6);
		same.lineTo(4, 6);
		assertFalse(GeometryEngine.within(new Point(5, 5), same, WGS84));
		assertTrue(GeometryEngine.within(trail(), GeometryEngine.buffer(trail(), WGS84, 0.001, null), WGS84));
	}

	@Test
	public void normalizesAcrossTheCentralMeridian() {
		// 200 − 360 gives −160, which falls within −180 to 180.
		Point p = (Point) GeometryEngine.normalizeCentralMeridian(new Point(200, 10), WGS84);
		assertEquals(new Point(-160, 10), p);
		Point m = (Point) GeometryEngine.normalizeCentralMeridian(new Point(-25000000, 5), MERCATOR);
		// −25,000,000 lies beyond −20037508.34, so one full width of 2 × 20037508.34 is added,
		// giving about 15,075,016.7.
		assertEquals(-25000000 + 2 * 20037508.342789244, m.getX(), 1e-6);
	}
}
