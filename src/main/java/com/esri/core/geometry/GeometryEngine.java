/*
 * Static entry points for projection, buffering, distance, equality and containment tests,
 * central-meridian normalization, and conversion to and from JSON and shape bytes. Each method
 * passes its arguments in the same order to the same-named GeometryEngineCore method and returns
 * its result unchanged. The class keeps no state of its own and cannot be instantiated, so all use
 * goes through these static calls.
 */
package com.esri.core.geometry;

import com.esri.core.internal.RuntimeHelper;

import org.codehaus.jackson.JsonParser;

/**
 * The public geometry operations; each hands on to GeometryEngineCore.
 */
public class GeometryEngine {
	/**
	 * How offset curves join at vertices; value() is the code passed to the natives.
	 */
	public static enum JoinType {
		/**
		 * The codes 0 to 3 are stored in each constant rather than taken from ordinal(), so
		 * reordering the constants does not change what value() returns.
		 */
		ROUND(0), MITER(1), BEVEL(2), SQUARE(3);

		private final int value;

		private JoinType(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	}

	/**
	 * Private, so the class is only ever used through its static methods.
	 */
	private GeometryEngine() {
	}

	/**
	 * Readies the runtime the operations work in; SpatialReference calls it when first used.
	 */
	public static void initialize() {
		RuntimeHelper.initialize();
	}

	/**
	 * The geometry and both spatial references are handed on untouched; nothing is checked or
	 * converted here.
	 */
	public static Geometry project(Geometry geometry, SpatialReference inputSR, SpatialReference outputSR) {
		return GeometryEngineCore.project(geometry, inputSR, outputSR);
	}

	/**
	 * Unlike the overload above, no input spatial reference is taken; x and y are passed on as
	 * given.
	 */
	public static Point project(double x, double y, SpatialReference outputSR) {
		return GeometryEngineCore.project(x, y, outputSR);
	}

	/**
	 * The distance and its unit travel together; no unit conversion happens in this layer.
	 */
	public static Polygon buffer(Geometry geometry, SpatialReference sr, double distance, Unit unit) {
		return GeometryEngineCore.buffer(geometry, sr, distance, unit);
	}

	public static double distance(Geometry geometry1, Geometry geometry2, SpatialReference sr) {
		return GeometryEngineCore.distance(geometry1, geometry2, sr);
	}

	public static boolean equals(Geometry geometry1, Geometry geometry2, SpatialReference sr) {
		return GeometryEngineCore.equals(geometry1, geometry2, sr);
	}

	public static boolean within(Geometry geometry1, Geometry geometry2, SpatialReference sr) {
		return GeometryEngineCore.within(geometry1, geometry2, sr);
	}

	public static Geometry normalizeCentralMeridian(Geometry geometry, SpatialReference sr) {
		return GeometryEngineCore.normalizeCentralMeridian(geometry, sr);
	}

	public static MapGeometry jsonToGeometry(JsonParser parser) {
		return GeometryEngineCore.jsonToGeometry(parser);
	}

	/**
	 * Here the spatial reference comes first, the reverse of the other methods' argument order.
	 */
	public static String geometryToJson(SpatialReference sr, Geometry geometry) {
		return GeometryEngineCore.geometryToJson(sr, geometry);
	}

	public static byte[] geometryToEsriShape(Geometry geometry) {
		return GeometryEngineCore.geometryToEsriShape(geometry);
	}

	/**
	 * The requested type is passed on with the raw byte array.
	 */
	public static Geometry geometryFromEsriShape(byte[] shape, Geometry.Type type) {
		return GeometryEngineCore.geometryFromEsriShape(shape, type);
	}
}
