package com.esri.core.tasks.na;

/**
 * The length units directions are written in.
 */
public enum DirectionsLengthUnit {
	MILES("esriNAUMiles"),
	KILOMETERS("esriNAUKilometers"),
	METERS("esriNAUMeters"),
	FEET("esriNAUFeet"),
	YARDS("esriNAUYards"),
	NAUTICAL_MILES("esriNAUNauticalMiles");

	/**
	 * The service code. toString and fromString use only this, so renaming a constant changes
	 * neither of them.
	 */
	String mValue;

	private DirectionsLengthUnit(String value) {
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
	public static DirectionsLengthUnit fromString(String value) {
		for (DirectionsLengthUnit item : values()) {
			if (item.mValue.equals(value)) {
				return item;
			}
		}
		return null;
	}
}
