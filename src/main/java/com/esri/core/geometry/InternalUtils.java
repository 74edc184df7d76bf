package com.esri.core.geometry;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * JSON helpers of the geometry package.
 */
public class InternalUtils {
	private InternalUtils() {
	}

	/**
	 * True when the parser stands on the start of an object, moving it one token on first when it
	 * stands on nothing yet (a fresh parser) or on a field name.
	 */
	public static boolean isObjectStart(JsonParser parser) throws Exception {
		// Moves at most one token; on any other token the parser stays where it is and false is
		// returned.
		if (parser.getCurrentToken() == null || parser.getCurrentToken() == JsonToken.FIELD_NAME)
			parser.nextToken();
		return parser.getCurrentToken() == JsonToken.START_OBJECT;
	}
}
