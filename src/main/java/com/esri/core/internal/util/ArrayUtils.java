/*
 * Null-safe helpers for arrays and lists: emptiness tests that treat null like length zero, join
 * methods that build a separator-delimited string, a blank check for strings that trims first, and
 * a list-to-int-array conversion.
 */
package com.esri.core.internal.util;

import java.util.List;

public class ArrayUtils {

	public final static <T> boolean isEmpty(T[] a) {
		return (a == null) || (a.length == 0);
	}

	public final static boolean isEmpty(int[] a) {
		return (a == null) || (a.length == 0);
	}
	
	public final static boolean isEmpty(long[] a) {
		return (a == null) || (a.length == 0);
	}

	public final static boolean isEmpty(double[] a) {
		return (a == null) || (a.length == 0);
	}	
	
	public final static <T> String join(T[] a, String seperator) {
		String result;

		if (isEmpty(a)) {
			result = "";
		} else {
			int indx = 0;
			StringBuilder sb = new StringBuilder();
			for (T t : a) {
				// The separator goes before every element except the first. Elements pass through
				// String.valueOf, so a null element appears as "null".
				sb.append((indx++ == 0) ? "" : seperator).append(
						String.valueOf(t));
			}
			result = sb.toString();
		}
		return result;
	}
	
	public final static String join(int[] a, String seperator) {
		String result;
		if (!isEmpty(a)) {
			StringBuilder sb = new StringBuilder();
			int i = 0, l = a.length - 1;
			// Each pass appends an element, exits after the last index and otherwise appends the
			// separator. {1,2,3} with "," gives "1,2,3", and a single element gives no separator.
			// Null or empty input skips the loop and returns "".
			do {
				sb.append(a[i]);
				if (i == l)
					break;
				sb.append(seperator);
				i++;
			} while (true);
			result = sb.toString();
		} else {
			result = "";
		}
		return result;
	}

	
	public final static String join(long[] a, String seperator) {
		String result;
		if (!isEmpty(a)) {
			StringBuilder sb = new StringBuilder();
			int i = 0, l = a.length - 1;
			// Same loop as the int version, so {5L} with "-" gives "5".
			do {
				sb.append(a[i]);
				if (i == l)
					break;
				sb.append(seperator);
				i++;
			} while (true);
			result = sb.toString();
		} else {
			result = "";
		}
		return result;
	}	
	
	public static final boolean isBlank(String s) {
		// Trims first, so "  " counts as blank here.
		return s == null || s.trim().length() < 1;
	}
	
	public static final int[] toIntArray(List<Integer> list) {
        // Returns null, not an empty array, for a null or empty list.
        int[] ret = null;
        if (list != null && list.size() != 0)
        {
	        int rl = list.size();    
	        ret = new int[rl];
	        for(int i = 0; i < rl; ++i){
	            ret[i] = list.get(i).intValue();
	        }
        }
        return ret;
	}
	
}
