package com.esri.core.geometry;

import java.io.Serializable;

/**
 * The base of every geometry: Point, Line, Envelope, MultiPoint and the multipaths Polyline and
 * Polygon. Coordinates carry no spatial reference; MapGeometry pairs the two.
 */
public abstract class Geometry implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The geometry types. value() is the code passed to the natives.
	 */
	public static enum Type {
		/**
		 * The codes must not change: isPoint and isArea compare against value(), and the natives
		 * read the same numbers.
		 */
		UNKNOWN(0), POINT(1), LINE(2), ENVELOPE(3), MULTIPOINT(4), POLYLINE(5), POLYGON(6);

		private final int value;

		private Type(int value) {
			this.value = value;
		}

		public int value() {
			return value;
		}
	}

	/**
	 * Package-private, so only classes in this package can subclass Geometry.
	 */
	Geometry() {
	}

	/**
	 * True for the point type code: geometries of that type can be cast to Point.
	 */
	public static boolean isPoint(int type) {
		return type == Type.POINT.value();
	}

	/**
	 * True for the area type codes, Polygon and Envelope.
	 */
	public static boolean isArea(int type) {
		// An Envelope counts as an area here, the same as a Polygon.
		return type == Type.POLYGON.value() || type == Type.ENVELOPE.value();
	}

	public abstract Type getType();

	public abstract boolean isEmpty();

	public abstract Geometry copy();

	/**
	 * Sets env to the bounding rectangle of this geometry; an empty geometry gives an empty
	 * envelope.
	 */
	public abstract void queryEnvelope(Envelope env);
}
