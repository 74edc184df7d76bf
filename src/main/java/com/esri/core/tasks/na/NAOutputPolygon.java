package com.esri.core.tasks.na;

/**
 * The detail of the polygons a service area solve returns.
 */
public enum NAOutputPolygon {
	NONE("esriNAOutputPolygonNone"),
	SIMPLIFIED("esriNAOutputPolygonSimplified"),
	DETAILED("esriNAOutputPolygonDetailed");

	/**
	 * The service code. fromString matches it exactly, case included.
	 */
	String mValue;

	private NAOutputPolygon(String value) {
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
	public static NAOutputPolygon fromString(String value) {
		for (NAOutputPolygon item : values()) {
			if (item.mValue.equals(value)) {
				return item;
			}
		}
		return null;
	}
}
