package com.esri.core.internal.util;

import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Polyline;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the compressed geometry strings of REST responses (e.g. route directions). The string is
 * a run of signed base-32 integers ("+1m91-6fkfr+202tp..."): the first is the coordinate
 * multiplier, then x and y of each point as differences from the previous point. A string that
 * starts with "+0" is the newer layout: "+0", version, flags and the multiplier, then the points;
 * sections after "|" (z and m values) are not read.
 */
public final class CompressedGeometryUtils {

	private CompressedGeometryUtils() {
	}

	/**
	 * A polyline through the points, or null for a null or empty string.
	 */
	public static Geometry decompressGeometry(String compressed) {
		if (compressed == null || compressed.length() == 0) {
			return null;
		}
		int bar = compressed.indexOf('|');
		List<Long> numbers = readNumbers(bar < 0 ? compressed : compressed.substring(0, bar));
		int start = 1;
		// A first number of 0 marks the newer layout, where the multiplier is the fourth number
		// (index 3).
		if (!numbers.isEmpty() && numbers.get(0) == 0 && numbers.size() >= 4) {
			start = 4;
		}
		// An empty list, as from a string that starts with "|", gives null.
		if (numbers.size() < start) {
			return null;
		}
		double multiplier = numbers.get(start - 1);
		Polyline polyline = new Polyline();
		long x = 0, y = 0;
		// An odd number left over at the end is ignored. With no pairs, the polyline is empty.
		for (int i = start; i + 1 < numbers.size(); i += 2) {
			x += numbers.get(i);
			y += numbers.get(i + 1);
			if (i == start) {
				// Worked example: multiplier 2, then (4, 6) and (2, -2) give the points (2, 3) and
				// (3, 2).
				polyline.startPath(x / multiplier, y / multiplier);
			} else {
				polyline.lineTo(x / multiplier, y / multiplier);
			}
		}
		return polyline;
	}

	private static List<Long> readNumbers(String s) {
		List<Long> numbers = new ArrayList<Long>();
		int i = 0;
		while (i < s.length()) {
			int j = i + 1;
			// j starts after the sign, so the number's own sign does not end it.
			while (j < s.length() && s.charAt(j) != '+' && s.charAt(j) != '-') {
				j++;
			}
			// "+1m91" parses "1m91", while "-6fkfr" keeps its minus. Base 32 uses the digits 0-9
			// and the letters a-v.
			numbers.add(Long.parseLong(s.substring(s.charAt(i) == '+' ? i + 1 : i, j), 32));
			i = j;
		}
		return numbers;
	}
}
