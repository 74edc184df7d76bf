/*
 * Holds the vertex list shared by MultiPoint and the multipaths, package-visible so operators can
 * read it directly. getPoint builds a new Point for each call, so callers cannot change stored
 * vertices through it.
 */
package com.esri.core.geometry;

import java.util.ArrayList;

/**
 * The vertex list shared by MultiPoint and the multipaths.
 */
abstract class MultiVertexGeometry extends Geometry {
	private static final long serialVersionUID = 1L;

	ArrayList<Point2D> points = new ArrayList<Point2D>();

	@Override
	public boolean isEmpty() {
		return points.isEmpty();
	}

	public int getPointCount() {
		return points.size();
	}

	public Point getPoint(int index) {
		Point2D p = points.get(index);
		return new Point(p.x, p.y);
	}

	@Override
	public void queryEnvelope(Envelope env) {
		env.setEmpty();
		// With no vertices, env stays in the empty state set just above.
		for (Point2D p : points)
			env.merge(p.x, p.y);
	}

	void copyTo(MultiVertexGeometry dst) {
		for (Point2D p : points)
			dst.points.add(new Point2D(p.x, p.y));
	}

	@Override
	public boolean equals(Object other) {
		// The classes must match exactly, so a Polyline never equals a Polygon with the same
		// vertices; the lists are then compared element by element.
		return other != null && other.getClass() == getClass()
				&& points.equals(((MultiVertexGeometry) other).points);
	}

	@Override
	public int hashCode() {
		return points.hashCode();
	}
}
