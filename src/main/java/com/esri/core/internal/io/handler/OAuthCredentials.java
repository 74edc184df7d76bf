/*
 * Holds an OAuth access token as TokenCredentials and renews it on refresh. create and
 * CredentialsHandler build an instance, then pass a token response to accept, which copies the
 * token, its expiry, the account name and the SSL flag into the stored credentials. refresh
 * requests a new response and passes it to accept in the same way.
 */
package com.esri.core.internal.io.handler;

import com.esri.core.internal.tasks.oauth.GetTokenTask;
import com.esri.core.internal.tasks.oauth.GetTokenTaskParameters;
import com.esri.core.internal.tasks.oauth.RefreshTokenParameters;
import com.esri.core.internal.tasks.oauth.RefreshTokenTask;
import com.esri.core.internal.tasks.oauth.TokenResponse;
import com.esri.core.io.UserCredentials;

/**
 * An OAuth access token of a portal. A user login is renewed with its refresh token, an
 * application login by asking again with the client secret.
 */
public class OAuthCredentials extends TokenCredentials {
	private static final long serialVersionUID = 1L;

	private final String sharingUrl;

	private final String clientSecret;

	private final String clientId;

	private String refreshToken;

	OAuthCredentials(String sharingUrl, String clientSecret, String clientId, String refreshToken) {
		this.sharingUrl = sharingUrl;
		this.clientSecret = clientSecret;
		this.clientId = clientId;
		this.refreshToken = refreshToken;
	}

	public static UserCredentials create(String sharingUrl, String clientSecret, String clientId, TokenResponse token) {
		OAuthCredentials credentials = new OAuthCredentials(sharingUrl, clientSecret, clientId, token.getRefreshToken());
		credentials.accept(token);
		return credentials;
	}

	/**
	 * expires_in is in seconds; the account name comes with user logins.
	 */
	void accept(TokenResponse token) {
		// Expiry becomes an absolute time in epoch milliseconds: expires_in 7200 gives now plus
		// 7,200,000 ms. The 1000L factor keeps the product in long arithmetic.
		setUserToken(token.getAccessToken(), System.currentTimeMillis() + token.getExpiresIn() * 1000L, null);
		// A response without a refresh token keeps the previous one, so a later refresh can still
		// use it.
		if (token.getRefreshToken() != null) {
			refreshToken = token.getRefreshToken();
		}
		if (token.getUsername() != null) {
			setUserName(token.getUsername());
		}
		setSSLRequired(token.isSsl());
	}

	@Override
	public void refresh() throws Exception {
		TokenResponse token;
		// The refresh token is tried first, at the sharing URL's /oauth2/token endpoint. The
		// client secret request is used only when there is no refresh token.
		if (refreshToken != null) {
			token = new RefreshTokenTask(new RefreshTokenParameters(clientSecret, clientId, refreshToken),
					sharingUrl + "/oauth2/token").requestToken();
		} else if (clientSecret != null) {
			token = new GetTokenTask(new GetTokenTaskParameters(clientSecret, clientId), sharingUrl).requestToken();
		} else {
			throw new IllegalStateException("The OAuth token can't be renewed: no refresh token and no client secret");
		}
		accept(token);
	}
}
