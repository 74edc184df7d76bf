package org.achartengine.internal.model;

/**
 * A data value under a point of a chart: its label, its value and its share of the series total
 * (NaN where a share has no meaning).
 */
public class b extends ValueObject {

	private final String label;
	private final double value;
	private final double share;

	public b(int seriesIndex, int pointIndex, String label, double value, double share) {
		super(seriesIndex, pointIndex);
		this.label = label;
		this.value = value;
		this.share = share;
	}

	/** The label of the value. */
	public String a() {
		return label;
	}

	/** The value itself. */
	public double b() {
		return value;
	}

	/** The share of the value in its series' total. */
	public double c() {
		return share;
	}
}
