package com.esri.core.internal.catalog;

import com.esri.core.internal.io.handler.RequestContext;
import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

/**
 * A portal catalog the groups, items and users are read from: its URL and the credentials of
 * the requests. A null credentials object reads the catalog anonymously.
 */
public class Catalog {

	private final String url;
	private final UserCredentials credentials;

	public Catalog(String url, UserCredentials credentials) {
		this.url = url;
		this.credentials = credentials;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * The token of the credentials, or null when there are none or they hold no token.
	 */
	public String getUserToken() {
		// Null credentials read anonymously, so there is no token to give.
		return credentials == null ? null : credentials.getToken();
	}

	/**
	 * Each call builds a new context. An expired token that can't be renewed throws
	 * EsriSecurityException here.
	 */
	public RequestContext getRequestConfig() throws EsriSecurityException {
		return RequestContext.create(url, credentials);
	}
}
