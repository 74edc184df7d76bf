package org.achartengine.internal.model;

/**
 * What a chart shows under a point of its view: the series and the point of that series.
 */
public class ValueObject {

	private final int seriesIndex;
	private final int pointIndex;

	/**
	 * These are indices into the dataset's series and into that series' points. A pie always uses
	 * series 0.
	 */
	public ValueObject(int seriesIndex, int pointIndex) {
		this.seriesIndex = seriesIndex;
		this.pointIndex = pointIndex;
	}

	public int getSeriesIndex() {
		return seriesIndex;
	}

	public int getPointIndex() {
		return pointIndex;
	}
}
