package org.achartengine.internal.model;

/**
 * A data value under a point of a chart: its label, its value and its share of the series total
 * (NaN where a share has no meaning).
 */
public class SeriesSelection extends ValueObject {

	private final String label;
	private final double value;
	private final double share;

	/**
	 * share is NaN for line points; a pie gives value over total. label is an x text label or a
	 * series or category name.
	 */
	public SeriesSelection(int seriesIndex, int pointIndex, String label, double value, double share) {
		super(seriesIndex, pointIndex);
		this.label = label;
		this.value = value;
		this.share = share;
	}

	/** The label of the value. */
	public String getLabel() {
		return label;
	}

	/** The value itself. */
	public double getValue() {
		return value;
	}

	/** The share of the value in its series' total. */
	public double getShare() {
		return share;
	}
}
