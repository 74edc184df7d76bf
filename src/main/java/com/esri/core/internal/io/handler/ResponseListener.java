package com.esri.core.internal.io.handler;

import org.apache.http.HttpResponse;

/**
 * Sees a response before its body is used; returning true takes the response over and the
 * request returns no content.
 */
public interface ResponseListener {

	/**
	 * Returning false lets the request read the body as usual.
	 */
	boolean onResponseInterception(HttpResponse response);
}
