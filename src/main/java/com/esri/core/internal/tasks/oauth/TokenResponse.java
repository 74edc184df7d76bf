/*
 * Holds the fields of an OAuth token or device-registration reply, filled either directly by
 * constructors or by reading one JSON object with a Jackson parser. Fields absent from the JSON
 * keep their defaults: null for the strings, 0 for expiresIn and false for ssl.
 */
package com.esri.core.internal.tasks.oauth;

import java.io.IOException;

import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class TokenResponse {

	private String accessToken;
	private String refreshToken;
	private String tokenType;
	private String deviceId;
	private int expiresIn;
	private String username;
	private boolean ssl;
	
	
	/**
	 * deviceId stays null.
	 */
	public TokenResponse(String accessToken, String tokenType, String refreshToken, int expiresIn) {
		this(accessToken, tokenType, refreshToken, null, expiresIn);
	}
	
	public TokenResponse(String accessToken, String tokenType, String refreshToken, String deviceId, int expiresIn) {
		this.accessToken = accessToken;
		this.tokenType = tokenType;
		this.refreshToken = refreshToken;
		this.deviceId = deviceId;
		this.expiresIn = expiresIn;
	}
	
	/**
	 * Unknown fields are skipped with their children; parse errors are printed and passed on to
	 * the caller.
	 */
	public TokenResponse(JsonParser jp) throws Exception {
		try {
			// If atStartObject returns false, nothing is read and every field keeps its default.
			if (EsriJsonUtils.atStartObject(jp)) {
				// Each pass starts on a field-name token. The scalar branches call nextToken once
				// to reach the value, so the next pass lands on the following field name.
				while (jp.nextToken() != JsonToken.END_OBJECT) {
					String fieldName = jp.getCurrentName();
					if ("device".equals(fieldName))
						parseDevice(jp);
					else {
						jp.nextToken(); //move to field value
						// Moving to the value puts the parser on the nested object's start, and
						// continue lets this same loop read that object's children as if they were
						// top-level fields.
						if ("deviceToken".equals(fieldName))
							continue; //check children
						else if ("access_token".equals(fieldName))
							this.accessToken = jp.getText();
						else if ("token_type".equals(fieldName))
							this.tokenType = jp.getText();
						else if ("expires_in".equals(fieldName))
							this.expiresIn = jp.getIntValue();
						else if ("refresh_token".equals(fieldName))
							this.refreshToken = jp.getText();
						else if ("username".equals(fieldName))
							this.username = jp.getText();
						else if ("ssl".equals(fieldName))
							this.ssl = jp.getBooleanValue();
						else
							jp.skipChildren();
					}
				}
			}
		} catch (JsonParseException e1) {
			e1.printStackTrace();
			throw e1;
		} catch (IOException e1) {
			e1.printStackTrace();
			throw e1;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	private void parseDevice(JsonParser jp) throws IOException {
		// The current name stays the field name while the parser is on its value. deviceId is
		// therefore first set to the name itself on the field token and then overwritten by the
		// value on the next token. The loop stops at the first END_OBJECT.
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String fieldName = jp.getCurrentName();
			if ("deviceId".equals(fieldName))
				this.deviceId = jp.getText();
		}
		
	}

	public String getAccessToken() {
		return accessToken;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getTokenType() {
		return tokenType;
	}

	public int getExpiresIn() {
		return expiresIn;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getUsername() {
		return username;
	}
	
	public boolean isSsl() {
		return ssl;
	}
	
	
}
