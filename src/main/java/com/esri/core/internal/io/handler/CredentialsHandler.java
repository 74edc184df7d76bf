package com.esri.core.internal.io.handler;

import com.esri.core.internal.tasks.oauth.TokenResponse;
import com.esri.core.io.UserCredentials;

/**
 * Builds credentials from an OAuth user login that has no client secret.
 */
public class CredentialsHandler {

	/**
	 * The refresh token given here is used when the token response carries none.
	 */
	public static UserCredentials createCredentials(String sharingUrl, String refreshToken, String clientId,
			TokenResponse token) {
		OAuthCredentials credentials = new OAuthCredentials(sharingUrl, null, clientId, refreshToken);
		credentials.accept(token);
		return credentials;
	}
}
