package com.esri.core.map;

import java.io.Serializable;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * Represents the result of an added, updated or deleted feature.
 */
public class FeatureEditResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 when the JSON has no objectId and becomes -1 when its value cannot be read as a
	 * long.
	 */
	long objectId;
	String globalId;
	boolean success;
	FeatureEditError error;

	/**
	 * Returns the object id for the added, updated, or deleted feature.
	 */
	public long getObjectId() {
		return objectId;
	}

	/**
	 * Returns the global id for the added, updated, or deleted feature.
	 */
	public String getGlobalId() {
		return globalId;
	}

	/**
	 * Indicates whether the edit of the feature succeeded.
	 */
	public boolean isSuccess() {
		return success;
	}

	/**
	 * Returns error message for the feature edit, if applicable.
	 */
	public FeatureEditError getError() {
		return error;
	}

	
	public static FeatureEditResult fromJson(JsonParser jp) throws Exception {
		
		FeatureEditResult result = null;
		
		if (jp.getCurrentToken() != JsonToken.START_OBJECT)
			return null;
		result = new FeatureEditResult();
		
		while (jp.nextToken() != JsonToken.END_OBJECT) {
			String name = jp.getCurrentName();
			
			jp.nextToken(); // move to value, or
							// START_OBJECT/START_ARRAY
			if ("objectId".equals(name)) {
				// A non-numeric or out-of-range objectId is recorded as -1 instead of aborting the
				// whole result.
				try {
					result.objectId = jp.getLongValue();
				} catch (JsonParseException e) {
					result.objectId = -1;
				}
			} else if ("globalId".equals(name))
				result.globalId = jp.getText();
			else if ("success".equals(name)) 
				result.success = jp.getBooleanValue();
			else if ("error".equals(name)) 
				result.error = FeatureEditError.fromJson(jp);
			else
				jp.skipChildren();
		}
		
		return result;
		
	}

	
	/**
	 * Returns a string representation of this object.
	 */
	public String toString() {
		return "FeatureEditResult [objectId=" + objectId + ", globalId=" + globalId + ", success=" + success + ", error=" + error + "]";
	}

}
