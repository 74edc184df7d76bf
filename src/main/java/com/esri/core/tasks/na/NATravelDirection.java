package com.esri.core.tasks.na;

/**
 * Whether travel is measured from the facilities or towards them.
 */
public enum NATravelDirection {
	FROM_FACILITY("esriNATravelDirectionFromFacility"),
	TO_FACILITY("esriNATravelDirectionToFacility");

	String mValue;

	private NATravelDirection(String value) {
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
	public static NATravelDirection fromString(String value) {
		for (NATravelDirection item : values()) {
			if (item.mValue.equals(value)) {
				return item;
			}
		}
		return null;
	}
}
