/*
 * Exchanges a refresh token for a new TokenResponse: the constructors upgrade the endpoint to
 * HTTPS, and execute posts the RefreshTokenParameters fields and parses the JSON reply. Unlike
 * GetTokenTask, its constructors do not call validate.
 */
package com.esri.core.internal.tasks.oauth;

import com.esri.core.internal.io.handler.RestRequestHandler;
import com.esri.core.internal.tasks.ServiceTask;
import com.esri.core.internal.tasks.TaskListener;

import java.util.Map;

import org.codehaus.jackson.JsonParser;

public class RefreshTokenTask extends ServiceTask<TokenResponse> {

	private static final long serialVersionUID = 1L;

	public RefreshTokenTask(RefreshTokenParameters params, String portalTokenEndpoint) {
		super(params, upgradeToHttps(portalTokenEndpoint), null);
	}
	
	public RefreshTokenTask(RefreshTokenParameters params, String portalTokenEndpoint, TaskListener<TokenResponse> listener) {
		super(params, upgradeToHttps(portalTokenEndpoint), null, listener);		
	}

	public TokenResponse requestToken() throws Exception {
		Map<String, String> params = actionInput.generateRequestParams();
		
		// Posts to the service URL as given, with no path appended, so the endpoint passed in must
		// already be the full token URL.
		JsonParser jp = RestRequestHandler.postJson(getServiceURL(), params, false, null);
		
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
