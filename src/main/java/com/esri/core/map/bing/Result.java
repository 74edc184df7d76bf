package com.esri.core.map.bing;

import org.codehaus.jackson.JsonParser;

/**
 * One resource of an imagery metadata response, read from its JSON object.
 */
public interface Result {

	/**
	 * Reads the resource object the parser is at.
	 * 
	 * @param resourceId the index of the resource within its resource set
	 */
	void fromJson(JsonParser jsonParser, int resourceId) throws Exception;
}
