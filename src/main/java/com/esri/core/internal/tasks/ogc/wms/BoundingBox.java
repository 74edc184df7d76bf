package com.esri.core.internal.tasks.ogc.wms;

import com.esri.core.geometry.SpatialReference;
import com.esri.core.internal.tasks.ogc.common.CrsExtent;

/**
 * An OGC bounding box: an envelope in a coordinate system named by its EPSG code.
 */
public class BoundingBox extends CrsExtent {

	/**
	 * The code of the spatial reference, "EPSG:" and its wkid, or defaultCrs without one.
	 */
	public static String toCrs(SpatialReference sr, String defaultCrs) {
		// A wkid of 0 or less counts as none.
		return sr != null && sr.getID() > 0 ? "EPSG:" + sr.getID() : defaultCrs;
	}

	/**
	 * From version 1.3.0 on, geographic EPSG systems (codes 4000 to 4999) give coordinates in
	 * latitude, longitude order.
	 */
	public static boolean isAxisOrderSwapped(String version, String crs) {
		// Versions are compared as strings, which orders "1.1.1" before "1.3.0".
		if (version == null || version.compareTo("1.3.0") < 0 || crs == null
				|| !crs.toUpperCase().contains("EPSG"))
			return false;
		int wkid = toWkid(crs);
		// For example, "EPSG:4326" under 1.3.0 gives true, while "CRS:84" gives false because it
		// does not contain "EPSG".
		return wkid >= 4000 && wkid < 5000;
	}
}
