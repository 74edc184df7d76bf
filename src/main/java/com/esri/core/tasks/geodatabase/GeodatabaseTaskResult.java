/*
 * Parses an answer that reports only whether a geodatabase operation succeeded; the "success"
 * field is kept and every other field is skipped.
 */
package com.esri.core.tasks.geodatabase;

import com.esri.core.internal.util.EsriJsonUtils;
import com.esri.core.io.EsriServiceException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * The answer of a geodatabase operation that returns no data, such as unregistering.
 */
public class GeodatabaseTaskResult {

	/**
	 * Defaults to false, so an answer without a "success" field reads as a failure.
	 */
	private boolean success;

	public boolean isSuccess() {
		return success;
	}

	public static GeodatabaseTaskResult fromJson(JsonParser parser) throws Exception {
		if (!EsriJsonUtils.atStartObject(parser))
			throw new EsriServiceException("Unable to parse the geodatabase task result.");
		GeodatabaseTaskResult result = new GeodatabaseTaskResult();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			String name = parser.getCurrentName();
			parser.nextToken();
			// A success value that is not a JSON true or false makes getBooleanValue throw.
			if ("success".equals(name))
				result.success = parser.getBooleanValue();
			else
				parser.skipChildren();
		}
		return result;
	}
}
