package com.esri.core.internal.util;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;

/**
 * The dateline (x of 180 degrees) of WGS84 and Web Mercator, for maps that wrap around.
 */
public final class DatelineUtil {

	public static final double WGS84_DATELINE = 180.0;

	public static final double WEB_MERCATOR_DATELINE = 20037508.342789244;

	private DatelineUtil() {
	}

	/**
	 * Moves the envelope by whole world widths (max - min) until its center lies in [min, max).
	 */
	public static void normalizeExtent(Envelope env, double min, double max, SpatialReference sr) {
		double width = max - min;
		// Nothing moves for a null or empty envelope, or for a range whose width is zero or less.
		if (env == null || env.isEmpty() || width <= 0) {
			return;
		}
		double center = env.getCenterX();
		// For example, with min -180, max 180 and center 200: floor(380 / 360) = 1, so the shift
		// is -360 and the center becomes -160.
		double shift = -Math.floor((center - min) / width) * width;
		if (shift != 0) {
			env.offset(shift, 0);
		}
	}

	/**
	 * True when [xmin, xmax] reaches over the dateline of the spatial reference; always false for
	 * spatial references that are neither WGS84 nor Web Mercator.
	 */
	public static boolean crossesDateline(double xmin, double xmax, SpatialReference sr) {
		double dateline;
		if (sr == null) {
			return false;
		} else if (sr.isWGS84()) {
			dateline = WGS84_DATELINE;
		} else if (sr.isAnyWebMercator()) {
			dateline = WEB_MERCATOR_DATELINE;
		} else {
			return false;
		}
		// True when either end goes past the dateline; an extent within [-180, 180] in WGS84 gives
		// false.
		return xmin < -dateline || xmax > dateline;
	}
}
