/*
 * Turns a geometry into a JSON object string. execute opens the object and writes the members for
 * the geometry's type through the paths, xy, number and value helpers. It then appends the spatial
 * reference's own JSON text unparsed and closes the object. A Line is first rebuilt as a one-path
 * Polyline, so it comes out under paths. Every coordinate goes through value, which yields plain
 * decimal text or null.
 */
package com.esri.core.geometry;

import java.io.StringWriter;
import java.math.BigDecimal;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;

/**
 * Writes a geometry as service geometry JSON: a point as x, y (and z), an envelope as xmin, ymin,
 * xmax, ymax, a multipoint as points, a polyline (or line) as paths, a polygon as closed rings,
 * followed by the spatialReference when one is given. Empty coordinates are written as null.
 */
public class OperatorExportToJson extends Operator {
	/**
	 * One factory is shared by all calls; each call makes its own writer and generator.
	 */
	private static final JsonFactory factory = new JsonFactory();

	OperatorExportToJson() {
	}

	@Override
	public Type getType() {
		return Type.EXPORT_TO_JSON;
	}

	public String execute(SpatialReference spatialReference, Geometry geometry) {
		try {
			StringWriter out = new StringWriter();
			JsonGenerator g = factory.createJsonGenerator(out);
			g.writeStartObject();
			switch (geometry.getType()) {
			case POINT: {
				Point pt = (Point) geometry;
				// An empty point writes both x and y as null, even when only one of them is NaN.
				number(g, "x", pt.isEmpty() ? Double.NaN : pt.getX());
				number(g, "y", pt.isEmpty() ? Double.NaN : pt.getY());
				// When there is no z, the member is left out entirely rather than written as null.
				if (pt.hasZ() && !pt.isEmpty())
					number(g, "z", pt.getZ());
				break;
			}
			case ENVELOPE: {
				Envelope env = (Envelope) geometry;
				boolean empty = env.isEmpty();
				number(g, "xmin", empty ? Double.NaN : env.getXMin());
				number(g, "ymin", empty ? Double.NaN : env.getYMin());
				number(g, "xmax", empty ? Double.NaN : env.getXMax());
				number(g, "ymax", empty ? Double.NaN : env.getYMax());
				break;
			}
			case MULTIPOINT:
				g.writeArrayFieldStart("points");
				for (Point2D p : ((MultiPoint) geometry).points)
					xy(g, p);
				g.writeEndArray();
				break;
			case LINE: {
				Polyline pl = new Polyline();
				// An empty line leaves the Polyline with no paths, which is written as an empty
				// paths array.
				if (!geometry.isEmpty())
					pl.addSegment((Line) geometry, true);
				paths(g, "paths", pl);
				break;
			}
			case POLYLINE:
				paths(g, "paths", (MultiPath) geometry);
				break;
			case POLYGON:
				paths(g, "rings", (MultiPath) geometry);
				break;
			default:
				throw new GeometryException("Unknown geometry type.");
			}
			if (spatialReference != null) {
				g.writeFieldName("spatialReference");
				// The text from toJson is inserted as-is, without being re-encoded.
				g.writeRawValue(spatialReference.toJson());
			}
			g.writeEndObject();
			// Closing flushes the generator's buffered output into the StringWriter, so this must
			// come before out.toString().
			g.close();
			return out.toString();
		} catch (java.io.IOException e) {
			// Wrapped unchecked, so execute declares no exceptions.
			throw new RuntimeException(e);
		}
	}

	private static void paths(JsonGenerator g, String name, MultiPath mp) throws java.io.IOException {
		boolean close = mp instanceof Polygon;
		g.writeArrayFieldStart(name);
		for (int i = 0; i < mp.getPathCount(); i++) {
			g.writeStartArray();
			int start = mp.getPathStart(i), end = mp.getPathEnd(i);
			for (int j = start; j < end; j++)
				xy(g, mp.points.get(j));
			// Rings are stored open, so the first vertex is repeated to close each one. For
			// example, stored (0,0),(1,0),(1,1) is written as four positions ending in [0,0].
			if (close)
				xy(g, mp.points.get(start));
			g.writeEndArray();
		}
		g.writeEndArray();
	}

	private static void xy(JsonGenerator g, Point2D p) throws java.io.IOException {
		g.writeStartArray();
		value(g, p.x);
		value(g, p.y);
		g.writeEndArray();
	}

	private static void number(JsonGenerator g, String name, double v) throws java.io.IOException {
		g.writeFieldName(name);
		value(g, v);
	}

	/**
	 * Writes the number in plain notation (12958175, not 1.2958175E7); NaN as null.
	 */
	private static void value(JsonGenerator g, double v) throws java.io.IOException {
		// Examples: 1.50 gives 1.5, and 1.0E7 gives 10000000, because trailing zeros are stripped
		// and no exponent is printed.
		if (Double.isNaN(v))
			g.writeNull();
		else
			g.writeNumber(BigDecimal.valueOf(v).stripTrailingZeros().toPlainString());
	}
}
