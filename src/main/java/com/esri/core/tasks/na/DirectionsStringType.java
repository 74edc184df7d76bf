package com.esri.core.tasks.na;

/**
 * The kinds of text a direction carries.
 */
public enum DirectionsStringType {
	GENERAL("esriDSTGeneral"),
	DEPART("esriDSTDepart"),
	ARRIVE("esriDSTArrive"),
	LENGTH("esriDSTLength"),
	TIME("esriDSTTime"),
	SUMMARY("esriDSTSummary"),
	TIME_WINDOW("esriDSTTimeWindow"),
	VIOLATION_TIME("esriDSTViolationTime"),
	WAIT_TIME("esriDSTWaitTime"),
	SERVICE_TIME("esriDSTServiceTime"),
	ESTIMATED_ARRIVAL_TIME("esriDSTEstimatedArrivalTime"),
	CUMULATIVE_LENGTH("esriDSTCumulativeLength"),
	STREET_NAME("esriDSTStreetName"),
	/**
	 * This code does not follow the constant's name, so a lookup from the service text must use
	 * fromString.
	 */
	ALTERNATE_NAME("esriDSTAltName"),
	BRANCH("esriDSTBranch"),
	TOWARD("esriDSTToward"),
	CROSS_STREET("esriDSTCrossStreet"),
	EXIT("esriDSTExit");

	/**
	 * The service code. toString and fromString read it, so it must stay unique across the
	 * constants.
	 */
	String mValue;

	private DirectionsStringType(String value) {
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
	public static DirectionsStringType fromString(String value) {
		for (DirectionsStringType item : values()) {
			if (item.mValue.equals(value)) {
				return item;
			}
		}
		return null;
	}
}
