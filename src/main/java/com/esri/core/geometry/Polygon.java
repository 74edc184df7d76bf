package com.esri.core.geometry;

/**
 * One or more rings. A ring is stored open: its closing segment back to the first vertex is
 * implied.
 */
public class Polygon extends MultiPath {
	private static final long serialVersionUID = 1L;

	public Polygon() {
	}

	@Override
	public Type getType() {
		return Type.POLYGON;
	}

	/**
	 * The planar area; clockwise rings (the outer rings of the shape and JSON formats) count
	 * positive, counter-clockwise ones (holes) negative.
	 */
	public double calculateArea2D() {
		double area = 0;
		for (int r = 0; r < getPathCount(); r++) {
			int s = getPathStart(r), e = getPathEnd(r);
			for (int i = s; i < e; i++) {
				Point2D a = points.get(i), b = points.get(i + 1 < e ? i + 1 : s);
				area += (b.x - a.x) * (b.y + a.y);
			}
		}
		return area / 2;
	}

	@Override
	public Polygon copy() {
		Polygon p = new Polygon();
		copyTo(p);
		return p;
	}
}
