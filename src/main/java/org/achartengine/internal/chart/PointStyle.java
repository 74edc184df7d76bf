package org.achartengine.internal.chart;

/**
 * The marker drawn at each point of a line.
 */
public enum PointStyle {
	/**
	 * POINT is the default, and the fallback for non-XY series renderers.
	 */
	POINT, CIRCLE, SQUARE, TRIANGLE, DIAMOND
}
