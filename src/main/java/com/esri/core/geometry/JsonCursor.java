package com.esri.core.geometry;

/**
 * Hands out a sequence of values one at a time: next() returns null after the last.
 */
public abstract class JsonCursor {
	/**
	 * Null marks the end; callers loop until it appears.
	 */
	public abstract String next();

	/**
	 * The index of the value last returned by next().
	 */
	public abstract int getID();
}
