package com.esri.core.internal.util;

/**
 * The short name WMTSLayer uses for the null-or-empty test of StringUtil.
 */
public final class g {

	private g() {
	}

	public static boolean a(String s) {
		return StringUtil.isNullOrEmpty(s);
	}
}
