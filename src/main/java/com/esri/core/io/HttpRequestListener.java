package com.esri.core.io;

import org.apache.http.HttpRequest;
import org.apache.http.protocol.HttpContext;

/**
 * Sees every request of the library's HTTP client before it is sent, e.g. to add headers.
 */
public interface HttpRequestListener {

	/**
	 * Runs before the request is sent, so headers added here go out with it.
	 */
	void onRequestInterception(HttpRequest request, HttpContext context);
}
