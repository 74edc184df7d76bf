/*
 * Points kept in insertion order in the inherited vertex list, duplicates included. Both add
 * methods store only x and y, so a z on an added Point is dropped.
 */
package com.esri.core.geometry;

/**
 * An unordered set of points.
 */
public class MultiPoint extends MultiVertexGeometry {
	private static final long serialVersionUID = 1L;

	public MultiPoint() {
	}

	@Override
	public Type getType() {
		return Type.MULTIPOINT;
	}

	public void add(Point pt) {
		add(pt.getX(), pt.getY());
	}

	public void add(double x, double y) {
		points.add(new Point2D(x, y));
	}

	@Override
	public MultiPoint copy() {
		MultiPoint mp = new MultiPoint();
		// copyTo creates new Point2D objects, so the copy shares no vertices with this one.
		copyTo(mp);
		return mp;
	}
}
