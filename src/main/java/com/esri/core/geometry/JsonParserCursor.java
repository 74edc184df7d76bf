package com.esri.core.geometry;

import org.codehaus.jackson.JsonParser;

/**
 * Hands out a sequence of values one at a time: next() returns null after the last.
 */
public abstract class JsonParserCursor {
	/**
	 * Null marks the end; callers loop until it appears.
	 */
	public abstract JsonParser next();

	/**
	 * The index of the value last returned by next().
	 */
	public abstract int getID();
}
