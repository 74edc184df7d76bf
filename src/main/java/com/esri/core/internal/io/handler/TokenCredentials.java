package com.esri.core.internal.io.handler;

import com.esri.core.io.UserCredentials;

/**
 * Credentials whose token is obtained by the credentials themselves rather than generated from a
 * user name and password; refresh() fetches a new one when a service rejects the current token.
 */
public abstract class TokenCredentials extends UserCredentials {
	private static final long serialVersionUID = 1L;

	protected TokenCredentials() {
		// Set here so every subclass reports token authentication from construction on.
		setAuthenticationType(AuthenticationType.TOKEN);
	}

	public abstract void refresh() throws Exception;
}
