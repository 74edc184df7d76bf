package com.esri.core.runtime;

/**
 * The licence level in force, mapped from the validator's code. DEVELOPER is the lowest level.
 */
public enum LicenseLevel {
	/**
	 * Codes must stay distinct; fromValue returns the first constant whose code matches.
	 */
	DEVELOPER(0),
	BASIC(1),
	STANDARD(2);

	private final int code;

	private LicenseLevel(int code) {
		this.code = code;
	}

	/**
	 * Any code not listed gives the lowest level, never a higher one.
	 */
	public static LicenseLevel fromValue(int code) {
		for (LicenseLevel level : LicenseLevel.values()) {
			if (level.code == code)
				return level;
		}
		return DEVELOPER;
	}
}
