package org.achartengine.internal.renderer;

import org.achartengine.internal.chart.PointStyle;

/**
 * How an XY series is drawn: a series renderer with the point markers of a line.
 */
public class XYSeriesRenderer extends SimpleSeriesRenderer {

	private static final long serialVersionUID = 1L;

	/**
	 * Unfilled markers are drawn as stroked outlines in the series colour.
	 */
	private boolean fillPoints;
	/**
	 * POINT by default, so a plain renderer draws dots.
	 */
	private PointStyle pointStyle = PointStyle.POINT;

	/** Sets whether point markers are filled. */
	public void setFillPoints(boolean fillPoints) {
		this.fillPoints = fillPoints;
	}

	/** Sets the marker drawn at each point. */
	public void setPointStyle(PointStyle pointStyle) {
		this.pointStyle = pointStyle;
	}

	public boolean isFillPoints() {
		return fillPoints;
	}

	public PointStyle getPointStyle() {
		return pointStyle;
	}
}
