/*
 * Builds the form fields that exchange a refresh token for a new access token, adding the refresh
 * grant to the client fields from OAuthParameters.
 */
package com.esri.core.internal.tasks.oauth;

import java.util.Map;

public class RefreshTokenParameters extends OAuthParameters {

	private static final long serialVersionUID = 1L;

	private String refreshToken;

	public RefreshTokenParameters(String clientSecret, String clientId, String refreshToken) {
		this.clientSecret = clientSecret;
		this.clientId = clientId;
		this.refreshToken = refreshToken;
	}
	
	@Override
	public Map<String,String> generateRequestParams() throws Exception {
		Map<String,String> params = super.generateRequestParams();
		
		params.put("grant_type", "refresh_token");
		params.put("refresh_token", this.refreshToken);
		
		return params;
	}
	
	@Override
	public boolean validate() {
		// Requires a non-empty client id and a non-empty refresh token. The secret stays optional
		// and is sent only when set.
		return super.validate() && !isBlank(this.refreshToken);
	}
	
}
