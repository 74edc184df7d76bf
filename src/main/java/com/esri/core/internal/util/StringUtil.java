package com.esri.core.internal.util;

/**
 * Null-safe string tests.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/** True for null or "". */
	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNullOrEmpty(String s) {
		return isEmpty(s);
	}

	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** True for null or a string of white space only. */
	public static boolean isBlank(String s) {
		// trim removes only characters up to U+0020, so other Unicode spaces count as text.
		return s == null || s.trim().length() == 0;
	}

	/** True when there is at least one character that is not white space. */
	public static boolean hasText(String s) {
		return !isBlank(s);
	}
}
