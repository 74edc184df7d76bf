/*
 * A mutable x, y pair whose equality and hash follow the exact values of both doubles.
 */
package com.esri.core.geometry;

import java.io.Serializable;

/**
 * A plain pair of coordinates, the vertex storage of the multi-vertex geometries.
 */
public final class Point2D implements Serializable {
	private static final long serialVersionUID = 1L;

	public double x;

	public double y;

	public Point2D() {
	}

	public Point2D(double x, double y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object other) {
		if (!(other instanceof Point2D))
			return false;
		Point2D p = (Point2D) other;
		// Double.compare makes NaN equal NaN and 0.0 differ from -0.0, which keeps equals
		// consistent with the Double.hashCode values below.
		return Double.compare(x, p.x) == 0 && Double.compare(y, p.y) == 0;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(x) + Double.hashCode(y);
	}
}
