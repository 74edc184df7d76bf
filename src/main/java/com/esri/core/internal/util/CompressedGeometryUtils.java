package com.esri.core.internal.util;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Polyline;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the compressed geometry of route directions: signed base-32 integers ("+1m91-6fkfr..."),
 * first the coordinate factor, then x,y pairs each given as the difference to the previous point
 * times that factor. A string starting with "+0" carries a version and flags before the factor;
 * z and m values follow a "|" and are not read.
 */
public class CompressedGeometryUtils {

	private static final Pattern NUMBER = Pattern.compile("[+-][0-9a-v]+");

	private CompressedGeometryUtils() {
	}

	/**
	 * Returns the polyline, or null for null or empty text.
	 */
	public static Geometry decompressGeometry(String compressed) {
		if (compressed == null || compressed.isEmpty()) {
			return null;
		}
		List<Long> values = new ArrayList<Long>();
		Matcher m = NUMBER.matcher(compressed.split("\\|")[0]);
		while (m.find()) {
			values.add(Long.parseLong(m.group().substring(1), 32) * (m.group().charAt(0) == '-' ? -1 : 1));
		}
		int i = values.get(0) == 0 ? 3 : 0;
		double factor = values.get(i++);
		Polyline polyline = new Polyline();
		long x = 0, y = 0;
		for (; i + 1 < values.size(); i += 2) {
			x += values.get(i);
			y += values.get(i + 1);
			if (polyline.getPathCount() == 0) {
				polyline.startPath(x / factor, y / factor);
			} else {
				polyline.lineTo(x / factor, y / factor);
			}
		}
		return polyline;
	}
}
