package com.esri.core.tasks.na;

/**
 * How much the directions of a solve say.
 */
public enum DirectionsOutputType {
	COMPLETE("esriDOTComplete"),
	COMPLETE_NO_EVENTS("esriDOTCompleteNoEvents"),
	INSTRUCTIONS_ONLY("esriDOTInstructionsOnly"),
	STANDARD("esriDOTStandard"),
	SUMMARY_ONLY("esriDOTSummaryOnly");

	/**
	 * The service code. toString and fromString match on this, never on the constant name, so
	 * valueOf does not accept these codes.
	 */
	String mValue;

	private DirectionsOutputType(String value) {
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
	public static DirectionsOutputType fromString(String value) {
		for (DirectionsOutputType item : values()) {
			if (item.mValue.equals(value)) {
				return item;
			}
		}
		return null;
	}
}
