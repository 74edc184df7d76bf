package com.esri.core.geometry;

/**
 * Hands out a sequence of values one at a time: next() returns null after the last.
 */
public abstract class GeometryCursor {
	/**
	 * Null marks the end; callers loop until it appears.
	 */
	public abstract Geometry next();

	/**
	 * The index of the value last returned by next().
	 */
	public abstract int getGeometryID();
}
