package com.esri.core.internal.tasks.ogc.common;

import com.esri.core.geometry.Envelope;

/**
 * An envelope with the code of its coordinate system, such as "EPSG:3857".
 */
public class CrsExtent {

	public static final String WGS84_CRS = "EPSG:4326";

	private String crs;

	private Envelope envelope;

	public String getCrs() {
		return crs;
	}

	public void setCrs(String crs) {
		this.crs = crs;
	}

	public Envelope getEnvelope() {
		return envelope;
	}

	public void setEnvelope(Envelope envelope) {
		this.envelope = envelope;
	}

	/**
	 * The wkid in a code such as "EPSG:3857" or "urn:ogc:def:crs:EPSG::3857"; CRS:84 is 4326.
	 * 0 when there is none.
	 */
	public static int toWkid(String crs) {
		if (crs == null)
			return 0;
		// Checked before parsing, since the text after the last colon of "CRS:84" would give 84,
		// not 4326.
		if (crs.toUpperCase().endsWith("CRS:84") || crs.toUpperCase().endsWith("OGC:2:84"))
			return 4326;
		try {
			// For "urn:ogc:def:crs:EPSG::3857" this parses "3857". A code without a colon is
			// parsed whole, and "EPSG:" with nothing after it gives 0.
			return Integer.parseInt(crs.substring(crs.lastIndexOf(':') + 1).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
