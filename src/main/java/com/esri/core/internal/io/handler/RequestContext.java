package com.esri.core.internal.io.handler;

import com.esri.core.io.EsriSecurityException;
import com.esri.core.io.UserCredentials;

import java.util.HashMap;
import java.util.Map;

/**
 * What one request to a service needs to authenticate: the service URL, the caller's credentials
 * (tokens generated on the way are stored in them, so later requests reuse them) and the URL of
 * the token service. The token service found for a service URL is remembered until
 * clearCachedCredentials, so it is looked up once.
 */
public class RequestContext {

	/**
	 * Shared by all contexts and guarded by locking the map itself. It is keyed by the exact
	 * service URL string.
	 */
	private static final Map<String, String> tokenServiceUrls = new HashMap<String, String>();

	final String serviceUrl;

	final UserCredentials credentials;

	/** The token service URL; null until known. */
	private String url;

	RequestContext(String serviceUrl, UserCredentials credentials) {
		this.serviceUrl = serviceUrl;
		this.credentials = credentials;
	}

	/**
	 * A token past its expiry is dropped so that a new one is generated from the account or
	 * fetched by the token credentials; with neither, the credentials can't be used (TOKEN_INVALID).
	 */
	public static RequestContext create(String serviceUrl, UserCredentials credentials) throws EsriSecurityException {
		RequestContext context = new RequestContext(serviceUrl, credentials);
		if (credentials != null) {
			long expiry = credentials.getTokenExpiry();
			// An expiry of zero or less counts as unknown, so such a token is never dropped here.
			if (credentials.getToken() != null && expiry > 0 && expiry < System.currentTimeMillis()) {
				// Renewable means token credentials, server token credentials, or an account with
				// both a name and a password.
				boolean renewable = credentials instanceof TokenCredentials || credentials instanceof ServerTokenCredentials
						|| (credentials.getUserName() != null && credentials.getPassword() != null);
				if (!renewable) {
					throw new EsriSecurityException(EsriSecurityException.TOKEN_INVALID);
				}
				// The referer is kept for the token generated next.
				credentials.setUserToken(null, -1, credentials.getReferer());
			}
			// The credentials' own token service URL takes precedence over the cached one.
			context.url = credentials.getTokenServiceUrl();
		}
		if (context.url == null && serviceUrl != null) {
			synchronized (tokenServiceUrls) {
				context.url = tokenServiceUrls.get(serviceUrl);
			}
		}
		return context;
	}

	public static RequestContext createRequestContext(String serviceUrl, UserCredentials credentials)
			throws EsriSecurityException {
		return create(serviceUrl, credentials);
	}

	/**
	 * Forgets the token service found for the URL and the HTTP account registered for its host.
	 */
	public static void clearCachedCredentials(String serviceUrl) throws EsriSecurityException {
		synchronized (tokenServiceUrls) {
			tokenServiceUrls.remove(serviceUrl);
		}
		HttpRequestUtils.setCredentials2(serviceUrl, null);
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		// Also cached for the service, so later contexts for it start with this URL. A null is
		// stored too and reads back as none.
		this.url = url;
		if (serviceUrl != null) {
			synchronized (tokenServiceUrls) {
				tokenServiceUrls.put(serviceUrl, url);
			}
		}
	}

	public void setSslRequired(boolean sslRequired) {
		if (credentials != null) {
			credentials.setSSLRequired(sslRequired);
		}
	}

	/**
	 * The token is sent as a parameter; what the credentials change in the URL itself is the
	 * scheme: a service that requires SSL is called over https.
	 */
	public String appendCredentials(String requestUrl) {
		if (requestUrl != null && credentials != null && credentials.isSSLRequired() && requestUrl.startsWith("http:")) {
			return "https:" + requestUrl.substring(5);
		}
		return requestUrl;
	}
}
