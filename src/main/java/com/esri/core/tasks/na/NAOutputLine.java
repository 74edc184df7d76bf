package com.esri.core.tasks.na;

/**
 * The shape of the lines a solve returns.
 */
public enum NAOutputLine {
	NONE("esriNAOutputLineNone"),
	STRAIGHT("esriNAOutputLineStraight"),
	TRUE_SHAPE("esriNAOutputLineTrueShape"),
	TRUE_SHAPE_WITH_MEASURE("esriNAOutputLineTrueShapeWithMeasure");

	/**
	 * The service code. toString and fromString use only it, so constant names may change freely.
	 */
	String mValue;

	private NAOutputLine(String value) {
		mValue = value;
	}

	/**
	 * Returns the service code, not the constant name.
	 */
	@Override
	public String toString() {
		return mValue;
	}

	/**
	 * Matches the service code exactly; an unknown value or null gives null.
	 */
	public static NAOutputLine fromString(String value) {
		for (NAOutputLine item : values()) {
			if (item.mValue.equals(value)) {
				return item;
			}
		}
		return null;
	}
}
