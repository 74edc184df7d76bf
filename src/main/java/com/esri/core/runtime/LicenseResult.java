package com.esri.core.runtime;

/**
 * The outcome of a licence check, mapped from the validator's code.
 */
public enum LicenseResult {
	/**
	 * fromValue matches codes exactly, so 2 or -1 both give INVALID.
	 */
	INVALID(0),
	VALID(1);

	private final int code;

	private LicenseResult(int code) {
		this.code = code;
	}

	/**
	 * Only the exact code of a result maps to it; any code not listed is INVALID, never VALID.
	 */
	public static LicenseResult fromValue(int code) {
		for (LicenseResult result : LicenseResult.values()) {
			if (result.code == code)
				return result;
		}
		return INVALID;
	}
}
