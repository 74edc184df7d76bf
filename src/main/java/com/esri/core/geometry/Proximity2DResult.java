package com.esri.core.geometry;

/**
 * The result of a nearest coordinate or vertex search: the coordinate found, the index of its
 * vertex and its distance from the search point.
 */
public class Proximity2DResult {
	Point2D coordinate = new Point2D();

	/**
	 * -1 means no vertex index has been set.
	 */
	int vertexIndex = -1;

	double distance;

	public Proximity2DResult() {
	}
}
