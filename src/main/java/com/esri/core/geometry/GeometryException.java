package com.esri.core.geometry;

/**
 * Thrown when a geometry operation can't be done with the given input.
 */
public class GeometryException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Unchecked, so operations can throw it without declaring it.
	 */
	public GeometryException(String message) {
		super(message);
	}
}
