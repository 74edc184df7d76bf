package com.esri.core.map;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Describes either a float or integer range {@code RangeDomain} uses min and
 * max values to describe its range.
 */
public class RangeDomain extends Domain {
	private static final long serialVersionUID = 1L;

	private double minValue;
	private double maxValue;

	/**
	 * Creates a RangeDomain object.
	 * 
	 * @param name
	 *            The name of the range domain
	 * @param minValue
	 *            The minimum value of the range
	 * @param maxValue
	 *            The maximum value of the range
	 */
	public RangeDomain(String name, double minValue, double maxValue) {
		this.domainName = name;
		this.minValue = minValue;
		this.maxValue = maxValue;
	}

	/**
	 * Creates a empty RangeDomain object. The fromJson will assign the needed
	 * data parts.
	 */
	public RangeDomain() {
	}

	/**
	 * Returns the minimum value of the range domain.
	 * 
	 * @return The minimum value of the range domain.
	 */
	public double getMinValue() {
		return minValue;
	}

	/**
	 * Returns the maximum value of the range domain.
	 * 
	 * @return The maximum value of the range domain.
	 */
	public double getMaxValue() {
		return maxValue;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("RangeDomain: [ domainName:");
		builder.append(domainName);
		builder.append(", minValue:");
		builder.append(minValue);
		builder.append(", maxValue:");
		builder.append(maxValue);
		builder.append(" ]");
		return builder.toString();
	}

	// deserialization code
	public static RangeDomain fromJson(JsonParser jp) throws Exception {
		RangeDomain range = new RangeDomain();

		// Only input positioned on START_ARRAY is read, as a pair of numbers in min, max order.
		if (jp.getCurrentToken() != JsonToken.START_ARRAY) {
			return null;
		}

		// Each pass reads two numbers: [0, 100] gives min 0 and max 100.
		while (jp.nextToken() != JsonToken.END_ARRAY) {
			range.minValue = jp.getDoubleValue();
			jp.nextToken();
			range.maxValue = jp.getDoubleValue();
		}

		return range;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		// The domain state from the superclass is folded in first, matching equals, which checks
		// super.equals before comparing the bounds.
		int result = super.hashCode();
		long temp;
		temp = Double.doubleToLongBits(maxValue);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		temp = Double.doubleToLongBits(minValue);
		result = prime * result + (int) (temp ^ (temp >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		RangeDomain other = (RangeDomain) obj;
		// Comparing bit patterns makes NaN equal NaN and 0.0 differ from -0.0, in line with
		// hashCode.
		if (Double.doubleToLongBits(maxValue) != Double
				.doubleToLongBits(other.maxValue))
			return false;
		if (Double.doubleToLongBits(minValue) != Double
				.doubleToLongBits(other.minValue))
			return false;
		return true;
	}
}
