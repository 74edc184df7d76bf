package com.esri.core.geometry;

/**
 * One or more paths of connected segments.
 */
public class Polyline extends MultiPath {
	private static final long serialVersionUID = 1L;

	public Polyline() {
	}

	@Override
	public Type getType() {
		return Type.POLYLINE;
	}

	/**
	 * The covariant return lets callers copy a Polyline without a cast.
	 */
	@Override
	public Polyline copy() {
		Polyline p = new Polyline();
		copyTo(p);
		return p;
	}
}
