/*
 * Holds the credentials for one of three login kinds and turns them into token-request form
 * fields. The constructor that runs fixes the kind. generateRequestParams adds that kind's grant
 * fields to the client fields from OAuthParameters, and validate checks the fields that kind
 * needs. The static buildAuthorizeUrl methods build the browser URL whose returned code feeds the
 * USER constructor.
 */
package com.esri.core.internal.tasks.oauth;

import java.util.Map;

public class GetTokenTaskParameters extends OAuthParameters {

	private static final long serialVersionUID = 1L;
	private static enum AuthType {
		USER, APPLICATION, DEVICE
	}
	private static final String authorizeUrlFormat = "%s/oauth2/authorize?client_id=%s&response_type=code&redirect_uri=%s";
	/**
	 * Every constructor sets this and it is never null, so the switches in generateRequestParams
	 * and validate always reach a case.
	 */
	private AuthType authType;
	private String authCode;
	private String redirectUri;

	// Constructor for APPLICATION logins.
	public GetTokenTaskParameters(String clientKey, String appId) {
		// clientKey is stored as the client secret and appId as the client id.
		this.clientSecret = clientKey;
		this.clientId = appId;
		authType = AuthType.APPLICATION;
	}
	
	// Constructor for USER logins with the default redirect URI.
	public GetTokenTaskParameters(String authCode, String clientSecret, String clientId) {
		this(authCode, clientSecret, clientId, null);
	}
	
	// Constructor for USER logins.
	public GetTokenTaskParameters(String authCode, String clientSecret, String clientId, String redirectUri) {
		this.authCode = authCode;
		this.clientSecret = clientSecret;
		this.clientId = clientId;
		// A null or empty redirect URI falls back to the OAuth out-of-band URN, which is the same
		// default buildAuthorizeUrl uses.
		this.redirectUri = (redirectUri == null || redirectUri.isEmpty()) ? "urn:ietf:wg:oauth:2.0:oob" : redirectUri;
		authType = AuthType.USER;
	}
	
	// Constructor for DEVICE logins.
	public GetTokenTaskParameters(String appId) {
		// No secret is set, so the base class leaves client_secret out of the request.
		this.clientId = appId;
		authType = AuthType.DEVICE;
	}
	
	@Override
	public Map<String,String> generateRequestParams() throws Exception {
		Map<String,String> params = super.generateRequestParams();
		
		// Adds the grant fields for the login kind. A USER login, for example, yields client_id,
		// client_secret (when set), grant_type=authorization_code, code and redirect_uri.
		switch (authType) {
			case DEVICE:
				params.put("grant_type", "device");
				break;
			
			case USER:
				params.put("grant_type", "authorization_code");
				params.put("code", this.authCode);
				params.put("redirect_uri", this.redirectUri);
				break;
			
			case APPLICATION:
				params.put("grant_type", "client_credentials");
				break;
				
		}
		
		return params;
	}
	
	@Override
	public boolean validate() {		
		boolean valid = super.validate();
		
		if (valid)
			switch (authType) {
				case DEVICE:
					// A device login needs only the client id, which super.validate has already
					// checked.
					valid = true;
					break;
				
				case USER:					
				case APPLICATION:					
					// Invalid only when both the auth code and the client secret are missing.
					valid = (!(isBlank(this.authCode) && isBlank(this.clientSecret)));
					break;
					
			}
		
		return valid;
	}

	public boolean isDeviceLogin() {
		return (this.authType == AuthType.DEVICE);
	}
	
	/**
	 * Builds an authorize url.
	 * 
	 * @param portalUrl base url of the portal
	 * @param clientId client id of the application
	 * @return full authorize url 
	 */
	public static String buildAuthorizeUrl(final String portalUrl, final String clientId) {
		return String.format(authorizeUrlFormat, upgradeToHttps(portalUrl), clientId, "urn:ietf:wg:oauth:2.0:oob");
	}
	
	public static String buildAuthorizeUrl(final String portalUrl, final String clientId, final String redirectUri) {
		// A null or empty redirectUri falls back to the same out-of-band URN as the two-argument
		// form.
		return String.format(authorizeUrlFormat, upgradeToHttps(portalUrl), clientId, (redirectUri == null || redirectUri.isEmpty()) ? "urn:ietf:wg:oauth:2.0:oob" : redirectUri);
	}

	private static String upgradeToHttps(String portalUrl) {
		if (portalUrl.contains("http://")) {
			portalUrl = portalUrl.replace("http://", "https://");
		}
		return portalUrl;
	}
}
