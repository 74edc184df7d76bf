package com.esri.core.internal.io.handler;

import java.util.Map;

/**
 * Plain download of a resource (an image of an OGC layer) without credentials.
 */
public final class a {

	private a() {
	}

	public static byte[] a(String url, Map<String, String> params) throws Exception {
		return ServiceFetcher.fetchBytes(url, params);
	}
}
