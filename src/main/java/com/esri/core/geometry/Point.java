/*
 * A single location whose x, y and z default to NaN. A NaN x or y marks the point empty, and a NaN
 * z means it has no z. equals and hashCode treat every empty point as the same value, whatever its
 * other coordinates.
 */
package com.esri.core.geometry;

/**
 * A location given by x, y and an optional z. A point with NaN x or y is empty.
 */
public class Point extends Geometry {
	private static final long serialVersionUID = 1L;

	private double x = Double.NaN;

	private double y = Double.NaN;

	private double z = Double.NaN;

	/**
	 * Creates an empty point.
	 */
	public Point() {
	}

	public Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public Point(double x, double y, double z) {
		this(x, y);
		this.z = z;
	}

	@Override
	public Type getType() {
		return Type.POINT;
	}

	@Override
	public boolean isEmpty() {
		return Double.isNaN(x) || Double.isNaN(y);
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public double getZ() {
		return z;
	}

	public boolean hasZ() {
		return !Double.isNaN(z);
	}

	@Override
	public Point copy() {
		// Copies all three coordinates, NaN included, so an empty point copies to an empty point.
		return new Point(x, y, z);
	}

	@Override
	public void queryEnvelope(Envelope env) {
		env.setEmpty();
		// The envelope is reset first, so it covers only this point.
		env.merge(this);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other)
			return true;
		if (!(other instanceof Point))
			return false;
		Point p = (Point) other;
		if (isEmpty())
			return p.isEmpty();
		// Double.compare treats NaN as equal to NaN, so two points that both lack z are equal. It
		// also tells 0.0 apart from -0.0.
		return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0
				&& Double.compare(z, p.z) == 0;
	}

	@Override
	public int hashCode() {
		// Empty points all hash to 0, matching equals, which ignores their coordinates.
		return isEmpty() ? 0 : 31 * (31 * Double.hashCode(x) + Double.hashCode(y)) + Double.hashCode(z);
	}

	@Override
	public String toString() {
		return "Point [x=" + x + ", y=" + y + (hasZ() ? ", z=" + z : "") + "]";
	}
}
