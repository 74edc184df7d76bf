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
	 * The covariant return lets callers copy a Polygon without a cast.
	 */
	@Override
	public Polygon copy() {
		Polygon p = new Polygon();
		copyTo(p);
		return p;
	}
}
