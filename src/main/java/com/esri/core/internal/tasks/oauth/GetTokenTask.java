/*
 * Requests an OAuth token from a portal: the constructors upgrade the endpoint to HTTPS and reject
 * invalid parameters, then execute delegates to requestToken, which builds form fields from the
 * GetTokenTaskParameters, posts them and parses the JSON reply into a TokenResponse. Device logins
 * go to the registerDevice path and all other logins to the token path.
 */
package com.esri.core.internal.tasks.oauth;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;
import com.esri.core.io.EsriServiceException;

import java.util.Map;

import org.codehaus.jackson.JsonParser;

public class GetTokenTask extends ServiceTask<TokenResponse> {

	private static final long serialVersionUID = 1L;

	public GetTokenTask(GetTokenTaskParameters params, String portalTokenEndpoint) {
		// The endpoint is upgraded before it reaches the superclass, so getServiceURL later
		// returns the HTTPS form. Validation can only run after super returns, because Java
		// requires the super call first.
		super(params, upgradeToHttps(portalTokenEndpoint), null);
		
		if (!params.validate())
			throw new EsriServiceException(
					"At least one parameter is missing or incorrect. App secret must be set for application logins. ");
	}

	public GetTokenTask(GetTokenTaskParameters params,
			String portalTokenEndpoint, TaskListener<TokenResponse> listener) {
		super(params, upgradeToHttps(portalTokenEndpoint), null, listener);
		
		if (!params.validate())
			throw new EsriServiceException(
					"At least one parameter is missing or incorrect. App secret must be set for application logins. ");
	}

	/**
	 * The parser is closed only after TokenResponse has consumed it, so the caller gets parsed
	 * values and never the stream.
	 */
	public TokenResponse requestToken() throws Exception {
		Map<String, String> params = actionInput.generateRequestParams();
		
		JsonParser jp = null;
		if (((GetTokenTaskParameters)actionInput).isDeviceLogin())
			jp = RestRequestHandler.postFormJson(getServiceURL() + "/oauth2/registerDevice", params);
		else
			jp = RestRequestHandler.postJson(getServiceURL() + "/oauth2/token", params, false, null);
				
		TokenResponse tr = new TokenResponse(jp);
		jp.close();
		return tr;
	}

	@Override
	public TokenResponse execute() throws Exception {
		TokenResponse tr = requestToken();
		return tr;
	}
	
	private static String upgradeToHttps(String portalUrl) {
		if (portalUrl.contains("http://")) {
			portalUrl = portalUrl.replace("http://", "https://");
		}
		return portalUrl;
	}

}
