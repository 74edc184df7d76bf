package com.esri.core.map;

import java.io.Serializable;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents an error message related to editing a feature.
 */
public class FeatureEditError implements Serializable {

	private static final long serialVersionUID = 1L;

	int code;
	String description;
	
	/**
	 * Used by fromJson, which fills the fields afterwards.
	 */
	FeatureEditError(){
	}
	/**
	 * Creates an instance of {@code FeatureEditError}
	 */
	public FeatureEditError(int code, String msg ) {
		this.description = msg;
		this.code = code;
	}

	/**
	 * Returns the code for this error.
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Returns the description for this error.
	 */
	public String getDescription() {
		return description;
	}
	
	/**
	 * Returns null unless the parser is on a START_OBJECT. A missing code stays 0 and a missing
	 * description stays null. getIntValue throws for a non-numeric code.
	 */
	public static FeatureEditError fromJson(JsonParser jp) throws Exception {
		
		FeatureEditError error = null;
		
		if (jp.getCurrentToken() != JsonToken.START_OBJECT)
			return null;
		error = new FeatureEditError();
		
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			
			jp.nextToken(); // move to value, or
							// START_OBJECT/START_ARRAY
			if ("code".equals(name))
				error.code = jp.getIntValue();
			else if ("description".equals(name))
				error.description = jp.getText();
			else
				jp.skipChildren();
		}
		
		return error;
		
	}

	/**
	 * Returns a string representation for this error.
	 */
	public String toString() {
		return "FeatureEditError [code=" + code + ", description=" + description + "]";
	}

}
