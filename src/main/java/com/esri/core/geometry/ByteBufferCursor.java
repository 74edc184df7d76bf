package com.esri.core.geometry;

import java.nio.ByteBuffer;

/**
 * Hands out a sequence of values one at a time: next() returns null after the last.
 */
public abstract class ByteBufferCursor {
	/**
	 * Call this before getByteBufferID, which refers to the value last returned here.
	 */
	public abstract ByteBuffer next();

	/**
	 * The index of the value last returned by next().
	 */
	public abstract int getByteBufferID();
}
