package com.esri.core.io;

import com.esri.core.internal.io.handler.HttpRequestUtils;

//Singleton
public class HttpRequestHandler {

	private HttpRequestListener httpRequestListener;
	private static HttpRequestHandler instance;
	
	/**
	 * Lazily created without synchronization, so two threads calling this first at once can each
	 * build their own instance.
	 */
	public static HttpRequestHandler getInstance() {
		if (instance==null){
			instance = new HttpRequestHandler();
		}
		return instance;
	}

	private HttpRequestHandler(){}
	

	/**
	 * Handle HTTP Requests.
	 * @return HttpRequestListener implementation
	 */
	public HttpRequestListener getHttpRequestListener() {
		return httpRequestListener;
	}


	/**
	 * Handle HTTP Requests.
	 * @param httpRequestListener the HttpRequestListener to set
	 */
	public void setHttpRequestListener(HttpRequestListener httpRequestListener) {
		// The listener is held here only; a null value is stored as given.
		this.httpRequestListener = httpRequestListener;
	}
	
	/**
	 * Adds additional application-specific / user-specific info to the UserAgent header.
	 * @param additionalInfo String describing e.g. application and user.
	 */
	public void setAdditionalUserAgentInfo(String additionalInfo){
		HttpRequestUtils.setApplicationName(additionalInfo);
	}

}
