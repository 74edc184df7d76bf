/*
 * Represents an error reported by a server, built either from a local exception or parsed from a
 * JSON error object whose text fields are merged into one description.
 */
package com.esri.core.map;

import com.esri.core.internal.util.EsriJsonUtils;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class ServerError {
	private long code;
	/**
	 * Starts empty so parsed text can be appended; fromJson checks isEmpty to decide whether a
	 * separator is needed.
	 */
	private String description = "";
	private Throwable cause;

	// Prevent direct construction.
	private ServerError() {
	}
	
    /**
     * Construct error object with exception.
     * 
     * @param exception the cause of this error
     */
	public ServerError(Exception exception) {
		description = exception.getMessage();
		cause = exception;
	}

    /**
     * Construct error object with error message.
     * 
     * @param errorMessage message which explains the cause
     */	
	public ServerError(String errorMessage) {
		this(new Exception(errorMessage));
	}

	public long getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	public static ServerError fromJson(JsonParser jsonParser) throws Exception {
		if (!EsriJsonUtils.atStartObject(jsonParser))
			return null;

		ServerError serverError = new ServerError();

		while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
			String fieldname = jsonParser.getCurrentName();
			jsonParser.nextToken();
			// For example, {"code":400,"message":"Bad","details":["a","b"]} gives code 400 and
			// description "Bad, a, b", with text appended in the order the fields appear.
			if (fieldname.equals("code")){
				serverError.code = jsonParser.getLongValue();
			}
			else
			if (fieldname.equals("description") || fieldname.equals("message")) {
				if (!serverError.description.isEmpty())
					serverError.description += ", ";
				serverError.description += jsonParser.getText();
			} 
			else
			if (fieldname.equals("details")) {
				if (jsonParser.getCurrentToken() == JsonToken.START_ARRAY) {
					while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
						if (!serverError.description.isEmpty())
							serverError.description += ", ";
						serverError.description += jsonParser.getText();
					}
				}
			} else {
				// Skips the nested content of unknown fields so the loop resumes at the next field
				// name.
				jsonParser.skipChildren();
			}
		}

		return serverError;
	}

	public Throwable getThrowable() {
		// Parsed errors have no cause, so each call builds a new Throwable carrying the
		// description.
		return cause == null ? new Throwable(description) : cause;
	}
}
