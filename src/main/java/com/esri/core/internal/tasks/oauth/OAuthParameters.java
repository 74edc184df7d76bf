/*
 * Base for OAuth request inputs: it holds the client id and secret that subclass constructors set,
 * emits them as form fields, and requires a non-empty client id.
 */
package com.esri.core.internal.tasks.oauth;

import com.esri.core.internal.tasks.TaskInput;

import java.util.HashMap;
import java.util.Map;

public abstract class OAuthParameters extends TaskInput {

	private static final long serialVersionUID = 1L;

	protected String clientId;
	protected String clientSecret;

	@Override
	public Map<String,String> generateRequestParams() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		
		params.put("client_id", this.clientId);
		// client_secret is sent only when non-empty, while client_id is put in the map even when
		// null.
		if (!isBlank(this.clientSecret))
			params.put("client_secret", this.clientSecret);
		
		return params;		
	}
	
	@Override
	public boolean validate() {
		boolean validate = !isBlank(this.clientId);
		
		return validate;
	}
	
	/**
	 * Unlike ArrayUtils.isBlank, this does not trim, so a whitespace-only value counts as present.
	 */
	protected boolean isBlank(String s) {
		return (s == null) || s.isEmpty();
	}

	public String getClientSecret() {
		return clientSecret;
	}
	
	public String getClientId() {
		return clientId;
	}


}
