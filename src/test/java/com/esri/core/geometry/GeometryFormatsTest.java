/*
 * Round-trips each geometry kind through the binary shape format and through JSON, using operators
 * looked up from OperatorFactoryLocal. It then checks the byte layout of a polygon record and JSON
 * as services write it. It also checks the envelope merge, centre and intersect rules, and unit
 * conversion within a unit type.
 */
package com.esri.core.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.junit.Test;

/**
 * The shape buffer and geometry JSON formats, and the envelope rules the map relies on.
 */
public class GeometryFormatsTest {
	/**
	 * A two-part polyline whose bounding box is 116.1–116.4 by 40.1–40.25.
	 */
	private static Polyline polyline() {
		Polyline pl = new Polyline();
		pl.startPath(116.1, 40.1);
		pl.lineTo(116.2, 40.15);
		pl.startPath(116.3, 40.2);
		pl.lineTo(116.35, 40.25);
		pl.lineTo(116.4, 40.2);
		return pl;
	}

	/**
	 * An open four-vertex ring; the shape record stores it closed with a fifth point.
	 */
	private static Polygon polygon() {
		Polygon pg = new Polygon();
		pg.startPath(0, 0);
		pg.lineTo(0, 10);
		pg.lineTo(10, 10);
		pg.lineTo(10, 0);
		return pg;
	}

	/**
	 * The samples include an empty point, an empty envelope and a point with a third coordinate,
	 * so each round trip also covers empty and three-coordinate cases.
	 */
	private static Geometry[] samples() {
		MultiPoint mp = new MultiPoint();
		mp.add(1, 2);
		mp.add(3.5, -4);
		return new Geometry[] { new Point(116.39, 39.9), new Point(1, 2, 3), new Point(), mp,
				polyline(), polygon(), new Envelope(1, 2, 3, 4), new Envelope() };
	}

	private static ByteBuffer toShape(Geometry g) {
		return ((OperatorExportToESRIShape) OperatorFactoryLocal.getInstance()
				.getOperator(Operator.Type.EXPORT_TO_ESRI_SHAPE)).execute(64, g);
	}

	private static Geometry shapeRoundTrip(Geometry g, Geometry.Type type) {
		ByteBuffer buf = toShape(g);
		// The export fills its buffer exactly, leaving the position at the capacity.
		assertEquals(buf.capacity(), buf.position());
		// Wrapping the backing array gives a buffer at position 0. The order is set because
		// ByteBuffer.wrap defaults to big-endian.
		return ((OperatorImportFromESRIShape) OperatorFactoryLocal.getInstance()
				.getOperator(Operator.Type.IMPORT_FROM_ESRI_SHAPE)).execute(2, type,
						ByteBuffer.wrap(buf.array()).order(ByteOrder.LITTLE_ENDIAN));
	}

	private static String toJson(SpatialReference sr, Geometry g) {
		return ((OperatorExportToJson) OperatorFactoryLocal.getInstance()
				.getOperator(Operator.Type.EXPORT_TO_JSON)).execute(sr, g);
	}

	private static MapGeometry fromJson(String json) throws Exception {
		JsonParser parser = new JsonFactory().createJsonParser(json);
		// UNKNOWN lets the reader choose the geometry type from the JSON keys.
		return ((OperatorImportFromJson) OperatorFactoryLocal.getInstance()
				.getOperator(Operator.Type.IMPORT_MAP_GEOMETRY_FROM_JSON)).execute(Geometry.Type.UNKNOWN, parser);
	}

	@Test
	public void shapeAndJsonRoundTripEachType() throws Exception {
		for (Geometry g : samples()) {
			assertEquals(g, shapeRoundTrip(g, g.getType()));
			// Each sample goes through JSON with WKID 4490 and must come back with the same
			// reference.
			MapGeometry mg = fromJson(toJson(SpatialReference.create(4490), g));
			assertEquals(g, mg.getGeometry());
			assertEquals(4490, mg.getSpatialReference().getID());
		}
		// a line has no record of its own: it travels as a one-part polyline
		Line line = new Line();
		line.setStart(new Point(1, 2));
		line.setEnd(new Point(3, 4));
		assertEquals(line, shapeRoundTrip(line, Geometry.Type.LINE));
		// Read back with no expected type, the line comes back as a polyline.
		assertEquals(Geometry.Type.POLYLINE, shapeRoundTrip(line, Geometry.Type.UNKNOWN).getType());
	}

	@Test
	public void shapeRecordFollowsTheShapefileLayout() {
		Polygon pg = polygon();
		ByteBuffer buf = toShape(pg);
		// The record starts with the type code 5, followed by the bounding box from offset 4:
		// xmin, ymin, xmax, then ymax at 28.
		assertEquals(5, buf.getInt(0));
		assertEquals(10.0, buf.getDouble(28), 0); // ymax of the box
		assertEquals(1, buf.getInt(36)); // parts
		assertEquals(5, buf.getInt(40)); // points: the ring is closed
		// Points start at offset 48 with 16 bytes each, so 48 + 4 × 16 is the x of the fifth
		// point. That point is 0, which closes the ring at (0, 0).
		assertEquals(0.0, buf.getDouble(48 + 4 * 16), 0);
		// an envelope read back as its bounding box, a polygon refused as a point
		assertEquals(new Envelope(0, 0, 10, 10), shapeRoundTrip(pg, Geometry.Type.ENVELOPE));
		try {
			shapeRoundTrip(pg, Geometry.Type.POINT);
			assertTrue(false);
		} catch (GeometryException expected) {
		}
	}

	@Test
	public void jsonReadsServiceShapes() throws Exception {
		String json = "{\"rings\":[[[0,0],[0,10],[10,10],[10,0],[0,0]]],\"spatialReference\":{\"wkid\":4326}}";
		MapGeometry mg = fromJson(json);
		// The closed service ring equals the open polygon(), so the repeated closing vertex is
		// dropped on read.
		assertEquals(polygon(), mg.getGeometry());
		// A null reference writes no spatialReference key, whole numbers are written without a
		// decimal point, and 12958175.5 is kept exactly.
		assertEquals("{\"xmin\":1,\"ymin\":2,\"xmax\":3,\"ymax\":12958175.5}",
				toJson(null, new Envelope(1, 2, 3, 12958175.5)));
		// A null x gives an empty point rather than an error, and a top-level array gives null.
		assertTrue(((Point) fromJson("{\"x\":null}").getGeometry()).isEmpty());
		assertNull(fromJson("[1]"));
	}

	@Test
	public void envelopeMergeCentreAndIntersect() {
		Envelope env = new Envelope();
		// The empty point adds nothing, so the bounds are 2–6 by 4–8.
		env.merge(new Point(2, 8));
		env.merge(new Point());
		env.merge(new Point(6, 4));
		assertEquals(new Envelope(2, 4, 6, 8), env);
		// Merging (−2, 5, 0, 6) widens xmin to −2, giving −2–6 by 4–8 and the centre (2, 6).
		env.merge(new Envelope(-2, 5, 0, 6));
		assertEquals(new Point(2, 6), env.getCenter());
		assertTrue(new Envelope().getCenter().isEmpty());
		Envelope polyEnv = new Envelope();
		polyline().queryEnvelope(polyEnv);
		assertEquals(new Envelope(116.1, 40.1, 116.4, 40.25), polyEnv);
		// Intersect clips the envelope in place to 5–6 by 7–8 and returns true. A disjoint one
		// returns false and leaves the envelope empty.
		assertTrue(env.intersect(new Envelope(5, 7, 9, 9)));
		assertEquals(new Envelope(5, 7, 6, 8), env);
		assertFalse(env.intersect(new Envelope(20, 20, 30, 30)));
		assertTrue(env.isEmpty());
	}

	@Test
	public void unitsConvertWithinTheirType() {
		// One of unit 9002 is 0.3048 metres, and π in unit 9101 converts to 180 in unit 9102.
		assertEquals(0.3048, ((LinearUnit) Unit.create(9002)).convertToMeters(1), 1e-12);
		assertEquals(180, Unit.convertUnits(Math.PI, Unit.create(9101), Unit.create(9102)), 1e-9);
		// fromWkt on a PROJCS takes the outer metre unit, so the type is linear, not the degree
		// unit of the GEOGCS.
		assertEquals(Unit.UnitType.LINEAR, Unit.fromWkt("PROJCS[\"x\",GEOGCS[\"g\",UNIT[\"Degree\",0.0174532925199433]],UNIT[\"Meter\",1.0]]").getUnitType());
		try {
			// Converting between a linear and an angular unit throws IllegalArgumentException.
			Unit.convertUnits(1, Unit.create(9001), Unit.create(9102));
			assertTrue(false);
		} catch (IllegalArgumentException expected) {
		}
	}
}
