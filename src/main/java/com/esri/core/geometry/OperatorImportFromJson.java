package com.esri.core.geometry;

import java.util.Arrays;
import java.util.List;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Reads service geometry JSON (see OperatorExportToJson) with its spatialReference. The parser
 * may be fresh, on the object's field name or on its start; it is left on the object's end.
 * The members present tell the type: paths, rings, points, xmin or x. Null coordinates read as
 * empty. A closing vertex of a ring is dropped.
 */
public class OperatorImportFromJson extends Operator {
	private static final List<String> COORDS = Arrays.asList("x", "y", "z");

	private static final List<String> BOX = Arrays.asList("xmin", "ymin", "xmax", "ymax");

	OperatorImportFromJson() {
	}

	@Override
	public Type getType() {
		return Type.IMPORT_MAP_GEOMETRY_FROM_JSON;
	}

	/**
	 * Returns null when the parser is not on an object. An object with no geometry member gives
	 * an empty geometry of the given type (none for UNKNOWN).
	 */
	public MapGeometry execute(Geometry.Type type, JsonParser parser) {
		try {
			// isObjectStart may move the parser one token.
			if (!InternalUtils.isObjectStart(parser))
				return null;
			double[] xyz = { Double.NaN, Double.NaN, Double.NaN };
			double[] box = { Double.NaN, Double.NaN, Double.NaN, Double.NaN };
			boolean hasX = false, hasBox = false;
			Geometry geometry = null;
			SpatialReference sr = null;
			// Each pass reads a field name, then steps onto its value; every branch must leave the
			// parser on that value's last token.
			while (parser.nextToken() != JsonToken.END_OBJECT) {
				String name = parser.getCurrentName();
				parser.nextToken();
				// Member names are matched exactly and case-sensitively.
				int c = COORDS.indexOf(name), b = BOX.indexOf(name);
				if (c >= 0) {
					xyz[c] = number(parser);
					// Any of x, y or z marks a point, even when its value is null.
					hasX = true;
				} else if (b >= 0) {
					box[b] = number(parser);
					hasBox = true;
				} else if ("points".equals(name) && parser.getCurrentToken() == JsonToken.START_ARRAY) {
					MultiPoint mp = new MultiPoint();
					while (parser.nextToken() != JsonToken.END_ARRAY) {
						double[] p = point(parser);
						mp.add(p[0], p[1]);
					}
					geometry = mp;
				} else if (("paths".equals(name) || "rings".equals(name))
						&& parser.getCurrentToken() == JsonToken.START_ARRAY) {
					geometry = paths(parser, "rings".equals(name));
				} else if ("spatialReference".equals(name)) {
					sr = SpatialReference.fromJson(parser);
				} else {
					// skipChildren passes over a nested object or array; a scalar is already
					// consumed.
					parser.skipChildren();
				}
			}
			// a missing or null coordinate leaves NaN: an empty envelope or point
			if (geometry == null && hasBox)
				geometry = new Envelope(box[0], box[1], box[2], box[3]);
			else if (geometry == null && hasX)
				geometry = new Point(xyz[0], xyz[1], xyz[2]);
			else if (geometry == null) {
				geometry = OperatorImportFromESRIShape.empty(type);
			}
			return new MapGeometry(geometry, sr);
		} catch (RuntimeException e) {
			// Rethrown as is, so a GeometryException is not wrapped again.
			throw e;
		} catch (Exception e) {
			throw new GeometryException("Invalid geometry JSON: " + e.getMessage());
		}
	}

	private static MultiPath paths(JsonParser parser, boolean rings) throws Exception {
		MultiPath mp = rings ? new Polygon() : new Polyline();
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			int start = mp.getPointCount();
			boolean first = true;
			while (parser.nextToken() != JsonToken.END_ARRAY) {
				double[] p = point(parser);
				if (first)
					mp.startPath(p[0], p[1]);
				else
					mp.lineTo(p[0], p[1]);
				first = false;
			}
			int last = mp.getPointCount() - 1;
			// last > start keeps a one-vertex ring; only a closing vertex equal to the ring's
			// first is removed.
			if (rings && last > start && mp.points.get(last).equals(mp.points.get(start)))
				mp.points.remove(last);
		}
		return mp;
	}

	/**
	 * Reads [x, y, ...] and leaves the parser on its end.
	 */
	private static double[] point(JsonParser parser) throws Exception {
		double[] p = { Double.NaN, Double.NaN };
		int i = 0;
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			// Only x and y are kept; any further values in a vertex are read past.
			if (i < 2)
				p[i] = number(parser);
			i++;
		}
		return p;
	}

	private static double number(JsonParser parser) throws Exception {
		JsonToken t = parser.getCurrentToken();
		if (t == JsonToken.VALUE_NUMBER_INT || t == JsonToken.VALUE_NUMBER_FLOAT)
			return parser.getDoubleValue();
		if (t == JsonToken.VALUE_STRING) {
			try {
				// Quoted numbers such as "12.5" are accepted; other text gives NaN.
				return Double.parseDouble(parser.getText());
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		}
		// Null, booleans and nested values read as NaN; skipChildren moves past a nested one.
		parser.skipChildren();
		return Double.NaN;
	}
}
