package com.esri.core.portal;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.runtime.LicenseImpl;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * 
 * The LicenceInfo class contains the client's current product licensing information,
 * including its expiration date, if it has one. Not all licenses have an expiration date.
 * 
 */
public class LicenseInfo {

	private static final String EXPIRATION_KEY = "expDate";
	private long expirationDate;
	private PortalInfo portalInfo = null;
	private LicenseImpl licenseImpl;
	private String json;

	/**
	 * A null or empty input is stored as the literal "Invalid", so toJson returns that text
	 * instead of generating license info.
	 */
	private LicenseInfo(String data) {
		expirationDate = 0;

		if (data == null || data.isEmpty()) {
			this.json = "Invalid";
		} else {
			this.json = data;
		}
	}

	void readFromJson(JsonParser jp) throws Exception {
		if (!EsriJsonUtils.atStartObject(jp)) {
			return;
		}

		// Ensure proper parsing of Double.NaN.
		jp.enable(JsonParser.Feature.ALLOW_UNQUOTED_CONTROL_CHARS);
		jp.enable(JsonParser.Feature.ALLOW_NON_NUMERIC_NUMBERS);

		JsonToken jt;
		while ((jt = jp.nextToken()) != JsonToken.END_OBJECT) {
			String key = jp.getCurrentName();
			jt = jp.nextToken();

			// Only expDate is read. Every other value, including nested objects, is skipped.
			if (key.equals(EXPIRATION_KEY)) {
				expirationDate = jp.getLongValue();
			} else {
				jp.skipChildren();
			}
		}
	}

	LicenseInfo(PortalInfo portalInfo) {
		this.portalInfo = portalInfo;
	}

	/**
	 * Returns a JSON-formatted string containing product and licensing
	 * information.
	 * 
	 * @return A JSON-formatted string containing product and licensing
	 *         information. It is generated on first use when none was supplied.
	 */
	public String toJson() {

		// Only a LicenseInfo built from a PortalInfo reaches this branch, and the result is cached
		// for later calls.
		if (json == null || json.length() == 0) {

			json = getLicenseImpl().generateLicenseInfo(isPortalReady(), expirationDate);
		}

		return json;
	}

	public static LicenseInfo fromJson(String string) {

		return new LicenseInfo(string);

	}

	private boolean isPortalReady() {
		return portalInfo == null ? false : portalInfo.isReady();
	}

	
	private LicenseImpl getLicenseImpl() {
		
		if (licenseImpl == null) {

		licenseImpl = new LicenseImpl();

		}
		
		return licenseImpl;
	}
}
