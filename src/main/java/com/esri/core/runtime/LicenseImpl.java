/*
 * Wraps native license calls: most public methods forward to a private native method and turn its
 * int, boolean or long result into a LicenseLevel, LicenseResult or Date. The one field,
 * clientIdValid, is written only by validateClientId.
 */
package com.esri.core.runtime;

import com.esri.core.portal.LicenseInfo;

import java.util.Date;

/**
 * This class implements the internal License API.
 */
public final class LicenseImpl {
	/**
	 * Holds the outcome of the latest validateClientId call and stays false until that method
	 * runs.
	 */
	private boolean clientIdValid = false;

	public LicenseLevel getLicenseLevel() {
		return LicenseLevel.fromValue(nativeGetLicenseLevel());
	}
	
	public String generateLicenseInfo(boolean trial, long expiry) {
		return nativeGenerateLicenseInfo(trial, expiry);
	}

	public LicenseResult checkLicenseInfo(LicenseInfo certificate) {
		LicenseResult res = LicenseResult.INVALID;
		// A null certificate yields INVALID without reaching native code; otherwise the
		// certificate is passed as its JSON string.
		if (certificate != null) {
			res = LicenseResult.fromValue(nativeIsLicenseInfoValid(certificate.toJson()));
		}
		return res;
	}

	public LicenseResult checkLicenseString(String licString) {
		LicenseResult res = LicenseResult.INVALID;
		res = LicenseResult.fromValue(nativeIsLicenseStringValid(licString));
		return res;
	}

	public LicenseResult checkExtensionLicenseStrings(String[] licStrings) {
		LicenseResult res = LicenseResult.INVALID;
		res = LicenseResult.fromValue(nativeIsExtensionLicenseStringValid(licStrings));
		return res;
	}

	public LicenseResult validateClientId(String licString) {
        clientIdValid = nativeIsClientIdValid(licString);
        return clientIdValid ? LicenseResult.VALID : LicenseResult.INVALID;
	}

	public Date getExpiry() {
		// Date(long) reads the native value as milliseconds since the epoch.
		return new Date(nativeGetExpiry());
	}
	
	public void unlicense() {
		nativeUnlicense();
	}

	private native int nativeIsLicenseInfoValid(String json);
	private native int nativeIsLicenseStringValid(String licString);

	private native boolean nativeIsClientIdValid(String strClientId);
	private native int nativeIsExtensionLicenseStringValid(
			String[] licStrings);
	private native long nativeGetExpiry();
	private native void nativeUnlicense();
	private native int nativeGetLicenseLevel();
	private native String nativeGenerateLicenseInfo(boolean trial, long expiry);
}
